/*
 * Answers a JQL function of the issue data type with the ids of issues that carry attachments,
 * optionally narrowed to attachments whose file extension is in the argument list. validate checks
 * the argument count. getQueryLiteralValuesList then walks the issues from the inherited iterator
 * and keeps those whose attachment manager list is non-empty. For each kept issue it either adds
 * the id directly or asks scanForAttachmentsFormatType for extension matches. Each helper catches
 * its own exceptions, logs them and returns what it had built, so a failure shrinks the result
 * instead of failing the query.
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
import java.util.List;

public class HasAttachmentsFunction extends JamJQLFunctionsDelegate
{

	/* Constants */
	public static final int MIN_NUMBER_OF_ARG = 0;
	/**
	 * Upper bound on extension arguments; larger counts are clamped to this before the parent
	 * check.
	 */
	public static final int MAX_NUMBER_OF_ARG = 10;

	/* Construcotr(s) */
	public HasAttachmentsFunction(PluginLicenseManager pluginLicenseManager)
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
		return validateNumberOfArgs(functionOperand, MAX_NUMBER_OF_ARG);
	}

	/**
	 * Zero arguments, or a null list, return the empty message set without consulting the parent.
	 * For one to ten arguments the actual count is passed on as the expected count. For eleven or
	 * more, ten is passed, so only in that case does the count handed to the parent differ from
	 * the real one.
	 */
	@Override
	protected MessageSet validateNumberOfArgs(FunctionOperand operand, int expected)
	{
		MessageSet messageSet = new MessageSetImpl();
		try
		{
			int expectedNumberOfArguments;
			List<String> argsList = operand.getArgs();
			if(argsList != null && argsList.size() != 0)
			{
				expectedNumberOfArguments = argsList.size();
				if(expectedNumberOfArguments < 0)
				{
					expectedNumberOfArguments = 0 /* never here */;
				}else if(expectedNumberOfArguments > MAX_NUMBER_OF_ARG)
				{
					expectedNumberOfArguments = MAX_NUMBER_OF_ARG;
				}
				messageSet = super.validateNumberOfArgs(operand, expectedNumberOfArguments);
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
			// A null argument list throws here, and the catch then returns an empty list.
			int numberOfArguments = functionOperand.getArgs().size();
			Iterator<Issue>issuesItr = newIssuesInHistoryIterator(functionOperand);
			QueryLiteral queryLiteral = null;
			Issue issue = null;
			List<Attachment>attachmentsList;
			if(issuesItr != null)
			{
				while(issuesItr.hasNext())
				{
					issue = issuesItr.next();
					attachmentsList = ComponentAccessor.getAttachmentManager().getAttachments(issue);
					if(attachmentsList != null && attachmentsList.size() > 0)
					{
						// With no arguments any attachment qualifies the issue; with arguments
						// only attachments whose extension matches one of them count.
						if(numberOfArguments > 0)
						{
							List<QueryLiteral>queryLiteralIssuesList = scanForAttachmentsFormatType(issue,
									functionOperand);
							issuesIdsList.addAll(queryLiteralIssuesList);
						}else{
							queryLiteral = new QueryLiteral(functionOperand, issue.getId());
							issuesIdsList.add(queryLiteral);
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
	 * Reads attachments from the issue itself rather than from the attachment manager. It adds a
	 * literal carrying the attachment's issue id for each attachment whose name passes the
	 * extension test. The arguments are lowercased once per issue, before the loop.
	 */
	private List<QueryLiteral>scanForAttachmentsFormatType(Issue issue, FunctionOperand functionOperand)
	{
		List<QueryLiteral> issuesList = new ArrayList<QueryLiteral>();
		try
		{
			if(issue != null && functionOperand != null)
			{
				Iterator<Attachment>attachmentItr = issue.getAttachments().iterator();
				List<String>attachmentFormatList = toLowerCase(functionOperand.getArgs());
				Attachment attachment = null;
				while(attachmentItr.hasNext())
				{
					attachment = attachmentItr.next();
					if(attachment.getFilename() != null && !attachment.getFilename().isEmpty() && 
							doesAttachmentNameEndsWithOneOfFilteredFormats(attachment.getFilename(), 
									attachmentFormatList))
					{
						issuesList.add(new QueryLiteral(functionOperand, attachment.getIssue().getId()));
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
	 * Returns the input list itself when it is null or empty. Otherwise it builds a new list of
	 * trimmed, lowercased copies, e.g. [" PDF", "Docx"] becomes ["pdf", "docx"]. A null element
	 * throws, and the partly filled new list is returned after logging.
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

	/**
	 * Takes the text after the last dot and compares it, trimmed and lowercased, with the already
	 * lowercased arguments. For "Report.v2.PDF" the extension is "pdf", so an argument "PDF"
	 * matches, but ".pdf" would not, since arguments keep their dot. A name without a dot never
	 * matches, and "notes." yields an empty extension.
	 */
	private boolean doesAttachmentNameEndsWithOneOfFilteredFormats(String attachmentFileName, List<String> attachmentFormatList) 
	{
		boolean doesAttachmentNameEndsWithOneOfTheseFormats = false;
		try{
			if(attachmentFileName != null && !attachmentFileName.isEmpty() && attachmentFileName.contains("."))
			{
				String attachmentFormat = attachmentFileName.substring(attachmentFileName
																													.lastIndexOf(".") + 1, 
																													attachmentFileName.length());
															
				doesAttachmentNameEndsWithOneOfTheseFormats = attachmentFormatList.contains(attachmentFormat
																													.trim().toLowerCase());
			}
		}catch(Exception e)
		{
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return doesAttachmentNameEndsWithOneOfTheseFormats;
	}
}
