/* Stand-in for the Jira host (stubs/): the parser of the stand-in's JQL. */
package standin;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses the JQL the stand-in runs: clauses joined by AND (keywords in any case), each one of
 * <pre>
 *   project = KEY              project in (KEY, ...)
 *   issue = KEY-1 | 10100      issue in (KEY-1, 10100, ...)     (issuekey is the same field)
 *   issue in fn(arg, "arg")    issue = fn(...)                  (a registered JQL function)
 *   issue is [not] empty       attachments is [not] empty
 * </pre>
 * Values and function arguments may be quoted with " or ' (backslash escapes the next character).
 * Empty text is the query that matches every issue.
 */
public final class JqlParser {
    private static final String SYMBOLS = "(),=";

    /** A token; quoted is true for quoted strings, which are never keywords or symbols. */
    private static final class Token {
        final String text;
        final boolean quoted;
        final int position;

        Token(String text, boolean quoted, int position) {
            this.text = text;
            this.quoted = quoted;
            this.position = position;
        }
    }

    private final String jql;
    private final List<Token> tokens;
    private int next;

    private JqlParser(String jql) throws JqlParseException {
        this.jql = jql;
        this.tokens = tokenize(jql);
    }

    public static JqlQuery parse(String jql) throws JqlParseException {
        JqlParser parser = new JqlParser(jql == null ? "" : jql);
        List<JqlClause> clauses = new ArrayList<>();
        if (!parser.tokens.isEmpty()) {
            clauses.add(parser.clause());
            while (parser.next < parser.tokens.size()) {
                // Clauses can only be joined by AND here, so OR, NOT, grouping parentheses and
                // ORDER BY, which Jira's JQL accepts, end in a JqlParseException.
                parser.expectKeyword("and");
                clauses.add(parser.clause());
            }
        }
        return new JqlQuery(clauses);
    }

