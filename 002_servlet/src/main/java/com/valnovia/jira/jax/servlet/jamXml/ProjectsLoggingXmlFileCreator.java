/*
 * Builds an XML inventory of Jira projects, their issues and each issue's attachments, and returns
 * it as bytes together with the summed attachment size. createXmlFileStructure fetches each
 * project's issues through the issue manager and passes them to addIssues, which passes each
 * issue's attachments to addAttachments. Their size sums come back up as return values and end in
 * the root element's attachmentSize attribute. All elements are created in one lazily built DOM
 * document held in a field, which newXMLFile then serializes. The tag and attribute constants are
 * the same names ProjectsLoggingXmlParser reads, so writer and reader must agree on them.
 */
package com.valnovia.jira.jax.servlet.jamXml;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.ISLogger;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ProjectsLoggingXmlFileCreator
{
    public static final String JIRA_ATTACHMENT_PREFIX = "JIRA_Attachments_";
    public static final String XML_FILE_NAME = "ProjectsInformation" + ".xml";


    /**
     * These attribute names are shared by Project, Issue and Attachment elements, and the parser
     * reads them through these same constants, so changing a value here changes both sides of the
     * round trip.
     */
    public static final String ATT_ID = "id";
    public static final String ATT_KEY = "key";
    public static final String ATT_NAME = "name";

    public static final String TAG_PROJECT_LOGGING = "ProjectsLogging";
    public static final String ATT_NUMBER_OF_PROJECTS = "numOfProjects";
    public static final String ATT_ATTACHMENT_SIZE = "attachmentSize";
    public static final String ATT_ATTACHMENT_ID = "attachmentId";
    public static final String ATT_BACKUP_USER = "backupUser";

    public static final String TAG_PROJECT = "Project";
    public static final String ATT_PROJECT_NUMBER_OF_ISSUES = "numOfIssues";

    public static final String TAG_ISSUE = "Issue";
    public static final String ATT_NUMBER_OF_ATTACHMENTS = "numOfAttachments";

    public static final String TAG_ATTACHMENT = "Attachment";
    public static final String ATT_MIME_TYPE = "mimeType";
    public static final String ATT_FILE_SIZE = "fileSize";

    /**
     * One document is shared by every element-building method. It is created on first use and
     * reset only by dispose, so one instance builds one XML tree.
     */
    private Document projectLoggingDocument = null;

    private IssueManager issueManager = null;
    private AttachmentManager attachmentManager = null;



    public ProjectsLoggingXmlFileCreator()
    {
        this(ComponentAccessor.getIssueManager(), ComponentAccessor.getAttachmentManager());
    }

    private ProjectsLoggingXmlFileCreator(IssueManager issueManager, AttachmentManager attachmentManager)
    {
        this.attachmentManager = attachmentManager;
        this.issueManager = issueManager;
    }

    /**
     * Drops the document and both managers. After this, createXmlFileStructure fails at the first
     * non-null project on the null issue manager, and that failure is only logged.
     */
    public void dispose()
    {
        projectLoggingDocument = null;

        attachmentManager = null;
        issueManager = null;
    }

    /**
     * Any exception is logged rather than thrown; the returned object then keeps a null byte array
     * and a size of 0. A second call on the same instance tries to append a second root element to
     * the same document. DOM rejects that, so only the first call produces data.
     */
    public AttachmentFile createXmlFileStructure(List<Project> projectsList, String backupUsername, int attachmentId)
    {
        AttachmentFile attachmentFile = new AttachmentFile();
        try
        {
            long totalAttachmentSize = 0l;
            // With a null list no root element is added, the still-empty document is serialized,
            // and the size stays 0.
            if(projectsList != null)
            {
                Element projectLoggingElement = getProjectLoggingDocument().createElement(TAG_PROJECT_LOGGING);
                getProjectLoggingDocument().appendChild(projectLoggingElement);

                // The project count includes null entries in the list, which are skipped below and
                // get no Project element.
                projectLoggingElement.setAttribute(ATT_NUMBER_OF_PROJECTS, String.valueOf(projectsList.size()));
                projectLoggingElement.setAttribute(ATT_ATTACHMENT_ID, String.valueOf(attachmentId));
                projectLoggingElement.setAttribute(ATT_BACKUP_USER, backupUsername);

                Collection<Long> issueIds = null;
                List<Issue> issuesList = null;
                for(Project project: projectsList)
                {
                    if(project != null)
                    {
                        issueIds = issueManager.getIssueIdsForProject(project.getId());
                        issuesList = issueManager.getIssueObjects(issueIds);

                        Element projectElement = getProjectLoggingDocument().createElement(TAG_PROJECT);
                        projectLoggingElement.appendChild(projectElement);

                        projectElement.setAttribute(ATT_ID, String.valueOf(project.getId()));
                        projectElement.setAttribute(ATT_KEY, project.getKey());
                        projectElement.setAttribute(ATT_NAME, project.getName());
                        projectElement.setAttribute(ATT_PROJECT_NUMBER_OF_ISSUES, String.valueOf(issuesList.size()));

                        // Adds this project's attachment bytes to the running total. For example,
                        // two projects whose attachments sum to 1000 and 500 give a root
                        // attachmentSize of 1500, which is written only after the loop finishes.
                        totalAttachmentSize += addIssues(issuesList, projectElement);
                    }
                }
                projectLoggingElement.setAttribute(ATT_ATTACHMENT_SIZE,  String.valueOf(totalAttachmentSize));
            }

            byte[] projectFileBytesArray = newXMLFile();

            attachmentFile.setAttachmentFile(projectFileBytesArray);
            attachmentFile.setAttachmentsSize(totalAttachmentSize);
        }
        catch (Exception e)
        {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }

        return attachmentFile;
    }

    /**
     * Serializes the shared document with three spaces of indentation per level. A transformer
     * failure is logged, and whatever bytes were written before it, possibly none, are returned
     * instead of null.
     */
    private byte[] newXMLFile()
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try
        {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");

            DOMSource source = new DOMSource(getProjectLoggingDocument());

            StreamResult streamResult =  new StreamResult(byteArrayOutputStream);
            transformer.transform(source, streamResult);
        }
        catch(Exception ex)
        {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }

        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Adds one Issue element per issue and returns the sum of their attachment sizes. For example,
     * issues whose attachments total 300 and 700 return 1000. A null list adds nothing and returns
     * 0.
     */
    private long addIssues(List<Issue> issuesList, Element projectElement) throws Exception
    {
        long totalAttachmentSize = 0l;
        if(issuesList != null)
        {
            List<Attachment> attachmentsList = null;
            for(Issue issue: issuesList)
            {
                attachmentsList = attachmentManager.getAttachments(issue);

                Element issueElement = getProjectLoggingDocument().createElement(TAG_ISSUE);
                projectElement.appendChild(issueElement);

                issueElement.setAttribute(ATT_ID, String.valueOf(issue.getId()));
                issueElement.setAttribute(ATT_KEY, issue.getKey());
                issueElement.setAttribute(ATT_NUMBER_OF_ATTACHMENTS, String.valueOf(attachmentsList.size()));

                totalAttachmentSize += addAttachments(attachmentsList, issueElement);
            }
        }

        return totalAttachmentSize;
    }

    /**
     * Adds one Attachment element per attachment and returns their sizes added together. The same
     * getFilesize value goes into the fileSize attribute and into the total, so the attribute
     * values under an issue add up to that issue's share.
     */
    private long addAttachments(List<Attachment> attachmentsList, Element issueElement) throws Exception
    {
        long totalAttachmentSize = 0l;
        if(attachmentsList != null)
        {

            for(Attachment attachment: attachmentsList)
            {
                Element attachmentElement = getProjectLoggingDocument().createElement(TAG_ATTACHMENT);
                issueElement.appendChild(attachmentElement);

                attachmentElement.setAttribute(ATT_ID, String.valueOf(attachment.getId()));
                attachmentElement.setAttribute(ATT_NAME, attachment.getFilename());
                attachmentElement.setAttribute(ATT_MIME_TYPE, attachment.getMimetype());
                attachmentElement.setAttribute(ATT_FILE_SIZE, String.valueOf(attachment.getFilesize()));

                totalAttachmentSize += attachment.getFilesize();
            }
        }

        return totalAttachmentSize;
    }

    /**
     * Creates the document on the first call and returns the same instance afterwards. If the
     * builder cannot be created, the error is logged and null is returned, so the caller's next
     * call on it throws.
     */
    private Document getProjectLoggingDocument()
    {
        try
        {
            if(projectLoggingDocument == null)
            {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                projectLoggingDocument = documentBuilder.newDocument();
            }
        }
        catch(Exception ex)
        {
            ISLogger.getLogger().writeExceptionLog(ex);
        }

        return projectLoggingDocument;
    }

    /**
     * Pairs the XML bytes with the attachment size total. The file name it reports is the fixed
     * XML_FILE_NAME constant.
     */
    public static class AttachmentFile
    {
        private byte[] attachmentByteArray = null;
        private long attachmentsSize = 0;


        public byte[] getAttachmentFile()
        {
            return attachmentByteArray;
        }

        public String getAttachmentXmlFileName()
        {
            return XML_FILE_NAME;
        }

        public void setAttachmentFile(byte[] attachmentByteArray)
        {
            this.attachmentByteArray = attachmentByteArray;
        }

        public long getAttachmentsSize()
        {
            return attachmentsSize;
        }

        public void setAttachmentsSize(long attachmentsSize)
        {
            this.attachmentsSize = attachmentsSize;
        }


    }

}
