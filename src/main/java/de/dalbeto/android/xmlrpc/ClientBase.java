/*
 * Base for the XML-RPC clients: it points the underlying XMLRPCClient at a server URL chosen by
 * customer number and records every failed call as a status on its TransferInfo instead of
 * throwing. Subclasses call call() and then check _transInfo.isStatusOK(), since a failed call
 * returns null. Login stores a session token in _token, which logout sends back to the server and
 * then clears. _progress and _resources are set only by subclasses and are used here solely for
 * the logout title.
 */
package de.dalbeto.android.xmlrpc;

import android.content.res.Resources;
import android.util.Log;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.cisrun.CISdroidActivity;
import de.dalbeto.android.utils.ProgressInfo;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

public abstract class ClientBase extends XMLRPCClient {
	protected static final String LOG_TAG = "XmlRpcClient";

	/**
	 * The customer number fills the %d placeholder.
	 */
	protected static final String XMLRPC_HOST_FORMAT = "https://xmlrpc-server.example:443/L%d/xmlrpc/cisnet.php";

	/**
	 * Part-size limits in bytes: 512 * 1000 = 512000 each.
	 */
	public static final int LIMIT_XMLRPC_DOWNLOAD = 512 * 1000;
	public static final int LIMIT_XMLRPC_UPLOAD = 512 * 1000;

	/**
	 * Names of the remote procedures, passed as the method argument of call.
	 */
	public static final String METHOD_LOGIN_WITH_CISNETKEY = "LoginCISnetKey";
	public static final String METHOD_SELECT_SURVEY = "SelectSurvey";
	public static final String METHOD_START_UPLOAD_DATA = "StartUploadData";
	public static final String METHOD_EXECUTE_UPLOAD_FILEPART = "ExecuteUploadFilePart";
	public static final String METHOD_END_UPLOAD_FILE = "EndUploadFile";
	public static final String METHOD_IMPORT_UPLOADED_DATA = "ImportUploadedData";
	public static final String METHOD_START_UPLOAD_ADDITIONAL_DATA = "StartUploadAdditionalData";
	public static final String METHOD_CLEAR_UPLOADED_DATA = "ClearUploadedData";
	public static final String METHOD_LOGOUT = "Logout";
	public static final String METHOD_RECONCILE_PROJECTS = "ReconcileProjects";
	public static final String METHOD_MODULE_LOGIN = "ModuleLogin";
	public static final String METHOD_GET_TRANSFEROPTIONS = "GetTransferOptions";
	public static final String METHOD_START_DOWNLOAD_CPI = "StartDownloadCPIFile";
	public static final String METHOD_EXECUTE_DOWNLOAD_FILEPART = "ExecuteDownloadFilePart";
	public static final String METHOD_END_DOWNLOAD_FILE = "EndDownloadFile";
	public static final String METHOD_GET_CISARCHIVE = "GetCISArchive";
	public static final String PARAM_CAPI = "CAPI";

	/**
	 * Session token from login; null or empty counts as not logged in in hasToken.
	 */
	protected String _token;

	/**
	 * Each client owns one TransferInfo that collects the status of all its calls and is returned
	 * to the worker.
	 */
	protected TransferInfo _transInfo;
	protected ProgressInfo _progress;
	protected Resources _resources;

	public ClientBase(int customer) throws MalformedURLException {
		// The URL is formatted before the check because the super call must come first, so a
		// customer of 0 or below still gets a URL and is only then rejected with
		// IllegalArgumentException.
		super(formatHostURL(customer));
		if (customer <= 0)
			throw new IllegalArgumentException("Error: No customer number given");
		_transInfo = new TransferInfo();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		// The logout on collection sends a Logout call only if a token is still held; an explicit
		// logout has already cleared it.
		logout();
	};

	@Override
	public Object call(String method) {
		// Routes the no-argument call through the error-mapping call below, using an empty
		// parameter list.
		return call(method, new Object[] {});
	}

	/**
	 * A server fault records the method name, XMLRPC_FAULT and the server's fault string. A
	 * transport error is sorted by its cause: a read timeout gives SOCKET_TIMEOUT, a connect
	 * timeout gives CONNECTION_TIMEOUT, and any other cause or no cause gives UNDEFINED_ERROR. In
	 * every failure case the result stays null.
	 */
	protected Object call(String method, Object... params) {
		Object result = null;
		try {
			result = super.callEx(method, params);
		} catch (XMLRPCFault e) {
			Log.e(LOG_TAG, "XMLRPCFault: XMLRpc call to " + method + " failed.", e);
			_transInfo.setMethod(method);
			_transInfo.setStatus(TransferInfo.Status.XMLRPC_FAULT);
			_transInfo.setStatusMessage(e.getFaultString());
		} catch (XMLRPCException e) {
			Throwable cause = e.getCause();
			if (cause != null) {
				if (cause instanceof SocketTimeoutException) {
					_transInfo.setStatus(TransferInfo.Status.SOCKET_TIMEOUT);
					_transInfo
							.setStatusMessage(CISdroidActivity.getAppContext().getResources()
									.getString(R.string.transfer_error_timeout));
				} else if (cause instanceof ConnectTimeoutException) {
					_transInfo.setStatus(TransferInfo.Status.CONNECTION_TIMEOUT);
					_transInfo
							.setStatusMessage(CISdroidActivity.getAppContext().getResources()
									.getString(R.string.transfer_error_timeout));
				} else {
					_transInfo.setStatus(TransferInfo.Status.UNDEFINED_ERROR);
					_transInfo.setStatusMessage(CISdroidActivity.getAppContext().getResources()
							.getString(R.string.transfer_error_unknown));
				}
			} else {
				_transInfo.setStatus(TransferInfo.Status.UNDEFINED_ERROR);
				_transInfo.setStatusMessage(CISdroidActivity.getAppContext().getResources()
						.getString(R.string.transfer_error_unknown));
			}
			Log.e(LOG_TAG, "XMLRPCException: XMLRpc call to " + method + " failed.", e);
		}
		return result;
	}

	protected boolean hasToken() {
		return _token != null && !_token.isEmpty();
	}

	protected void logout() {
		if (hasToken()) {
			if (_progress != null && _resources != null) {
				_progress.setTitle(_resources.getString(R.string.disconnecting_from_cisnet));
			}
			// Logout is sent even after earlier calls failed, and the token is cleared whatever
			// the result, so a second logout sends nothing.
			call(METHOD_LOGOUT, _token);
			_token = null;
		}
	}

	/**
	 * The system property cis.xmlrpc.host.format, when set, replaces XMLRPC_HOST_FORMAT.
	 */
	public static String formatHostURL(int customer) {
		// Locale.US keeps the digits of %d in ASCII; for customer 42 the path segment becomes L42.
		return String.format(Locale.US, System.getProperty("cis.xmlrpc.host.format", XMLRPC_HOST_FORMAT), Integer.valueOf(customer));
	}

}
