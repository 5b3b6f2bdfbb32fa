/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.jql.validator;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;

/** Checks that a function call has between min and max arguments (inclusive). */
public class NumberOfArgumentsValidator {
    private final int min;
    private final int max;
    private final I18nHelper i18n;

    public NumberOfArgumentsValidator(int min, int max, I18nHelper i18n) {
        this.min = min;
        this.max = max;
        this.i18n = i18n;
    }

    public MessageSet validate(FunctionOperand operand) {
        MessageSet messages = new MessageSetImpl();
        int count = operand.getArgs().size();
        if (count < min || count > max) {
            String expected = min == max ? "exactly " + min : "between " + min + " and " + max;
            messages.addErrorMessage("Function '" + operand.getName() + "' expects " + expected
                    + " argument(s) but was given " + count + ".");
        }
        return messages;
    }
}
