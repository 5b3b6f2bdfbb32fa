/*
 * Answers a JQL function of the issue data type with ids of issues whose attachments, summed in
 * bytes, exceed a size given in megabytes as the single argument. validate checks only that
 * exactly one argument is present. getQueryLiteralValuesList converts the argument to bytes once
 * and then totals each issue's attachments as listed by the attachment manager. Exceptions are
 * logged and leave the list built so far.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class HasAttachmentsLargerThanFunction extends JamJQLFunctionsDelegate
{

	public static final int MIN_NUMBER_OF_ARG = 1; // Number of megabites
	public static final int MAX_NUMBER_OF_ARG = MIN_NUMBER_OF_ARG;

	/* Constructor(s) */
	public HasAttachmentsLargerThanFunction(PluginLicenseManager pluginLicenseManager)
	{
		super(pluginLicenseManager);
	}

	@Override
	public JiraDataType getDataType()
	{
		return JiraDataTypes.ISSUE;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments()
	{
		return MIN_NUMBER_OF_ARG;
	}

	@Override
	public ArrayList<QueryLiteral> getQueryLiteralValuesList(QueryCreationContext queryCreationContext,
			FunctionOperand functionOperand, TerminalClause terminalClause)
	{
		return getIssuesIdsQueryLiteralList(functionOperand);
	}

	@Override
	public MessageSet validate(boolean isLicenseValid, ApplicationUser user, FunctionOperand functionOperand,
			TerminalClause terminalClause)
	{
		dispose_Content();
		MessageSet messageSet = new MessageSetImpl();
		try
		{
			// A null operand or a null argument list returns the empty message set without any
			// check.
			if(functionOperand != null && functionOperand.getArgs() != null)
			{
				int size = functionOperand.getArgs().size();
				// Exactly one argument returns the empty message set without calling the parent
				// check. Any other count goes to the parent, which refuses it.
				if(size != MAX_NUMBER_OF_ARG)
				{
					messageSet = super.validateNumberOfArgs(functionOperand, MAX_NUMBER_OF_ARG);
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return messageSet;
	}

	protected ArrayList<QueryLiteral>getIssuesIdsQueryLiteralList(FunctionOperand functionOperand)
	{
		ArrayList<QueryLiteral>issuesIdsList = new ArrayList<QueryLiteral>();
		try
		{
			Iterator<Issue>issuesItr = newIssuesInHistoryIterator(functionOperand);
			if(issuesItr != null)
			{
				Issue issue;
				Attachment attachment;
				Iterator<Attachment>attachmentItr;
				// A non-integer argument such as "1.5" makes Long.valueOf throw here, before any
				// issue is read, so the result is empty.
				Long minAttachmentsSize = getMinAttachmentSize(functionOperand);
				while(issuesItr.hasNext())
				{
					issue = issuesItr.next();
					// The presence check reads the issue's own attachments, while the total below
					// is summed over the attachment manager's list.
					if(issue != null && issue.getAttachments() != null && 
																	issue.getAttachments().size() > 0)
					{
						attachmentItr = ComponentAccessor.getAttachmentManager()
																						.getAttachments(issue).iterator();
						attachment = null;
						long attachmentsTotalSize = 0;
						while(attachmentItr.hasNext())
						{
							attachment = attachmentItr.next();
							attachmentsTotalSize += attachment.getFilesize();
							// The comparison is strict and runs after each addition. With an
							// argument of 1 the threshold is 1,000,000 bytes; attachments of
							// 600,000 and 500,000 bytes reach 1,100,000 on the second one, which
							// adds the issue.
							if(attachmentsTotalSize > minAttachmentsSize)
							{
								issuesIdsList.add(new QueryLiteral(functionOperand, issue.getId()));
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return issuesIdsList;
	}

	/**
	 * Uses decimal megabytes, so "2" gives 2 * 10^6 = 2,000,000 bytes, not 2 * 2^20. The double
	 * product is cast to long, and a null operand yields 0.
	 */
	protected long getMinAttachmentSize(FunctionOperand functionOperand)
	{
		return functionOperand != null ? 
																	/* Convert megabytes to bytes */
						(long) (functionOperand.getArgs().size() >= 0 ?
								Long.valueOf(functionOperand.getArgs().get(0)) * Math.pow(10, 6) : 0) : 0;
	}
}
