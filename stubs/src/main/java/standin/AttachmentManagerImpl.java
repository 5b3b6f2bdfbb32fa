/* Stand-in for the Jira host (stubs/): attachments from HostData, as AttachmentManager, AttachmentService and ThumbnailManager. */
package standin;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.attachment.AttachmentService;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.thumbnail.ThumbnailManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.io.InputStreamConsumer;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

public class AttachmentManagerImpl implements AttachmentManager, AttachmentService, ThumbnailManager {

    public Attachment getAttachment(Long id) {
        return HostData.get().attachment(id);
    }

    public List<Attachment> getAttachments(Issue issue) {
        HostData.IssueRec rec = HostData.get().issueById(issue.getId());
        List<Attachment> attachments = HostData.get().attachmentsOf(rec);
        attachments.sort(Comparator.comparing(Attachment::getId));
        return attachments;
    }

    public <T> T streamAttachmentContent(Attachment attachment, InputStreamConsumer<T> consumer) {
        try (InputStream in = Files.newInputStream(AttachmentUtils.getAttachmentFile(attachment).toPath())) {
            return consumer.withInputStream(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public ChangeItemBean createAttachment(CreateAttachmentParamsBean params) throws AttachmentException {
        HostData.IssueRec issue = HostData.get().issueById(params.getIssue().getId());
        if (issue == null) {
            throw new AttachmentException("No issue with id " + params.getIssue().getId(), null);
        }
        ApplicationUser author = params.getAuthor();
        try {
            Attachment attachment = HostData.get().addAttachment(issue, params.getFile(), params.getFilename(),
                    params.getContentType(), author == null ? null : author.getKey());
            return new ChangeItemBean("Attachment", null, null, String.valueOf(attachment.getId()), attachment.getFilename());
        } catch (IOException e) {
            throw new AttachmentException("Could not copy " + params.getFile(), e);
        }
    }

    public void deleteAttachment(Attachment attachment) throws RemoveException {
        if (HostData.get().issueOfAttachment(attachment.getId()) == null) {
            throw new RemoveException("No attachment with id " + attachment.getId());
        }
        HostData.get().deleteAttachment(attachment.getId());
    }

    public boolean canDeleteAttachment(JiraServiceContext context, Long attachmentId) {
        Attachment attachment = getAttachment(attachmentId);
        ApplicationUser user = context instanceof JiraServiceContextImpl
                ? ((JiraServiceContextImpl) context).getLoggedInApplicationUser() : null;
        if (attachment == null || user == null) {
            return false;
        }
        HostData.UserRec rec = HostData.get().userByKey(user.getKey());
        // Only the attachment's author or a member of the administrators group may delete it; Jira
        // checks the delete-own and delete-all attachment permissions instead.
        return user.getKey().equals(attachment.getAuthorKey())
                || (rec != null && rec.groups.contains(UserManagerImpl.ADMINISTRATORS));
    }

    public void delete(JiraServiceContext context, Long attachmentId) {
        // A refused delete returns quietly here; Jira records the refusal in the context's error
        // collection.
        if (canDeleteAttachment(context, attachmentId)) {
            HostData.get().deleteAttachment(attachmentId);
        }
    }

    public Thumbnail getThumbnail(Issue issue, Attachment attachment) {
        String mimetype = attachment.getMimetype();
        // Any image/ type gets a thumbnail named from the id, and no file is written; Jira renders
        // a thumbnail image, and only for image types it can read.
        return mimetype != null && mimetype.startsWith("image/") ? new Thumbnail("_thumb_" + attachment.getId() + ".png") : null;
    }
}
