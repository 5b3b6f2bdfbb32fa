/*
 * Writes one zip holding the attachments of every project listed in a backup record into the
 * configured backup directory. It reads the directory from the stored config and creates it if
 * needed, then, for each project key that resolves to a project, adds a project folder under a
 * main folder and an issue folder for each attachment's issue, with the attachment bytes inside.
 * After the projects, an XML file describing the resolved projects is added with no parent entry,
 * and the archive is built and disposed. Nothing is written when the record, its project array or
 * the directory setting is missing.
 */
package com.valnovia.jira.jax.servlet.db.objects;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.valnovia.jira.jax.servlet.JamAttachmentExtraction;
import com.valnovia.jira.jax.servlet.JamUtils;
import com.valnovia.jira.jax.servlet.db.entities.IAttacBackupConfig;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;
import com.valnovia.jira.jax.servlet.db.entities.ISchedulerProject;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlFileCreator;
import com.valnovia.jira.jax.servlet.utilities.AttachmentData;
import com.valnovia.jira.jax.servlet.utilities.Utilities;
import com.valnovia.jira.jax.servlet.utilities.ZipFileUtility;
import com.valnovia.jira.jax.servlet.utils.IssueUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;

public class AttachmentsBackupThread implements Runnable
{
    private IAttachmentBackup iAttachmentBackup = null;
    private ActiveObjects activeObjects = null;

    public AttachmentsBackupThread(IAttachmentBackup iAttachmentBackup, ActiveObjects activeObjects)
    {
        this.iAttachmentBackup = iAttachmentBackup;
        this.activeObjects = activeObjects;
    }

    @Override
    public void run()
    {
        // A null record makes the run do nothing.
        if (iAttachmentBackup != null)
        {
            ISchedulerProject[] iSchedulerProjectsArray = iAttachmentBackup.getISchedulerProjectsArray();

            if (iSchedulerProjectsArray != null)
            {
                String backupDirectory = null;
                AttachmentBackupConfig attachmentBackupConfig = new AttachmentBackupConfig(activeObjects);
                IAttacBackupConfig iAttacBackupConfig = attachmentBackupConfig.getAttacBackupConfig();

                if (iAttacBackupConfig != null)
                {
                    backupDirectory = iAttacBackupConfig.getBackupDirectory();
                }

                // Without a directory accepted by Utilities.isStringValid, run returns without
                // creating any file.
                if (Utilities.isStringValid(backupDirectory))
                {
                    File backupDirectoryFile = new File(backupDirectory);

                    if (!backupDirectoryFile.exists())
                    {
                        backupDirectoryFile.mkdirs();
                    }

                    // The callback gives the name to use when an entry name repeats: the prefix
                    // keeps the given name and the suffix adds a dash, the attachment ID and the
                    // extension, e.g. name "report", ID 42 and ".pdf" give prefix "report" and
                    // suffix "-42.pdf". With no attachment the suffix is empty.
                    ZipFileUtility zipFileUtility = new ZipFileUtility(backupDirectory, generateBackupFileName(), new ZipFileUtility.OnDuplicateEntryName()
                        {
                            @Override
                            public ZipFileUtility.AttachmentNameBuilder onDuplicateEntryName(final Attachment attachment, final String zipEntryName, final String attachmentExtension)
                            {
                                return new ZipFileUtility.AttachmentNameBuilder()
                                {
                                    @Override
                                    public String getPrefix()
                                    {
                                        return zipEntryName;
                                    }

                                    @Override
                                    public String getSuffix()
                                    {
                                        return attachment != null ? "-" + attachment.getId() + attachmentExtension : "";
                                    }
                                };
                            }
                        });

                    // Top folder named after the zip file without its extension; each project
                    // folder is nested under it.
                    ZipEntry mainZipEntry = zipFileUtility.addZipDirectory(null, zipFileUtility.getMainZipFileNameWithoutExtension());
                    ZipEntry projectZipEntry = null;
                    ZipEntry issueZipEntry = null;
                    Iterator<Attachment> attachmentsItr = null;
                    List<AttachmentData> attachmentBytesList = null;
                    Attachment attachment = null;
                    Issue issue = null;
                    List<Project> projectsList = new ArrayList<Project>();
                    Project project = null;

                    for (ISchedulerProject iSchedulerProject : iSchedulerProjectsArray)
                    {
                        // Keys that do not resolve to a project are skipped, get no folder, and
                        // are left out of the XML file too.
                        project = JamUtils.findProjectByKey(iSchedulerProject.getProjectKey());

                        if (project != null)
                        {
                            projectsList.add(project);
                            projectZipEntry = zipFileUtility.addZipDirectory(mainZipEntry, iSchedulerProject.getProjectKey());
                            attachmentsItr = JamUtils.getAttachmentsByProjectKey(iSchedulerProject.getProjectKey());

                            if (attachmentsItr != null)
                            {
                                // The list carries each attachment's bytes, so one project's
                                // attachment contents are held in memory together before being
                                // written.
                                attachmentBytesList = JamUtils.getAttachmentsAsBytesArrayList(attachmentsItr);

                                if (attachmentBytesList != null)
                                {
                                    for (AttachmentData attachmentData : attachmentBytesList)
                                    {
                                        attachment = attachmentData.getAttachment();

                                        if (attachment != null)
                                        {
                                            issue = IssueUtils.getIssueById(attachment.getIssueId());
                                            // Folders are named by issue key, so attachments of
                                            // the same issue share one path in the archive.
                                            issueZipEntry = zipFileUtility.addZipDirectory(projectZipEntry, issue.getKey());
                                            zipFileUtility.addZipBytes(attachment, issueZipEntry, attachmentData.getAttachmentName(), attachmentData.getAttachmentBytes());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ProjectsLoggingXmlFileCreator projectsLoggingXmlFileCreator = new ProjectsLoggingXmlFileCreator();

                    // Only the projects that resolved above are described in the XML file.
                    ProjectsLoggingXmlFileCreator.AttachmentFile attachmentFile = projectsLoggingXmlFileCreator.createXmlFileStructure(projectsList, "AUTO_GENERATED", -1);
                    projectsLoggingXmlFileCreator.dispose();
                    projectsLoggingXmlFileCreator = null;

                    zipFileUtility.addZipBytes(null, null, attachmentFile.getAttachmentXmlFileName(), attachmentFile.getAttachmentFile());

                    // The archive is written by build(); the utility is disposed only afterwards.
                    zipFileUtility.build();
                    zipFileUtility.dispose();
                    zipFileUtility = null;
                }
            }
        }
    }

    /**
     * The name comes from JamAttachmentExtraction with ".zip" added.
     */
    private String generateBackupFileName()
    {
        return JamAttachmentExtraction.createAttachmentZipFileName().concat(".zip");
    }
}
