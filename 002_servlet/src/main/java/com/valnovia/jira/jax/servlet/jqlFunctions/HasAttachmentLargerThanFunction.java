/*
 * Supplies the superclass's matching issue ids by walking the issues from
 * newIssuesInHistoryIterator for the operand and adding one query literal per attachment larger
 * than getMinAttachmentSize. Any exception is logged, and the ids gathered before it are returned.
 */
package com.valnovia.jira.jax.servlet.jqlFunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.util.ArrayList;
import java.util.Iterator;

public class HasAttachmentLargerThanFunction extends HasAttachmentsLargerThanFunction 
{
	
	public HasAttachmentLargerThanFunction(final PluginLicenseManager pluginLicenseManager) 
	{
		super(pluginLicenseManager);
	}
	
	@Override
    protected ArrayList<QueryLiteral> getIssuesIdsQueryLiteralList(FunctionOperand functionOperand)
    {
		ArrayList<QueryLiteral> issuesIdsList = new ArrayList<QueryLiteral>();
		
		try
		{
	    	Iterator<Issue> issuesItr = newIssuesInHistoryIterator(functionOperand);

	    	if (issuesItr != null)
			{
				
				// If this is null, unboxing it in the first size test throws, and the catch logs
				// it.
				Long minAttachmentsSize = getMinAttachmentSize(functionOperand);
	    		
	    					
				Issue issue = null;
				Attachment attachment = null;
				
				while (issuesItr.hasNext())
	            {
					issue = issuesItr.next();
					
					Iterator<Attachment> attachmentItr = ComponentAccessor.getAttachmentManager().getAttachments(issue).iterator();
					
					while (attachmentItr.hasNext())
		            {
						attachment = attachmentItr.next();
						
						// The test is strict, so a file exactly at the minimum does not match; an
						// issue with three larger files is added three times because the inner
						// loop keeps going after a match.
						if (attachment.getFilesize() > minAttachmentsSize)
						{
							issuesIdsList.add(new QueryLiteral(functionOperand, issue.getId()));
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
}
