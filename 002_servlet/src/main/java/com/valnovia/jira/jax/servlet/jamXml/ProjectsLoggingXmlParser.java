/*
 * SAX handler that reads the XML written by ProjectsLoggingXmlFileCreator back into XMLProject,
 * XMLIssue and XMLAttachment objects. Callers set the include flags, call parse, then read
 * projects by key or as a list, along with the root's size, id and user values. During parsing, a
 * project stack and an issue stack hold the currently open Project and Issue, so nested Issue and
 * Attachment elements reach their parents. A project moves into a map keyed by project key when
 * its end tag is seen. dispose releases the map, the stacks and the strings.
 */
package com.valnovia.jira.jax.servlet.jamXml;

import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLAttachment;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLIssue;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectsLoggingXmlParser extends DefaultHandler
{

    /**
     * Value kept by the extracted size and id when the root element lacks those attributes or is
     * never seen.
     */
    public static final int NULL = -1;

    private HashMap<String, XMLProject> xmlProjectsMap = null;

    private Stack<XMLProject> xmlProjectStack = null;
    private Stack<XMLIssue> xmlIssueStack = null;

    private InputStream xmlInputStream = null;
    private String xmlContent = null;

    /**
     * These flags choose which element levels startElement builds. All start false, so without
     * setter calls a parse records only the root's attributes.
     */
    private boolean includeProjects = false;
    private boolean includeIssues = false;
    private boolean includeAttachments = false;

    private long extractedAttachmentSize = NULL;
    private int extractedAttachmentId = NULL;
    private String backupUser = null;


    public ProjectsLoggingXmlParser(String xmlContent)
    {
        this.xmlContent = xmlContent;
    }

    public ProjectsLoggingXmlParser(InputStream xmlInputStream)
    {
        this.xmlInputStream = xmlInputStream;
    }

    /**
     * Calls dispose on every parsed project, then empties and releases the map and both stacks.
     * The input stream field is left as it is.
     */
    public void dispose()
    {
        if(xmlProjectsMap != null)
        {
            Iterator<String> itr = xmlProjectsMap.keySet().iterator();
            String projectKey = null;

            XMLProject xmlProject = null;

            while(itr.hasNext())
            {
                projectKey = itr.next();

                xmlProject = xmlProjectsMap.get(projectKey);

                if(xmlProject != null)
                {
                    xmlProject.dispose();
                    xmlProject = null;
                }

                xmlProject = null;
            }

            itr = null;

            xmlProjectsMap.clear();
            xmlProjectsMap = null;
        }

        if(xmlProjectStack != null)
        {
            xmlProjectStack.clear();
            xmlProjectStack = null;
        }

        if(xmlIssueStack != null)
        {
            xmlIssueStack.clear();
            xmlIssueStack = null;
        }

        backupUser = null;
        xmlContent = null;
    }

    /**
     * A stream given to the constructor takes precedence over the string. A string is read as
     * UTF-8 bytes, and a null or empty string with no stream means nothing is parsed. The
     * callbacks run on the calling thread, which already holds this object's lock, so the
     * synchronized handlers do not block here. A setup or parse error is logged, and whatever was
     * built up to that point stays.
     */
    public synchronized void parse()
    {
        try
        {
            if(xmlInputStream == null && xmlContent != null && !xmlContent.isEmpty())
            {
                xmlInputStream = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
            }

            if(xmlInputStream != null)
            {
                SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

                // Do not resolve external entities or DTDs
                saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                SAXParser saxParser = saxParserFactory.newSAXParser();

                saxParser.parse(xmlInputStream, this);
            }
        }
        catch(Exception ex)
        {
            ISLogger.getLogger().writeExceptionLog(ex, null);
        }
    }

    /**
     * The id, key and name are read for every element, whether or not they apply, and a missing id
     * becomes 0. A non-numeric id throws, and the catch below skips only this element. For
     * example, a Project with id x is never pushed, and its issues then find no parent.
     */
    @Override
    public synchronized void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if (qName != null)
        {
            try
            {
                long id = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_ID) != null ? Long.valueOf(attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_ID)) : 0;

                String key = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_KEY);
                String name = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_NAME);

                boolean includeProjects = isIncludeProjects();
                boolean includeIssues = isIncludeIssues();
                boolean includeAttachments = isIncludeAttachments();

                if(ProjectsLoggingXmlFileCreator.TAG_PROJECT.equals(qName) && includeProjects)
                {
                    XMLProject xmlProject = new XMLProject();

                    int numberOfIssues = 0;
                    String numberOfIssues_Strg = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_PROJECT_NUMBER_OF_ISSUES);

                    // A missing or empty numOfIssues leaves the count at 0.
                    if(numberOfIssues_Strg  != null && !numberOfIssues_Strg.isEmpty())
                    {
                        numberOfIssues = Integer.valueOf(numberOfIssues_Strg);
                    }

                    xmlProject.setId(id);
                    xmlProject.setKey(key);
                    xmlProject.setName(name);
                    xmlProject.setNumberOfIssues(numberOfIssues);

                    getXmlProjectStack().push(xmlProject);
                }
                else if(ProjectsLoggingXmlFileCreator.TAG_ISSUE.equals(qName) && includeIssues)
                {
                    // Needs an open Project on the stack. If projects are excluded or the project
                    // failed to parse, peek throws EmptyStackException, which is caught and
                    // logged, and the issue is skipped.
                    XMLProject xmlProject = getXmlProjectStack().peek();

                    XMLIssue xmlIssue = new XMLIssue(xmlProject);

                    xmlIssue.setId(id);
                    xmlIssue.setKey(key);

                    // The issue is registered with its project at the start tag, so the project
                    // already holds it before any attachments are added.
                    xmlProject.addIssue(key, xmlIssue);

                    getXmlIssueStack().push(xmlIssue);
                }
                else if(ProjectsLoggingXmlFileCreator.TAG_ATTACHMENT.equals(qName) && includeAttachments)
                {
                    String mimeType = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_MIME_TYPE);
                    long fileSize = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_FILE_SIZE) != null ? Long.valueOf(attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_FILE_SIZE)) : 0;

                    // Attachments need an open Issue, so they are built only when includeIssues is
                    // also true. Otherwise peek throws, and the attachment is logged and skipped.
                    XMLIssue xmlIssue = getXmlIssueStack().peek();

                    XMLAttachment xmlAttachment = new XMLAttachment(xmlIssue);

                    xmlAttachment.setId(id);
                    xmlAttachment.setName(name);
                    xmlAttachment.setType(mimeType);
                    xmlAttachment.setSize(fileSize);

                    xmlIssue.addXmlAttachment(xmlAttachment);
                }
                else if(ProjectsLoggingXmlFileCreator.TAG_PROJECT_LOGGING.equals(qName))
                {
                    // The root attributes are applied in the order size, id, user. A non-numeric
                    // size throws before the id and user are set, so those keep their previous
                    // values.
                    String attachmentSize_Strg = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_ATTACHMENT_SIZE);
                    String attachmentId_Strg = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_ATTACHMENT_ID);
                    String backupUser = attributes.getValue(ProjectsLoggingXmlFileCreator.ATT_BACKUP_USER);

                    if(attachmentSize_Strg  != null && !attachmentSize_Strg.isEmpty())
                    {
                        // Integer division turns the byte total into whole millions of bytes:
                        // 2,500,000 becomes 2, and anything under 1,000,000 becomes 0.
                        setExtractedAttachmentSize(Long.valueOf(attachmentSize_Strg) / 1000000l);
                    }

                    if(attachmentId_Strg != null && !attachmentId_Strg.isEmpty())
                    {
                        setExtractedAttachmentId(Integer.valueOf(attachmentId_Strg));
                    }

                    // A missing backupUser attribute sets the field to null.
                    setBackupUser(backupUser);
                }
            }
            catch (Exception e)
            {
                ISLogger.getLogger().writeExceptionLog(e, null);
            }
        }
    }

    /**
     * Closing a Project moves it from the stack into the map under its key, so a later project
     * with the same key replaces the earlier one. The empty checks keep the end tags of elements
     * skipped at the start from popping anything.
     */
    @Override
    public synchronized void endElement(String uri, String localName, String qName) throws SAXException
    {
        if(ProjectsLoggingXmlFileCreator.TAG_PROJECT.equals(qName) && !getXmlProjectStack().isEmpty())
        {
            XMLProject xmlProject = getXmlProjectStack().pop();
            getXmlProjectsMap().put(xmlProject.getKey(), xmlProject);
        }
        else if(ProjectsLoggingXmlFileCreator.TAG_ISSUE.equals(qName) && !getXmlIssueStack().isEmpty())
        {
            getXmlIssueStack().pop();
        }
    }

    /**
     * Returns null for a key that was not parsed, or before parse has run.
     */
    public XMLProject getProjectByKey(String projectKey)
    {
        return getXmlProjectsMap().get(projectKey);
    }

    /**
     * Returns a new list in HashMap iteration order, not in the order the projects appear in the
     * XML.
     */
    public List<XMLProject> getXmlProjectsAsList()
    {
        return new ArrayList<XMLProject>(getXmlProjectsMap().values());
    }

    /**
     * Lazy creation lets the getters and end-tag handling work before parse and after dispose,
     * which sets the map to null.
     */
    private HashMap<String, XMLProject> getXmlProjectsMap()
    {
        if(xmlProjectsMap == null)
        {
            xmlProjectsMap = new HashMap<>();
        }

        return xmlProjectsMap;
    }

    private Stack<XMLProject> getXmlProjectStack()
    {
        if(xmlProjectStack == null)
        {
            xmlProjectStack = new Stack<>();
        }

        return xmlProjectStack;
    }

    private Stack<XMLIssue> getXmlIssueStack()
    {
        if(xmlIssueStack == null)
        {
            xmlIssueStack = new Stack<>();
        }

        return xmlIssueStack;
    }

    public boolean isIncludeProjects()
    {
        return includeProjects;
    }

    public void setIncludeProjects(boolean includeProjects)
    {
        this.includeProjects = includeProjects;
    }

    public boolean isIncludeIssues()
    {
        return includeIssues;
    }

    public void setIncludeIssues(boolean includeIssues)
    {
        this.includeIssues = includeIssues;
    }

    public boolean isIncludeAttachments()
    {
        return includeAttachments;
    }

    public void setIncludeAttachments(boolean includeAttachments)
    {
        this.includeAttachments = includeAttachments;
    }

    public long getExtractedAttachmentSize()
    {
        return extractedAttachmentSize;
    }

    public void setExtractedAttachmentSize(long extractedAttachmentSize)
    {
        this.extractedAttachmentSize = extractedAttachmentSize;
    }

    public int getExtractedAttachmentId()
    {
        return extractedAttachmentId;
    }

    public void setExtractedAttachmentId(int extractedAttachmentId)
    {
        this.extractedAttachmentId = extractedAttachmentId;
    }

    public String getBackupUser()
    {
        return backupUser;
    }

    public void setBackupUser(String backupUser)
    {
        this.backupUser = backupUser;
    }

}
