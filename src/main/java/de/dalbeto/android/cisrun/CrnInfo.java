/*
 * Describes one survey project found on storage, identified by group name, project name, version
 * and revision. It derives the paths of the project's folders and files from those four fields and
 * reads its upload and language configuration. It reports whether an interview is running through
 * JNIWrapper and lists restore and media files. Identity is checked the same way by equals,
 * hashCode and compareTo, and the same four fields are what the Parcel and XML-RPC forms carry.
 * Upload and language configs are cached in fields; updateFrom clears the upload cache so the next
 * getUploadConfig call rereads the file.
 */
package de.dalbeto.android.cisrun;

import android.os.Parcel;
import android.os.Parcelable;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.config.LanguagesConfig;
import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.utils.FileHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.xmlrpc.android.XMLRPCSerializable;

public class CrnInfo implements Comparable<CrnInfo>, Parcelable, XMLRPCSerializable {

	/**
	 * Matches a bare file name of four dot-separated digit runs (9, 9, 4 and 3 digits) plus an
	 * extension; for example "000000001.000000042.0001.001.jpg" has group 2 "000000042", which
	 * MediaFileFilter parses as interview number 42.
	 */
	public static Pattern _MediaFilePattern = Pattern
			.compile("^([0-9]{9})\\.([0-9]{9})\\.([0-9]{4})\\.([0-9]{3})\\.[0-9a-zA-Z]+$");
	/**
	 * Matches restore file names such as "Stored.ab12.RST"; group 1 ("ab12") becomes the RstFile
	 * id, and only lowercase letters or digits are accepted there.
	 */
	public static Pattern _RstFilePattern = Pattern.compile("^Stored\\.([0-9a-z]{4})\\.RST$");

