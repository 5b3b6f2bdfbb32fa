/*
 * Reads a backup zip that holds ProjectsInformation.xml plus attachment files under one top-level
 * folder, re-creates the listed attachments on matching Jira issues for the selected project keys,
 * and writes a JSON summary to the servlet response. process parses the XML, walks each selected
 * project's issues and calls scanForAttachmentsAndCreate for each issue it finds. That method
 * deletes existing attachments with the same name and size, locates each file in the zip under the
 * top-level folder, and creates it through a temporary file. Issues are sorted into imported and
 * not-imported maps, and sendResponse writes them out and closes the zip. The constructor fills
 * the instance state and dispose clears it.
 */
package com.valnovia.jira.jax.servlet.importAttachments;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.valnovia.jira.jax.servlet.ISLogger;
import com.valnovia.jira.jax.servlet.jamXml.ProjectsLoggingXmlParser;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLAttachment;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLIssue;
import com.valnovia.jira.jax.servlet.jamXml.projectsXmlStructure.XMLProject;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class reads the previously extracted XML file & attachment file, and
 * augment attachemnts to the JIRA issue
 */
public class ImportExtractedProjects {

	/**
	 * JSON array text of project keys, for example ["ABC","XYZ"], parsed in process.
	 */
	private String selectedProjectsKeysArray = null;
	private String zipFileName = null;
	/**
	 * The backup zip; process opens it and only sendResponse closes it.
	 */
	private File attachmentFile = null;
	private ProjectManager projectManager = null;
	private IssueManager issueManager = null;

	/**
	 * The project and issue managers are resolved once, at construction.
	 */
	public ImportExtractedProjects(String selectedProjectsKeysArray, File attachmentFile, String zipFileName) {
		this.selectedProjectsKeysArray = selectedProjectsKeysArray;
		projectManager = ComponentAccessor.getProjectManager();
		issueManager = ComponentAccessor.getIssueManager();
		this.zipFileName = zipFileName;
		this.attachmentFile = attachmentFile;
	}

	/**
	 * Drops every reference, so the instance cannot be used for another import afterwards.
	 */
	public void dispose() {
		selectedProjectsKeysArray = null;
		attachmentFile = null;
		projectManager = null;
		issueManager = null;
		zipFileName = null;
	}

