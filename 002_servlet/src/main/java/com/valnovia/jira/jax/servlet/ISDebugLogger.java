/*
 * Writes debug lines to a log file in a fixed directory, through one lazily created shared
 * instance. Every write opens the file in append mode, writes and closes it, and I/O failures are
 * swallowed. The prefixed variants go through the private four-argument log, which stamps each
 * line with an hh:mm:ss time and the class, method and line of a stack frame chosen by index. The
 * one-argument log writes bare text, and printJson uses it to dump JSON recursively.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.query.operand.SingleValueOperand;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ISDebugLogger {
	private File logFile = null;
	/**
	 * Created on the first call to getLogInstance and reused afterwards.
	 */
	private static ISDebugLogger debugLogger = null;
	
	public static ISDebugLogger getLogInstance() {
		if (debugLogger == null) {
			debugLogger = new ISDebugLogger();
		}
		return debugLogger;
	}
	
	/**
	 * Creates the file on first use and caches the File; a creation error is ignored, and later
	 * writes that fail are dropped inside log.
	 */
	private File getLogFile() {
		if (logFile == null) {
			try {
				logFile = new File(generateLogFileDirectory() + "/JiraLog.log");
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
			} catch (Exception e) {
			}
		}
		return logFile;
	}
	
	private String generateLogFileDirectory() {
		String loggerFileDirectoryPath = "C:/Users/user/Desktop/Logs/Server";
		
		return loggerFileDirectoryPath;
	}
	
	/**
	 * Writes the prefix, a start marker, each element tagged 'Index: n' and an end marker; a null
	 * list writes one marker line instead.
	 */
	public void logList(String prefix, List<?> list) {
		if (list != null) {
			log(null, prefix);
			log(null, "Start List Loop: ");
			for (int i = 0; i < list.size(); i++) {
				log("Index: " + i, list.get(i));
			}
			log(null, "End List Loop.");
		} else {
			log(null, "List = null: ");
		}
	}
	
	/**
	 * The text begins with its own time and [Exception], so the entry shows the time twice.
	 * Passing index 5 while calling the private log directly names the frame above logException's
	 * caller.
	 */
	public void logException(Exception exception) {
		if (exception != null) {
			try {
				StringWriter errors = new StringWriter();
				exception.printStackTrace(new PrintWriter(errors));
				String currentDateTime = getCurrentTime();
				StringBuilder builder = new StringBuilder(currentDateTime);
				builder.append(" ");
				builder.append("[Exception]");
				builder.append(" ");
				builder.append(errors.toString());
				errors.flush();
				errors.close();
				log(null, builder.toString(), 5, false);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Logs only the request's parameter names, one per line between marker lines; any exception is
	 * ignored.
	 */
	public void logHttpServletRequestParams(HttpServletRequest request) {
		try {
			Enumeration<?> enumeration = request.getParameterNames();
			if (enumeration != null) {
				log(null, "HttpServlet Request Header Names Start: ");
				while (enumeration.hasMoreElements()) {
					Object object = enumeration.nextElement();
					log(null, object);
				}
				log(null, "HttpServlet Request Header Names End.");
			} else {
				log(null, "HttpServlet Request Header = null.");
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Same layout, listing header names.
	 */
	public void logHttpServletRequestHeaderNames(HttpServletRequest request) {
		try {
			Enumeration<?> enumeration = request.getHeaderNames();
			if (enumeration != null) {
				log(null, "HttpServlet Request Header Names Start: ");
				while (enumeration.hasMoreElements()) {
					Object object = enumeration.nextElement();
					log(null, object);
				}
				log(null, "HttpServlet Request Header Names End.");
			} else {
				log(null, "HttpServlet Request Header = null.");
			}
		} catch (Exception e) {}
	}
	
	/**
	 * This overload lists attribute names from getAttributeNames, using the same marker lines.
	 */
	public void logHttpServletRequestHeaderNames(ServletRequest servletRequest) {
		try {
			Enumeration<?> enumeration = servletRequest.getAttributeNames();
			if (enumeration != null) {
				log(null, "HttpServlet Request Header Names Start: ");
				while (enumeration.hasMoreElements()) {
					Object object = enumeration.nextElement();
					log(null, object);
				}
				log(null, "HttpServlet Request Header Names End.");
			} else {
				log(null, "HttpServlet Request Header = null.");
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Writes just the caller's class, method and line after the [Location] prefix, with an empty
	 * body.
	 */
	public void logMethodLocation() {
		log("[Location] ", "", 4, false);
	}
	
	/**
	 * With a List each element goes on its own line; anything else is written as one string.
	 */
	public void logMethodLocationAsList(Object obj) {
		log("[Location] ", obj, 4, true);
	}

	public void logMethodLocation(Object obj) {
		log("[Location] ", obj, 4, false);
	}
	
	public void log(String prefix, Object obj) {
		log(prefix, obj, 4, false);
	}
	
	@SuppressWarnings("unchecked")
	private void log(String prefix, Object obj, int index, boolean asList) {
		try {
			FileWriter fileWriter = new FileWriter(getLogFile(), true);
			
			fileWriter.append("[");
			fileWriter.append(getCurrentTime());
			fileWriter.append("]");
			fileWriter.append(getMethodDetailsString(index));
			fileWriter.append(" ");
			if (prefix != null && !prefix.isEmpty()) {
				fileWriter.append(prefix);
			}
			
			fileWriter.append(" ");
			
			if (obj instanceof List && asList) {
				List<Object> logList = (List<Object>) obj;
				for (Object value: logList) {
					// Jira query operands are written as their display string instead of their
					// toString.
					if (value instanceof SingleValueOperand) {
						SingleValueOperand singleValueOperand = (SingleValueOperand) value;
						value = singleValueOperand.getDisplayString();
					}
					fileWriter.append(String.valueOf(value));
					fileWriter.append("\n");
				}
			} else {
				// A null object is written as the text null.
				obj = obj != null? String.valueOf(obj) : null;
				fileWriter.append(String.valueOf(obj));
				fileWriter.append("\n");
			}
			
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {}
	}
	
	public void log(Object data) {
        log(data, false);
	}
	
    /**
     * Writes the data and a newline with no time or location; null writes nothing.
     */
    private void log(Object data, boolean withTabSpace) {
		try {
			FileWriter fileWriter = new FileWriter(getLogFile(), true);

			if (data != null) {
				fileWriter.append(data + "");
				fileWriter.append("\n");
			}
			
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {}
	}
	
	/**
	 * On the usual JVM stack, frame 0 is getStackTrace, 1 this method, 2 the private log and 3 the
	 * public method that called it, so index 4 names that public method's caller. Index -1
	 * inspects only frame 3 and skips it when its name matches the logger's own methods.
	 */
	private String getMethodDetailsString(int index) {
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		StringBuilder builder = new StringBuilder();

		if (stackTraceElements != null && stackTraceElements.length > 1) {
			if (index == -1) {
				for (int i = 3; (i < stackTraceElements.length && i <= 3); i++) {
					StackTraceElement stackTraceElementN = stackTraceElements[i];
					if (stackTraceElementN != null && stackTraceElementN.getMethodName() != null 
							&& !stackTraceElementN.getMethodName().contains("logMethodLocation") 
							&& !stackTraceElementN.getMethodName().contains("logException")
							&& !stackTraceElementN.getMethodName().contains("ISDebugLogger")) {
						builder.append(" [" + stackTraceElementN.getClassName() + "]");
						builder.append(" [" + stackTraceElementN.getMethodName() + "]");
						builder.append(" [" + stackTraceElementN.getLineNumber() + "]");
					}
				}
			} else {
				if (stackTraceElements.length >= index) {
					StackTraceElement stackTraceElementN = stackTraceElements[index];
					builder.append(" [" + stackTraceElementN.getClassName() + "]");
					builder.append(" [" + stackTraceElementN.getMethodName() + "]");
					builder.append(" [" + stackTraceElementN.getLineNumber() + "]");
				}
			}
		}
		
		return builder.toString();
	}
	
	private String getCurrentTime() {
		Calendar calendar = Calendar.getInstance();  
        // hh is the 12-hour clock with no AM/PM marker, so 14:05 and 02:05 print alike.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss");  
        return simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
	}
	
	/*
	 * JSon Parsing
	 */
	public void printJson(String json) {
		// For an array, writes a '[' line and a ']' line around each element. For an object,
		// writes 'key : value' lines, wrapping nested objects or arrays in '{' and '}' lines and
		// recursing into them. Any exception ends the dump silently.
		try {
			if (getJsonValueType(json) == JSON_VALUE_TYPE_JSONARRAY) {
				JSONArray jsonArray = new JSONArray(new JSONTokener(json));
				for (int i = 0; i < jsonArray.length(); i++) {
					String value = jsonArray.getString(i);
					int jsonValueType = getJsonValueType(value);
					log("[", false);
					if (jsonValueType != JSON_VALUE_TYPE_JSONOBJECT 
							&& jsonValueType != JSON_VALUE_TYPE_JSONARRAY) {
						log(value, true);
					} else {
						printJson(value);
					}
					log("]", false);
				}
			} else if (getJsonValueType(json) == JSON_VALUE_TYPE_JSONOBJECT) {
				JSONObject jsonObject = new JSONObject(new JSONTokener(json));
				Iterator<String> keysIterator = jsonObject.keys();
				while (keysIterator.hasNext()) {
					String key = keysIterator.next();
					String value = jsonObject.getString(key);
					int jsonValueType = getJsonValueType(value);
					if (jsonValueType != JSON_VALUE_TYPE_JSONOBJECT 
							&& jsonValueType != JSON_VALUE_TYPE_JSONARRAY) {
						log(key + " : " + value, false);
					} else {
						log("{", false);
						log(key + " : ", true);
						printJson(value);
						log("}", false);
					}
				}
			} else {
				log(json, false);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Codes returned by getJsonValueType; its starting 0 is always replaced before return.
	 */
	private int JSON_VALUE_TYPE_JSONOBJECT = 1;
	private int JSON_VALUE_TYPE_JSONARRAY = 2;
	private int JSON_VALUE_TYPE_OTHER = 3;
	/**
	 * Tries to parse the text as an object, then as an array: '{"a":1}' gives 1, '[1]' gives 2,
	 * and abc gives 3. Each check parses the whole text just to see whether it throws.
	 */
	private int getJsonValueType(String json) {
		int jsonValueType = 0;
		if (isJsonObject(json)) {
			jsonValueType = JSON_VALUE_TYPE_JSONOBJECT;
		} else if (isJsonArray(json)) {
			jsonValueType = JSON_VALUE_TYPE_JSONARRAY;
		} else {
			jsonValueType = JSON_VALUE_TYPE_OTHER;
		}
		return jsonValueType;
	}
	private boolean isJsonObject(String json) {
		boolean isJsonObject = true;
		try {
			new JSONObject(new JSONTokener(json));
		} catch (Exception e) {
			isJsonObject = false;
		}
		return isJsonObject;
	}
	private  boolean isJsonArray(String json) {
		boolean isJsonArray = true;
		try {
			new JSONArray(new JSONTokener(json));
		} catch (Exception e) {
			isJsonArray = false;
		}
		return isJsonArray;
	}
}
