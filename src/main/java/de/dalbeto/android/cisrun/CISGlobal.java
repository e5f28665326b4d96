/*
 * Shared constants and small static helpers. They fix the folder layout under a "CIS" folder in
 * external storage, the file and folder names used inside it, and the file-extension enums. The
 * helpers check the debuggable flag, hex-encode digests and list the CPI files waiting in the
 * manual install folder.
 */
package de.dalbeto.android.cisrun;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;

public class CISGlobal
{
	public static enum FileExtensions { CRN, CPI, UPLOAD, QUO, LNG }

	/**
	 * Regex form of the path separator: a lone backslash would be an escape in a pattern, so it is
	 * doubled. Otherwise the separator is used as is, such as "/" on Android.
	 */
	public static final String PATHSEPRX = File.separator.equals("\\") ? "\\\\" : File.separator;

	/**
	 * These paths are computed once, when the class is initialised, from the external storage
	 * directory at that moment.
	 */
	public static final String DATA_PATH = FilenameUtils.concat(Environment.getExternalStorageDirectory().getAbsolutePath(),"CIS");
	public static final String TEMP_PATH = FilenameUtils.concat(DATA_PATH,"tmp");
	public static final String INI_PATH = FilenameUtils.concat(DATA_PATH,"Ini");
	public static final String MEDIA_CAPTURE_FOLDER = FilenameUtils.concat(TEMP_PATH,"CAPTURE");
	public static final String DOMBUFFER_FILE = FilenameUtils.concat(TEMP_PATH,"dom.html");
	public static final String CISJSARCHIVE_FILE = FilenameUtils.concat(TEMP_PATH,"CISHTMLINCLUDE.ZIP");
	public static final String CIS_HTMLINCLUDE_PATH = FilenameUtils.concat(DATA_PATH,"INCLUDE");
	public static final String CIS_MANUAL_CPI_INSTALL_PATH = FilenameUtils.concat(DATA_PATH,"Install");


	public static final String RESTORE_FILE_NAME 						= "Current.RST";
	public static final String LOCK_FILE_NAME						    = "LOCK";
	public static final String INTERVIEW_STATUS_FILE 					= "Interview.Status";
	public static final String COMPUTERNO_FILE_NAME 					= "CompNr";
	public static final String ASSET_VER_FILE_NAME						= "ASSET_VER_";

	// Folder names
	public static final String RESTORE_FOLDER_NAME 						= "Rst";
	public static final String DATA_FOLDER_NAME 						= "Daten";
	public static final String INT_FOLDER_NAME 							= "Int";
	public static final String GROUP_FOLDER_NAME 						= "Gruppen";
	public static final String UPLOAD_FOLDER_NAME 						= "Upload";
	public static final String PROJECT_FOLDER_NAME 						= "Projekte";
	public static final String IMPORT_FOLDER_NAME						= "Import";

	public static boolean isDebugBuild() {
		// Requires CISdroidActivity.getAppContext() to be set already. If the package cannot be
		// found, the result is false.
		PackageManager pm = CISdroidActivity.getAppContext().getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(CISdroidActivity.getAppContext().getPackageName(), 0);
			return 0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	public static String digestToString(byte[] digest)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b: digest) {
			// Each byte becomes two lowercase hex digits, high nibble first. Masking after the
			// shift drops sign extension, so byte -1 (0xFF) gives "ff", not a negative digit. An
			// empty digest gives "".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b & 0xf, 16));
		}

		return sb.toString();
	}

	public static File[] installableCPIFiles()
	{
		File dir = new File(CIS_MANUAL_CPI_INSTALL_PATH);
		// listFiles returns null when the install folder is missing or cannot be read, so callers
		// get null rather than an empty array.
		File[] files = dir.listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename) {
				// The name is upper-cased and compared with the enum name "CPI", so "a.cpi"
				// matches. No dot is required, so "xcpi" matches too.
				return (filename.toUpperCase().endsWith(CISGlobal.FileExtensions.CPI.toString()));
			}
		});

		return files;
	}

	public static enum InterviewDataFileExtensions {ALP, PEN, ICM, CBC, BPTO, MDIFF, QINF}


}
