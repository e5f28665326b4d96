/*
 * Uploads one project's pending interview data to the server. createClient builds a client only
 * for a project whose upload config exists and is valid. uploadData lists the interview files in
 * the project's upload folder and, if there are any, logs in with the project's key, selects the
 * survey, and uploads each interview with its companion files and additional media before asking
 * the server to import it. The upload steps check the shared _transInfo before each server call,
 * so a failure stops the remaining uploads, while clear and logout still end the session. An
 * interview's local files are deleted only after import and clear leave the status OK.
 */
package de.dalbeto.android.xmlrpc;

import android.util.Log;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;
import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.cisrun.CrnReader;
import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.utils.FileHelper;
import de.dalbeto.android.utils.ProgressInfo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;

public class DataUploadClient extends ClientBase {
	/**
	 * A null crnInfo throws IllegalArgumentException; a missing or invalid upload config is logged
	 * and gives null, which the worker skips; a malformed URL is rethrown wrapped in
	 * IllegalArgumentException.
	 */
	public static DataUploadClient createClient(CrnInfo crnInfo) {
		if (crnInfo != null) {
			UploadConfig uploadConfig = crnInfo.getUploadConfig();
			if (uploadConfig != null) {
				if (uploadConfig.isValid()) {
					try {
						return new DataUploadClient(crnInfo);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						throw new IllegalArgumentException(e);
					}
				} else {
					Log.e(LOG_TAG, "Error in upload config file for " + crnInfo.getProjectname());
				}
			} else {
				Log.e(LOG_TAG, "No upload config file found in " + crnInfo.getProjectFolderPath());
			}
		} else {
			throw new IllegalArgumentException("Crninfo is null");
		}
		return null;
	}

	private final CrnInfo _crnInfo;
	/**
	 * Interview files listed by uploadData and walked by uploadDataFiles.
	 */
	private File[] _numFiles;

	private DataUploadClient(CrnInfo crnInfo) throws MalformedURLException {
		super(crnInfo.getUploadConfig().getCustomer());
		_crnInfo = crnInfo;
	}

	public TransferInfo uploadData(ProgressInfo progress) {
		// Resources and progress are set before any step because every step uses them for titles
		// and messages.
		_resources = CISdroidActivity.getAppContext().getResources();
		_progress = progress;
		File folder = new File(_crnInfo.getUploadFolderPath());
		if (folder.exists() && folder.isDirectory()) {
			_numFiles = folder.listFiles(CrnReader.getInstance().new NumFileFilter());
			// With no matching files, no server is contacted, and an OK status still ends with the
			// transfer-complete message.
			if (_numFiles.length > 0) {
				try {
					// The project is marked as updating and shown in the progress only during the
					// upload; finally resets both even after an exception.
					_crnInfo.setUpdating(true);
					_progress.setProject(_crnInfo);

					boolean doUpdate = loginCISnetKey();
					if (doUpdate)
						doUpdate = selectSurvey();
					if (doUpdate)
						uploadDataFiles();

					// Once a session exists, the upload config file's modification time is updated
					// after logout, whether or not the survey selection and the uploads succeeded.
					if (hasToken()) {
						logout();
						FileHelper.updateModificationTime(_crnInfo.getUploadConfigFile());
					}
				} catch (Exception e) {
					e.printStackTrace();
					_transInfo.setError(TransferInfo.Status.UNDEFINED_ERROR, _resources.getString(R.string.transfer_error_unknown));
				} finally {
					_crnInfo.setUpdating(false);
					_progress.clearProject();
				}
			}
		}
		if (_transInfo.isStatusOK()) {
			_transInfo.setStatusMessage(_resources.getString(R.string.transfer_complete));
		}
		return _transInfo;
	}

