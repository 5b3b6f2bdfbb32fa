/*
 * Manages scheduled attachment backups through HTTP: a GET returns the backup directory, the
 * project list and every stored scheduler as one JSON object, and a POST adds, updates or deletes
 * a scheduler chosen by the "operation" parameter. Each branch works in the same order: change the
 * scheduler record through AttachBackupScheduler, link or relink its projects through
 * SchedulerProject, then hand the scheduler's id, start and period to
 * AttachmentsBackupSchedulerGenerator to build or reschedule the timed job. Every helper is
 * created on the shared ActiveObjects instance and disposed as soon as its step is done.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.db.entities.IAttacBackupConfig;
import com.valnovia.jira.jax.servlet.db.entities.IAttachmentBackup;
import com.valnovia.jira.jax.servlet.db.entities.ISchedulerProject;
import com.valnovia.jira.jax.servlet.db.objects.AttachBackupScheduler;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentBackupConfig;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentsBackupSchedulerGenerator;
import com.valnovia.jira.jax.servlet.db.objects.SchedulerProject;
import com.valnovia.jira.jax.servlet.utilities.JiraToJson;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Servlet_AttachmentsBackupScheduler extends HttpServlet {

    private static final String KEY_OPERATION = "operation";
    private static final String OP_ADD = "add";
    private static final String OP_UPDATE = "update";
    private static final String OP_DELETE = "delete";

    /**
     * Injected through the constructor and passed to every helper object, so all database work in
     * both handlers goes through this one instance.
     */
    private final ActiveObjects activeObjects;

    public Servlet_AttachmentsBackupScheduler(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    /**
     * Any exception, including a NumberFormatException from a non-numeric period or id, is caught
     * and logged, so the client then gets an empty body; only the add branch writes a response.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            String operation = req.getParameter(KEY_OPERATION);
            req.getParameter("backupDirectory");
            // Expected to hold a JSON array of project keys; it is parsed only when non-blank,
            // otherwise projectsKeys stays null and the add and update branches do nothing.
            String selectedProjectsKeys = req.getParameter("selectedProjects");
            String id = req.getParameter("id");
            String period = req.getParameter("period");
            String startDate = req.getParameter("startDate");
            String startTime = req.getParameter("startTime");

            JSONArray projectsKeys = Utilities.isStringValid(selectedProjectsKeys) ? new JSONArray(selectedProjectsKeys) : null;

            if (Utilities.isStringValid(operation)) {

                if (OP_ADD.equalsIgnoreCase(operation)) {

                    if (projectsKeys != null && projectsKeys.length() > 0) {

                        AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(activeObjects);
                        // The period must parse as an integer here; a missing period throws before
                        // any record is created.
                        IAttachmentBackup iAttachBackupScheduler = attachBackupScheduler.newAttachBackupScheduler(Integer.valueOf(period), startDate, startTime);

                        SchedulerProject schedulerProject = new SchedulerProject(activeObjects);

                        // One link row is stored per key, so a key sent twice gets two rows.
                        for (int i = 0; i < projectsKeys.length(); i++) {

                            String projectKey = projectsKeys.getString(i);
                            schedulerProject.newSchedulerProject(iAttachBackupScheduler, projectKey);
                        }

                        // The JSON is built after the project links exist.
                        JSONObject schedulerJsonObject = attachBackupScheduler.newSchedulerAsJsonObject(iAttachBackupScheduler);

                        if (attachBackupScheduler != null) {
                            attachBackupScheduler.dispose();
                            attachBackupScheduler = null;
                        }

                        if (schedulerProject != null) {
                            schedulerProject.dispose();
                            schedulerProject = null;
                        }

                        // The generator needs the stored scheduler's id, so it can only be built
                        // after the record has been saved above; build() then sets up the timed
                        // job from the saved start date, time and period.
                        AttachmentsBackupSchedulerGenerator attachmentBackupSchedulerGenerator = new AttachmentsBackupSchedulerGenerator(activeObjects, iAttachBackupScheduler.getID(), iAttachBackupScheduler.getStartDate(), iAttachBackupScheduler.getStartTime(), iAttachBackupScheduler.getPeriod());
                        attachmentBackupSchedulerGenerator.build();

                        attachmentBackupSchedulerGenerator.dispose();
                        attachmentBackupSchedulerGenerator = null;

                        JSONArray schedulerJsonArray = new JSONArray();
                        schedulerJsonArray.put(schedulerJsonObject);

                        JSONObject resultJsonObject = new JSONObject();
                        // The reply carries the full project list and a one-element scheduler
                        // array holding only the new scheduler.
                        resultJsonObject.put("projects", JiraToJson.newProjectsJsonArray());
                        resultJsonObject.put("schedulers", schedulerJsonArray);

                        // The writer is closed after flushing, so nothing can be appended to the
                        // response afterwards.
                        PrintWriter printWriter = resp.getWriter();
                        printWriter.append(resultJsonObject.toString());
                        printWriter.flush();
                        printWriter.close();
                    }
                } else if (OP_UPDATE.equalsIgnoreCase(operation)) {

                    // An update needs both a non-empty key list and a numeric id; if either is
                    // missing the request is dropped silently.
                    if (projectsKeys != null && projectsKeys.length() > 0 && Utilities.isInteger(id)) {

                        AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(activeObjects);

                        // The updated record is returned, so its current project links can be read
                        // right after this call.
                        IAttachmentBackup iAttachBackupScheduler = attachBackupScheduler.updateAttachBackupScheduler(Integer.valueOf(id), Integer.valueOf(period), startDate, startTime);

                        attachBackupScheduler.dispose();
                        attachBackupScheduler = null;

                        // The existing links are deleted first and the posted keys are then stored
                        // fresh, so the final link set is exactly the posted list and no longer
                        // merges with the old one.
                        ISchedulerProject[] iSchedulerProjectsArray = iAttachBackupScheduler.getISchedulerProjectsArray();
                        SchedulerProject schedulerProject = new SchedulerProject(activeObjects);
                        if (iSchedulerProjectsArray != null && iSchedulerProjectsArray.length > 0) {

                            for (ISchedulerProject iSchedulerProject : iSchedulerProjectsArray) {
                                schedulerProject.deleteFromDatabase(iSchedulerProject);
                            }
                        }

                        for (int i = 0; i < projectsKeys.length(); i++) {

                            String projectKey = projectsKeys.getString(i);
                            schedulerProject.newSchedulerProject(iAttachBackupScheduler, projectKey);
                        }

                        schedulerProject.dispose();
                        schedulerProject = null;

                        // Unlike the add branch, the start values come from the request: startDate
                        // is read as milliseconds since the epoch, and a blank startDate falls
                        // back to the current moment.
                        AttachmentsBackupSchedulerGenerator attachmentBackupSchedulerGenerator = new AttachmentsBackupSchedulerGenerator(activeObjects, iAttachBackupScheduler.getID(), (Utilities.isStringValid(startDate) ? new Date(Long.valueOf(startDate)) : Calendar.getInstance().getTime()), AttachBackupScheduler.convertToTime(startTime), Integer.valueOf(period));
                        // reschedule() replaces the timing of the existing job for this id;
                        // build() is used only when a scheduler is new.
                        attachmentBackupSchedulerGenerator.reschedule();

                        attachmentBackupSchedulerGenerator.dispose();
                        attachmentBackupSchedulerGenerator = null;
                    }
                } else if (OP_DELETE.equalsIgnoreCase(operation)) {

                    // Only a numeric id is needed; no project keys are read for a delete.
                    if (Utilities.isInteger(id)) {

                        AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(activeObjects);
                        attachBackupScheduler.deleteAttachBackupScheduler(Integer.valueOf(id));
                        attachBackupScheduler.dispose();
                        attachBackupScheduler = null;
                    }
                }
            }
        } catch (Exception e) {
            // The handler writes no error status, so callers see failure only as a missing or
            // empty body.
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }

    /**
     * The config is read and its helper disposed before the scheduler helper is opened, so only
     * one helper is live at a time.
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        try {

            AttachmentBackupConfig attachmentBackupConfig = new AttachmentBackupConfig(activeObjects);
            IAttacBackupConfig iAttacBackupConfig = attachmentBackupConfig.getAttacBackupConfig();

            attachmentBackupConfig.dispose();
            attachmentBackupConfig = null;

            AttachBackupScheduler attachBackupScheduler = new AttachBackupScheduler(activeObjects);

            JSONObject resultJsonObject = new JSONObject();
            // When no backup config is stored, backupDirectory is an empty string, so clients
            // always find the key.
            resultJsonObject.put("backupDirectory", (iAttacBackupConfig != null ? iAttacBackupConfig.getBackupDirectory() : ""));
            resultJsonObject.put("projects", JiraToJson.newProjectsJsonArray());
            resultJsonObject.put("schedulers", attachBackupScheduler.newSchedulersAsJsonArray());

            if (attachBackupScheduler != null) {
                attachBackupScheduler.dispose();
                attachBackupScheduler = null;
            }

            PrintWriter printWriter = resp.getWriter();
            printWriter.append(resultJsonObject.toString());
            printWriter.flush();
            printWriter.close();
        } catch (Exception e) {
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
