/*
 * Matches issues that have at least one attachment created between two dates, with both bounds
 * inclusive by calendar day. validate checks a pair of 'yyyy-MM-dd' arguments and their order. The
 * search path reads zero, one or two arguments, fills a missing start with a fixed 1970 date and a
 * missing end with the current time, then scans the issues from newIssuesInHistoryIterator. Both
 * paths log and swallow exceptions instead of propagating them.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTimeComparator;

public class HasAttachmentsBetweenTwoDatesFunction extends JamJQLFunctionsDelegate 
{
	/**
	 * Supplies the logged-in user's zone for the default end date; when it is null, the JVM
	 * default zone is used.
	 */
	private final TimeZoneManager timeZoneManager;
	
	public static final int MIN_NUMBER_OF_ARG = 0;
	/**
	 * Only a call with exactly this many arguments gets date checks in validate; other counts go
	 * to the inherited count check.
	 */
	public static final int MAX_NUMBER_OF_ARG = 2;
	
	public HasAttachmentsBetweenTwoDatesFunction(final PluginLicenseManager pluginLicenseManager, TimeZoneManager timeZoneManager) 
	{
        super(pluginLicenseManager);
        this.timeZoneManager = timeZoneManager;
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

    /**
     * The query context and clause are not used; matching depends only on the operand's arguments.
     */
    @Override
    public ArrayList<QueryLiteral> getQueryLiteralValuesList(QueryCreationContext queryCreationContext, FunctionOperand functionOperand, TerminalClause terminalClause)
    {
    	return getIssuesIdsQueryLiteralList(functionOperand);
    }
    
    
    /**
     * Returns null when the text is null, empty or a strict 'yyyy-MM-dd' date, and returns a set
     * holding one error otherwise.
     */
    private MessageSet getDateFormatErrorMessageSet(String dateStrg)
    {
    	MessageSet messageSet = null;
    	
    	try
		{
    		if (dateStrg != null && !dateStrg.isEmpty())
    		{
    			String errorMessage = "hasAttachmentsUploadedBetween('Start Date', 'End Date') Date should be in correct format 'yyyy-MM-dd'";
    			
    			try
    	        {
    	    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	    		// Non-lenient parsing rejects month 13 or day 32 instead of rolling them over.
    	    		simpleDateFormat.setLenient(false);
    	    		simpleDateFormat.parse(dateStrg.trim());
    	        }
    	        catch (Exception ex)
    	        {
    	        	messageSet = new MessageSetImpl();
    	        	messageSet.addErrorMessage(errorMessage);
    	        }
    		}
		}
		catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
    	
    	return messageSet;
    }
    
    @Override
	public MessageSet validate(boolean isLicenseValid, ApplicationUser searcher, FunctionOperand operand, TerminalClause terminalClause) 
	{
    	MessageSet messageSet = null;
    	
		try
		{
			dispose_Content();
			
			if (operand != null)
			{
				List<String> startEndList = operand.getArgs();
				
				if (startEndList != null && startEndList.size() == 2)
				{
					// The second date is checked only when the first passes, so at most one format
					// error is reported.
					MessageSet messageSetDateFormat = getDateFormatErrorMessageSet(startEndList.get(0));
					
					if (messageSetDateFormat == null)
					{
						messageSetDateFormat = getDateFormatErrorMessageSet(startEndList.get(1));
					}
					
					// Either text may still be empty; stringToDate then returns null and the
					// defaults below apply, so ('', '') validates.
					if (messageSetDateFormat == null)
					{
						Date startDate = stringToDate(startEndList.get(0));
				    	Date endDate = stringToDate(startEndList.get(1));
					
				    	
				    	//Start date
				    	if (startDate == null)
				    	{
				    		// Calendar months count from zero, so month 1 with day 1 gives
				    		// February 1, 1970, at the current time of day.
				    		Calendar startDateCalendar = Calendar.getInstance();
				    		
				    		startDateCalendar.set(Calendar.YEAR, 1970);
				    		startDateCalendar.set(Calendar.MONTH, 1);
				    		startDateCalendar.set(Calendar.DATE, 1);

				    		startDate = startDateCalendar.getTime();
						}
				    	
				    	//End Date
				    	if (endDate == null && messageSet == null)
				    	{
				    		Calendar endDateCalendar = Calendar.getInstance();
				    		
				    		endDate = endDateCalendar.getTime();
						}
				    	
				    	// A start later than the end yields the single error; equal dates pass
				    	// because before() is strict.
				    	if (endDate.before(startDate) && messageSet == null)
				    	{
				    		messageSet = new MessageSetImpl();
				    		messageSet.addErrorMessage("'Start Date' can't be greater than 'End Date'.");
				    	}
				    	
				    	// A set with no errors lets the query through.
				    	if (messageSet == null)
				    	{
				    		messageSet = new MessageSetImpl();
				    	}
					}
					else
					{
						messageSet = messageSetDateFormat;
					}
				}
				else
				{
					// A null argument list and any count other than two are left to the inherited
					// check with a limit of two.
					messageSet = super.validateNumberOfArgs(operand, MAX_NUMBER_OF_ARG);
				}
			}
		}
		catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
		
		return messageSet;
	}
	
	
	/**
	 * Adds one literal per matching attachment, so an issue with two attachments in range appears
	 * twice.
	 */
	private ArrayList<QueryLiteral> getIssuesIdsQueryLiteralList(FunctionOperand functionOperand)
    {
    	ArrayList<QueryLiteral> issuesIdsList = new ArrayList<QueryLiteral>();
		
		try
		{
	    	Iterator<Issue> issuesItr = newIssuesInHistoryIterator(functionOperand);
	    	
			if (issuesItr != null)
			{
				// The start date is read only when at least two arguments are present; a single
				// argument is the end date.
				Date startDate = stringToDate((functionOperand.getArgs().size() > 1) ? functionOperand.getArgs().get(0) : null);
				// With three arguments, the first is the start and the third is the end, and the
				// middle one is ignored; with none, both dates take the defaults below.
				Date endDate = stringToDate((functionOperand.getArgs().size() >= 1) ? functionOperand.getArgs().get(functionOperand.getArgs().size() - 1) : null);

		    	//Start date
		    	if (startDate == null)
		    	{
		    		Calendar startDateCalendar = Calendar.getInstance();
		    		
		    		startDateCalendar.set(Calendar.YEAR, 1970);
		    		startDateCalendar.set(Calendar.MONTH, 1);
		    		startDateCalendar.set(Calendar.DATE, 1);

		    		startDate = startDateCalendar.getTime();
				}
		    	
		    	//End Date
		    	if (endDate == null)
		    	{
		    		TimeZone timeZone = TimeZone.getDefault(); 
		    		
		    		if (timeZoneManager != null)
					{
						timeZone = timeZoneManager.getLoggedInUserTimeZone();
					}
		    		
		    		Calendar endDateCalendar = Calendar.getInstance(timeZone);
		    		
		    		endDate = endDateCalendar.getTime();
				}
	    				
				Issue issue = null;
				Attachment attachment = null;
				
				while (issuesItr.hasNext())
	            {
					issue = issuesItr.next();
					
					// Issues with no attachments are skipped before the attachment manager is
					// asked for their list.
					if (issue != null && issue.getAttachments() != null && issue.getAttachments().size() > 0)
					{
					
						Iterator<Attachment> attachmentItr = ComponentAccessor.getAttachmentManager().getAttachments(issue).iterator();
						
						while(attachmentItr.hasNext())
			        	{
							attachment = attachmentItr.next();
							
							// The date-only comparator ignores the time of day, so an attachment
							// created at any hour on the start or end day matches.
							if (attachment.getCreated() != null && DateTimeComparator.getDateOnlyInstance().compare(attachment.getCreated().getTime(), startDate.getTime()) >= 0 && DateTimeComparator.getDateOnlyInstance().compare(attachment.getCreated().getTime(), endDate.getTime()) <= 0)
							{
								issuesIdsList.add(new QueryLiteral(functionOperand, issue.getId()));
							}
			        	}
					}
	            }
				
			}
	    	
		}
		catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
			
		return issuesIdsList;
    }
	
	/**
	 * Parses leniently and without trimming, unlike the validation check; text that fails here is
	 * logged and becomes null, and the caller then uses its default date.
	 */
	private Date stringToDate(String dateStrg)
	{
		Date date = null;
		
		try
		{
			if (dateStrg != null && !dateStrg.isEmpty())
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				
				date = simpleDateFormat.parse(dateStrg);
			}
            else
            {
                String message = (dateStrg == null) ? " null " : " Empty";
            }
		}
		catch(Exception ex)
		{
			ISLogger.getLogger().writeExceptionLog(ex, null);
		}
		
		return date;
	}
	
}