	private String _groupname = "";
	private String _projectname = "";
	private int _version = 0;
	private int _revision = 0;
	/**
	 * Both configs are filled lazily by their getters and stay null while the matching file is
	 * missing or unreadable.
	 */
	private UploadConfig _uploadconfig;
	private LanguagesConfig _languageconfig;
	/**
	 * Set from outside and carried through the copy constructor and Parcel; it plays no part in
	 * equality.
	 */
	private boolean _updating = false;
	/**
	 * Not copied by the copy constructor or the Parcel form, so copies start at 0.
	 */
	private int _progress = 0;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CrnInfo))
			return false;

		CrnInfo it = ((CrnInfo) o);

		// Comparison is case-sensitive, while CrnInfoVec.find and addOrUpdate match names ignoring
		// case.
		return getGroupname().equals(it.getGroupname()) && getProjectname().equals(it.getProjectname()) && getVersion() == it.getVersion()
				&& getRevision() == it.getRevision();
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal objects get equal hashes.
		int h = 27079988;
		h += getGroupname().hashCode();
		h = h * 31 + getProjectname().hashCode();
		h = h * 31 + getVersion();
		h = h * 31 + getRevision();
		return h;
	}

	public CrnInfo(String grpname, String prjname, int version, int revision) {
		_groupname = grpname;
		_projectname = prjname;
		_version = version;
		_revision = revision;
	}

	/**
	 * Copies the identity fields and the updating flag; progress and both cached configs start
	 * empty in the copy.
	 */
	public CrnInfo(CrnInfo prjdesc) {
		_groupname = prjdesc._groupname;
		_projectname = prjdesc._projectname;
		_version = prjdesc._version;
		_revision = prjdesc._revision;
		_updating = prjdesc._updating;
	}

	/**
	 * Takes an absolute CRN path; the project folder name must repeat as the file prefix (the \2
	 * back-reference). For a path ending ".../Survey/Survey.0003.0012.CRN" the fields become
	 * Survey, 3 and 12. If the path does not match or the file does not exist, the fields keep
	 * their defaults, so isValid returns false.
	 */
	public CrnInfo(String path) {
		boolean isCrnFile;

		Matcher m = CrnReader._CrnPattern.matcher(path);
		isCrnFile = m.matches() && new File(path).exists();
		if (isCrnFile) {
			_groupname = m.group(1);
			_projectname = m.group(2);
			_version = Integer.parseInt(m.group(3));
			_revision = Integer.parseInt(m.group(4));
		}
	}

	/**
	 * Compares two CrnInfo. Groupname, projectname, version and revision are compared.
	 */
	@Override
	public int compareTo(CrnInfo ci) {
		int r;

		// Orders by group, then project, then version, then revision; with version 3 against
		// version 5 the result is -2, so the lower version sorts first.
		r = getGroupname().compareTo(ci.getGroupname());
		if (r == 0)
			r = getProjectname().compareTo(ci.getProjectname());
		if (r == 0)
			r = (getVersion() - ci.getVersion());
		if (r == 0)
			r = (getRevision() - ci.getRevision());
		return r;
	}

	/**
	 * Reads values in the exact order writeToParcel writes them; changing one method requires
	 * changing the other.
	 */
	public CrnInfo(Parcel source) {
		_groupname = source.readString();
		_projectname = source.readString();
		_version = source.readInt();
		_revision = source.readInt();
		_updating = source.readInt() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_groupname);
		dest.writeString(_projectname);
		dest.writeInt(_version);
		dest.writeInt(_revision);
		dest.writeInt(_updating ? 1 : 0);
	}

	public static final Parcelable.Creator<CrnInfo> CREATOR = new Parcelable.Creator<CrnInfo>() {

		@Override
		public CrnInfo createFromParcel(Parcel source) {
			return new CrnInfo(source);
		}

		@Override
		public CrnInfo[] newArray(int size) {
			return null;
		}

	};

	public String getGroupname() {
		return _groupname;
	}

	public String getProjectname() {
		return _projectname;
	}

	public int getVersion() {
		return _version;
	}

	public int getRevision() {
		return _revision;
	}

	public boolean isUpdating() {
		return _updating;
	}

	public void setUpdating(boolean updating) {
		_updating = updating;
	}

	public boolean isValid() {
		// A version or revision of 0 marks a placeholder, such as the entries
		// CrnReader.updateProgress creates, as invalid.
		return !getGroupname().isEmpty() && !getProjectname().isEmpty() && getVersion() != 0 && getRevision() != 0;
	}

	public boolean isLoaded() {
		// Compares the names, ignoring case, with the project currently reported by the native
		// layer; version and revision are not checked.
		return isValid() && getGroupname().equalsIgnoreCase(JNIWrapper.getInfoVar(JNIWrapper.VAR_GRPNAME))
				&& getProjectname().equalsIgnoreCase(JNIWrapper.getInfoVar(JNIWrapper.VAR_PRJNAME));
	}

	public boolean isRunning() {
		return isLoaded() && JNIWrapper.getInterviewStatus() == JNIWrapper.InterviewStatus.Interview;
	}

	// Static functions

	/**
	 * Get upload configuration file
	 */
	public static File getUploadConfigFile(String grp, String prj) {
		return new File(FilenameUtils.concat(getProjectFolderPath(grp, prj), prj + "." + CISGlobal.FileExtensions.UPLOAD.toString()));
	}

	/**
	 * Get upload configuration file
	 */
	public File getUploadConfigFile() {
		return getUploadConfigFile(getGroupname(), getProjectname());
	}

	/**
	 * Get languages configuration file
	 */
	public static File getLanguagesConfigFile(String grp, String prj) {
		return new File(FilenameUtils.concat(getProjectFolderPath(grp, prj), prj + "." + CISGlobal.FileExtensions.LNG.toString()));
	}

	/**
	 * Get languages configuration file
	 */
	public File getLanguagesConfigFile() {
		return getLanguagesConfigFile(getGroupname(), getProjectname());
	}

	/**
	 * Get CPI file
	 */
	public static File getCPIFile(String grp, String prj) {
		return new File(FilenameUtils.concat(getProjectFolderPath(grp, prj), prj + "." + CISGlobal.FileExtensions.CPI.toString()));
	}

	/**
	 * Get CPI file
	 */
	public File getCPIFile() {
		return getCPIFile(getGroupname(), getProjectname());
	}

	/**
	 * Get CRN file
	 */
	public File getCRNFile() {
		// Zero-pads version and revision to four digits, so version 3 and revision 12 give
		// "<project>.0003.0012." followed by the CRN extension.
		return new File(FilenameUtils.concat(getProjectFolderPath(),
				String.format("%s.%04d.%04d.%s", getProjectname(), getVersion(), getRevision(), CISGlobal.FileExtensions.CRN.toString())));
	}

	public File getINTFile() {
		return new File(FilenameUtils.concat(getIntFolderPath(), String.format("%s.INT", getProjectname())));
	}

	public File getQuotaFile() {
		return new File(FilenameUtils.concat(getProjectFolderPath(), String.format("%s.QUO", getProjectname())));
	}

	public File getProjectImageFile() {
		return new File(FilenameUtils.concat(getProjectFolderPath(), String.format("%s.PNG", getProjectname())));
	}

	public boolean hasRestoreFile() {
		File f = new File(getCurrentRstFilePath());
		return (f.exists() && f.isFile());
	}

	public void deleteRestoreFile() {
		File f = new File(getCurrentRstFilePath());
		if (f.exists() && f.isFile())
			f.delete();
	}

	public boolean hasInterviewData() {
		File f = new File(getUploadFolderPath());
		// True only if the upload folder holds at least one file that CrnReader's NumFileFilter
		// accepts by its full path.
		return f.exists() && f.isDirectory() && f.listFiles(CrnReader.getInstance().new NumFileFilter()).length > 0;
	}

	/**
	 * Get UploadConfig object if valid
	 * 
	 * @return Valid UploadConfig object or null if none is valid
	 */
	public UploadConfig getUploadConfig() {
		// A null result is not cached, so each call retries the file check until the file becomes
		// readable.
		if (_uploadconfig == null) {
			File f = getUploadConfigFile();
			if (f != null && f.exists() && f.isFile() && f.canRead()) {
				_uploadconfig = new UploadConfig(f);
			} else {
				_uploadconfig = null;
			}
		}
		return _uploadconfig;
	}

	/**
	 * Get LanguagesConfig object if valid
	 * 
	 * @param reload
	 *            whether the configuration should be read again
	 * @return Valid LanguagesConfig object or null if none is valid
	 */
	public LanguagesConfig getLanguageConfig(boolean reload) {
		// Passing reload as true rereads the file, and sets the cache back to null when the file
		// has disappeared.
		if (_languageconfig == null || reload) {
			File f = getLanguagesConfigFile();
			if (f != null && f.exists() && f.isFile() && f.canRead()) {
				_languageconfig = new LanguagesConfig(f);
			} else {
				_languageconfig = null;
			}
		}
		return _languageconfig;
	}

	/**
	 * Get list of available languages
	 * 
	 * @param reload
	 *            wheter language list should be reloaded or not
	 * @return list of languages
	 */
	public String[] getLanguages(boolean reload) {
		LanguagesConfig lngcfg = getLanguageConfig(reload);
		if (lngcfg != null) {
			// A languages value of "de,en" gives {"de","en"}. Without a config the result is a
			// single empty string, so callers still get one entry.
			return lngcfg.getLanguages().split(",");
		} else {
			return new String[] { "" };
		}
	}

	public int getProgress() {
		return _progress;
	}

	public void setProgress(int p) {
		_progress = p;
	}

	public static String getProjectFolderPath(String grp, String prj) {
		// Builds DATA_PATH/GROUP_FOLDER_NAME/grp/PROJECT_FOLDER_NAME/prj; all other folder and
		// file paths in this class start from it.
		return FilenameUtils.concat(FilenameUtils.concat(FilenameUtils.concat(FilenameUtils.concat(CISGlobal.DATA_PATH, CISGlobal.GROUP_FOLDER_NAME), grp),
				CISGlobal.PROJECT_FOLDER_NAME), prj);
	}

	public static String getDataFolderPath(String grp, String prj) {
		return FilenameUtils.concat(getProjectFolderPath(grp, prj), CISGlobal.DATA_FOLDER_NAME);
	}

	public static String getIntFolderPath(String grp, String prj) {
		return FilenameUtils.concat(getDataFolderPath(grp, prj), CISGlobal.INT_FOLDER_NAME);
	}

	public static String getUploadFolderPath(String grp, String prj) {
		return FilenameUtils.concat(getDataFolderPath(grp, prj), CISGlobal.UPLOAD_FOLDER_NAME);
	}

	public static String getRestoreFolderPath(String grp, String prj) {
		return FilenameUtils.concat(getDataFolderPath(grp, prj), CISGlobal.RESTORE_FOLDER_NAME);
	}

	public String getProjectFolderPath() {
		return CrnInfo.getProjectFolderPath(getGroupname(), getProjectname());
	}

	public String getImportFolderPath() {
		return FilenameUtils.concat(CrnInfo.getProjectFolderPath(getGroupname(), getProjectname()), CISGlobal.IMPORT_FOLDER_NAME);
	}

	public String getDataFolderPath() {
		return getDataFolderPath(getGroupname(), getProjectname());
	}

	public String getIntFolderPath() {
		return getIntFolderPath(getGroupname(), getProjectname());
	}

	public String getUploadFolderPath() {
		return getUploadFolderPath(getGroupname(), getProjectname());
	}

	public Date getProjectUpdateDate() {
		// Returns the epoch (time 0) when the CPI file is absent, so projects without one sort as
		// oldest by date.
		if (getCPIFile().exists())
			return new Date(getCPIFile().lastModified());
		else
			return new Date(0);
	}

	public Date getLastUploadDate() {
		if (getUploadConfigFile().exists())
			return new Date(getUploadConfigFile().lastModified());
		else
			return new Date(0);
	}

	/**
	 * Throws IllegalArgumentException when intnr is 0 or negative, through the MediaFileFilter
	 * constructor.
	 */
	public File[] getAdditionalMediaFiles(int intnr) {
		MediaFileFilter mff = new MediaFileFilter(getUploadFolderPath(), intnr);
		return mff.getFiles();
	}

	/**
	 * Selects files in one folder whose names match _MediaFilePattern and whose second number
	 * equals the given interview number.
	 */
	public class MediaFileFilter implements FileFilter {

		String _folderPath = null;
		int _intNr = 0;

		public MediaFileFilter(String folderpath, int intnr) {

			if (folderpath == null || folderpath.isEmpty())
				throw new IllegalArgumentException("The folder path must be specified");

			if (intnr <= 0)
				throw new IllegalArgumentException("The interview number specified must be bigger than 0");

			_folderPath = folderpath;
			_intNr = intnr;
		}

		public File[] getFiles() {
			File f = new File(_folderPath);
			// listFiles returns null if the folder does not exist or cannot be read.
			return f.listFiles(this);
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				Matcher m = _MediaFilePattern.matcher(pathname.getName());
				if (m.matches()) {
					int intnr = Integer.parseInt(m.group(2));
					if (_intNr == intnr) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public String getRestoreFolderPath() {
		return CrnInfo.getRestoreFolderPath(getGroupname(), getProjectname());
	}

	public String getCurrentRstFilePath() {
		return FilenameUtils.concat(getRestoreFolderPath(), CISGlobal.RESTORE_FILE_NAME);
	}

	public class RstFile {
		private String _id;
		private String _filename;
		private String _comment;

		public RstFile(String filename, String id) {
			_filename = filename;
			_id = id;
			// The comment is read from the native layer once, when the object is built.
			_comment = JNIWrapper.readRstComment(filename);
		}

		public String getFileName() {
			return _filename;
		}

		public String getID() {
			return _id;
		}

		public String getComment() {
			return _comment;
		}

		@Override
		public String toString() {

			return _id + " " + _comment;
		}
	}

	public ArrayList<RstFile> getRstFiles() {
		ArrayList<RstFile> rstfiles = new ArrayList<RstFile>();

		File f = new File(getRestoreFolderPath());
		if (f.exists() && f.isDirectory()) {
			// Only files directly in the restore folder are checked; names that do not match,
			// including the current restore file unless it happens to match, are skipped.
			for (File restoreFile : f.listFiles()) {
				Matcher m = _RstFilePattern.matcher(restoreFile.getName());
				if (m.matches()) {
					rstfiles.add(new RstFile(restoreFile.getAbsolutePath(), m.group(1)));
				}
			}
		}

		return rstfiles;
	}

	@Override
	public String toString() {
		return "CrnInfo [GroupName=" + getGroupname() + ", ProjectName=" + getProjectname() + ", Version=" + getVersion() + ", Revision="
				+ getRevision() + "]";
	}

	@Override
	public Object getSerializable() {
		// Builds the XML-RPC struct; the Md5 entry is the digest of the CPI file, computed on
		// every call.
		Map<String, Object> struct = new HashMap<String, Object>();

		struct.put("Group", getGroupname());
		struct.put("Project", getProjectname());
		struct.put("Ver", getVersion());
		struct.put("Rev", getRevision());
		struct.put("Md5", FileHelper.calculateMD5(getCPIFile()));

		return struct;
	}

	/**
	 * Copies only version and revision, because the names already match in CrnInfoVec.addOrUpdate.
	 * It drops the cached upload config so that it is reread for the new revision.
	 */
	public void updateFrom(CrnInfo prjdesc) {
		_version = prjdesc._version;
		_revision = prjdesc._revision;
		_uploadconfig = null;
	}

	public void incrementStatusAbortedInterviews() {
		try {
			// Increments the ABORTED counters in both the OVERALL and TODAY sections of the
			// interview status INI file and saves it. Nothing happens if the file is missing or
			// read-only, and any exception is printed and swallowed.
			File f = new File(FilenameUtils.concat(getIntFolderPath(), CISGlobal.INTERVIEW_STATUS_FILE));
			if (f.exists() && f.isFile() && f.canWrite()) {
				INIFile ini = new INIFile(f, "UTF-8");
				int stot = ini.getIntegerProperty("OVERALL", "ABORTED");
				int scur = ini.getIntegerProperty("TODAY", "ABORTED");
				ini.setIntegerProperty("OVERALL", "ABORTED", stot + 1);
				ini.setIntegerProperty("TODAY", "ABORTED", scur + 1);
				ini.save();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
