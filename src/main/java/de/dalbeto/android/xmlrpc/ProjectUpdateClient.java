/*
 * Synchronises locally installed survey projects with a remote server through the XML-RPC calls
 * inherited from ClientBase, then unpacks the downloaded archives onto external storage.
 * updateProjects drives a short-circuited chain: log in, reconcile the local project list, delete
 * disabled or unknown projects, fetch transfer options, download and install CPI archives, then
 * update interview numbers and apply the options. After that it logs out, fetches and unpacks an
 * HTML include archive, and wipes the temp folder. _transInfo carries the shared status and is
 * checked after each remote call, and _updateInfoVec, filled by reconcileProjects, is the list
 * every later step walks.
 */
package de.dalbeto.android.xmlrpc;

import android.os.Environment;
import android.util.Log;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;
import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.cisrun.CrnInfoVec;
import de.dalbeto.android.cisrun.CrnReader;
import de.dalbeto.android.utils.ComputerInfo;
import de.dalbeto.android.utils.FileHelper;
import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.xmlrpc.TransferInfo.Status;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipModel;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.io.FilenameUtils;

public class ProjectUpdateClient extends ClientBase {

	/**
	 * The && chain stops at the first step that returns false, so a failed reconcile skips
	 * everything up to the logout. When the chain succeeds, interview numbers and transfer options
	 * are still processed even if the CPI download failed. Afterwards the temp folder is deleted
	 * and recreated on every run, so downloaded CPI files that were not installed and moved are
	 * discarded.
	 */
	public TransferInfo updateProjects(ProgressInfo progInfo) {
		_transInfo.setNotify(true);
		_resources = CISdroidActivity.getAppContext().getResources();
		_progress = progInfo;
		// Drops any project left over in the shared progress object so the dialog does not show a
		// stale project while logging in.
		_progress.clearProject();
		if (loginModule() && reconcileProjects() && deleteObsoleteProjects() && downloadTransferOptions()) {
			if (downloadCPIFiles()) {
				installCPIFiles();
			}
			updateInterviewIds();
			saveUpdatedTransferOptions();
		}
		// Runs whenever a token exists, even when a later step of the chain failed, so the server
		// session is closed after a partial run.
		if (hasToken()) {
			logout();
		}
		// Runs after logout and passes no token. It only proceeds while the status is still OK, so
		// any earlier error also skips the HTML archive.
		if (downloadHtmlIncludeArchive()) {
			installHtmlIncludeArchive();
		}
		// Cleaning up
	    File f = new File(CISGlobal.TEMP_PATH);
	    if (f.exists() && f.isDirectory()) {
	    	FileHelper.deleteRecursive(f);
	    }
	    // Recreates the temp folder empty, because the CPI download writes into it with a plain
	    // FileOutputStream that needs the directory to exist.
	    f.mkdirs();
	    
	    // Only overwrites the message on success, so an error message set by a failed step is kept
	    // for the caller.
	    if (_transInfo.isStatusOK()) { // If everything went well, set message to transfer complete.
			_transInfo.setStatusMessage(_resources.getString(R.string.transfer_complete));
		}
		return _transInfo;
	}

	/**
	 * Initializes the client with the login data
	 * @param company Name of the company that the user belongs to
	 * @param user User's name
	 * @param password User's password
	 * @throws MalformedURLException Thrown by the base client
	 */
	public ProjectUpdateClient(final int licensee, final String company, final String user, final String password, final CrnInfo info) throws MalformedURLException {
		// All three login strings must be non-empty or an IllegalArgumentException is thrown
		// before any field is set. A null info means every project is synchronised; a non-null one
		// restricts reconcileProjects to that single group and project.
		super(licensee);
		if (company == null || company.isEmpty()) 
			throw new IllegalArgumentException("Error: No company name given");
		if (user == null || user.isEmpty()) 
			throw new IllegalArgumentException("Error: No user name given");
		if (password == null || password.isEmpty()) 
			throw new IllegalArgumentException("Error: No password given");
		_licensee = licensee;
		_company = company;
		_user = user;
		_pass = password;
		_info = info;
	}

	// this private members are needed for login
	private final int _licensee; 
	private final String _company;
	private final String _user;
	private final String _pass;
	/**
	 * When non-null, only the server entry with the same group and project name is kept in
	 * _updateInfoVec.
	 */
	private final CrnInfo _info;	
	