	private boolean loginCISnetKey() {
		_progress.setTitle(_resources.getString(R.string.connecting_to_cisnet));
		_transInfo.setMethodResourceID(R.string.transfer_method_login_cisnet_key);
		String key = _crnInfo.getUploadConfig().getCISnetKey();
		// A failed login leaves the token null, so doUpdate is false and no survey is selected.
		_token = (String) call(METHOD_LOGIN_WITH_CISNETKEY, key);
		return _transInfo.isStatusOK() && hasToken();
	}

	private boolean selectSurvey() {
		if (hasToken() && _transInfo.isStatusOK()) {
			_progress.setTitle(_resources.getString(R.string.selecting_survey));
			call(METHOD_SELECT_SURVEY, _token, Integer.valueOf(_crnInfo.getUploadConfig()
					.getSurveyID()));
			return _transInfo.isStatusOK();
		}
		return false;
	}

	private boolean uploadDataFiles() {
		boolean ok;
		Set<CISGlobal.InterviewDataFileExtensions> extensions = EnumSet
				.allOf(CISGlobal.InterviewDataFileExtensions.class);
		Matcher m;
		if (hasToken() && _transInfo.isStatusOK()) {
			// The progress maximum counts every interview file, each existing companion file with
			// the same base name, and the additional media of numbered files. For example, two
			// interview files where one has one companion and three media give 2 + 1 + 3 = 6
			// steps.
			int max = _numFiles.length;
			for (File file : _numFiles) {
				String path = FilenameUtils.removeExtension(file.getAbsolutePath());
				for (CISGlobal.InterviewDataFileExtensions extension : extensions) {
					File extensionFile = new File(path + "." + extension.toString());
					if (extensionFile.exists() && extensionFile.isFile()) {
						max++;
					}
				}

				m = CrnReader._NumPattern.matcher(file.getAbsolutePath());
				if (m.matches()) {					
					// The interview number comes from group 4 of CrnReader._NumPattern and selects
					// that interview's media files.
					max += _crnInfo.getAdditionalMediaFiles(
							Integer.parseInt(m.group(4))
						).length;
				}
			}

			_progress.setMax(max);

			int i = 0;
			while (i < _numFiles.length) {				
				_progress.setTitle(String.format(
						_resources.getString(R.string.processing_interview_x_y),
						Integer.valueOf(i + 1),
						Integer.valueOf(_numFiles.length) )
				);
				LinkedList<File> filesToDelete = new LinkedList<File>();
				File file = _numFiles[i];
				// If the main file fails, this interview's whole block is skipped, including the
				// clear call. Because later uploads check the status first, the remaining
				// interviews send nothing.
				uploadDataFile(file);
				ok = _transInfo.isStatusOK();
				if (ok) {
					filesToDelete.add(file);
					_progress.step();
					
					String path = FilenameUtils.removeExtension(file.getAbsolutePath());
					for (CISGlobal.InterviewDataFileExtensions extension : extensions) {
						File extensionFile = new File(path + "." + extension.toString());
						if (extensionFile.exists() && extensionFile.isFile()) {
							uploadDataFile(extensionFile);
							ok = _transInfo.isStatusOK();
							if (ok) {
								filesToDelete.add(extensionFile);
								_progress.step();
							} else {
								break;
							}
						}
					}
					
					m = CrnReader._NumPattern.matcher(file.getAbsolutePath());
					if (ok && m.matches()) {
						int number = Integer.parseInt(m.group(4));
						File[] additionalMediaFiles = _crnInfo.getAdditionalMediaFiles(number);
						for (File additionalFile : additionalMediaFiles) {
							uploadAdditionalFile(additionalFile);
							ok = _transInfo.isStatusOK();
							if (ok) {
								filesToDelete.add(additionalFile);
								_progress.step();
							} else {
								break;
							}
						}
					}

					if (ok) {
						importUploadedData();
					}
					// Clear is called whether or not the import ran, once the main file has been
					// sent.
					clearUploadedData();

					// Local files are deleted only if the status is still OK after import and
					// clear; otherwise the loop ends and the files stay on the device.
					if (_transInfo.isStatusOK()) {
						for (File deleteFile : filesToDelete) {
							deleteFile.delete();
						}
					} else {
						break;
					} 
				}
				i++;
			}
		}
		return _transInfo.isStatusOK();
	}

