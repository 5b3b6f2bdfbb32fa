/*
 * Decides, for one attachment upload request, whether the request continues down the servlet
 * filter chain or is answered with a 403 JSON error, and releases the shared semaphore it was
 * given once that decision has been acted on. run calls processHttpRequest, which resolves the
 * project key from the held issue or a projectId parameter, loads the project's attachment config
 * and checks upload permission. It then applies, by config state, a count limit, a cumulative size
 * limit and a file-extension rule. Accepted uploads bump an attachment counter before the chain is
 * called. Because the working methods are synchronized, one instance runs one check at a time.
 */
package com.valnovia.jira.jax.servlet.attachmentUploadEvent.filter;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.IAttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.AttachmentCategory;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.entity.IProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.attachmentExtensionConfig.db.object.ProjectExtRole;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.AttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.attachmentCounter.IAttachmentCounter;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.AttachmentProjectConfigEntity;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.projectConfig.IAttachProConfig;
import com.valnovia.jira.jax.servlet.attachmentUploadEvent.db.uploadPermission.UploadPermissionEntity;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class HorribleAttachmentFilterBackground implements Runnable {

    private static final String KEY_SIZE = "size";
    private static final String KEY_FILE_NAME = "filename";
    private static final String KEY_FORM_TOKEN = "formToken";
    private static final String KEY_ERROR_MESSAGE = "errorMessage";
    /**
     * Session attribute that holds the logged-in user; getRemoteApplicationUser reads it to feed
     * the permission check.
     */
    private static final String ATT_SESSION_CURRENT_USER = "seraph_defaultauthenticator_user";
    private static final String MAX_SIZE_VAL = "MAX_SIZE_VAL";
    private static final String MAX_NUM_VAL = "MAX_NUM_VAL";
    /**
     * MAX_SIZE_VAL and MAX_NUM_VAL are placeholders that the two generate methods below swap for
     * the configured limit.
     */
    private static final String ERROR_MESSAGE_MAX_SIZE = "You exceeded the maximum of size attachments (" + MAX_SIZE_VAL + " MB) configured for this project.";
    private static final String ERROR_MESSAGE_MAX_NUMBER = "You exceeded the maximum number of attachments (" + MAX_NUM_VAL + " Attachments) configured for this project.";
    private static final String ERROR_MESSAGE_UPLOAD_ATTACHMENT_PERMISSION_DENIED = "You are not granted the permission to upload attachments on this issue.";

    /**
     * With no config the placeholder becomes an empty string, so the message reads "(
     * Attachments)"; otherwise the configured maximum count is inserted as is.
     */
    private static String generateMaxAttachmentNumberErrorMessage(final IAttachProConfig iAttachmentProjectConfig) {
        return (iAttachmentProjectConfig != null ? ERROR_MESSAGE_MAX_NUMBER.replace(MAX_NUM_VAL, iAttachmentProjectConfig.getMaxNumberOfAttachment() + "") : ERROR_MESSAGE_MAX_NUMBER.replace(MAX_NUM_VAL, ""));
    }

    private static String generateMaxAttachmentSizeErrorMessage(final IAttachProConfig iAttachmentProjectConfig) {
        // The byte limit is shown in decimal megabytes using integer division: 5000000 gives "5
        // MB", and 2500000 gives "2 MB".
        return (iAttachmentProjectConfig != null ? ERROR_MESSAGE_MAX_SIZE.replace(MAX_SIZE_VAL, (iAttachmentProjectConfig.getMaxAttachmentSize() / 1000000L) + "") : ERROR_MESSAGE_MAX_SIZE.replace(MAX_SIZE_VAL, ""));
    }

    /**
     * May be null; releaseAttachmentsSemaphore checks for that before releasing a permit.
     */
    private final Semaphore attachmentsSemaphore;
    private final ActiveObjects activeObjects;
    private final ServletResponse response;
    private final ServletRequest request;
    private final FilterChain chain;
    private final Issue issue;
    /**
     * Size supplied by the caller at construction; the existing-issue size check uses this value,
     * not the request's size parameter.
     */
    private final long currentAttachmentSize;

    public HorribleAttachmentFilterBackground(Semaphore attachmentsSemaphore, ServletRequest request, ServletResponse response, FilterChain chain, ActiveObjects activeObjects, Issue issue, long currentAttachmentSize) {
        this.currentAttachmentSize = currentAttachmentSize;
        this.attachmentsSemaphore = attachmentsSemaphore;
        this.activeObjects = activeObjects;
        this.response = response;
        this.request = request;
        this.chain = chain;
        this.issue = issue;
    }

    /**
     * Entry point when the instance is run as a task; all of the work happens in
     * processHttpRequest.
     */
    public synchronized void run() {
        processHttpRequest();
    }

    /**
     * Returns null when the request is not HTTP, the session attribute is missing or of another
     * type, or an exception is thrown. getSession() creates a session if none exists.
     */
    private ApplicationUser getRemoteApplicationUser() {
        ApplicationUser applicationUser = null;
        try {
            if (getRequest() instanceof HttpServletRequest) {
                final Object applicationUserObject = ((HttpServletRequest) getRequest()).getSession().getAttribute(ATT_SESSION_CURRENT_USER);
                if (applicationUserObject instanceof ApplicationUser) {
                    applicationUser = (ApplicationUser) applicationUserObject;
                }
            }

        } catch (final Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return applicationUser;
    }

    /**
     * The upload is allowed when the user holds the permission or when the permission feature is
     * off for this project and user. On an exception the flags keep their defaults (granted false,
     * enabled true), so the result is false and the upload is denied, unless enablement had
     * already been read as false.
     */
    private synchronized boolean hasPermissionToUploadAttachments(final String projectKey) {
        boolean hasPermissionToUploadAttachments = false;
        boolean isUploadPermissionEnabled = true;
        try {
            UploadPermissionEntity uploadPermissionEntity = new UploadPermissionEntity(activeObjects);
            isUploadPermissionEnabled = uploadPermissionEntity.isUploadPermissionEnabled(projectKey, getRemoteApplicationUser());
            hasPermissionToUploadAttachments = uploadPermissionEntity.hasPermissionToUploadAttachments(projectKey, getRemoteApplicationUser());
            uploadPermissionEntity.dispose();
            // The entity is disposed right after both lookups, so it is not held for the rest of
            // the request.
            uploadPermissionEntity = null;
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return (hasPermissionToUploadAttachments || !isUploadPermissionEnabled);
    }

    /**
     * Chooses among three outcomes: full limit checks when the config's enabled flag is 1,
     * forwarding with no checks for any other non-zero flag, and the extension rule alone when
     * there is no config or the flag is 0. Requests that are not HTTP, or have no resolvable
     * project, are forwarded with no checks.
     */
    private synchronized void processHttpRequest() {
        try {
            final String projectKey = getProjectKey();
            if (getRequest() instanceof HttpServletRequest && projectKey != null) {
                final HttpServletRequest httpServletRequest = (HttpServletRequest) getRequest();
                final IAttachProConfig iAttachmentProjectConfig = getAttachmentProjectConfig(httpServletRequest);
                // The project key is resolved a second time here; getProjectKey gives the same
                // answer because it reads only the held issue and the request parameters.
                final boolean hasPermissionToUploadAttachments = hasPermissionToUploadAttachments(getProjectKey());
                if (hasPermissionToUploadAttachments) {
                    if (iAttachmentProjectConfig != null && iAttachmentProjectConfig.getIsEnabled() == 1) {
                        // A form token in the request means the issue is still being created, so
                        // limits are tracked against that token instead of an issue key.
                        if (isIssueJustCreated(httpServletRequest)) {
                            checkAttachmentsForJustCreatedIssueAndSendResponseIfNecessary(iAttachmentProjectConfig);
                        } else {
                            checkAttachmentsForCurrentIssueAndSendResponseIfNecessary(iAttachmentProjectConfig);
                        }
                    } else if (iAttachmentProjectConfig != null && iAttachmentProjectConfig.getIsEnabled() != 0) {
                        try {
                            getChain().doFilter(getRequest(), getResponse());
                            releaseAttachmentsSemaphore();
                        } catch (final Exception e) {
                            releaseAttachmentsSemaphore();
                            ISLogger.getLogger().writeExceptionLog(e);
                        }
                    } else {
                        // No config or limits disabled: only the extension rules apply
                        final String fileName = (getRequest() != null ? getRequest().getParameter(KEY_FILE_NAME) : null);
                        final String size = (getRequest() != null ? getRequest().getParameter(KEY_SIZE) : null);
                        final String formToken = (getRequest() != null ? getRequest().getParameter(KEY_FORM_TOKEN) : null);
                        // ProjectExtRoleResult looks up the extension rule inside its constructor,
                        // so the validity and the message can be read immediately.
                        final ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(activeObjects, getProjectKey(), fileName);
                        final boolean isAttachmentValid = projectExtRoleResult.isAttachmentValid();
                        final String errorMessage = projectExtRoleResult.getErrorMessage();
                        if (isAttachmentValid) {
                            getChain().doFilter(getRequest(), getResponse());
                            releaseAttachmentsSemaphore();
                        } else if (getResponse() instanceof HttpServletResponse) {
                            try {
                                HttpServletResponse httpServletResponse = (HttpServletResponse) getResponse();
                                httpServletResponse.setContentType("application/json");
                                httpServletResponse.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
                                final JSONObject jsonObject = new JSONObject();
                                jsonObject.put(KEY_ERROR_MESSAGE, errorMessage);
                                // The permit is released before the error body is written, so
                                // another waiting request can start while this response is still
                                // being sent.
                                releaseAttachmentsSemaphore();
                                PrintWriter printWriter = httpServletResponse.getWriter();
                                printWriter.write(jsonObject.toString());
                                printWriter.close();
                            } catch (final Exception e) {
                                releaseAttachmentsSemaphore();
                                ISLogger.getLogger().writeExceptionLog(e);
                            }
                        }
                    }
                } else {
                    sendErrorMessageResponse(ERROR_MESSAGE_UPLOAD_ATTACHMENT_PERMISSION_DENIED);
                }
            } else {
                // In this branch the permit is released before the chain runs. The other
                // forwarding paths release it only after doFilter returns.
                releaseAttachmentsSemaphore();
                getChain().doFilter(getRequest(), getResponse());
            }
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Checks a new issue's uploads against a counter stored under the form token. The count is
     * checked first, then the size, then the extension. Each later check runs only if the earlier
     * ones passed, and sendResponse acts on the final verdict.
     */
    private synchronized void checkAttachmentsForJustCreatedIssueAndSendResponseIfNecessary(final IAttachProConfig iAttachmentProjectConfig) {
        try {
            boolean isAttachmentValid = true;
            String errorMessage = null;
            final String fileName = getRequest().getParameter(KEY_FILE_NAME);
            final String currentAttachmentSizeString = getRequest().getParameter(KEY_SIZE);
            // A missing or empty size parameter counts as 0. A non-numeric value throws, and the
            // catch below releases the permit and logs the error.
            final long currentAttachmentSize = (currentAttachmentSizeString != null && !currentAttachmentSizeString.isEmpty() ? Long.valueOf(currentAttachmentSizeString) : 0);
            final String formToken = getRequest().getParameter(KEY_FORM_TOKEN);
            // Records the token in the process-wide TempAttachmentData instance, where other code
            // can read it back.
            TempAttachmentData.getInstance().setIssueFormToken(formToken);
            AttachmentCounter attachmentCounter = new AttachmentCounter(activeObjects);
            // The counter row is keyed by the form token, stored in its issue-key field; it is
            // created and saved on the first upload for that token.
            IAttachmentCounter iAttachmentCounter = attachmentCounter.findAttachmentCounter(formToken);
            if (iAttachmentCounter == null) {
                iAttachmentCounter = attachmentCounter.newEntity();
                iAttachmentCounter.setIssueKey(formToken);
                iAttachmentCounter.save();
            }
            // Strictly less than the maximum is required. With a maximum of 3 and 3 uploads
            // already counted, the fourth is rejected.
            if (iAttachmentCounter.getAttachmentsCount() < iAttachmentProjectConfig.getMaxNumberOfAttachment()) {
                isAttachmentValid = true;
            } else {
                errorMessage = generateMaxAttachmentNumberErrorMessage(iAttachmentProjectConfig);
                isAttachmentValid = false;
            }
            if (isAttachmentValid) {
                // A maximum size of 0 disables the size check. Otherwise reaching the limit counts
                // as exceeding it: with stored 7000000, incoming 3000000 and a maximum of
                // 10000000, the total of 10000000 is rejected.
                if (!((currentAttachmentSize + iAttachmentCounter.getAttachmentsSize()) >= iAttachmentProjectConfig.getMaxAttachmentSize() && iAttachmentProjectConfig.getMaxAttachmentSize() != 0)) {
                    isAttachmentValid = true;
                } else {
                    errorMessage = generateMaxAttachmentSizeErrorMessage(iAttachmentProjectConfig);
                    isAttachmentValid = false;
                }
            }
            if (isAttachmentValid) {
                final ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(activeObjects, getProjectKey(), fileName);
                isAttachmentValid = projectExtRoleResult.isAttachmentValid();
                // This overwrites the earlier message, leaving it null when the extension is
                // allowed.
                errorMessage = projectExtRoleResult.getErrorMessage();
            }
            // Passing a null issue makes sendResponse increment the token-keyed counter using the
            // stored count instead of a live issue count.
            this.sendResponse(attachmentCounter, null, formToken, iAttachmentCounter.getAttachmentsCount(), fileName, currentAttachmentSize, iAttachmentProjectConfig, isAttachmentValid, errorMessage);
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Checks an existing issue's uploads. The stored counter is first reconciled with the issue's
     * real attachment count, then the count, size and extension checks run in order. With no held
     * issue the count check is skipped and the issue key is null.
     */
    private synchronized void checkAttachmentsForCurrentIssueAndSendResponseIfNecessary(final IAttachProConfig iAttachmentProjectConfig) {
        try {
            boolean isAttachmentValid = true;
            String errorMessage = null;
            AttachmentCounter attachmentCounter = new AttachmentCounter(activeObjects);
            Issue currentIssue = getIssueFromRequest(null);
            int attachmentsCount = getNumberOfAttachments(currentIssue);
            final String issueKey = (currentIssue != null ? currentIssue.getKey() : null);
            if (currentIssue != null) {
                // needUpdate and getAttachmentsCount receive the live count from the issue, and
                // the value they return is the one compared with the limit.
                attachmentCounter.needUpdate(issueKey, attachmentsCount);
                attachmentsCount = attachmentCounter.getAttachmentsCount(currentIssue.getKey(), attachmentsCount);
                if (attachmentsCount < iAttachmentProjectConfig.getMaxNumberOfAttachment()) {
                    isAttachmentValid = true;
                } else {
                    errorMessage = generateMaxAttachmentNumberErrorMessage(iAttachmentProjectConfig);
                    isAttachmentValid = false;
                }
            }
            final String currentSizeString = getRequest().getParameter(KEY_SIZE);
            final String fileName = getRequest().getParameter(KEY_FILE_NAME);
            // This request-parameter size is what gets added to the counter on success, while the
            // limit check below uses the constructor-supplied size.
            final long currentSize = (currentSizeString != null && !currentSizeString.isEmpty() ? Long.valueOf(currentSizeString) : 0);
            if (isAttachmentValid) {
                // Unlike the new-issue path this comparison is strict: with stored 7000000,
                // incoming 3000000 and a maximum of 10000000, the total of 10000000 is allowed. A
                // maximum of 0 disables the check.
                if (!((attachmentCounter.getAttachmentsSize(issueKey) + currentAttachmentSize) > iAttachmentProjectConfig.getMaxAttachmentSize() && iAttachmentProjectConfig.getMaxAttachmentSize() != 0)) {
                    isAttachmentValid = true;
                } else {
                    errorMessage = generateMaxAttachmentSizeErrorMessage(iAttachmentProjectConfig);
                    isAttachmentValid = false;
                }
            }
            if (isAttachmentValid) {
                final ProjectExtRoleResult projectExtRoleResult = new ProjectExtRoleResult(activeObjects, getProjectKey(), fileName);
                isAttachmentValid = projectExtRoleResult.isAttachmentValid();
                errorMessage = projectExtRoleResult.getErrorMessage();
            }
            // The count argument is -1 because, with an issue present, sendResponse takes the live
            // attachment count from the issue itself.
            this.sendResponse(attachmentCounter, currentIssue, issueKey, -1, fileName, currentSize, iAttachmentProjectConfig, isAttachmentValid, errorMessage);
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Acts on a verdict. For an existing issue it makes one last canDoFilter check against the
     * config, then either increments the counter and forwards the request, or writes the error.
     * The counter is disposed in both cases.
     */
    private synchronized void sendResponse(AttachmentCounter attachmentCounter, Issue currentIssue, String issueKey, int numberOfAttachments, String attachmentName, long attachmentSize, final IAttachProConfig iAttachProConfig, final boolean isAttachmentValid, String errorMessage) {
        try {
            boolean _isAttachmentValid = isAttachmentValid;
            String _errorMessage = errorMessage;
            if (currentIssue != null && _isAttachmentValid && attachmentCounter != null) {
                if (!attachmentCounter.canDoFilter(currentIssue, iAttachProConfig)) {
                    _isAttachmentValid = false;
                    _errorMessage = generateMaxAttachmentNumberErrorMessage(iAttachProConfig);
                }
            }
            if (_isAttachmentValid) {
                if (currentIssue != null) {
                    // The counter is incremented before the chain runs, so a concurrent request
                    // that reads the counter already sees this upload.
                    attachmentCounter.incrementAttachmentCounter(currentIssue.getKey(), getNumberOfAttachments(currentIssue), attachmentSize);
                } else {
                    attachmentCounter.incrementAttachmentCounter(issueKey, numberOfAttachments, attachmentSize);
                }
                getChain().doFilter(getRequest(), getResponse());
                // The permit is released only after the downstream chain has finished handling the
                // upload.
                releaseAttachmentsSemaphore();
            } else {
                sendErrorMessageResponse(_errorMessage);
            }
            if (attachmentCounter != null) {
                attachmentCounter.dispose();
                attachmentCounter = null;
            }
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    /**
     * Writes a 403 response whose JSON body holds the message under the errorMessage key. When the
     * response is not HTTP, nothing is written, but the permit is still released.
     */
    private void sendErrorMessageResponse(String errorMessage) {
        if (getResponse() instanceof HttpServletResponse) {
            try {
                HttpServletResponse httpServletResponse = (HttpServletResponse) getResponse();
                httpServletResponse.setContentType("application/json");
                httpServletResponse.setStatus(HttpURLConnection.HTTP_FORBIDDEN);
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_ERROR_MESSAGE, errorMessage);
                releaseAttachmentsSemaphore();
                PrintWriter printWriter = httpServletResponse.getWriter();
                printWriter.write(jsonObject.toString());
                printWriter.close();
            } catch (final Exception e) {
                releaseAttachmentsSemaphore();
                ISLogger.getLogger().writeExceptionLog(e);
            }
        } else {
            releaseAttachmentsSemaphore();
        }
    }

    /**
     * Returns 0 for a null issue, a null attachment collection, or an exception while reading
     * them.
     */
    private synchronized int getNumberOfAttachments(Issue currentIssue) {
        int numberOfAttachments = 0;
        try {
            Collection<Attachment> attachmentsCollection = (currentIssue != null ? currentIssue.getAttachments() : null);
            if (attachmentsCollection != null) {
                numberOfAttachments = attachmentsCollection.size();
            }
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return numberOfAttachments;
    }

    /**
     * The argument is ignored; the issue is always the one given to the constructor.
     */
    private synchronized Issue getIssueFromRequest(final HttpServletRequest httpServletRequest) {
        return this.issue;
    }

    /**
     * True only for a form token that is non-null, non-empty and not the text "undefined" in any
     * letter case. A null request gives false.
     */
    private synchronized boolean isIssueJustCreated(final HttpServletRequest httpServletRequest) {
        boolean isIssueJustCreated = false;
        try {
            if (httpServletRequest != null) {
                final String attachmentTemporaryFormToken = httpServletRequest.getParameter(KEY_FORM_TOKEN);
                isIssueJustCreated = (attachmentTemporaryFormToken != null && !attachmentTemporaryFormToken.isEmpty() && !attachmentTemporaryFormToken.equalsIgnoreCase("undefined"));
            }
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return isIssueJustCreated;
    }

    /**
     * The argument is unused; the project comes from getProjectKey. Returns null when no config
     * exists for the project or the lookup throws.
     */
    private synchronized IAttachProConfig getAttachmentProjectConfig(final HttpServletRequest httpServletRequest) {
        IAttachProConfig iAttachProConfig = null;
        try {
            AttachmentProjectConfigEntity attachmentProjectConfigEntity = new AttachmentProjectConfigEntity(activeObjects);
            iAttachProConfig = attachmentProjectConfigEntity.findAttachProConfig(getProjectKey());
            attachmentProjectConfigEntity.dispose();
            attachmentProjectConfigEntity = null;
        } catch (final Exception e) {
            releaseAttachmentsSemaphore();
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return iAttachProConfig;
    }

    /**
     * Uses the held issue's project. When there is no issue, it parses the projectId parameter and
     * looks that project up. An issue without a project gives null without trying projectId. A
     * non-numeric projectId throws, is logged, and gives null.
     */
    private synchronized String getProjectKey() {
        String projectKey = null;
        try {
            final HttpServletRequest httpServletRequest = (getRequest() instanceof HttpServletRequest ? (HttpServletRequest) getRequest() : null);
            if (httpServletRequest != null) {
                final Issue issue = getIssueFromRequest(httpServletRequest);
                if (issue != null && issue.getProjectObject() != null) {
                    projectKey = issue.getProjectObject().getKey();
                } else if (issue == null) {
                    String projectIdString = httpServletRequest.getParameter("projectId");
                    if (projectIdString != null && !projectIdString.isEmpty()) {
                        long projectId = Long.valueOf(projectIdString);
                        Project project = JamUtils.findProjectById(projectId);
                        if (project != null) {
                            projectKey = project.getKey();
                        }
                    }
                }
            }
        } catch (final Exception e) {
            ISLogger.getLogger().writeExceptionLog(e);
        }
        return projectKey;
    }

    /**
     * Finds the project's default category, then records the attachment against it with the
     * issue's project id and issue id. Each helper is disposed once its single call has returned.
     */
    private void addAttachmentToDefaultCategory(final Issue issue, final long attachmentId, final String attachmentName) {
        AttachmentCategory attachmentCategory = new AttachmentCategory(activeObjects);
        final IAttachmentCategory projectDefaultAttachmentCategory
                = attachmentCategory.getDefaultAttachmentCategory(issue.getProjectObject().getKey());

        attachmentCategory.dispose();
        attachmentCategory = null;
        CategorizedAttachments categorizedAttachments = new CategorizedAttachments(activeObjects);
        categorizedAttachments.createCategorizedAttachment(projectDefaultAttachmentCategory,
                issue.getProjectId(), issue.getId(), attachmentId, attachmentName);
        categorizedAttachments.dispose();
        categorizedAttachments = null;
    }

    /**
     * Thread object registered through setIdentity; the two getters below only read it back.
     */
    private AttachmentFilter.HorribleAttachmentFilterThread horribleAttachmentFilterThread = null;

    /**
     * System.identityHashCode returns 0 while no thread has been set.
     */
    public synchronized int getThreadIdentity() {
        return System.identityHashCode(horribleAttachmentFilterThread);
    }

    public synchronized AttachmentFilter.HorribleAttachmentFilterThread getHorribleThread() {
        return horribleAttachmentFilterThread;
    }

    public void setIdentity(AttachmentFilter.HorribleAttachmentFilterThread filterThread) {
        this.horribleAttachmentFilterThread = filterThread;
    }

    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public FilterChain getChain() {
        return chain;
    }

    /**
     * Adds one permit per call, and does nothing when no semaphore was supplied.
     */
    private synchronized void releaseAttachmentsSemaphore() {
        if (attachmentsSemaphore != null) {
            attachmentsSemaphore.release();
        }
    }

    /**
     * Lazily created single instance shared by the whole process, holding the most recent form
     * token passed to setIssueFormToken.
     */
    public static class TempAttachmentData {

        private static TempAttachmentData attachmentData = null;
        private String issueFormToken = null;

        private TempAttachmentData() {

        }

        public static TempAttachmentData getInstance() {
            if (attachmentData == null) {
                attachmentData = new TempAttachmentData();
            }
            return attachmentData;
        }

        /**
         * Drops both the token and the shared instance, so the next getInstance call builds a
         * fresh one.
         */
        public void clear() {
            this.issueFormToken = null;
            attachmentData = null;
        }

        public String getIssueFormToken() {
            return this.issueFormToken;
        }

        public void setIssueFormToken(String issueFormToken) {
            this.issueFormToken = issueFormToken;
        }
    }

    /**
     * Evaluates a project's extension rule for one file name as soon as it is constructed. A
     * non-null rule from the lookup means the name is rejected. If the lookup throws, the result
     * stays invalid with a null message.
     */
    private static class ProjectExtRoleResult {

        private ActiveObjects activeObjects = null;
        private String attachmentName = null;
        private String projectKey = null;
        private boolean isAttachmentValid = false;
        private String errorMessage = null;

        public ProjectExtRoleResult(final ActiveObjects activeObjects, final String projectKey, final String attachmentName) {
            this.attachmentName = attachmentName;
            this.activeObjects = activeObjects;
            this.projectKey = projectKey;
            process();
        }

        /**
         * Clears only the inputs; the computed validity and message stay readable.
         */
        public void dispose() {
            this.attachmentName = null;
            this.activeObjects = null;
            this.projectKey = null;
        }

        private void process() {
            try {
                boolean isAttachmentValid = false;
                String errorMessage = null;
                IProjectExtRole iProjectExtRole = isAttachmentExtensionValidForCurrentProject(getAttachmentName());
                // A null rule means no restriction matched, so the file is accepted.
                if (iProjectExtRole == null) {
                    isAttachmentValid = true;
                } else {
                    isAttachmentValid = false;
                    errorMessage = iProjectExtRole.getDisplayMessage();
                    // A matching rule with a null or empty display message falls back to the
                    // generic extension text.
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        errorMessage = "The extension of this attachment is not allowed.";
                    }
                }
                this.setAttachmentValid(isAttachmentValid);
                this.setErrorMessage(errorMessage);
            } catch (Exception e) {
                ISLogger.getLogger().writeExceptionLog(e);
            }
        }

        /**
         * Despite its name, this returns the matching rule when the extension is not allowed and
         * null when it is, which is how process reads it.
         */
        private IProjectExtRole isAttachmentExtensionValidForCurrentProject(final String attachmentName) {

            ProjectExtRole projectExtRole = new ProjectExtRole(this.getActiveObjects());
            final IProjectExtRole iProjectExtRole = projectExtRole.isAttachmentExtensionValid(attachmentName, this.getProjectKey());
            if (projectExtRole != null) {
                projectExtRole.dispose();
                projectExtRole = null;
            }
            return iProjectExtRole;
        }

        private String getProjectKey() {
            return projectKey;
        }

        public ActiveObjects getActiveObjects() {
            return activeObjects;
        }

        public String getAttachmentName() {
            return attachmentName;
        }

        public boolean isAttachmentValid() {
            return isAttachmentValid;
        }

        public void setAttachmentValid(boolean isAttachmentValid) {
            this.isAttachmentValid = isAttachmentValid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }
}
