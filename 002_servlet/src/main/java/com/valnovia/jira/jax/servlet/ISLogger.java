/*
 * Appends plain-text log entries to a dated file in the Jira home log directory, found through the
 * JiraHome component. The level-specific write methods each build one entry: a bracketed
 * timestamp, a plugin/Jira/database version tag, a level tag, and the calling class, method and
 * line read from the current thread's stack. They pass the entry to writeIntoFile, which calls
 * getLogFile on every write and then opens the file in append mode, writes and closes it.
 * getLastLogFile moves to numbered files once a file reaches about 9 MB. writeLog is a separate,
 * simpler format that takes its level from the caller. The write paths catch and drop their own
 * I/O and lookup exceptions.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ISLogger {

    private static final String LOG_LEVEL_MISSING_DATA = "MISSING_DATA";
    private static final String LOG_LEVEL_INFO = "INFO";
    private static final String LOG_LEVEL_EXCEPTION = "EXCEPTION";
    /**
     * Size limit for one file. A file of 9,000,000 bytes or more counts as full, and
     * getLastLogFile moves past it.
     */
    private static final long MAX_LOG_FILE_SIZE_IN_BYTES = 9000000;
    private final JiraHome jiraHome;
    /**
     * Shared instance, built on the first getLogger call and returned unchanged afterwards.
     */
    private static ISLogger instance = null;

    public ISLogger(JiraHome jiraHome){
        this.jiraHome = jiraHome;
    }

    /**
     * JiraHome is fetched from the component accessor only when the shared instance is first
     * built, so later calls reuse that lookup.
     */
    public static ISLogger getLogger(){
        if(instance == null) {
            instance = new ISLogger(ComponentAccessor.getComponent(JiraHome.class));
        }
        return instance;
    }

    /**
     * Resolves the target file for today and creates it if it is missing. If resolving or creating
     * fails, the result may be null. The writers then fail inside their own catch blocks, because
     * a FileWriter cannot be opened on null.
     */
    private File getLogFile(){
        File logFile = null;
        try{
            File logDirectory = jiraHome.getLogDirectory();
            String logDirectoryPath = logDirectory.getPath();
            logFile = getLastLogFile(logDirectoryPath);
            if(!logFile.exists()){
                logFile.createNewFile();
            }
        }catch (Exception e){
            //ignore
        }
        return logFile;
    }

    /**
     * Gives amj-jira-<yyyy-MM-dd>.log. A non-empty number is added as a suffix, so number 2 gives
     * amj-jira-<yyyy-MM-dd>-2.log.
     */
    private String generateLogFileName(String fileNumber){
        String fileName = "amj-jira-" + getCurrentDate() + ".log";
        if(fileNumber != null && !fileNumber.isEmpty()){
            fileName = "amj-jira-" + getCurrentDate() + "-" + fileNumber + ".log";
        }
        return fileName;
    }

    /**
     * Starts from today's unnumbered file. Only when that file exists and is full does it probe -1
     * up to -1000 in order, taking the first numbered file under the limit or creating the first
     * one that is absent. Example: base full, -1 full, -2 absent, so -2 is created and returned.
     * If all 1000 numbered files are full, the full base file is returned.
     */
    private File getLastLogFile(final String logDirectoryPath){
        String logFileName = generateLogFileName(null);
        File logFile = new File(logDirectoryPath + File.separator + logFileName);
        if(logFile.exists() && logFile.length() >= MAX_LOG_FILE_SIZE_IN_BYTES) {

            boolean stop = false;
            // The stop flag ends the scan at the first usable file, so higher numbers are not
            // checked.
            for (int i = 1; (i <= 1000) && !stop; i++) {
                String filePathAndName = logDirectoryPath + File.separator + generateLogFileName(String.valueOf(i));
                File currentFile = new File(filePathAndName);
                if (currentFile.exists()) {
                    if (currentFile.length() < MAX_LOG_FILE_SIZE_IN_BYTES) {
                        logFile = currentFile;
                        stop = true;
                    }
                } else {
                    logFile = createNewLogFile(filePathAndName);
                    stop = true;
                }
            }
        }
        return logFile;
    }

    /**
     * Returns the File object whether or not createNewFile succeeded. Creation errors are
     * swallowed.
     */
    private File createNewLogFile(final String filePathAndName){
        File file = new File(filePathAndName);
        try{
            file.createNewFile();
        }catch (IOException e){
            //ignore
        }
        return file;
    }

    /**
     * Uses a dotted yyyy.MM.dd.HH.mm.ss timestamp and the caller's level string, with no version
     * tag or caller location, unlike the other write methods.
     */
    public void writeLog(String logLevel, String logMessage ){
        String currentDate = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date());

        File amjlogFile = getLogFile();
        try{
            // Append mode keeps earlier entries. The writer is closed before returning, so the
            // file is not left open between successful writes.
            PrintWriter logWriter = new PrintWriter(new FileWriter(amjlogFile, true));
            logWriter.print("[" + currentDate + "] - [" + logLevel + "] ");
            logWriter.println(logMessage);
            logWriter.close();
        }catch(Exception e){
            //ignore
        }

    }

    /**
     * Common sink for the formatted entries. The text is printed as given, so each caller supplies
     * its own trailing newline.
     */
    private void writeIntoFile(String logMessage){
        File amjlogFile = getLogFile();
        try{
            PrintWriter logWriter = new PrintWriter(new FileWriter(amjlogFile, true));
            logWriter.print(logMessage);
            logWriter.close();
        }catch(Exception e){
            //ignore
        }
    }

    /**
     * Writes only the timestamp, version tag, INFO tag and caller location.
     */
    public void writeInfoLog(){
        String currentDateTime  = getCurrentDateTime();
        StringBuilder builder = new StringBuilder(currentDateTime);
        builder.append(" ");
        builder.append(getPluginAndJiraVersion());
        builder.append(" ");
        builder.append("["+LOG_LEVEL_INFO+"]");
        builder.append(" ");
        // On a typical JVM stack, index 0 is Thread.getStackTrace, 1 is getMethodDetailsString and
        // 2 is this method, so index 3 is the code that called the logger.
        builder.append(getMethodDetailsString(3));
        builder.append(" ");
        builder.append("\n");
        writeIntoFile(builder.toString());
    }

    public void writeInfoLog(String log){
        String currentDateTime  = getCurrentDateTime();
        StringBuilder builder = new StringBuilder(currentDateTime);
        builder.append(" ");
        builder.append(getPluginAndJiraVersion());
        builder.append(" ");
        builder.append("["+LOG_LEVEL_INFO+"]");
        builder.append(" ");
        builder.append(getMethodDetailsString(3));
        builder.append(" ");
        // A null message is skipped, so StringBuilder does not write the text "null".
        if(log != null){
            builder.append(log);
        }
        builder.append("\n");
        writeIntoFile(builder.toString());
    }

    /**
     * Same layout as writeInfoLog(String), with the MISSING_DATA level tag instead of INFO.
     */
    public void writeMissingDataLog(String log){
        String currentDateTime  = getCurrentDateTime();
        StringBuilder builder = new StringBuilder(currentDateTime);
        builder.append(" ");
        builder.append(getPluginAndJiraVersion());
        builder.append(" ");
        builder.append("["+LOG_LEVEL_MISSING_DATA+"]");
        builder.append(" ");
        builder.append(getMethodDetailsString(3));
        builder.append(" ");
        if(log != null){
            builder.append(log);
        }
        builder.append("\n");
        writeIntoFile(builder.toString());
    }

    /**
     * Builds one entry from the exception's toString, the optional message and the printed stack
     * trace, writes it, and returns the same text. It returns null for a null exception or when
     * building throws. Caller location ends the first line, and the EXCEPTION tag starts the
     * second.
     */
    public String writeExceptionLog(Exception exception, String log){
        String exceptionString = null;
        if(exception != null) {
            try {
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                String currentDateTime = getCurrentDateTime();
                StringBuilder builder = new StringBuilder(currentDateTime);
                builder.append(" ");
                builder.append(getPluginAndJiraVersion());
                builder.append(" ");
                builder.append(getMethodDetailsString(3));
                builder.append("\n");
                builder.append("[" + LOG_LEVEL_EXCEPTION + "]");
                builder.append(" ");
                if (exception != null) {
                    builder.append(exception.toString());
                    builder.append(" ");
                }
                // Empty messages are skipped as well as null ones.
                if(log != null && !log.isEmpty()){
                    builder.append(log);
                }
                builder.append(" ");
                builder.append(errors.toString());
                builder.append("\n");
                // errors.toString() contains the exception stacktrace
                errors.flush();
                errors.close();
                exceptionString = builder.toString();
                writeIntoFile(builder.toString());
            } catch (Exception e) {
                //ignore
            }
        }

        return exceptionString;
    }

    /**
     * Same entry as the two-argument form without a message, so two spaces separate the exception
     * text from the stack trace.
     */
    public String writeExceptionLog(Exception exception){
        String exceptionString = null;
        if(exception != null) {
            try {
                StringWriter errors = new StringWriter();
                exception.printStackTrace(new PrintWriter(errors));
                String currentDateTime = getCurrentDateTime();
                StringBuilder builder = new StringBuilder(currentDateTime);
                builder.append(" ");
                builder.append(getPluginAndJiraVersion());
                builder.append(" ");
                builder.append(getMethodDetailsString(3));
                builder.append("\n");
                builder.append("[" + LOG_LEVEL_EXCEPTION + "]");
                builder.append(" ");
                if (exception != null) {
                    builder.append(exception.toString());
                    builder.append(" ");
                }
                builder.append(" ");
                builder.append(errors.toString());
                builder.append("\n");
                // errors.toString() contains the exception stacktrace
                errors.flush();
                errors.close();
                exceptionString = builder.toString();
                writeIntoFile(builder.toString());
            } catch (Exception e) {
                //ignore
            }
        }
        return exceptionString;
    }

    /**
     * An index of -1 takes frame 3, but only if that frame is not getMethodDetailsString or
     * writeExceptionLog. Any other index takes exactly that frame. Any failure yields an empty
     * string.
     */
    private String getMethodDetailsString(int index){
        StringBuilder builder = new StringBuilder();
        try{
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            if(stackTraceElements != null && stackTraceElements.length > 1){
                if(index == -1){
                    // The bounds i = 3 and i <= 3 mean this loop looks at frame 3 at most.
                    for (int i = 3; (i < stackTraceElements.length) && (i <= 3) ; i++) {
                        StackTraceElement stackTraceElementN = stackTraceElements[i];
                        if(stackTraceElementN != null && stackTraceElementN.getMethodName() != null
                                && !stackTraceElementN.getMethodName().contains("getMethodDetailsString")
                                && !stackTraceElementN.getMethodName().contains("writeExceptionLog")) {
                            builder.append(" [" + stackTraceElementN.getClassName() + "]");
                            builder.append(" [" + stackTraceElementN.getMethodName() + "]");
                            builder.append(" [" + stackTraceElementN.getLineNumber() + "]");
                        }
                    }
                }else {
                    if (stackTraceElements.length >= index) {
                        StackTraceElement stackTraceElementN = stackTraceElements[index];
                        if (stackTraceElementN != null) {
                            builder.append(" [" + stackTraceElementN.getClassName() + "]");
                            builder.append(" [" + stackTraceElementN.getMethodName() + "]");
                            builder.append(" [" + stackTraceElementN.getLineNumber() + "]");
                        }
                    }
                }
            }
        }catch (Exception e){
            //ignore
        }
        return builder.toString();
    }

    /**
     * Builds [V{P:<plugin>},{J:<jira>}][DB:<db>]. String.concat throws NullPointerException on a
     * null part, and that is caught, so the method then returns null. Appending that null to a
     * StringBuilder writes the text "null".
     */
    private String getPluginAndJiraVersion(){
        String version = null;
        try {
            version = "[".concat("V").concat("{P:").concat(JiraUtils.getPluginVersion()).concat("},{J:")
                    .concat(JiraUtils.getJiraVersionNumber()).concat("}]").concat("[DB:")
                    .concat(Utilities.getDatabaseName()).concat("]");
        }catch (Exception e){
            //ignore
        }
        return version;
    }

    /**
     * Date part of the file name. A new SimpleDateFormat is made on each call, because that class
     * is not thread-safe.
     */
    private String getCurrentDate(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
        return  simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
    }

    /**
     * Bracketed yyyy-MM-dd HH:mm:ss stamp that begins every entry except those from writeLog.
     */
    private String getCurrentDateTime(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "[" + simpleDateFormat.format(new Date(calendar.getTimeInMillis())) + "]";
    }
}
