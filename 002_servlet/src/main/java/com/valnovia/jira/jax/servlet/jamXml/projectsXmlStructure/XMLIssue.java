/*
 * Holds one issue's id, key and description with the project it belongs to, and gathers its
 * attachments in a list created on first use. The count, add and indexed get all reach that list
 * through the private lazy getter, so none of them meets a null list. dispose empties and drops
 * the list and clears the references; a later add starts a new empty list.
 */
package com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure;

import java.util.ArrayList;
import java.util.List;

public class XMLIssue {

    private long id = 0;
    private String key = null;

    private String description = null;
    private XMLProject xmlProject = null;
    private List<XMLAttachment> attachmentsList = null;

    public XMLIssue (XMLProject xmlProject) {
        this.xmlProject = xmlProject;
    }

    public void dispose() {
        if (attachmentsList != null) {
            attachmentsList.clear();
            attachmentsList = null;
        }

        description = null;
        xmlProject = null;
        key = null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getXMLAttachmentSize() {
        return getAttachmentsList().size();
    }

    public void addXmlAttachment(XMLAttachment xmlAttachment) {
        getAttachmentsList().add(xmlAttachment);
    }

    public XMLAttachment getXmlAttachment(int index) {
        return getAttachmentsList().get(index);
    }

    /**
     * Creates the list on first call, so an issue with no attachments reports size zero.
     */
    private List<XMLAttachment> getAttachmentsList() {
        if (this.attachmentsList == null) {
            this.attachmentsList = new ArrayList<XMLAttachment>();
        }

        return this.attachmentsList;
    }

    public XMLProject getXmlProject() {
        return xmlProject;
    }

}
