/*
 * Runs one network job at a time on a background thread and reports its outcome to a caller's
 * Handler. Each start method builds a ProgressInfo and a NetWorker subclass, gives the worker to a
 * NetWorkerThread and starts it. The thread calls work() and then finish(), which posts the
 * worker's TransferInfo and ProgressInfo in a message Bundle. The singleton keeps the latest
 * thread, and isAvailable refuses a new job while that thread is alive. Project updates and CPI
 * installs do their work only when CrnReader grants its lock, and a project update first uploads
 * any pending interview data.
 */
package de.dalbeto.android.xmlrpc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.cisrun.App;
import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;
import de.dalbeto.android.cisrun.CrnInfo;
import de.dalbeto.android.cisrun.CrnInfoVec;
import de.dalbeto.android.cisrun.CrnReader;
import de.dalbeto.android.utils.ProgressInfo;

import java.io.File;

public class CISXmlRpcManager {

	/**
	 * With no worker set, run does nothing and no message reaches the handler.
	 */
	public class NetWorkerThread extends Thread{
		private NetWorker _worker;
		
		public void setWorker(NetWorker worker){
			_worker = worker;
		}

		@Override
		public void run() {
			if(_worker != null){
				_worker.work();
				// finish runs only after work() returns, so exactly one message is posted per
				// completed job.
				_worker.finish();
			}
		}
	}
	
	public abstract class NetWorker{		
		protected Handler _handler;
		protected ProgressInfo _progressInfo;
		protected TransferInfo _transInfo;
		
		/**
		 * The handler may be null, in which case finish posts nothing, but progressInfo must not
		 * be. Each worker starts with its own fresh TransferInfo, which work() fills and finish
		 * sends.
		 */
		public NetWorker(Handler handler, ProgressInfo progressInfo){
			_handler = handler;
			if(progressInfo != null){
				_progressInfo = progressInfo;
			}else{
				throw new IllegalArgumentException("ProgressInfoField is null");
			}
			_transInfo = new TransferInfo();
		}
		
		public abstract TransferInfo work();
		
		/**
		 * A job that stopped on an unexpected error is reported as failed; an error status already
		 * set keeps its own message.
		 */
		protected void failed(){
			_transInfo.setError(TransferInfo.Status.UNDEFINED_ERROR, App.instance().getResources().getString(R.string.transfer_error_unknown));
		}
		
		/**
		 * Receivers read the two parcelables back using the class names of TransferInfo and
		 * ProgressInfo as Bundle keys, and sendToTarget delivers the message on the handler's own
		 * thread.
		 */
		public void finish(){
			if(_handler != null){
				Message msg = _handler.obtainMessage();
				Bundle data = new Bundle();
				
				data.putParcelable(TransferInfo.class.getName(), _transInfo);
				data.putParcelable(ProgressInfo.class.getName(), _progressInfo);
				msg.setData(data);
				msg.sendToTarget();
			}
		}
	}
	
	public class UploadinterviewDataWorker extends NetWorker{
		DataUploadClient _client;
		CrnInfoVec _infoVec;		
		
		public UploadinterviewDataWorker(Handler handler, ProgressInfo progressInfo, CrnInfoVec infoVec){
			super(handler, progressInfo);
			if(infoVec != null){
				_infoVec = infoVec;
			}else{
				throw new IllegalArgumentException("CrnInfo vector is null");
			}
		}
		
		@Override
		public TransferInfo work() {
			if(CrnReader.getInstance().hasInterviewData()){			
				for(CrnInfo crnInfo : _infoVec){
					DataUploadClient client = DataUploadClient.createClient(crnInfo);
					if(client != null){
						_transInfo.add(client.uploadData(_progressInfo));
						if(!_transInfo.isStatusOK()){
							break;
						}
					}				
				}
			}
			return _transInfo;
		}
		
	}
	
	public class UpdateProjectsWorker extends NetWorker{
		int _customer;
		String _company;
		String _user;
		String _pass;
		CrnInfo _info;
		
		public UpdateProjectsWorker(Handler handler, ProgressInfo progressInfo, int customer, String company, String user, String pass, CrnInfo info){
			super(handler, progressInfo);
			_customer = customer;
			_company = company;
			_user = user;
			_pass = pass;
			_info = info;
		}
		