	public void process(HttpServletResponse httpServletResponse) {
		try {
			ZipFile attachmentZipFile = new ZipFile(attachmentFile);
			JSONObject resultJsonObject = new JSONObject();

			// With no selection, the result stays an empty JSON object, but the response is still
			// sent with the success message.
			if (selectedProjectsKeysArray != null && !selectedProjectsKeysArray.isEmpty()) {
				ProjectsLoggingXmlParser projectsLoggingXmlParser = newProjectsLoggingXmlParser(attachmentZipFile);
				// All three kinds of element must be enabled before parse() so that projects,
				// their issues and their attachments are all read.
				projectsLoggingXmlParser.setIncludeProjects(true);
				projectsLoggingXmlParser.setIncludeIssues(true);
				projectsLoggingXmlParser.setIncludeAttachments(true);
				projectsLoggingXmlParser.parse();

				JSONObject importedProjectsJsonObject = new JSONObject();
				JSONObject unimportedProjectsJsonObject = new JSONObject();

				JSONArray projectsKeyJsonArray = new JSONArray(selectedProjectsKeysArray);
				for (int projectIndex = 0; projectIndex < projectsKeyJsonArray.length(); projectIndex++) {
					String projectKey = projectsKeyJsonArray.getString(projectIndex);
					// The project can be null when the key is unknown to Jira; its issues are
					// still processed, but it is left out of the imported map.
					Project project = projectManager.getProjectByCurrentKey(projectKey);
					XMLProject xmlProject = projectsLoggingXmlParser.getProjectByKey(projectKey);
					// A selected key that is missing from the XML appears in neither result map.
					if (xmlProject != null) {

						List<XMLIssue> xmlIssuesList = xmlProject.newXmlIssueList();
						int numberOfImportedIssues = 0;
						for (int issueIndex = 0; issueIndex < xmlIssuesList.size(); issueIndex++) {
							XMLIssue xmlIssue = xmlIssuesList.get(issueIndex);
							String xmlIssueKey = xmlIssue.getKey();
							Issue issue = issueManager.getIssueByCurrentKey(xmlIssueKey);
							// Requires the current key to equal the XML key; an issue found under
							// another key counts as imported with 0, while a missing issue or a -1
							// result goes to the not-imported list.
							int importedIssue = (issue != null && xmlIssueKey.equals(issue.getKey())) ? scanForAttachmentsAndCreate(issue, xmlIssue, attachmentZipFile, zipFileName) : 0;
							if (issue != null && importedIssue >= 0) {
								// Adds 1 for each issue that has at least one attachment in the
								// backup.
								numberOfImportedIssues += importedIssue;
							} else {
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("ISSUE_KEY", xmlIssueKey);
								jsonObject.put("PROJECT_NAME", xmlProject.getName());

								// the not found issues, and those whose attachments could not all be
								// created, are stored as a serialized JSON array string
								JSONArray notFoundIssuesJsonArray = unimportedProjectsJsonObject.has(projectKey) ? new JSONArray(unimportedProjectsJsonObject.getString(projectKey)) : null;
								if (notFoundIssuesJsonArray != null) {
									notFoundIssuesJsonArray.put(jsonObject.toString());
									unimportedProjectsJsonObject.put(projectKey, notFoundIssuesJsonArray.toString());
								} else {
									notFoundIssuesJsonArray = new JSONArray();
									notFoundIssuesJsonArray.put(jsonObject.toString());
									unimportedProjectsJsonObject.put(projectKey, notFoundIssuesJsonArray.toString());
								}
							}
						}
						// Added once per project key, together with a count entry named like
						// "ABC_ISSUES_NUM_IMPORTED".
						if (project != null && !importedProjectsJsonObject.has(project.getKey())) {
							importedProjectsJsonObject.put(project.getKey(), project.getName());
							importedProjectsJsonObject.put(project.getKey() + "_ISSUES_NUM_IMPORTED", numberOfImportedIssues);
						}
					}
				}
				resultJsonObject.put("NOT_IMPORTED_PROJECTS", unimportedProjectsJsonObject);
				resultJsonObject.put("IMPORTED_PROJECTS", importedProjectsJsonObject);
			}
			sendResponse(httpServletResponse, attachmentZipFile, resultJsonObject);
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
			// e.g. a backup without ProjectsInformation.xml
			Servlet_ExtractedProjectsMapping.sendErrorMessage(httpServletResponse, "AMJ - Attachments are not Imported.", "The backup could not be read.");
		}
	}

