/*
 * Handles a POST that sets the attachment backup directory. Once Utilities.isStringValid accepts
 * the backupDirectory parameter, the value is saved through an AttachmentBackupConfig built on the
 * injected ActiveObjects, and the directory is then created on disk if absent. Any exception is
 * logged, and no body is written to the response in any case.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentBackupConfig;
import com.valnovia.jira.jax.servlet.utilities.Utilities;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Servlet_AttachmentBackupConfig extends HttpServlet{

	private final ActiveObjects activeObjects;
	
	public Servlet_AttachmentBackupConfig(final ActiveObjects activeObjects){
		this.activeObjects=activeObjects;
	}//close constructor Servlet_AttachmentBackupConfig
	//==========================================================================================
	//==========================================================================================
	@Override
	protected void doPost(final HttpServletRequest req,final HttpServletResponse resp) throws ServletException,IOException{
		try{
			final String backupDirectory=req.getParameter("backupDirectory");
			// Do validation
			if((Utilities.isStringValid(backupDirectory))){
				/////////// Update backup directory ///////////////////
				AttachmentBackupConfig attachmentBackupConfig=new AttachmentBackupConfig(this.activeObjects);
				// The path is stored before the directory is created, so a directory that cannot
				// be made still leaves the new setting saved.
				attachmentBackupConfig.updateAttacBackupConfig(backupDirectory);
				attachmentBackupConfig.dispose();
				attachmentBackupConfig=null;
				final File file=new File(backupDirectory);
				// mkdirs also creates any missing parent directories. An existing path, whether a
				// file or a directory, is left untouched.
				if(!file.exists())
					file.mkdirs();
			}
		} catch(final Exception e){
			(ISLogger.getLogger()).writeExceptionLog(e,null);
		}
	}//close method doPost
	//==========================================================================================
	//==========================================================================================	
}//close class Servlet_AttachmentBackupConfig
