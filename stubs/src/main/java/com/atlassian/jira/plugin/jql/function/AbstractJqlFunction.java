/* Stand-in for the Jira host (stubs/): not the real host API, only the members this plug-in calls. */
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.operand.FunctionOperand;

/** Base of the plug-in's JQL functions. */
public abstract class AbstractJqlFunction implements JqlFunction {
    private static final I18nHelper I18N = new I18nHelper() {
    };

    protected I18nHelper getI18n() {
        return I18N;
    }

    /** Errors unless the call has exactly the expected number of arguments. */
    protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected) {
        return new NumberOfArgumentsValidator(expected, expected, getI18n()).validate(operand);
    }
}