	/**
	 * The display message is fixed whatever the result contains, and RESULT carries the result
	 * object serialized as a string inside the outer JSON.
	 */
	public void sendResponse(HttpServletResponse httpServletResponse, ZipFile attachmentZipFile, JSONObject resultJsonObject) {
		try {
			JSONObject responseJsonObject = new JSONObject();
			responseJsonObject.put("DISPALY_MESSAGE", "All attachments are imported successfully.");
			responseJsonObject.put("RESULT", resultJsonObject.toString());
			// Report the import result to the client
			PrintWriter printWriter = httpServletResponse.getWriter();
			printWriter.append(responseJsonObject.toString());
			printWriter.flush();
			printWriter.close();
			// The zip is closed only after the response has been written.
			attachmentZipFile.close();
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
	}

	/**
	 * 1 when the issue has attachments in the backup, 0 when it has none, -1 when one of them could
	 * not be created.
	 */
	private int scanForAttachmentsAndCreate(Issue currentProjectIssue, XMLIssue currentXmlIssue, ZipFile zipFile, String zipFileName) {
		int numberOfImportedIssues = 0;
		boolean isCreationFailed = false;
		try {
			if (currentProjectIssue != null && currentXmlIssue != null && zipFile != null) {

				// The first non-XML entry's top-level folder, recomputed for every issue; it is
				// the prefix used for every zip lookup below.
				String innerZipFileName = zipFileName = getInnerZipFileName(zipFile);
				// Copied into a mutable list because deleteDuplicateAttachments removes entries
				// from it.
				List<Attachment> attachmentsList = new ArrayList<Attachment>(currentProjectIssue.getAttachments());
				// This first pass deletes at most one existing attachment per backup attachment,
				// matched by file name and size.
				deleteDuplicateAttachments(attachmentsList, currentXmlIssue);
				XMLAttachment xmlAttachment = null;

				// iterate over all the attachments for the issue
				for (int attachmentIndex = 0; attachmentIndex < currentXmlIssue.getXMLAttachmentSize(); attachmentIndex++) {

					xmlAttachment = currentXmlIssue.getXmlAttachment(attachmentIndex);

					// get the attatchment object if found
					Attachment foundAttachment = getAttachmentIfFound(currentProjectIssue, attachmentsList, xmlAttachment);
					// if an attachment is found, delete it.
					if (foundAttachment != null) {
						ComponentAccessor.getAttachmentManager().deleteAttachment(foundAttachment);
					}
					// Set as soon as the issue has any backup attachment, even when its file is
					// not found in the zip.
					numberOfImportedIssues = 1;
					ZipEntry attachmentZipEntry = findZipEntry(zipFile, xmlAttachment, zipFileName, innerZipFileName);
					// A missing zip entry is skipped without marking a failure.
					if (attachmentZipEntry != null) {
						// create a new attachment from the zip entry
						// using JIRA APIs
						if (!createNewAttachment(zipFile, attachmentZipEntry, xmlAttachment.getName(), xmlAttachment.getType(), currentProjectIssue)) {
							isCreationFailed = true;
						}
					}
				}
			}

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
			isCreationFailed = true;
		}
		// For example, three attachments with one failed creation give -1, none in the backup
		// gives 0, and otherwise the result is 1.
		return isCreationFailed ? -1 : numberOfImportedIssues;
	}

	/**
	 * Create new attachment
	 * 
	 * @param zipFile
	 * @param attachmentZipEntry
	 * @param attachmentName
	 * @param attachmentType
	 * @param currentProjectIssue
	 * @return true when the attachment was created
	 */
	public static boolean createNewAttachment(ZipFile zipFile, ZipEntry attachmentZipEntry, String attachmentName, String attachmentType, Issue currentProjectIssue) {
		boolean isCreated = false;
		try {
			InputStream attachmentInputStream = zipFile.getInputStream(attachmentZipEntry);
			// The temp file name starts with the entry's base name plus the current time in
			// milliseconds.
			File attachmentTempFile = File.createTempFile("temp-" + new File(attachmentZipEntry.getName()).getName() + "-" + System.currentTimeMillis(), null);
			FileOutputStream attachmentOutPutStream = new FileOutputStream(attachmentTempFile);
			IOUtils.copy(attachmentInputStream, attachmentOutPutStream);
			attachmentOutPutStream.close();
			attachmentInputStream.close();
			// The logged-in user is recorded as the uploader, and the name and type come from the
			// XML, not from the zip entry.
			CreateAttachmentParamsBean newAttachment = new CreateAttachmentParamsBean.Builder(attachmentTempFile, attachmentName, attachmentType, UserUtils.getLoggedInUser(), currentProjectIssue).build();
			ComponentAccessor.getAttachmentManager().createAttachment(newAttachment);
			// The temp file is deleted only on the success path, after createAttachment returns.
			attachmentTempFile.delete();
			isCreated = true;
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return isCreated;
	}

	/**
	 * Find ZIP entry
	 * 
	 * @param zipFile
	 * @param xmlAttachment
	 * @param zipFileName
	 * @param innerZipFileName
	 * @return
	 */
	private ZipEntry findZipEntry(ZipFile zipFile, XMLAttachment xmlAttachment, String zipFileName, String innerZipFileName) {
		ZipEntry foundZipEntry = null;

		try {
			// This trims the local name, but the lookup below uses only innerZipFileName and the
			// XML path.
			if (zipFileName != null && zipFileName.endsWith(".zip")) {
				zipFileName = zipFileName.substring(0, zipFileName.indexOf(".zip"));
				zipFileName = zipFileName.replace(".zip", "");
			}
			// For example, folder "backup" and path "ABC/file.png" look up "backup/ABC/file.png";
			// the result is null if there is no such entry.
			foundZipEntry = zipFile != null ? zipFile.getEntry(innerZipFileName + "/" + xmlAttachment.getPath()) : null;
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return foundZipEntry;
	}

	/**
	 * Find ZIP & get folder name.
	 * 
	 * @param zipFile
	 * @return
	 */
	public static String getInnerZipFileName(ZipFile zipFile) {
		String innerZipFileName = null;
		try {

			// Zip order decides: the first entry not ending in ".xml" supplies the folder, for
			// example "backup" from "backup/ABC/file.png"; a zip with no such entry yields null.
			Enumeration<ZipEntry> enumerationZipEntry = (Enumeration<ZipEntry>) zipFile.entries();
			while (enumerationZipEntry.hasMoreElements() && innerZipFileName == null) {
				ZipEntry zipEntry = enumerationZipEntry.nextElement();

				if (!zipEntry.getName().endsWith(".xml")) {
					String pattern = Pattern.quote("/");
					String[] directoriesName = zipEntry.getName().split(pattern);
					if (directoriesName != null && directoriesName.length > 0) {
						innerZipFileName = directoriesName[0];
					}
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return innerZipFileName;
	}

	/**
	 * XML file in ZIP
	 * 
	 * @param zipFile
	 * @return
	 */
	public static ZipEntry getXMLProjectsInformationZipEntry(ZipFile zipFile) {
		ZipEntry projectsInformationFile = null;
		try {
			Enumeration<ZipEntry> enumerationZipEntry = (Enumeration<ZipEntry>) zipFile.entries();

			while (enumerationZipEntry.hasMoreElements() && projectsInformationFile == null) {
				ZipEntry zipEntry = enumerationZipEntry.nextElement();
				if (zipEntry.getName().equals("ProjectsInformation.xml")) {
					projectsInformationFile = zipEntry;
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return projectsInformationFile;
	}

	/**
	 * Get attachment if found in an issue.
	 * 
	 * @param currentProjectIssue
	 * @param attachmentsList
	 * @param xmlAttachment
	 * @return
	 */
	private Attachment getAttachmentIfFound(Issue currentProjectIssue, List<Attachment> attachmentsList, XMLAttachment xmlAttachment) {
		Attachment foundAttachment = null;
		if (attachmentsList != null) {
			for (int i = 0; i < attachmentsList.size() && foundAttachment == null; i++) {
				// An existing attachment matches when both its file name and its size equal the
				// backup's; the first match wins.
				if (attachmentsList.get(i).getFilename().equals(xmlAttachment.getName()) && attachmentsList.get(i).getFilesize().longValue() == xmlAttachment.getSize()) {
					foundAttachment = attachmentsList.get(i);
				}
			}
		}
		return foundAttachment;
	}

	/**
	 * Delete duplicate attachments on the issue
	 * 
	 * @param attachmentsList
	 * @param currentXmlIssue
	 * @return
	 */
	private List<Attachment> deleteDuplicateAttachments(List<Attachment> attachmentsList, XMLIssue currentXmlIssue) {
		try {
			for (int xmlAttachmentIndex = 0; xmlAttachmentIndex < currentXmlIssue.getXMLAttachmentSize(); xmlAttachmentIndex++) {
				XMLAttachment xmlAttachment = currentXmlIssue.getXmlAttachment(xmlAttachmentIndex);
				boolean isFound = false;

				for (int attachmentIndex = 0; attachmentIndex < attachmentsList.size() && !isFound; attachmentIndex++) {
					Attachment attachment = attachmentsList.get(attachmentIndex);
					if (attachment.getFilename().equals(xmlAttachment.getName()) && attachment.getFilesize().longValue() == xmlAttachment.getSize()) {
						ComponentAccessor.getAttachmentManager().deleteAttachment(attachment);
						// isFound ends the inner loop right after the removal, so the shifted
						// indexes are never read.
						attachmentsList.remove(attachmentIndex);
						isFound = true;
					}
				}
			}
		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}

		return attachmentsList;
	}

	/**
	 * Create Parser & Setup the respective XML input stream
	 * 
	 * @param zipFile
	 * @return
	 */
	private ProjectsLoggingXmlParser newProjectsLoggingXmlParser(ZipFile zipFile) {
		ProjectsLoggingXmlParser projectsLoggingXmlParser = null;
		try {
			// getEntry returns null when the XML is absent; getInputStream then throws, the
			// exception is logged, and null is returned to process.
			ZipEntry projectInformationXmlFile = zipFile.getEntry("ProjectsInformation.xml");

			InputStream inputStream = zipFile.getInputStream(projectInformationXmlFile);
			projectsLoggingXmlParser = new ProjectsLoggingXmlParser(inputStream);

		} catch (Exception e) {
			ISLogger.getLogger().writeExceptionLog(e, null);
		}
		return projectsLoggingXmlParser;
	}

}
