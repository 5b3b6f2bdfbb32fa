/*
 * Screens attachment uploads before they reach Jira. For each HTTP request it reads the current
 * user from the session and hands the request, user and ActiveObjects to AttachmentUploadChecker.
 * It then continues the chain when the result is valid, or answers with a 403 JSON error carrying
 * the checker's message; a null result counts as invalid. Requests that are not HTTP pass through
 * unchecked. Because doFilter is synchronized on the filter instance, requests through it are
 * checked one at a time.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This servlet filter is used to check uploaded attachment file size in Jira create/edit issue forms.
 *
 */
public class AttachmentFilter_Test implements Filter {

	private static final String KEY_ERROR_MESSAGE = "errorMessage";
	/**
	 * Session attribute from which the logged-in user is read; if it is absent or not an
	 * ApplicationUser, the checker receives a null user.
	 */
	private static final String ATT_SESSION_CURRENT_USER = "seraph_defaultauthenticator_user";
	
	private final ActiveObjects activeObjects;
	
	public AttachmentFilter_Test(ActiveObjects activeObjectsParam) {
		super();
		this.activeObjects = activeObjectsParam;		
	}
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public synchronized void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {

		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse) {
			HttpServletRequest httpServletRequest = (HttpServletRequest)request;
			HttpServletResponse httpServletResponse = (HttpServletResponse)response;
			
			AttachmentUploadChecker attachmentUploadChecker =
					new AttachmentUploadChecker(
							httpServletRequest, 
							this.getActiveObjects(), 
							getRemoteApplicationUser(httpServletRequest));
			
			AttachmentCheckerResult attachmentCheckerResult = attachmentUploadChecker.validToUploadAttachment();
			
			// If uploaded attachment is valid.
			if (attachmentCheckerResult != null && attachmentCheckerResult.isAttachmentValid()){
				filterChain.doFilter(httpServletRequest, httpServletResponse);
			} 
			// If uploaded attachment is invalid send error message in Ajax JSON response  
			else {
				// The chain is not continued here, so a rejected upload never reaches its target;
				// with a null result the message sent is null.
				sendErrorMessageResponse(
						httpServletRequest, 
						httpServletResponse, 
						attachmentCheckerResult != null ? attachmentCheckerResult.getErrorMessage() : null);
			}
		} else {
			// Non-HTTP requests cannot be checked and are passed on unchanged.
			filterChain.doFilter(request, response);
		}
	}
	
	/**
	 * Send attachment error response message.
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @param errorMessage
	 */
	private void sendErrorMessageResponse(
			HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse, 
			String errorMessage) {
		
		// Errors while writing are logged and swallowed, leaving whatever part of the response was
		// already set.
		if (httpServletResponse != null) {
			try {
				httpServletResponse.setContentType("application/json");
				// Forbidden status marks the upload as rejected; the content type is set before
				// the writer is obtained so it applies to the body.
				httpServletResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
				JSONObject responseContent = this.createJSONResponse(errorMessage, httpServletRequest.getParameter("formToken"));
				PrintWriter printWriter = httpServletResponse.getWriter();
				printWriter.write(responseContent.toString());
				printWriter.flush();
				// Flushing and closing the writer commits the response, so nothing further can be
				// written to it.
				printWriter.close();
			} catch (Exception e) {
				ISLogger.getLogger().writeExceptionLog(e, null);
			}
		}
	}
	
	/**
	 * Create JSONObject to send in the Ajax response. Error message is added to the response.
	 * @param errorMessage
	 * @param formToken
	 * @return
	 */
	private JSONObject createJSONResponse(String errorMessage, String formToken) {
		
		// The message is sent under two keys: as the only element of the actionErrors array and as
		// the plain errorMessage string.
		String[] errorMessageArray = {errorMessage};
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("actionErrors", errorMessageArray);
			jsonObject.put(KEY_ERROR_MESSAGE, errorMessage);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return jsonObject;
		
	}

	
	/**
	 * Get remote application user from servlet request's session attribute.
	 * @param httpServletRequest
	 * @return
	 */
	private ApplicationUser getRemoteApplicationUser(HttpServletRequest httpServletRequest) {
		ApplicationUser applicationUser = null;
		
		try {
			if (httpServletRequest != null) {
				// getSession() creates a session if the request has none, in which case the
				// attribute is simply absent.
				Object applicationUserObject = httpServletRequest.getSession().getAttribute(ATT_SESSION_CURRENT_USER);
				// instanceof also rejects null, so a missing attribute leaves the user null.
				if (applicationUserObject instanceof ApplicationUser) {
					applicationUser = (ApplicationUser)applicationUserObject;
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		
		return applicationUser;
	}
	
	@Override
	public void destroy() {
		
	}

	private ActiveObjects getActiveObjects() {
		return this.activeObjects;
	}
}
