/*
 * Answers a JQL function that selects issues having an attachment whose filename extension equals
 * one of 1 to 10 arguments, compared case-insensitively after trimming. Validation resets the
 * shared function data, checks the argument count and then rejects any null or empty argument.
 * Value lookup reuses the base class search for issues with attachments and scans each issue's
 * attachments against every argument. It emits one issue-id QueryLiteral per match. Each step logs
 * its exceptions and returns what it had built, so a failure yields fewer or no literals instead
 * of an error.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.AttachmentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HasAttachmentsOfTypesFunction extends JamJQLFunctionsDelegate {
    /**
     * Bounds on the argument count. validateNumberOfArgs enforces both, while
     * getMinimumNumberOfExpectedArguments reports only the lower one to Jira.
     */
    public static final int MIN_NUMBER_OF_ARG = 1;
    public static final int MAX_NUMBER_OF_ARG = 10;

    public HasAttachmentsOfTypesFunction(PluginLicenseManager pluginLicenseManager) {
        super(pluginLicenseManager);
    }

    /**
     * The literals produced are issue ids, so the function is typed as issue data.
     */
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return MIN_NUMBER_OF_ARG;
    }

    @Override
    public ArrayList<QueryLiteral> getQueryLiteralValuesList(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause) {
        return newIssuesIdsQueryLiteralList(functionOperand);
    }

    /**
     * The expected parameter is not used: the range always comes from the two constants, so 0 or
     * 11 arguments give an error message.
     */
    @Override
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, final int expected) {
        final NumberOfArgumentsValidator numberOfArgumentsValidator = new NumberOfArgumentsValidator(MIN_NUMBER_OF_ARG, MAX_NUMBER_OF_ARG, getI18n());
        return numberOfArgumentsValidator.validate(operand);
    }

    @Override
    public MessageSet validate(final boolean isLicenseValid, final ApplicationUser user, final FunctionOperand functionOperand, final TerminalClause terminalClause) {
        // Runs the base reset of the shared JamJQlFunctionData, the same holder getValues stores
        // its result through, before any check.
        dispose_Content();
        MessageSet messageSet = validateNumberOfArgs(functionOperand, MAX_NUMBER_OF_ARG);
        try {
            // Arguments are inspected only when the count check passed with no errors or warnings.
            // Otherwise its messages, or null, are returned unchanged.
            if (messageSet != null && messageSet.getErrorMessages().size() == 0 && messageSet.getWarningMessages().size() == 0) {
                List<String> argsList = functionOperand.getArgs();
                boolean isValid = true;
                // The loop stops at the first null or empty argument and replaces the count result
                // with a new set holding one error. So ("pdf", "", "") reports a single message.
                for (int i = 0; i < argsList.size() && isValid; i++) {
                    String arg = argsList.get(i);
                    if (arg == null || arg.isEmpty()) {
                        messageSet = new MessageSetImpl();
                        messageSet.addErrorMessage("Function hasAttachmentsOfTypes can't contains an empty value.");
                        isValid = false;
                    }
                }
            }
        } catch(Exception e) {
            // A failure is logged and the message set is returned as it stood at that point.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return messageSet;
    }

    private ArrayList<QueryLiteral> newIssuesIdsQueryLiteralList(final FunctionOperand functionOperand) {
        ArrayList<QueryLiteral> issuesIdsList = new ArrayList<QueryLiteral>();
        try {
            int numberOfArguments = functionOperand.getArgs().size();
            // Null means the base search found no issues, which leaves the result list empty.
            Iterator<Issue> issuesItr = newIssuesInHistoryIterator(functionOperand);
            if (issuesItr != null) {
                Issue issue = null;
                List<Attachment> attachmentsList = null;
                while (issuesItr.hasNext()) {
                    issue = issuesItr.next();
                    attachmentsList = AttachmentUtils.findAttachmentsListFor(issue);
                    // AttachmentUtils only decides whether an issue is scanned; the scan itself
                    // reads the issue's own attachment list.
                    if (attachmentsList != null && attachmentsList.size() > 0 && numberOfArguments > 0) {
                        List<QueryLiteral> queryLiteralIssuesList = scanForAttachmentsContainsType(issue, functionOperand);
                        issuesIdsList.addAll(queryLiteralIssuesList);
                    }
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return issuesIdsList;
    }

    /**
     * Checks every attachment against every argument and adds one literal per matching pair, so an
     * issue id can appear more than once. For example, report.pdf and scan.PDF with the argument
     * pdf give two literals for the same issue. Null attachments and names rejected by
     * Utilities.isStringValid are skipped.
     */
    private List<QueryLiteral> scanForAttachmentsContainsType(Issue issue, FunctionOperand functionOperand) {
        List<QueryLiteral> issuesList = new ArrayList<QueryLiteral>();
        try {
            if (issue != null && functionOperand != null) {
                Iterator<Attachment> attachmentItr = issue.getAttachments().iterator();
                Attachment attachment = null;
                String attachmentFileName = null;
                String searchForAttachmentType = null;
                List<String> attachmentTypesList = functionOperand.getArgs();
                while (attachmentItr.hasNext()) {
                    attachment = attachmentItr.next();
                    if (attachment != null) {
                        attachmentFileName = attachment.getFilename();
                        for (int attachmentTypeIndex = 0; attachmentTypeIndex < attachmentTypesList.size(); attachmentTypeIndex++) {
                            searchForAttachmentType = attachmentTypesList.get(attachmentTypeIndex);
                            if (Utilities.isStringValid(attachmentFileName) && isAttachmentTypeValid(attachmentFileName, searchForAttachmentType)) {
                                issuesList.add(new QueryLiteral(functionOperand, attachment.getIssueId()));
                            }
                        }
                    }
                }
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return issuesList;
    }

    /**
     * The extension is the text after the last dot, so archive.tar.gz yields gz and the argument
     * tar.gz never matches it. A name with no dot gives lastIndexOf -1, so the whole name, e.g.
     * README, is compared.
     */
    private boolean isAttachmentTypeValid(String attachmentFileName, String attachmentTypeToCheck) {
        boolean isAttachmentTypeValid = false;
        try {
            if (Utilities.isStringValid(attachmentFileName) && Utilities.isStringValid(attachmentTypeToCheck)) {
                String attachmentType = attachmentFileName.substring(attachmentFileName.lastIndexOf(".")+1);
                isAttachmentTypeValid = (Utilities.isStringValid(attachmentType) && attachmentType.trim().equalsIgnoreCase(attachmentTypeToCheck.trim()));
            }
        } catch(Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
        return isAttachmentTypeValid;
    }
}