    private static List<Token> tokenize(String jql) throws JqlParseException {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (SYMBOLS.indexOf(c) >= 0) {
                tokens.add(new Token(String.valueOf(c), false, i));
                i++;
            } else if (c == '"' || c == '\'') {
                int start = i++;
                StringBuilder sb = new StringBuilder();
                while (i < jql.length() && jql.charAt(i) != c) {
                    if (jql.charAt(i) == '\\' && i + 1 < jql.length()) {
                        i++;
                    }
                    sb.append(jql.charAt(i++));
                }
                if (i >= jql.length()) {
                    throw new JqlParseException("Unterminated string starting at position " + start + " of: " + jql);
                }
                i++;
                tokens.add(new Token(sb.toString(), true, start));
            } else {
                int start = i;
                while (i < jql.length() && !Character.isWhitespace(jql.charAt(i)) && SYMBOLS.indexOf(jql.charAt(i)) < 0
                        && jql.charAt(i) != '"' && jql.charAt(i) != '\'') {
                    i++;
                }
                tokens.add(new Token(jql.substring(start, i), false, start));
            }
        }
        return tokens;
    }

    private JqlClause clause() throws JqlParseException {
        Token fieldToken = take("a field name");
        String field = fieldToken.text.toLowerCase(Locale.ROOT);
        if (field.equals("issuekey") || field.equals("key")) {
            field = "issue";
        }
        // Only project, issue (also written key or issuekey) and attachments are accepted; any
        // other field Jira knows, such as status or assignee, is a parse error here.
        if (fieldToken.quoted || !(field.equals("project") || field.equals("issue") || field.equals("attachments"))) {
            throw error(fieldToken, "Unsupported field '" + fieldToken.text + "' (the stand-in knows project, issue, issuekey, attachments)");
        }
        Token operator = take("an operator");
        if (isKeyword(operator, "is")) {
            boolean not = peekKeyword("not");
            if (not) {
                next++;
            }
            expectKeyword("empty");
            if (field.equals("project")) {
                throw error(operator, "Unsupported clause 'project is [not] empty'");
            }
            return new JqlClause(field, not ? "is not empty" : "is empty", null, null);
        }
        if (field.equals("attachments")) {
            throw error(operator, "The field 'attachments' only takes 'is empty' or 'is not empty'");
        }
        boolean in = isKeyword(operator, "in");
        // Besides IS, only = and in are accepted; Jira's other operators, such as !=, not in, ~
        // and the comparisons, are a parse error here.
        if (!in && !isSymbol(operator, "=")) {
            throw error(operator, "Unsupported operator '" + operator.text + "' (the stand-in knows =, in, is [not] empty)");
        }
        // A function call: name followed by '('.
        if (next + 1 < tokens.size() && !tokens.get(next).quoted && SYMBOLS.indexOf(tokens.get(next).text.charAt(0)) < 0
                && isSymbol(tokens.get(next + 1), "(")) {
            if (field.equals("project")) {
                throw error(tokens.get(next), "Functions are only supported on the field issue");
            }
            String name = tokens.get(next).text;
            next += 2;
            return new JqlClause(field, in ? "in" : "=", null, new FunctionOperand(name, list()));
        }
        List<Object> values = new ArrayList<>();
        if (in) {
            expectSymbol("(");
            for (String value : list()) {
                values.add(value(field, value));
            }
            if (values.isEmpty()) {
                throw error(operator, "'in' needs at least one value");
            }
        } else {
            values.add(value(field, value()));
        }
        return new JqlClause(field, in ? "in" : "=", values, null);
    }

    /** The comma-separated values up to and including the closing ')', after the opening '('. */
    private List<String> list() throws JqlParseException {
        List<String> values = new ArrayList<>();
        if (next < tokens.size() && isSymbol(tokens.get(next), ")")) {
            next++;
            return values;
        }
        while (true) {
            values.add(value());
            Token token = take("',' or ')'");
            if (isSymbol(token, ")")) {
                return values;
            }
            if (!isSymbol(token, ",")) {
                throw error(token, "Expected ',' or ')' but found '" + token.text + "'");
            }
        }
    }

    private String value() throws JqlParseException {
        Token token = take("a value");
        if (!token.quoted && SYMBOLS.indexOf(token.text.charAt(0)) >= 0) {
            throw error(token, "Expected a value but found '" + token.text + "'");
        }
        return token.text;
    }

    /** Issue values that are numbers are issue ids (Long); keys stay Strings. */
    private static Object value(String field, String text) {
        if (field.equals("issue") && text.matches("\\d{1,18}")) {
            return Long.valueOf(text);
        }
        return text;
    }

    private Token take(String what) throws JqlParseException {
        if (next >= tokens.size()) {
            throw new JqlParseException("Expected " + what + " at the end of: " + jql);
        }
        return tokens.get(next++);
    }

    private void expectKeyword(String keyword) throws JqlParseException {
        Token token = take("'" + keyword.toUpperCase(Locale.ROOT) + "'");
        if (!isKeyword(token, keyword)) {
            throw error(token, "Expected '" + keyword.toUpperCase(Locale.ROOT) + "' but found '" + token.text + "'");
        }
    }

    private void expectSymbol(String symbol) throws JqlParseException {
        Token token = take("'" + symbol + "'");
        if (!isSymbol(token, symbol)) {
            throw error(token, "Expected '" + symbol + "' but found '" + token.text + "'");
        }
    }

    private boolean peekKeyword(String keyword) {
        return next < tokens.size() && isKeyword(tokens.get(next), keyword);
    }

    private static boolean isKeyword(Token token, String keyword) {
        return !token.quoted && token.text.equalsIgnoreCase(keyword);
    }

    private static boolean isSymbol(Token token, String symbol) {
        return !token.quoted && token.text.equals(symbol);
    }

    private JqlParseException error(Token token, String message) {
        return new JqlParseException(message + " at position " + token.position + " of: " + jql);
    }
}