	private boolean uploadDataFile(File file) {
		String extension;
		if (hasToken() && _transInfo.isStatusOK() && file.exists() && file.isFile()) {
			// The extension is the text after the last dot, upper-cased, so a.b.xyz gives XYZ; a
			// path with no dot has lastIndexOf -1, so the whole path is upper-cased.
			extension = file.getAbsolutePath().substring(
					file.getAbsolutePath().lastIndexOf('.') + 1)
					.toUpperCase(Locale.GERMAN);
			_transInfo.setMethodResourceID(R.string.transfer_method_upload_data);
			call(METHOD_START_UPLOAD_DATA, _token, extension);
			uploadFileParts(file);
			return _transInfo.isStatusOK();
		}
		return false;
	}

	private boolean uploadAdditionalFile(File file) {
		if (hasToken() && _transInfo.isStatusOK() && file.exists() && file.isFile()) {
			_transInfo.setMethodResourceID(R.string.transfer_method_upload_additional_data);
			// Additional files are announced to the server by their name, whereas data files are
			// announced by their extension.
			call(METHOD_START_UPLOAD_ADDITIONAL_DATA, _token, file.getName());
			uploadFileParts(file);
			return _transInfo.isStatusOK();
		}
		return false;
	}

	/**
	 * Sends the file of the upload just started in parts, then ends it with the MD5 of the bytes
	 * read; an error reading the file sets the status.
	 */
	private void uploadFileParts(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(file);
			DigestInputStream dis = new DigestInputStream(fis, md);
			DataInputStream in = new DataInputStream(new BufferedInputStream(dis));
			try {
				// Each part carries at most LIMIT_XMLRPC_UPLOAD (512000) bytes, so a
				// 1,200,000-byte file needs at least three part calls.
				byte[] buf = new byte[LIMIT_XMLRPC_UPLOAD];
				int c;
				// The status is checked after every read, so a failed part stops further parts,
				// and the end call with the MD5 is made only if all parts succeeded.
				while ((c = in.read(buf)) != -1 && _transInfo.isStatusOK()) {
					ByteBuffer bb = ByteBuffer.wrap(buf, 0, c);
					// Wrapping with length c and slicing hands over only the bytes actually read,
					// since the last part is usually shorter than the buffer.
					call(METHOD_EXECUTE_UPLOAD_FILEPART, _token, bb.slice());
				}
			} finally {
				in.close();
			}

			String MD5 = CISGlobal.digestToString(md.digest());
			if (_transInfo.isStatusOK()) {
				call(METHOD_END_UPLOAD_FILE, _token, MD5);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			_transInfo.setStatus(TransferInfo.Status.UNDEFINED_ERROR);
			_transInfo.setStatusMessage(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			_transInfo.setStatus(TransferInfo.Status.UNDEFINED_ERROR);
			_transInfo.setStatusMessage(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			_transInfo.setStatus(TransferInfo.Status.UNDEFINED_ERROR);
			_transInfo.setStatusMessage(e.getMessage());
		}
	}

	private boolean importUploadedData() {
		if (hasToken() && _transInfo.isStatusOK()) {
			Object ret = call(METHOD_IMPORT_UPLOADED_DATA, _token);
			// Import counts as a success only if the server returns a map; any other answer is an
			// error, so the interview's files are kept.
			if (ret instanceof Map<?, ?>) {
				return _transInfo.isStatusOK();
			} else {
				_transInfo.setError(TransferInfo.Status.UNDEFINED_ERROR, _resources.getString(R.string.transfer_error_unknown));
			}
		}
		return false;
	}

	/**
	 * Runs whenever a token exists, regardless of the current status.
	 */
	private void clearUploadedData() {
		if (hasToken()) {
			call(METHOD_CLEAR_UPLOADED_DATA, _token);
		}
	}
}
