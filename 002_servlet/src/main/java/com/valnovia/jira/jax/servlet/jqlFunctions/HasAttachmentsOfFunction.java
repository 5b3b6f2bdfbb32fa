/*
 * Answers a JQL function of the issue data type with ids of issues that have an attachment
 * uploaded by one of up to three users named as arguments. validate applies only an upper bound on
 * the argument count. getQueryLiteralValuesList sends every issue from the inherited iterator
 * through scanForAttachmentsUser and gathers the literals it returns. Each step logs exceptions
 * and returns what it had collected.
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
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utils.AttachmentUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HasAttachmentsOfFunction extends JamJQLFunctionsDelegate
{

	public static final int MIN_NUMBER_OF_ARG = 1;
	public static final int MAX_NUMBER_OF_ARG = 3;

	public HasAttachmentsOfFunction(PluginLicenseManager pluginLicenseManager)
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
		return getIssueForSpecificUserAttachments(functionOperand);
	}
	
	/**
	 * Only counts above three reach the parent check, with three as the expected count. Zero to
	 * three arguments, or a null list, return the empty message set. The minimum of one is
	 * reported separately through getMinimumNumberOfExpectedArguments.
	 */
	@Override
	protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected)
	{
		MessageSet messageSet = new MessageSetImpl();
		try
		{
			int numberOfArguments;
			List<String> argsList = operand.getArgs();
			if(argsList != null && argsList.size() != 0)
			{
				numberOfArguments = argsList.size();
				if(numberOfArguments > MAX_NUMBER_OF_ARG)
				{
					messageSet = super.validateNumberOfArgs(operand, MAX_NUMBER_OF_ARG);
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return messageSet;
	}

	@Override
	public MessageSet validate(boolean isLicenseValid, ApplicationUser user, 
			FunctionOperand functionOperand, TerminalClause terminalClause)
	{
		dispose_Content();
		return validateNumberOfArgs(functionOperand, MAX_NUMBER_OF_ARG);
	}

	/**
	 * A null operand or a null iterator yields an empty list. Otherwise the literals from all
	 * issues are concatenated in iteration order.
	 */
	private ArrayList<QueryLiteral> getIssueForSpecificUserAttachments(FunctionOperand functionOperand)
	{
		ArrayList<QueryLiteral>allQueryLiterals = new ArrayList<QueryLiteral>();
		try
		{
			if(functionOperand != null)
			{
				Iterator<Issue>issuesItr = newIssuesInHistoryIterator(functionOperand);
				List<QueryLiteral>queryLiterals;
				if(issuesItr != null)
				{
					while(issuesItr.hasNext())
					{
						queryLiterals = scanForAttachmentsUser(issuesItr.next(), functionOperand);
						allQueryLiterals.addAll(queryLiterals);
					}
				}
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return allQueryLiterals;
	}

	/**
	 * Compares each argument, ignoring case, with each attachment's author key rather than a
	 * display name, so "ADMIN" matches an author key "admin". Users form the outer loop and
	 * attachments the inner one, and each matching pair adds a literal with the attachment's issue
	 * id. A null attachment list from AttachmentUtils, or no arguments, yields an empty list.
	 */
	private List<QueryLiteral>scanForAttachmentsUser(Issue issue, FunctionOperand functionOperand)
	{
		List<QueryLiteral> issuesList = new ArrayList<QueryLiteral>();
		try
		{
			if(issue != null && functionOperand != null)
			{
				List<Attachment>attachmentList = AttachmentUtils.findAttachmentsListFor(issue);
				if(attachmentList != null)
				{
					List<String>userList = functionOperand.getArgs();
					if(userList != null && userList.size() > 0)
					{
						Attachment attachment;
						String attachmentUploaderUsername;
						String username;
						for(int userIndex = 0; userIndex < userList.size(); userIndex++)
						{
							username = userList.get(userIndex);
							for(int i = 0; i < attachmentList.size(); i++)
							{
								attachment = attachmentList.get(i);
								if(attachment != null)
								{
									attachmentUploaderUsername = attachment.getAuthorKey();
									// An argument for which Utilities.isStringValid returns false
									// matches no attachment.
									if(attachmentUploaderUsername != null && 
											Utilities.isStringValid(username) && 
											username.equalsIgnoreCase(attachmentUploaderUsername))
									{
										issuesList.add(new QueryLiteral(functionOperand, 
												attachment.getIssue().getId()));
									}
								}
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
}
