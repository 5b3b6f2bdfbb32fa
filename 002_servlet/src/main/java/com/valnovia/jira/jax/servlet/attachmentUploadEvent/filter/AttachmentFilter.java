package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet filter is used to check uploaded attachment in Jira create/edit issue forms.
 * Jira add attachment request contains attachment file size value. File size is
 * passed as a parameter to the request. 
 *
 */
public class AttachmentFilter implements Filter {
	
	private final ActiveObjects activeObjects;
	
	private Semaphore attachmentsSemaphore = new Semaphore(1, true);
	
	public AttachmentFilter(ActiveObjects activeObjects) {
		this.activeObjects = activeObjects;
	}
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public synchronized void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		
		try {
			HttpServletRequest httpServletRequest = (HttpServletRequest) request;
			Issue issue = getIssueFromRequest(httpServletRequest);
			
			String size_Strg = httpServletRequest.getParameter("size");
			long size = (size_Strg != null && !size_Strg.isEmpty()) ? (Long.valueOf(size_Strg)).longValue() : 0;

			HorribleAttachmentFilterThread horribleAttachmentFilterThread = new HorribleAttachmentFilterThread(new HorribleAttachmentFilterBackground(attachmentsSemaphore,request, response, chain, this.activeObjects, issue, size));
			// This semaphore ensures that the next request waits until
			// the previous request is finished.
			attachmentsSemaphore.acquire();
			// Runs the background task synchronously in the current thread.
			horribleAttachmentFilterThread.run();
			
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
			chain.doFilter(request, response);
		}
		
	}
	
	public static class HorribleAttachmentFilterThread extends Thread {
		public HorribleAttachmentFilterThread(HorribleAttachmentFilterBackground filterBackground) {
			super(filterBackground);
			filterBackground.setIdentity(this);
		}
	}

	@Override
	public void destroy() {
	}
	
	private synchronized Issue getIssueFromRequest(HttpServletRequest httpServletRequest) {
		Issue issue = null;
		try {
			String issueId_Strg = httpServletRequest.getParameter("issueId");
			long issueId = issueId_Strg != null ? (Long.valueOf(issueId_Strg)).longValue() : 0;
			
			issue = JamUtils.findIssueById(issueId);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e);
		}
		return issue;
	}
}
