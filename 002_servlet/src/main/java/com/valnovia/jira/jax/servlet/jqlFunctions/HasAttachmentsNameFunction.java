/*
 * Answers a JQL function of the issue data type with ids of issues having an attachment whose file
 * name contains one of the argument strings, ignoring case. validate runs the inherited
 * argument-count check for one argument. If that check reports no errors or warnings, validate
 * also rejects any null or empty argument. getQueryLiteralValuesList walks the issues from the
 * inherited iterator and skips those for which AttachmentUtils finds no attachments. It then lets
 * scanForAttachmentsContainsName match the file names. Helpers log exceptions and return what they
 * had built.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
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
import com.valnovia.jira.jax.servlet.utils.AttachmentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HasAttachmentsNameFunction extends JamJQLFunctionsDelegate
{

	public static final int MIN_NUMBER_OF_ARG = 1;
	public static final int MAX_NUMBER_OF_ARG = MIN_NUMBER_OF_ARG;

	/* Constructor(s) */
	public HasAttachmentsNameFunction(PluginLicenseManager pluginLicenseManager)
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
		return newIssuesIdsQueryLiteralList(functionOperand, getCurrentUsername());
	}

	@Override
	public MessageSet validate(boolean isLicenseValid, ApplicationUser user, FunctionOperand functionOperand,
			TerminalClause terminalClause)
	{
		dispose_Content();
		MessageSet messageSet = validateNumberOfArgs(functionOperand, MAX_NUMBER_OF_ARG);
		try
		{
			// A null message set is returned as it is, and any error or warning from the count
			// check skips the emptiness test.
			if(messageSet != null && messageSet.getErrorMessages().size() == 0 && 
					messageSet.getWarningMessages().size() == 0)
			{
				List<String> argsList = functionOperand.getArgs();
				boolean isValid = true;
				String arg;
				for(int i = 0; i < argsList.size() && isValid; i++)
				{
					arg = argsList.get(i);
					// The first null or empty argument replaces the whole message set with this
					// single error and stops the loop. An argument made only of spaces passes this
					// test.
					if(arg == null || arg.isEmpty() )
					{
						messageSet = new MessageSetImpl();
						messageSet.addErrorMessage("Function hasAttachmentName can't contains "
																							+ "an empty value.");
						isValid = false;
					}
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return messageSet;
	}

	private ArrayList<QueryLiteral>newIssuesIdsQueryLiteralList(FunctionOperand functionOperand, String username)
	{
		ArrayList<QueryLiteral>issuesIdsList = new ArrayList<QueryLiteral>();
		try
		{
			int numberOfArguments = functionOperand.getArgs().size();
			Iterator<Issue>issuesItr = newIssuesInHistoryIterator(functionOperand);
			List<QueryLiteral>queryLiteralIssuesList;
			if(issuesItr != null)
			{
				Issue issue = null;
				List<Attachment>attachmentsList;
				while(issuesItr.hasNext())
				{
					issue = issuesItr.next();
					attachmentsList = AttachmentUtils.findAttachmentsListFor(issue);
					if(attachmentsList != null && attachmentsList.size() > 0)
					{
						// With no arguments nothing is added, so such a call matches no issue.
						if(numberOfArguments > 0)
						{
							queryLiteralIssuesList = scanForAttachmentsContainsName(issue,
									functionOperand);
							issuesIdsList.addAll(queryLiteralIssuesList);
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
	 * Matches a substring of the lowercased file name, so an argument "Report" becomes "report"
	 * and matches "Q3_REPORT.pdf". A literal is added for every matching pair of attachment and
	 * argument, using the attachment's issue id. Because toLowerCase trims, an argument of only
	 * spaces becomes an empty string, which every non-empty file name contains.
	 */
	private List<QueryLiteral>scanForAttachmentsContainsName(Issue issue, FunctionOperand functionOperand)
	{
		List<QueryLiteral> issuesList = new ArrayList<QueryLiteral>();
		try
		{
			if(issue != null && functionOperand != null)
			{
				Iterator<Attachment>attachmentItr = issue.getAttachments().iterator();
				List<String>attachmentNamesList = toLowerCase(functionOperand.getArgs());
				Attachment attachment = null;
				String attachmentFileName;
				String searchForAttachmentName;
				while(attachmentItr.hasNext())
				{
					attachment = attachmentItr.next();
					if(attachment != null)
					{
						attachmentFileName = attachment.getFilename();
						for(int i = 0; i < attachmentNamesList.size(); i++)
						{
							searchForAttachmentName = attachmentNamesList.get(i);
							if(attachmentFileName != null && !attachmentFileName.isEmpty() && 
									attachmentFileName.toLowerCase().contains(searchForAttachmentName))
							{
								issuesList.add(new QueryLiteral(functionOperand, 
										attachment.getIssueId()));
							}
						}
					}
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return issuesList;
	}

	/**
	 * Returns the input list unchanged when it is null or empty; otherwise it returns a new list
	 * of trimmed, lowercased values. A null element throws, and the partly built list is returned
	 * after logging.
	 */
	private List<String>toLowerCase(List<String>stringList)
	{
		List<String>lowerCaseList = stringList;
		try
		{
			if(stringList != null && stringList.size() > 0)
			{
				lowerCaseList = new ArrayList<String>();
				Iterator<String>itr = stringList.iterator();
				String value;
				while(itr.hasNext())
				{
					value = itr.next();
					lowerCaseList.add(value.trim().toLowerCase());
				}
				stringList = null;
				itr = null;
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return lowerCaseList;
	}
}
