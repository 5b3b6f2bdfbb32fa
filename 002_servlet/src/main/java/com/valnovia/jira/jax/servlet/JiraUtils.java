/*
 * Static helpers for a Jira plugin: version comparisons, reads of application properties, the
 * current user's time zone, mail-server status, request and base url paths, and JVM system
 * properties. The one-argument comparisons read the live Jira or plugin version themselves, while
 * isJiraEightOrGreater passes getJiraVersionNumber into the two-argument comparison. Most lookups
 * run inside a try block and fall back to a fixed value (false, null or the empty string) instead
 * of throwing; some log the exception through ISLogger and others swallow it silently. No state is
 * kept between calls.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.mail.MailException;
import com.atlassian.mail.MailFactory;
import com.valnovia.jira.jax.servlet.utils.UserUtils;

import java.io.File;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class JiraUtils{

	//==========================================================================================
	//==========================================================================================
	// Compares the running JIRA version with the given version.
	public static boolean isGreaterThanOrEqualTo(final String thisVersion){

		// Starts false, and any exception in the try block leaves it false, so an unreadable
		// version always reads as "not greater or equal".
		boolean isGreaterThanOrEqualToCurrentVersion=false;

		try{

			// If the jira.version property is null, the StringTokenizer constructor throws a
			// NullPointerException and the method returns false.
			final String currentVersionNumber=(ComponentAccessor.getApplicationProperties()).getString("jira.version");

			// Ex. 3.7.1
			String[] currentVersionNumbers={"-1","-1","-1"};

			// Parts absent from the version stay at the "-1" placeholder, so a current version
			// "8.0" is treated as 8.0.-1 and falls below a requested "8.0.0".
			int currentVersionIndex=0;
			final StringTokenizer currentVersionStringTokenizer=new StringTokenizer(currentVersionNumber,".");
			// A fourth dot-separated token would go past the three-slot array and throw, so a
			// four-part version ends in the catch block with false.
			while(currentVersionStringTokenizer.hasMoreTokens()){
				currentVersionNumbers[currentVersionIndex]=currentVersionStringTokenizer.nextToken();
				currentVersionIndex++;
			}

			// Integer.valueOf throws on any part that is not a plain integer, such as "1-m0001",
			// so suffixed versions also give false here.
			final int firstCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[0]);
			final int secondCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[1]);
			final int thirdCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[2]);

			String[] thisVersionNumbers={"-1","-1","-1"};

			int thisVersionIndex=0;
			final StringTokenizer thisVersionStringTokenizer=new StringTokenizer(thisVersion,".");
			while(thisVersionStringTokenizer.hasMoreTokens()){
				thisVersionNumbers[thisVersionIndex]=thisVersionStringTokenizer.nextToken();
				thisVersionIndex++;
			}

			final int thisFirstVersionNumber=Integer.valueOf(thisVersionNumbers[0]);
			final int thisSecondVersionNumber=Integer.valueOf(thisVersionNumbers[1]);
			final int thisThirdVersionNumber=Integer.valueOf(thisVersionNumbers[2]);

			// Lexicographic test on (major, minor, patch). Current 8.20.1 against 8.5.0 passes on
			// the minor part because 20 > 5, and against 8.20.1 it passes on the equal patch part;
			// against 9.0.0 it fails.
			if(firstCurrentVersionNumber>thisFirstVersionNumber || (firstCurrentVersionNumber==thisFirstVersionNumber && secondCurrentVersionNumber>thisSecondVersionNumber) || (firstCurrentVersionNumber==thisFirstVersionNumber && secondCurrentVersionNumber==thisSecondVersionNumber && thirdCurrentVersionNumber>=thisThirdVersionNumber))
				isGreaterThanOrEqualToCurrentVersion=true;
		}
		catch(final Exception e){



		}

		return isGreaterThanOrEqualToCurrentVersion;
	}//close method isGreaterThanOrEqualTo
	//==========================================================================================
	//==========================================================================================
	// Compares the installed plugin version with the given version.
	public static boolean isGreaterThanOrEqualTo_Plugin(final String thisVersion){

		boolean isGreaterThanOrEqualToCurrentVersion=false;

		try{

			// Same parsing and comparison as the method above, but against getPluginVersion().
			// When that returns null, the tokenizer throws and the result is false.
			final String currentVersionNumber=JiraUtils.getPluginVersion();

			// Ex. 3.7.1
			String[] currentVersionNumbers={"-1","-1","-1"};

			int currentVersionIndex=0;
			final StringTokenizer currentVersionStringTokenizer=new StringTokenizer(currentVersionNumber,".");
			while(currentVersionStringTokenizer.hasMoreTokens()){
				currentVersionNumbers[currentVersionIndex]=currentVersionStringTokenizer.nextToken();
				currentVersionIndex++;
			}

			final int firstCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[0]);
			final int secondCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[1]);
			final int thirdCurrentVersionNumber=Integer.valueOf(currentVersionNumbers[2]);

			String[] thisVersionNumbers={"-1","-1","-1"};

			int thisVersionIndex=0;
			final StringTokenizer thisVersionStringTokenizer=new StringTokenizer(thisVersion,".");
			while(thisVersionStringTokenizer.hasMoreTokens()){
				thisVersionNumbers[thisVersionIndex]=thisVersionStringTokenizer.nextToken();
				thisVersionIndex++;
			}

			final int thisFirstVersionNumber=Integer.valueOf(thisVersionNumbers[0]);
			final int thisSecondVersionNumber=Integer.valueOf(thisVersionNumbers[1]);
			final int thisThirdVersionNumber=Integer.valueOf(thisVersionNumbers[2]);

			if(firstCurrentVersionNumber>thisFirstVersionNumber || (firstCurrentVersionNumber==thisFirstVersionNumber && secondCurrentVersionNumber>thisSecondVersionNumber) || (firstCurrentVersionNumber==thisFirstVersionNumber && secondCurrentVersionNumber==thisSecondVersionNumber && thirdCurrentVersionNumber>=thisThirdVersionNumber))
				isGreaterThanOrEqualToCurrentVersion=true;
		}
		catch(final Exception e){



		}

		return isGreaterThanOrEqualToCurrentVersion;
	}//close method isGreaterThanOrEqualTo_Plugin
	//==========================================================================================
	//==========================================================================================
	public static TimeZone getCurrentUserTimeZone(){
		TimeZone timeZone=null;

		try{

			final TimeZoneService timeZoneService=ComponentAccessor.getComponent(TimeZoneService.class);
			final JiraServiceContext jiraServiceContext=new JiraServiceContextImpl(UserUtils.getLoggedInUser());
			// Each step checks the previous one, so a missing service or missing time-zone info
			// gives null rather than an exception.
			final TimeZoneInfo timeZoneInfo=(timeZoneService!=null)?timeZoneService.getUserTimeZoneInfo(jiraServiceContext):null;
			// TimeZone.getTimeZone returns GMT for an id it does not recognise, so a non-null
			// result does not prove the user's id was understood.
			timeZone=(timeZoneInfo!=null)?TimeZone.getTimeZone(timeZoneInfo.getTimeZoneId()):null;
		}
		catch(final Exception e){


		}

		// Null on any failure. Unlike getCurrentUserGMTOffset, failures here are not logged.
		return timeZone;
	}//close method getCurrentUserTimeZone
	//==========================================================================================
	//==========================================================================================
	public static String getCurrentUserGMTOffset(){
		String currentUserGMTOffset=null;

		try{

			final TimeZoneService timeZoneService=ComponentAccessor.getComponent(TimeZoneService.class);
			final JiraServiceContext jiraServiceContext=new JiraServiceContextImpl(UserUtils.getLoggedInUser());
			final TimeZoneInfo timeZoneInfo=(timeZoneService!=null)?timeZoneService.getUserTimeZoneInfo(jiraServiceContext):null;
			// The offset text is returned exactly as TimeZoneInfo supplies it, without parsing.
			currentUserGMTOffset=(timeZoneInfo!=null)?timeZoneInfo.getGMTOffset():null;
		}
		catch(final Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}

		return currentUserGMTOffset;
	}//close method getCurrentUserGMTOffset
	//==========================================================================================
	//==========================================================================================
	public static String getPluginVersion(){

		String pluginVersion=null;
		try{
			// Looks up the plugin by the key "com.valnovia.jira.JAM". If the lookup yields
			// nothing, the chained calls throw, the exception is logged and null is returned.
			pluginVersion=(ComponentAccessor.getPluginAccessor()).getPlugin("com.valnovia.jira.JAM").getPluginInformation().getVersion();
		}
		catch(final Exception e)
		{
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}

		return pluginVersion;
	}//close method getPluginVersion
	//==========================================================================================
	//==========================================================================================
	public static String getJiraVersionNumber(){

		// Stays empty only when the property read throws. An empty value contains no dot, so
		// isJiraEightOrGreater treats it as below 8.
		String jiraVersionNumber = "";
		try{
			jiraVersionNumber = ComponentAccessor.getApplicationProperties().getString("jira.version");
		}
		catch(final Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
		return jiraVersionNumber;

	}//close method getJiraVersionNumber
	//==========================================================================================
	//==========================================================================================
	/**
	 *  This method is used to find whether user explicitly has disabled mail server or
	 *  application doesn't have defined Mail Server.
	 */
	public static boolean isMailServerEnabledAndDefined() throws MailException{

		boolean isMailServerEnabledAndDefined = false;
		try{

			// The && short-circuits, so the notification scheme manager is queried only when
			// sending is not disabled. The catch takes every exception, including MailException,
			// so the declared throws clause never fires, and a failure reads as false.
			isMailServerEnabledAndDefined = !MailFactory.isSendingDisabled() && ComponentAccessor.getNotificationSchemeManager().isHasMailServer();
		}
		catch(final Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
		return isMailServerEnabledAndDefined;
	}//close method isMailServerEnabledAndDefined
	//==========================================================================================
	//==========================================================================================
	public static void getDefaultLanguage(){

		final String indexString = ComponentAccessor.getApplicationProperties().getString("jira.i18n.language.index");
	}
	//==========================================================================================
	//==========================================================================================
	 public static String getOperatingSystem()
	    {
	        // The name is lower-cased, so callers must compare it against lower-case text.
	        return System.getProperty("os.name").toLowerCase();
	    }
	//==========================================================================================
	//==========================================================================================
	 /**
	  * To check operating system architecture.
	  * 32 bit JVM(Java Virtual Machine) or 64 bit
	  */
	 public static String getOperatingSystemArch(){
		 return System.getProperty("os.arch");
	 }
	//==========================================================================================
	//==========================================================================================
	 public static String getTempFilePath(){
		 // No trailing separator, unlike getHomeDownloadDirectory: a temp dir of /tmp gives
		 // /tmp/JamTemp. The directory is not created here.
		 return System.getProperty("java.io.tmpdir")+File.separator+"JamTemp";
	 }
	//==========================================================================================
	//==========================================================================================
	 public static String getHomeDownloadDirectory(){
		 // Ends with a separator so a file name can be appended directly: a home of /home/u gives
		 // /home/u/Downloads/.
		 return System.getProperty("user.home").concat(File.separator).concat("Downloads").concat(File.separator);
	 }//close method getHomeDownloadDirectory
	//==========================================================================================
	//==========================================================================================
	 public static String getJiraHomeDirectory(){
		 // Returns the JVM working directory (user.dir), which is the directory the server process
		 // was started from, not a Jira setting.
		 return System.getProperty("user.dir");
	 }//close method getJiraHomeDirectory
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will return base url defined in JIRA application settings.
	 */
	 public static String getBaseUrl(){

		 String baseUrl = null;

		 try{

			 // Read failures are swallowed without logging and give null, which getFullPath passes
			 // straight through.
			 baseUrl = (ComponentAccessor.getApplicationProperties()).getString("jira.baseurl");
		 }
		 catch(Exception e){

		 }

		 return baseUrl;
	 }
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will return the servlet context path of the executing request.
	 */
	public static String getContextPath(){

		String contextPath = "";

		try{

			// Any exception here, for example when no request is being executed on this thread, is
			// swallowed and the empty string is kept.
			HttpServletRequest httpServletRequest = ExecutingHttpRequest.get();
			contextPath = httpServletRequest.getContextPath();
			// Null is turned into the empty string so getFullPath can call endsWith on the result.
			contextPath = (contextPath==null)?"":contextPath;
		}
		catch(Exception e){

		}

		return contextPath;
	}//close method getContextPath
	//==========================================================================================
	//==========================================================================================
	/**
	 * This will return base url followed by context path, unless the base url already ends with it.
	 * Null when the base url cannot be read.
	 */
	 public static String getFullPath(){
		 String baseUrl = getBaseUrl();
		 // An empty context path always satisfies endsWith, so the base url comes back unchanged.
		 // With context path /jira, a base url already ending in /jira is kept, and one without it
		 // gets /jira appended. getContextPath is read twice, both times from the current request.
		 return (baseUrl == null || baseUrl.endsWith(getContextPath())) ? baseUrl : baseUrl.concat(getContextPath());
	 }
	//==========================================================================================
	//==========================================================================================
	/**
	 * This method will check for JIRA 8 or greater.
	 */
	public static boolean isJiraEightOrGreater(){
		String jiraVersionNumber = getJiraVersionNumber();
		// If the version read failed, the empty string fails the dot check in the two-argument
		// method, so the result is false.
		return JiraUtils.isGreaterThanOrEqualTo(jiraVersionNumber,"8.0.0");
	}//close method isJiraEightOrGreater
	//==========================================================================================
	//==========================================================================================
	// Compares two version strings of the form x.y.z.
	public static boolean isGreaterThanOrEqualTo(String currentVersion,String thisVersion){

		boolean isGreaterThanOrEqualToCurrentVersion=false;

		try{

			// Both versions need at least one dot. A bare "8" or a null returns false without any
			// logging.
			if((currentVersion!=null)&&(thisVersion!=null)&&(currentVersion.contains("."))&&(thisVersion.contains("."))){

				// Only the leading numeric part is compared, e.g. "8.20.1-m0001" gives "8.20.1".
				currentVersion = currentVersion.split("[^0-9.]")[0];
				thisVersion = thisVersion.split("[^0-9.]")[0];

				final StringTokenizer str1StringTokenizer=new StringTokenizer(currentVersion,".");

				// Unlike the one-argument methods, missing parts default to 0 and parts beyond the
				// third are ignored, so "8.1" compares equal to "8.1.0".
				int[] str1Integer=new int[3];
				int i=0;
				while((str1StringTokenizer.hasMoreTokens())&&(i<3)){
					// A part too large for an int makes Integer.valueOf throw; the exception is
					// logged and the result stays false.
					str1Integer[i]=Integer.valueOf(str1StringTokenizer.nextToken());
					i++;
				}

				final StringTokenizer str2StringTokenizer=new StringTokenizer(thisVersion,".");
				int[] str2Integer=new int[3];
				i=0;
				while((str2StringTokenizer.hasMoreTokens())&&(i<3)){
					str2Integer[i]=Integer.valueOf(str2StringTokenizer.nextToken());
					i++;
				}

				// The major part decides first. The minor and patch stages can only turn a true
				// result false, and each runs only while all higher parts are equal. 8.20.1
				// against 8.0.0 stays true because 20 >= 0, while 7.9.9 against 8.0.0 is false at
				// once.
				if(str1Integer[0]>=str2Integer[0])
					isGreaterThanOrEqualToCurrentVersion=true;
				else
					isGreaterThanOrEqualToCurrentVersion=false;

				if(isGreaterThanOrEqualToCurrentVersion){

					if(str1Integer[0]==str2Integer[0]){
						if(str1Integer[1]>=str2Integer[1])
							isGreaterThanOrEqualToCurrentVersion=true;
						else
							isGreaterThanOrEqualToCurrentVersion=false;
					}
				}

				if(isGreaterThanOrEqualToCurrentVersion){
					// The patch part matters only when major and minor both match: 8.0.0 against
					// 8.0.1 gives false.
					if(str1Integer[0]==str2Integer[0] && str1Integer[1]==str2Integer[1]){
						if(str1Integer[2]>=str2Integer[2])
							isGreaterThanOrEqualToCurrentVersion=true;
						else
							isGreaterThanOrEqualToCurrentVersion=false;
					}
				}
			}

		}
		catch(final Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}

		return isGreaterThanOrEqualToCurrentVersion;
	}//close method isGreaterThanOrEqualTo
	//==========================================================================================
}//close class JiraUtils
