package com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure;

import com.valnovia.jira.jax.servlet.extractAttachment.AttachmentsDirectoryStructure;

/**
 * In-memory attachment node owned by one XMLIssue. Its path inside the backup zip, below the top
 * folder, follows the backup's entries: project key, issue key, then the file name as written.
 */
public class XMLAttachment {

    private long id = 0;
    private String name = null;
    private String type = null;
    private long size = 0;

    private XMLIssue xmlIssue = null;

    public XMLAttachment (XMLIssue xmlIssue) {
        this.xmlIssue = xmlIssue;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The N-th repeat of a name among the issue's earlier attachments was written under the name
     * the backup builds for it.
     */
    public String getPath() {
        int repeats = 0;
        for (int index = 0; index < xmlIssue.getXMLAttachmentSize() && xmlIssue.getXmlAttachment(index) != this; index++) {
            if (name.equals(xmlIssue.getXmlAttachment(index).getName())) {
                repeats++;
            }
        }
        String entryName = repeats == 0 ? name : AttachmentsDirectoryStructure.buildAttachmentName(name, repeats);
        return xmlIssue.getXmlProject().getKey() + "/" + xmlIssue.getKey() + "/" + entryName;
    }

}
