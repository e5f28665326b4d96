/*
 * Holds one project's update decision from the server, or a cpi file found locally for installing.
 * One constructor takes a File, marks it manual and sets it to update. The other reads a project's
 * group, name, version fields and status code from an XML-RPC result map, then opens its upload
 * and language config files. setCPIProperties later fills in the adjoining cpi file's name,
 * checksum and size.
 */
package de.dalbeto.android.xmlrpc;

import android.content.res.Resources;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.cisrun.App;
import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.config.LanguagesConfig;
import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.xmlrpc.ProjectUpdateClient.ProjectUpdateStatus;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/** ProjectUpdateInfo
 * 
 * Container class.
 * Information about a project, which should be updated, kept or disabled.
 * Contains information about the adjoining cpi file (if exists).
 *
 */
public class ProjectUpdateInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	boolean manual = false;
	ProjectUpdateStatus status = ProjectUpdateStatus.unknown;
	String group;
	String project;
	int ver;
	int rev;
	String languages;
	// the configs are files on the device, so a parcelled copy goes without them
	transient UploadConfig uploadConfig = null;
	transient LanguagesConfig langConfig = null;
	String filename = "";
	String md5 = "";
	int filesize = 0;
	int lastIntNr;
	
	public ProjectUpdateInfo(File manualCpiFile)
	{
		// The project name and the file name both become the cpi file's name; ver, rev and
		// filesize stay 0, md5 stays empty, and no configs are loaded.
		project = filename = manualCpiFile.getName();
		Resources res = App.instance().getResources();
		group = res.getString(R.string.installing_cpi_files);
		status = ProjectUpdateStatus.update;
		lastIntNr = 0;
		manual = true;
	}

    public ProjectUpdateInfo(HashMap<String,Object> mapProjectInfo)
    {
        group 		= (String)mapProjectInfo.get("Group");
        project 	= (String)mapProjectInfo.get("Project");
        md5 		= (String)mapProjectInfo.get("Md5");
        // Ver and Rev arrive as strings and are parsed, so a non-numeric value throws
        // NumberFormatException, while LastIntNr and Status arrive as Integer objects.
        ver			= Integer.parseInt((String)mapProjectInfo.get("Ver"));
        rev			= Integer.parseInt((String)mapProjectInfo.get("Rev"));
        lastIntNr 	= ((Integer)mapProjectInfo.get("LastIntNr")).intValue();
        
        // Server codes map 0 to keep, 1 to update and 2 to disabled; any other code, such as 5,
        // gives unknown.
        switch(((Integer)mapProjectInfo.get("Status")).intValue())
        {
        	case 0: status = ProjectUpdateStatus.keep; break;
        	case 1: status = ProjectUpdateStatus.update; break;
        	case 2: status = ProjectUpdateStatus.disabled; break;
        	default: status = ProjectUpdateStatus.unknown; break;
        }
        
        uploadConfig = new UploadConfig(CrnInfo.getUploadConfigFile(group, project));
    	langConfig = new LanguagesConfig(CrnInfo.getLanguagesConfigFile(group, project));
    }
    
    /**
     * Call after the map constructor: md5 is replaced by the cpi file's own checksum, read under
     * key MD5.
     */
    void setCPIProperties(HashMap<String,Object> cpiInfos)
    {
    	filename	= (String)cpiInfos.get("Name");
    	md5			= (String)cpiInfos.get("MD5");
    	filesize	= ((Integer)cpiInfos.get("Size")).intValue();
    }

	@Override 
	public String toString()
	{
		return project;
	}
}