		@Override
		public TransferInfo work() {
			UploadinterviewDataWorker uploadinterviewDataWorker;
			ProjectUpdateClient client;
			
			// If the lock is not granted, the untouched TransferInfo is returned and nothing runs;
			// once it is granted, the finally block releases it after any outcome.
			if(CrnReader.getInstance().getLock()){				
				try{					
					 if (_transInfo.isStatusOK()) {
						if (CrnReader.getInstance().hasInterviewData()) {
							// The upload worker's work() runs directly on this thread with the
							// same handler and progress, and its finish() is never called, so only
							// this job's single message is posted at the end.
							uploadinterviewDataWorker = new UploadinterviewDataWorker(
									_handler, _progressInfo,
									CrnReader.getInstance().getCrnInfoVec(true));
							_transInfo.add(uploadinterviewDataWorker.work());
						}
						
						// The project update runs whatever the upload's result was. An
						// IllegalArgumentException from building the client or from updating is
						// reported as missing or wrong login parameters rather than as a generic
						// failure.
						try {
							client = new ProjectUpdateClient(_customer,
									_company, _user, _pass, _info);
							_transInfo.add(client.updateProjects(_progressInfo));
						} catch (IllegalArgumentException e) {
							_transInfo.setStatus(
									TransferInfo.Status.MISSING_OR_WRONG_LOGIN_PARAMETERS);
							_transInfo
									.setStatusMessage(App
											.instance()
											.getResources()
											.getString(
													R.string.transfer_error_missing_login_parameters));
						}
					}

				}catch(Exception e){
					e.printStackTrace();
					// Any other exception marks the job as failed while the lock is still released
					// in finally.
					failed();
				}finally{
					CrnReader.getInstance().releaseLock();
				}
			}
			return _transInfo;
		}
		
	}
	
	public class ManualInstallCPIWorker extends NetWorker{
		public ManualInstallCPIWorker(Handler handler, ProgressInfo progressInfo){
			super(handler, progressInfo);			
		}
		
		@Override
		public TransferInfo work() {			
			if(CrnReader.getInstance().getLock()){
				try{
					// A null file list means there is nothing to install. Each file is handed to
					// ManualInstallCPIFile together with the shared TransferInfo, which that call
					// fills itself.
					File[] cpiFiles = CISGlobal.installableCPIFiles();
					if(cpiFiles != null){
						for(File cpiFile : cpiFiles){
							ProjectUpdateClient.ManualInstallCPIFile(
									cpiFile, 
									new ProjectUpdateInfo(cpiFile), 
									_progressInfo, 
									_transInfo
							);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					failed();
				}finally{
					CrnReader.getInstance().releaseLock();
				}				
			}
			return _transInfo; 
		}
	}
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	protected static CISXmlRpcManager _instance;
	
	protected CISXmlRpcManager(){};
	
	public static CISXmlRpcManager getInstance(){
		if(_instance == null){
			_instance = new CISXmlRpcManager();
		}
		return _instance;
	}
	
	/**
	 * Thread of the latest job; each successful start replaces it.
	 */
	private NetWorkerThread _workerThread;
	
	/**
	 * True before any job has started or once the last job's thread has ended.
	 */
	public boolean isAvailable(){
		if(_workerThread == null || !_workerThread.isAlive()){
			return true;
		}
		return false;
	}

	public boolean startUploadInterviewData(Handler handler, CrnInfoVec infoVec) {
		if (isAvailable()) {
			_workerThread = new NetWorkerThread();
			ProgressInfo progressInfo = new ProgressInfo(handler,false);
			progressInfo.setTitle(CISdroidActivity.getAppContext().getResources().getString(R.string.uploading_interview_data));
			_workerThread.setWorker(
					new UploadinterviewDataWorker(handler, progressInfo, infoVec)
				);
			try{
				// A freshly created thread is started here; if start throws
				// IllegalThreadStateException, the method reports false.
				_workerThread.start();
			}catch(IllegalThreadStateException e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}
														 
	public boolean startUpdateProjects(Handler handler, int customer, String company, String user, String pass, CrnInfo info) {
		if (isAvailable()) {
			ProgressInfo progressInfo = new ProgressInfo(handler,true);
			if(info != null){
				progressInfo.setTitle(CISdroidActivity.getAppContext().getResources().getString(R.string.updating_all_projects));
			}else{
				progressInfo.setTitle(CISdroidActivity.getAppContext().getResources().getString(R.string.updating_all_projects));
			}
			_workerThread = new NetWorkerThread();
			_workerThread.setWorker(
					new UpdateProjectsWorker(handler, progressInfo, customer, company, user, pass, info)
				);
			_workerThread.start();	
			
			return true;
		}
		return false;		
	}
	
	public boolean startManualInstallCPI(Handler handler) {
		if (isAvailable()) {
			ProgressInfo progressInfo = new ProgressInfo(handler,true);			
			progressInfo.setTitle(CISdroidActivity.getAppContext().getResources().getString(R.string.installing_cpi_files));
			_workerThread = new NetWorkerThread();
			_workerThread.setWorker(
					new ManualInstallCPIWorker(handler, progressInfo)
				);
			_workerThread.start();	
			
			return true;
		}
		return false;		
	}	
}
