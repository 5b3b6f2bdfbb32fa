/*
 * Wraps Active Objects access to IJamProjectEntity rows through the generic GeneralEntity base,
 * offering a read of all rows and a method that fills and saves one new row.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;

public class JamProjectEntity extends GeneralEntity<IJamProjectEntity> {

    public static final String FLD_PROJECT_NAME = "PROJECT_NAME";
    public static final String FLD_ATTACHMENT_ID = "ATTACHMENT_ID";

    public JamProjectEntity(ActiveObjects activeObjects) {
        super(IJamProjectEntity.class, activeObjects);
    }

    public IJamProjectEntity[] getJamProjectEntity() {
        return getEntitiesArray();
    }

    /**
     * Creates a row through newEntity, sets the attachment id, parent attachments entity, project
     * key, name and project id, then saves it. Returns null if newEntity gives null. On an
     * exception it logs it and returns whatever entity was created, which may be unsaved.
     */
    public IJamProjectEntity createJamProject(IAttachmentsEntity attachmentsEntity, int attachmentId, long atlassianProjectId, String projectKey, String projectName) {
        IJamProjectEntity jamProjectEntity = null;
        try {
            jamProjectEntity = newEntity();
            if (jamProjectEntity != null) {
                jamProjectEntity.setAttachmentId(attachmentId);
                jamProjectEntity.setAttachmentsEntity(attachmentsEntity);
                jamProjectEntity.setProjectKey(projectKey);
                jamProjectEntity.setProjectName(projectName);
                jamProjectEntity.setAtlassianProjectId(atlassianProjectId);
                jamProjectEntity.save();
            }
        } catch (Exception exception) {
            ISLogger.getLogger().writeExceptionLog(exception, null);
        }
        return jamProjectEntity;
    }
}