	/**
	 * Gets information about this device
	 * @return HashMap with information about CISrun version, computer number, operating system name and version
	 */
	private HashMap<String,String> getDeviceInfo() {
		// get Device Information
		final HashMap<String,String> devInfo = new HashMap<String,String>();
		// Any exception from ComputerInfo is only printed, so the login is still sent with
		// whatever entries were added before the failure.
		try
		{
			devInfo.put("CISrunVersion", ComputerInfo.getVersion());
			devInfo.put("CompNo", ComputerInfo.getComputerNumber()+"");
			devInfo.put("OSName", ComputerInfo.getOsName());
			devInfo.put("OSVersion", ComputerInfo.getOsVersion());
		}
		catch(Exception ex) { ex.printStackTrace(); }		
		return devInfo;
	}
	
	/**
	 * Created only in reconcileProjects; the later steps read it without a null check and are
	 * reached only because the chain in updateProjects stops when reconciling fails.
	 */
	private Vector<ProjectUpdateInfo> _updateInfoVec;
	/**
	 * Clone of the cached local project list; it is sent to the server and later searched to
	 * locate the folders of obsolete projects.
	 */
	private CrnInfoVec _infoVec;

	/**
	 * Success needs both an OK status and a non-empty token, which is stored in _token for every
	 * later call and for logout.
	 */
	private boolean loginModule()
	{
		_progress.setTitle(_resources.getString(R.string.connecting_to_cisnet));
		final HashMap<String, String> devInfo = getDeviceInfo(); // Gets information about this device
		_transInfo.setMethodResourceID(R.string.transfer_method_module_login);
		_token = (String)call(METHOD_MODULE_LOGIN, PARAM_CAPI, _company, _user, _pass, devInfo); //Login with the help of the login information.
		if( _transInfo.isStatusOK() && _token != null && !_token.isEmpty()) {
			return true;
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean reconcileProjects()
	{
		if( hasToken() ) {
			_progress.setTitle(_resources.getString(R.string.requesting_available_projects));
			_infoVec = (CrnInfoVec)CrnReader.getInstance().getCrnInfoVec(false).clone();			
			
			_updateInfoVec = new Vector<ProjectUpdateInfo>();

			_transInfo.setMethodResourceID(R.string.transfer_method_reconcile_projects);
			// The local list goes out as an array; the reply is expected to be an Object[] of
			// maps, each turned into one ProjectUpdateInfo. Any other reply type makes the method
			// return false.
			final Object obj = call(METHOD_RECONCILE_PROJECTS, _token, _infoVec.toArray());			
			if( _transInfo.isStatusOK() && obj != null && obj instanceof Object[] ) {
				for(final Object obj2 : (Object[])obj) {
					final ProjectUpdateInfo puInfo = new ProjectUpdateInfo((HashMap<String, Object>)obj2);
					if(_info != null)
					{
						if(puInfo.group.equals(_info.getGroupname()) && puInfo.project.equals(_info.getProjectname())){
							_updateInfoVec.add(puInfo);
						}
					}else{
						_updateInfoVec.add(puInfo);
					}
				}
				return _transInfo.isStatusOK();
			}
		}

		return false;
	}
	
	/**
	 * A disabled or unknown project is removed only when it exists locally, has an upload
	 * configuration and holds no interview data, so projects with collected interviews stay on
	 * disk. Errors while deleting are printed and ignored, and the method returns true in every
	 * case.
	 */
	private boolean deleteObsoleteProjects()
	{
		for( final ProjectUpdateInfo puInfo : _updateInfoVec )
		{
			if( puInfo.status == ProjectUpdateStatus.disabled || puInfo.status == ProjectUpdateStatus.unknown ) {
				_progress.setTitle(_resources.getString(R.string.deleting_obsolete_projects));
				final CrnInfo crnInfo = _infoVec.find( puInfo.group, puInfo.project );
				if( crnInfo != null && crnInfo.getUploadConfig() != null && !crnInfo.hasInterviewData() ) {
					try
					{
						// The updating flag is raised during deletion and cleared in the finally
						// block, so it is reset even when deleteRecursive throws.
						crnInfo.setUpdating(true);
						_progress.setProject(crnInfo);
						
						File out = new File( crnInfo.getProjectFolderPath() );
						FileHelper.deleteRecursive(out);
					}
					catch(Exception ex) { ex.printStackTrace(); }
					finally
					{
						crnInfo.setUpdating(false);
						_progress.clearProject();
					}
				}
			}
		}
		
		// Search for empty groupfolders and delete them if necessary
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
		    File groupFolder = new File(FilenameUtils.concat(CISGlobal.DATA_PATH, CISGlobal.GROUP_FOLDER_NAME));
		    
		    // listFiles returns null when the Gruppen folder is missing or can't be read, as on a
		    // fresh device; there is then nothing to delete.
		    File[] grps = groupFolder.listFiles();
		    for (File grp : grps != null ? grps : new File[0]) 
		    {
		    	File projectFolder = new File(FilenameUtils.concat(grp.getAbsolutePath(), CISGlobal.PROJECT_FOLDER_NAME));
		    	
		    	// A group folder is removed when its project folder is missing or contains no
		    	// entries, for example after its last project was deleted above.
		    	if (!projectFolder.exists() || projectFolder.listFiles().length == 0) 
		    	{
		    		FileHelper.deleteRecursive(grp);
		    	}
		    }
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private boolean downloadTransferOptions()
	{
		if( hasToken() ) {
			// The counting pass only decides whether the progress title is shown; nothing is
			// called for a list with no keep or update entries.
			int count = 0;
			for( final ProjectUpdateInfo puInfo : _updateInfoVec ) {
				if( puInfo.status == ProjectUpdateStatus.keep || puInfo.status == ProjectUpdateStatus.update ) {
					count++;
				}				
			}
			if( count > 0 ) {
				_progress.setTitle(_resources.getString(R.string.downloading_transfer_options));
				
				for( final ProjectUpdateInfo puInfo : _updateInfoVec )
				{
					if( puInfo.status == ProjectUpdateStatus.keep || puInfo.status == ProjectUpdateStatus.update ) {			
						final Object obj = call(METHOD_GET_TRANSFEROPTIONS, _token, puInfo.group, puInfo.project );
						if( _transInfo.isStatusOK() && obj != null ) {
							puInfo.uploadConfig.setUpdatedTransferOptions((HashMap<String, Object>)obj);
							puInfo.langConfig.setUpdatedTransferOptions((HashMap<String, Object>)obj);
						}else {
							// A failed fetch for one project resets the status to OK and records
							// the project as missing, so a single project cannot abort the whole
							// run.
							_transInfo._status = TransferInfo.Status.OK;		
							_transInfo.addMissingProject( puInfo );						
						}
					}				
				}
				
				// Missing projects are removed after the loop rather than during it, because
				// removing from the Vector while iterating it with a for-each would throw
				// ConcurrentModificationException.
				for( final ProjectUpdateInfo puInfo : _transInfo.getMissingProjects() )
					_updateInfoVec.remove(puInfo);
			}
			
			return _transInfo.isStatusOK();
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	private boolean downloadCPIFiles()
	{
		if( hasToken() ) {
			_progress.setTitle(_resources.getString(R.string.downloading_cpi_files));
			for( final ProjectUpdateInfo puInfo : _updateInfoVec  ) {
				// The first error ends the loop, so projects after a failed download are not
				// attempted and the method returns false.
				if( !_transInfo.isStatusOK() ) break;
				if( puInfo.status == ProjectUpdateStatus.update ) {
							
					final CrnInfoVec cVec = CrnReader.getInstance().getCrnInfoVec(false);
					CrnInfo rInfo = new CrnInfo( puInfo.group, puInfo.project, puInfo.ver, puInfo.rev );
					
					// With blocked updates the download is skipped only when the CRN file for the
					// version and revision offered by the server already exists locally.
					if( puInfo.uploadConfig.getBlockUpdate() ) {
						if( rInfo.getCRNFile().exists() )
							continue; // Wenn Update eines aktuell in der CISrun verwendeten Projektes blockiert, dann Download des CPI-Files überspringen
					}
					
					// Registers the offered version in the shared cached list before downloading,
					// so the progress display and updating flag refer to that entry.
					CrnInfo cInfo = cVec.addOrUpdate(rInfo);
					try
					{
						_transInfo.setMethodResourceID(R.string.transfer_method_download_cpi);
						
						final Object obj = call(METHOD_START_DOWNLOAD_CPI, _token, puInfo.group, puInfo.project );
						if( _transInfo.isStatusOK() && obj != null )
						{
							puInfo.setCPIProperties((HashMap<String, Object>)obj);
							cInfo.setUpdating(true);
							// The bar counts chunks; the +1 covers the remainder of the integer
							// division, e.g. a limit of 100 and a filesize of 250 gives 250/100+1
							// = 3 steps.
							_progress.setMax(puInfo.filesize/LIMIT_XMLRPC_DOWNLOAD + 1);
							_progress.setProject(cInfo);
							
							OutputStream output = null;
							int counter = 0;
							
							try
							{
								// Rejects names such as "../x.cpi" that would resolve outside the
								// temp folder, before any file is created.
								if( !isInsideFolder(CISGlobal.TEMP_PATH, puInfo.filename) ) {
									throw new FileNotFoundException("Invalid CPI file name: " + puInfo.filename);
								}
								final String path = FilenameUtils.concat(CISGlobal.TEMP_PATH, puInfo.filename);
								output = new BufferedOutputStream(new FileOutputStream(path, false));
								final MessageDigest md5Instance = MessageDigest.getInstance("MD5");
								// Wrapping with DigestOutputStream updates the MD5 with exactly
								// the bytes written, so the digest can be compared without
								// rereading the file.
								output = new DigestOutputStream(output, md5Instance);
									
								// Each call returns the next chunk on the server side, and counter
								// adds its byte length until it reaches filesize. A failed call
								// leaves the status not OK, ends the loop, and the end-of-download
								// call is still made.
								while( _transInfo.isStatusOK() && counter < puInfo.filesize ) {
									final Object oPart = call(METHOD_EXECUTE_DOWNLOAD_FILEPART, _token, LIMIT_XMLRPC_DOWNLOAD);
									if( _transInfo.isStatusOK()  )
									{
										counter += ((byte[])oPart).length;
										output.write((byte[])oPart);
										_progress.step();
									}										
								} 
									
								// Calling RPC-Function EndDownloadFile
								call(METHOD_END_DOWNLOAD_FILE, _token);
								
								// Compare MD5-Sum
								final String localMD5 = CISGlobal.digestToString(md5Instance.digest());
									
								// A checksum mismatch only sets the error status; the partial file
								// stays in the temp folder until updateProjects wipes it, and the
								// next loop iteration breaks.
								if( !puInfo.md5.equals(localMD5) ) {
									Log.e(LOG_TAG, "md5sum mismatch for CPI file: " + puInfo.filename + "Server: " +  puInfo.md5 + " Local: " + localMD5 );
									_transInfo.setStatus(Status.UNDEFINED_ERROR);
								}
							}
							catch (FileNotFoundException e) {
								e.printStackTrace();
								_transInfo.setStatus(Status.UNDEFINED_ERROR);
							}
							catch (IOException e) {
								e.printStackTrace();
								_transInfo.setStatus(Status.UNDEFINED_ERROR);
							}
							catch(NoSuchAlgorithmException e) {
								e.printStackTrace();
								_transInfo.setStatus(Status.UNDEFINED_ERROR);
							}
							finally {
								// Closing flushes the buffered stream, so a failure here means the
								// file on disk may be incomplete and is treated as an error.
								if (output != null) {
									try {
										output.close();
									} catch (Exception e) {
										e.printStackTrace();
										_transInfo.setStatus(Status.UNDEFINED_ERROR);
									}
								}
							}
						}						
						else
							_transInfo.setStatus(Status.UNDEFINED_ERROR);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						_transInfo.setStatus(Status.UNDEFINED_ERROR);
					}
					finally
					{
						if(cInfo != null) cInfo.setUpdating(false);
					}
					_progress.clearProject();
				}
			}
			
			return _transInfo.isStatusOK();
		}	
		return false;
	}
	
	/**
	 * Only update entries with a non-empty file name are installed. Per-file failures are recorded
	 * in _transInfo and the file is deleted, but the method itself returns true in every case.
	 */
	private boolean installCPIFiles()
	{
		_progress.setTitle(_resources.getString(R.string.installing_cpi_files));
		for( final ProjectUpdateInfo puInfo : _updateInfoVec  )
		{
			if( puInfo.status == ProjectUpdateStatus.update && puInfo.filename.length() > 0 ) {
				if( !isInsideFolder(CISGlobal.TEMP_PATH, puInfo.filename) ) {
					Log.w("ProjectUpdateClient", "Skipping CPI file outside of temp folder: " + puInfo.filename);
					continue;
				}
				final File file = new File( FilenameUtils.concat(CISGlobal.TEMP_PATH, puInfo.filename) );
				if( !InstallCPIFile(file, puInfo, _progress, _transInfo) ) {
					file.delete();
				}
			}
		}
		return true;
	}
	
	/**
	 * Raises a generic Exception when installation fails; the interview number is written only
	 * after a successful install and only for keep or update entries.
	 */
	public static void ManualInstallCPIFile (final File file, final ProjectUpdateInfo puInfo, final ProgressInfo progInfo, final TransferInfo transInfo) throws Exception
	{
		if( !InstallCPIFile(file, puInfo, progInfo, transInfo ) ) throw new Exception("installation failed");
		updateInterviewId(puInfo);
	}
	
	/**
	 * Validates the archive, extracts its group directories while identifying the project from its
	 * CRN entry, clears the project's import folder, extracts the files, and finally moves the
	 * archive to the project's CPI location. progInfo and transInfo may be null. The identified
	 * project's updating flag is raised and reset before every return after identification.
	 */
	private static boolean InstallCPIFile(final File file, final ProjectUpdateInfo puInfo, final ProgressInfo progInfo, final TransferInfo transInfo)
	{
		CrnInfo cInfo = null;
		try {
			ZipFile zipFile = new ZipFile(file);
		    ProgressMonitor progressMonitor = new ProgressMonitor();
		     
		    // An archive that is not a valid zip is deleted and reported as a wrong CPI format
		    // without touching any project folder.
		    if(!zipFile.isValidZipFile()) {
		    	if( transInfo != null ) {
		    		transInfo.setStatus(Status.WRONG_CPI_FORMAT );
		    		transInfo.setStatusMessage( CISdroidActivity.getAppContext().getResources().getString(R.string.transfer_error_wrong_cpi_format) );
		    	}
		    	file.delete();
		    	if( progInfo != null ) progInfo.clearProject();
		    	return false;
		    }
		    if(zipFile.isEncrypted()) {
		    	zipFile.setPassword("CPI_ZIP_PASSWORD_PLACEHOLDER");
		    }
		    final List<?> fileHeaderList = zipFile.getFileHeaders();
		    final ZipModel zipModel = zipFile.getZipModel();
		    
		    // The maximum is the total entry count, but only extracted entries step the bar, so it
		    // may stop short of the maximum.
		    if( progInfo != null )
		    	progInfo.setMax(fileHeaderList.size());
		    
		    Log.d("ProjectUpdateClient", "Processing ZIP with " + fileHeaderList.size() + " entries");
		    Log.d("ProjectUpdateClient", "CRN pattern: " + CrnReader._CrnLocalPattern.pattern());
		    
		    for (Object ilist : fileHeaderList) {
		    	FileHeader header = (FileHeader) ilist;
		    	
		    	Log.d("ProjectUpdateClient", "ZIP entry: " + header.getFileName() + " (isDirectory: " + header.isDirectory() + ")");
		    	
		    	// Directory entries below the group folder are extracted in this first pass, so
		    	// the folders exist before any file is unpacked into them.
		    	if (header.isDirectory() && header.getFileName().startsWith(CISGlobal.GROUP_FOLDER_NAME)) {
		    	    // Extract all "Gruppen" Folders
		    		if (!isInsideFolder(CISGlobal.DATA_PATH, header.getFileName())) {
		    			Log.w("ProjectUpdateClient", "Skipping ZIP entry outside of data folder: " + header.getFileName());
		    			continue;
		    		}
		    		header.extractFile(zipModel, CISGlobal.DATA_PATH, progressMonitor, false);
				    if( progInfo != null )
				    	progInfo.step();
		    	} else {
					// check CRN file
		    		Matcher matcher = CrnReader._CrnLocalPattern.matcher(header.getFileName());
		    		if( matcher.matches() ) {
		    			// Pattern groups 1 to 4 are group, project, version and revision. If
		    			// several entries match, the last one wins. Copying the values into puInfo
		    			// means the archive's own CRN name, not the server data, decides where the
		    			// archive is stored at the end.
		    			CrnInfo rInfo = new CrnInfo( matcher.group(1), matcher.group(2), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)) );
		    			CrnInfoVec cVec = CrnReader.getInstance().getCrnInfoVec(false);
		    			cInfo = cVec.addOrUpdate(rInfo);
		    			puInfo.group = cInfo.getGroupname();
		    			puInfo.project = cInfo.getProjectname();
		    			puInfo.ver = cInfo.getVersion();
		    			puInfo.rev = cInfo.getRevision();
		    			if(cInfo != null) cInfo.setUpdating(true);
		        		if( progInfo != null )
		        			progInfo.setProject(cInfo); 
		    		} else {
		    			Log.d("ProjectUpdateClient", "CRN pattern didn't match file: " + header.getFileName());
		    		}
		    	}		    	
		    }
		    
		    // If no CRN file was found with pattern, try to find any .CRN file manually
		    if (cInfo == null) {
		    	Log.w("ProjectUpdateClient", "No CRN found with normal pattern, trying alternative search");
		    	
		    	// Search through all file headers for .CRN files
		    	for (Object ilist : fileHeaderList) {
		    		FileHeader header = (FileHeader) ilist;
		    		String fileName = header.getFileName();
		    		
		    		// Skip directories
		    		if (header.isDirectory()) {
		    			continue;
		    		}
		    		
		    		// Check if it's a CRN file
		    		if (fileName.toUpperCase().endsWith(".CRN")) {
		    			Log.d("ProjectUpdateClient", "Found CRN file: " + fileName);
		    			
		    			// Expected format: ProjectName.VERSION.REVISION.CRN
		    			String baseName = fileName.substring(fileName.lastIndexOf('/') + 1);
		    			String[] parts = baseName.split("\\.");
		    			// A project name that contains dots moves a non-number into the version
		    			// slot; parseInt then throws and the entry is skipped with a warning.
		    			if (parts.length >= 4 && parts[parts.length - 1].equalsIgnoreCase("CRN")) {
		    				try {
		    					String projectName = parts[0];
		    					int version = Integer.parseInt(parts[1]);
		    					int revision = Integer.parseInt(parts[2]);
		    					
		    					// Try to extract group name from path (if file is in a group folder)
		    					String groupName = "Unknown";
		    					if (fileName.contains("/")) {
		    						String[] pathParts = fileName.split("/");
		    						// Paths with fewer than three segments keep the group name
		    						// "Unknown".
		    						if (pathParts.length >= 3) {
		    							// Assume structure like: Gruppen/GroupName/Projekte/...
		    							groupName = pathParts[pathParts.length - 3]; // Get parent-parent directory
		    						}
		    					}
		    					
		    					Log.i("ProjectUpdateClient", "Parsed CRN: Group=" + groupName + ", Project=" + projectName + 
		    						  ", Ver=" + version + ", Rev=" + revision);
		    					
		    					CrnInfo rInfo = new CrnInfo( groupName, projectName, version, revision );
		    					CrnInfoVec cVec = CrnReader.getInstance().getCrnInfoVec(false);
		    					cInfo = cVec.addOrUpdate(rInfo);
		    					puInfo.group = cInfo.getGroupname();
		    					puInfo.project = cInfo.getProjectname();
		    					puInfo.ver = cInfo.getVersion();
		    					puInfo.rev = cInfo.getRevision();
		    					if(cInfo != null) cInfo.setUpdating(true);
		    					if( progInfo != null )
		    						progInfo.setProject(cInfo);
		    					// Stops at the first CRN that parses, so later CRN entries are
		    					// ignored.
		    					break;
		    				} catch (NumberFormatException nfe) {
		    					Log.w("ProjectUpdateClient", "Could not parse version/revision from: " + baseName);
		    				}
		    			}
		    		}
		    	}
		    }
			
			// This exception lands in the generic catch below, which sets UNDEFINED_ERROR with
			// this message but does not delete the archive.
			if( cInfo == null ) {
				throw new Exception("No valid CRN file found in CPI archive. Expected format: ProjectName.NNNN.NNNN.CRN");
			}

			// 2. delete Import directory 
	        try
	        {
	        	// Clearing the import folder first keeps files from a previous version from
	        	// lingering next to the new ones; any failure is printed and installation
	        	// continues.
	        	File out = new File( cInfo.getImportFolderPath() );
	        	if( out.isDirectory() ) {
	        		FileHelper.deleteRecursive(out);
	        	}
	        }
	        catch(Exception ex) { ex.printStackTrace(); }
	        
			// 3. unpack 
		    for (Object ilist : fileHeaderList) {
		    	FileHeader header = (FileHeader) ilist;
		    	
		    	if (!header.isDirectory() && header.getFileName().startsWith(CISGlobal.GROUP_FOLDER_NAME)) {
			    	// When the project already has a quota file, the incoming one is extracted
			    	// with a ".NEW" suffix so the existing quota file is not overwritten.
			    	if (header.getFileName().toUpperCase(Locale.GERMAN).endsWith(".QUO") && cInfo.getQuotaFile().exists()) {
			    		// keep .QUO file if it already exists
			    		header.setFileName(header.getFileName() + ".NEW");
			    	}
		    		
		    	    // Extract all files below "Gruppen"
		    		if (!isInsideFolder(CISGlobal.DATA_PATH, header.getFileName())) {
		    			Log.w("ProjectUpdateClient", "Skipping ZIP entry outside of data folder: " + header.getFileName());
		    			continue;
		    		}
	    			header.extractFile(zipModel, CISGlobal.DATA_PATH, progressMonitor, false);
				    if( progInfo != null )
				    	progInfo.step();
			    	
		    	}
		    }
		    
		    // The target path comes from puInfo, which was set from the CRN found above; the
		    // boolean result of renameTo is not checked.
		    file.renameTo(CrnInfo.getCPIFile(puInfo.group, puInfo.project));
		    		    
		    if( cInfo != null ) cInfo.setUpdating(false);
			if( progInfo != null ) progInfo.clearProject();
		    return true;	
		} 
		catch (ZipException e) {
			e.printStackTrace();
			if( transInfo != null ) {
				transInfo.setStatus(Status.UNDEFINED_ERROR );
				transInfo.setStatusMessage( CISdroidActivity.getAppContext().getResources().getString(R.string.transfer_error_unpacking_failed) );
			}
			// Delete the cpi file if we cannot access the zip file
			file.delete();
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
			if( transInfo != null ) {
				transInfo.setStatus(Status.UNDEFINED_ERROR);
				String errorMsg = ex.getMessage();
				// Exceptions without a message are reported by their class name so the status
				// message is never empty.
				if (errorMsg == null || errorMsg.isEmpty()) {
					errorMsg = "Unknown error during CPI installation: " + ex.getClass().getSimpleName();
				}
				transInfo.setStatusMessage(errorMsg);
			}
		}
		// Reached only from the two catch blocks; resets the updating flag and progress project
		// that the successful path resets before returning true.
		if( cInfo != null ) cInfo.setUpdating(false);
		if( progInfo != null ) progInfo.clearProject();
		return false;
	}
	
	/**
	 * Runs for every remaining entry whether or not its CPI download or install succeeded.
	 */
	private void updateInterviewIds() {
		for (final ProjectUpdateInfo puInfo : _updateInfoVec) {
			updateInterviewId(puInfo);
		}
	}

	/**
	 * Acts only for keep or update entries with a server number of 0 or more. The written number
	 * is the larger of the server value and the one in the existing .INT file, e.g. 120 from the
	 * server and 135 locally writes 000000135, while 200 from the server writes 000000200.
	 */
	private static void updateInterviewId(final ProjectUpdateInfo puInfo) {
		if( puInfo.status == ProjectUpdateStatus.keep || puInfo.status == ProjectUpdateStatus.update ) {
			if( puInfo.lastIntNr > -1 ) {
				int iLastIntNr = puInfo.lastIntNr;
				
				final CrnInfoVec cVec = CrnReader.getInstance().getCrnInfoVec(false);
				CrnInfo rInfo = new CrnInfo( puInfo.group, puInfo.project, puInfo.ver, puInfo.rev );
				// addOrUpdate makes sure a list entry exists, so its folder and .INT paths can be
				// resolved even for a project that was not yet registered.
				CrnInfo cInfo = cVec.addOrUpdate(rInfo);
				
				// Create int folder
				File dir = new File(cInfo.getIntFolderPath());
				if (!dir.exists()){
					dir.mkdirs();
				}
				
				// Check for .INT file that could hold a higher interview number
				final File intFile = cInfo.getINTFile();
				if (intFile.exists()) {
					BufferedReader input = null;
					try {
						input = new BufferedReader(new FileReader(intFile));
						// An empty file or an unparsable first line leaves the server value in
						// place; the parse error is only printed.
						if( input.ready() ) {
							int lastIntNr = Integer.parseInt(input.readLine());
							iLastIntNr = Math.max(iLastIntNr, lastIntNr);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally	{
						if( input != null )
							try { input.close(); }
							catch (IOException e) { e.printStackTrace(); }
					}
				}
				
				Log.i(LOG_TAG, cInfo + "Last IntNr: " + iLastIntNr );
				final PrintWriter pw;
				try {
		            // PrintWriter truncates the file, which then holds only the nine-digit
		            // zero-padded number; a FileNotFoundException is only printed.
		            pw = new PrintWriter( cInfo.getINTFile() );
					pw.printf("%09d", iLastIntNr);
					pw.flush();
					pw.close();				
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		}		
	}
	
	/**
	 * Projects whose options could not be fetched were already removed from _updateInfoVec, so
	 * only freshly fetched options are applied here; the upload configuration also receives the
	 * licensee.
	 */
	private void saveUpdatedTransferOptions()
	{
		int count = 0;
		for( final ProjectUpdateInfo puInfo : _updateInfoVec ) {
			if( puInfo.status == ProjectUpdateStatus.keep || puInfo.status == ProjectUpdateStatus.update )
				count++;
		}
		if( count > 0 ) {
			_progress.setTitle(_resources.getString(R.string.saving_transfer_options));
			
			for( final ProjectUpdateInfo puInfo : _updateInfoVec )
			{
				if( puInfo.status == ProjectUpdateStatus.keep || puInfo.status == ProjectUpdateStatus.update )
				{
					puInfo.uploadConfig.applyUpdatedTransferOptions(_licensee);
					puInfo.langConfig.applyUpdatedTransferOptions();
				}				
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean downloadHtmlIncludeArchive()
	{
		if( _transInfo.isStatusOK() ) {
			boolean result = false;
			_transInfo.setMethodResourceID(R.string.transfer_method_download_cisarchive);
			
			// A single call returns a map with an "MD5" string and the whole archive as "Data"
			// bytes.
			final Object obj = call(METHOD_GET_CISARCHIVE);
			if( _transInfo.isStatusOK() && obj != null ) {
				final HashMap<String, Object> map = ((HashMap<String, Object>)obj);			
				final String md5Server = (String)map.get("MD5");
			
				OutputStream output = null;
				
				try {					
					final String path = CISGlobal.CISJSARCHIVE_FILE;
					output = new BufferedOutputStream(new FileOutputStream(path, false));
					final MessageDigest md5Instance = MessageDigest.getInstance("MD5");
					output = new DigestOutputStream(output, md5Instance);
					output.write((byte[])map.get("Data"));
						
					// Compare MD5-Sum
					final String md5Local = CISGlobal.digestToString(md5Instance.digest());
						
					if( md5Server.equals(md5Local) ) {
						result = true;
					}
					else {
						Log.i(LOG_TAG, "md5sum mismatch for CIS JS Archive - Server: " +  md5Server + " Local: " + md5Local );
						_transInfo.setStatus(Status.UNDEFINED_ERROR);
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
					_transInfo.setStatus(Status.UNDEFINED_ERROR);
				}
				catch (IOException e) {
					e.printStackTrace();
					_transInfo.setStatus(Status.UNDEFINED_ERROR);
				}
				catch(NoSuchAlgorithmException e) {
					e.printStackTrace();
					_transInfo.setStatus(Status.UNDEFINED_ERROR);
				}
				finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			// True only when the written bytes match the server checksum; every other path returns
			// false and installation is skipped.
			return result;
		}
		return false;
	}
	
	private void installHtmlIncludeArchive()
	{
	    // Does nothing when the archive is missing or unreadable.
	    File archive = new File(CISGlobal.CISJSARCHIVE_FILE);
	    if ( !archive.exists() || !archive.isFile() || !archive.canRead() ) {
	    	return;
	    }

	    try {
			_progress.clearProject();

			ZipFile zipFile = new ZipFile(archive);
			ProgressMonitor progressMonitor = new ProgressMonitor();
			 
			// Directory entries are extracted in a first pass and file entries in a second, both
			// limited to the include folder. An invalid zip or a ZipException leaves the status
			// untouched.
			if(zipFile.isValidZipFile()) {
				final List<?> fileHeaderList = zipFile.getFileHeaders();
				_progress.setMax(fileHeaderList.size());
				ZipModel zipModel = zipFile.getZipModel();

				for (Object ilist : fileHeaderList) {
					FileHeader header = (FileHeader) ilist;
					if (header.isDirectory() && isInsideFolder(CISGlobal.CIS_HTMLINCLUDE_PATH, header.getFileName())) {
						header.extractFile(zipModel, CISGlobal.CIS_HTMLINCLUDE_PATH, progressMonitor, false);
						_progress.step();
					}
				}

				for (Object ilist : fileHeaderList) {
					FileHeader header = (FileHeader) ilist;
					if (!header.isDirectory() && isInsideFolder(CISGlobal.CIS_HTMLINCLUDE_PATH, header.getFileName())) {
						header.extractFile(zipModel, CISGlobal.CIS_HTMLINCLUDE_PATH, progressMonitor, false);
						_progress.step();
					}
				}
			}
	    } catch (ZipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the given relative name resolves to a location inside the base folder
	 */
	private static boolean isInsideFolder(final String baseDir, final String name) {
		// Canonical paths resolve "..", ".", and symbolic links, e.g. base /data/tmp with
		// "../x.cpi" gives /data/x.cpi and false, while "a/b.cpi" gives true. The separator is
		// appended so /data/tmpx is not accepted for /data/tmp; "." resolves to the base itself
		// and returns true, and an IOException returns false.
		if (name == null) {
			return false;
		}
		try {
			final File base = new File(baseDir).getCanonicalFile();
			final String target = new File(base, name).getCanonicalPath();
			final String basePath = base.getPath();
			return target.equals(basePath) || target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Internal types for project updates
	enum ProjectUpdateStatus { unknown, keep, update, disabled }
}
