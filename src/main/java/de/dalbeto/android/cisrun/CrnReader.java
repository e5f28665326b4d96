/*
 * Finds projects on external storage and keeps them in one shared CrnInfoVec behind a lazily
 * created singleton. Scanning walks the group folders, then each group's project folders, and
 * keeps the highest-ordered valid CRN file per project. Progress updates are written into that
 * same list, adding a placeholder when the project is unknown. A simple flag lock lets callers
 * claim exclusive use through getLock and releaseLock.
 */
package de.dalbeto.android.cisrun;

import android.os.Environment;

import de.dalbeto.android.utils.FileHelper;
import de.dalbeto.android.utils.ProgressInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class CrnReader {
	private static CrnReader _instance = null;
	private boolean _locked = false;
	private final CrnInfoVec _vecInfo = new CrnInfoVec();

	/**
	 * Same form as _CrnPattern, but matched against paths relative to DATA_PATH.
	 */
	public static Pattern _CrnLocalPattern = Pattern.compile("^" + CISGlobal.GROUP_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)"
			+ CISGlobal.PATHSEPRX + CISGlobal.PROJECT_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)" + CISGlobal.PATHSEPRX + "\\2\\.([0-9]{4})\\.([0-9]{4})\\.CRN$");
	public static Pattern _CrnPattern = Pattern.compile("^" + CISGlobal.DATA_PATH + CISGlobal.PATHSEPRX + CISGlobal.GROUP_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)"
			+ CISGlobal.PATHSEPRX + CISGlobal.PROJECT_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)" + CISGlobal.PATHSEPRX + "\\2\\.([0-9]{4})\\.([0-9]{4})\\.CRN$");

	/**
	 * Matches upload files named as digit runs of 9, 9, 8 and 6 digits, then the project name and
	 * .NUM; the \2 back-reference requires the file's project name to equal its project folder
	 * name.
	 */
	public static Pattern _NumPattern = Pattern.compile("^" + CISGlobal.DATA_PATH + CISGlobal.PATHSEPRX + CISGlobal.GROUP_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)"
			+ CISGlobal.PATHSEPRX + CISGlobal.PROJECT_FOLDER_NAME + CISGlobal.PATHSEPRX + "([^" + CISGlobal.PATHSEPRX + "]+)" + CISGlobal.PATHSEPRX + CISGlobal.DATA_FOLDER_NAME + CISGlobal.PATHSEPRX + CISGlobal.UPLOAD_FOLDER_NAME
			+ CISGlobal.PATHSEPRX + "([0-9]{9})_([0-9]{9})_([0-9]{8})([0-9]{6})\\.\\2\\.NUM$");

	public enum PrjType {
		Windowed, Cati, Html, Pocket, Mobile;
	}

	public class CrnFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				Matcher m = _CrnPattern.matcher(pathname.getAbsolutePath());
				return m.matches();
			}
			return false;
		}
	}

	public class NumFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				Matcher m = _NumPattern.matcher(pathname.getAbsolutePath());
				return m.matches();
			}
			return false;
		}
	}

	public static CrnReader getInstance() {
		if (_instance == null) {
			_instance = new CrnReader();
		}

		return _instance;
	}

	private CrnReader() {
	}

	public CrnInfoVec getCrnInfoVec(boolean reload) {
		// An empty list triggers a scan even when reload is false; a non-empty list, placeholders
		// included, does not.
		if (_vecInfo == null || _vecInfo.size() == 0 || reload) {
			scanCrnFiles();
		}

		return _vecInfo;
	}

	private void scanCrnFiles() {
		String state = Environment.getExternalStorageState();
		// When external storage is not mounted, the list is emptied instead of scanned.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File folder = new File(FilenameUtils.concat(CISGlobal.DATA_PATH, CISGlobal.GROUP_FOLDER_NAME));
			_vecInfo.clear();
			File[] folders = folder.listFiles();

			if (folders != null) {
				for (File grp : folders) {
					if (grp != null && grp.isDirectory()) {
						File projdir = new File(FilenameUtils.concat(grp.getAbsolutePath(), CISGlobal.PROJECT_FOLDER_NAME));
						if (projdir.exists() && projdir.isDirectory()) {
							for (File prj : projdir.listFiles()) {
								if (prj.isDirectory()) {
									File[] crnfiles = prj.listFiles(new CrnFileFilter());
									CrnInfo max = null;
									for (File crnf : crnfiles) {
										CrnInfo actual = new CrnInfo(crnf.getAbsolutePath());
										// Keeps the file that compareTo ranks highest, meaning the
										// highest version and then the highest revision, in each
										// project folder.
										if (max == null || max.compareTo(actual) < 0) {
											max = actual;
										}
									}
									if (max != null && max.isValid()) {
										_vecInfo.addOrUpdate(max);
									}
								}
							}
						}
					}
				}
			}
		} else {
			_vecInfo.clear();
		}
	}

	public boolean hasInterviewData() {
		boolean has = false;

		CrnInfoVec crnInfoVec = getCrnInfoVec(false);
		for (CrnInfo crnInfo : crnInfoVec) {
			if (crnInfo.hasInterviewData()) {
				has = true;
				break;
			}
		}

		return has;
	}

	public void updateProgress(ProgressInfo pi) {
		CrnInfo ci = _vecInfo.find(pi.getGroupName(), pi.getProjectName());
		if (ci != null) {
			ci.setProgress(pi.getProgress());
		} else {
			// Unknown projects with non-empty names are appended as placeholders with version and
			// revision 0 so their progress is kept; they are unsorted and isValid returns false
			// for them.
			if (pi.getGroupName() != null && !pi.getGroupName().isEmpty() && pi.getProjectName() != null && !pi.getProjectName().isEmpty()) {
				ci = new CrnInfo(pi.getGroupName(), pi.getProjectName(), 0, 0);
				ci.setProgress(pi.getProgress());
				_vecInfo.add(ci);
			}
		}
	}
	
	public boolean isLocked() {
		return _locked;
	}

	/**
	 * Test-and-set: returns true only to the caller that switched the flag on. releaseLock clears
	 * the flag whoever calls it.
	 */
	public synchronized boolean getLock() {
		if (!_locked) {
			_locked = true;
			return true;
		} else
			return false;
	}

	public synchronized void releaseLock() {
		_locked = false;
	}

	public void deleteProject(CrnInfo desc) {
		// Deletes the whole project folder tree from disk; the entry stays in the list until the
		// next scan.
		if (desc != null) {
			FileHelper.deleteRecursive(new File(desc.getProjectFolderPath()));
		}
	}
}
