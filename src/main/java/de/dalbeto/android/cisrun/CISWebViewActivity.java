/*
 * Hosts an interview in a WebView whose HTML comes from JNIWrapper.processRequest for a query
 * string; every request is posted to the UI handler, stops audio, and then either loads the
 * returned page or shows an error dialog. Page scripts call back through the object registered as
 * "CISrun" to capture images, record or play audio and store the page DOM, and capture results
 * return to the page as queued javascript: URLs that run only once the page has finished loading.
 * _fileMap links input IDs to captured files and goes with every native request. Interrupt, abort
 * and resume queries run in two passes: the first shows a dialog and answers no, and confirming it
 * sets a flag and resends the current query so the second pass answers yes. A project timeout
 * sends CMD=TIMEOUT after the user has been inactive, unless audio is recording.
 */
package de.dalbeto.android.cisrun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dalbeto.android.capturing.AudioCaptureInfo;
import de.dalbeto.android.capturing.AudioRecorder;
import de.dalbeto.android.capturing.CaptureInfo;
import de.dalbeto.android.capturing.ImageCaptureInfo;
import de.dalbeto.android.capturing.MediaCaptureListener;
import de.dalbeto.android.cisrun.CrnInfo.RstFile;
import de.dalbeto.android.cisrun.JNIWrapper.InterviewStatus;
import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.location.CISLocationListener;
import de.dalbeto.android.utils.AndroidBug5497Workaround;
import de.dalbeto.android.utils.BitmapHelper;
import de.dalbeto.android.utils.ComputerInfo;
import de.dalbeto.android.utils.FileHelper;
import de.dalbeto.android.utils.PermissionHelper;
import de.dalbeto.android.utils.VersionHelper_16;
import de.dalbeto.android.utils.VersionHelper_17;
import de.dalbeto.android.utils.VersionHelper_19;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Passed as the interrupt handler to JNIWrapper.processRequest, registered as AudioRecorder's
 * capture listener and handed to the location listener for tracking.
 */
public class CISWebViewActivity extends Activity implements CISLocationListener.Callback, JNIWrapper.JNIInterruptHandler, MediaCaptureListener {

	private final static String LOG_TAG = "CISWebViewActivity";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private final static String FILEMAP_SERIALIZE_ID = "filemap";
	private final static String CURRENT_CAPTURE_SERIALIZE_ID = "currentcapture";

	// expected format of input IDs for audio captures
	private static Pattern INPUT_PATTERN = Pattern.compile("Q(\\d+)N(\\d+)");

	// angefragte URL
	private static String _currentQuery = "";

	/**
	 * Set by CaptureMedia and completed in onActivityResult; it survives recreation through the
	 * saved Bundle and is cleared whenever a request runs without a saved DOM.
	 */
	private ImageCaptureInfo _currentImageCapture = null;

	// Zuordnung Input ID & Filepath
	private HashMap<String, String> _fileMap = new HashMap<String, String>();

	// ViewObject as passed with the start intent
	private CrnViewInfo _currentCrnViewInfo = null;

	// main handler for the UI
	private Handler _handler = new Handler();

	// JS calls waiting for the page to finish loading
	private Queue<String> _pendingJSCalls = new LinkedList<String>();

	private CISWebChromeClient _webChromeClient = null;
	private CISWebviewClient _webViewClient = null;
	private WebView _webView = null;

	private long _lastTimeBackPressed = 0;

	/**
	 * Only one dialog is tracked; showDialog dismisses the previous one before showing the next.
	 */
	AlertDialog _currentDialog = null;

	/**
	 * Set by the onQuery* callbacks while their dialog is open, so the page returned by that same
	 * request is not loaded; it is cleared after every non-error response.
	 */
	private boolean _ignoreNextResponse = false;

	// InterruptInterview handling
	private boolean _interruptAccepted = false;
	/**
	 * Restore ID allocated on the first interrupt pass and shown in the dialog; it is handed to
	 * native code together with _rstComment on the second pass.
	 */
	private String _rstID = "";
	private String _rstComment = "";

	/**
	 * Timeout in seconds read from native code during an interview; 0 disables the timer.
	 */
	int _nPrjTimeout = 0;
	/**
	 * Scheduled by restartPrjTimeout; a timeout that fires while audio is recording is dropped,
	 * and the timer is not rescheduled until the next restart.
	 */
	Runnable _PrjTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (!AudioRecorder.instance().isRecording()) {
			   	processRequest("CMD=TIMEOUT", "");
			}
		}
	};

	// AbortInterview handler
	private boolean _abortAccepted = false;

	// Resume Interview handler
	private boolean _resumeAccepted = false;
	/**
	 * Restore ID picked in the resume list and returned by the second onQueryResume pass.
	 */
	private String _resumeID = "";

	/**
	 * Image events update the capture button, rescale a selected picture, push it to the preview
	 * element as a base64 data URI and record its path. Audio events report status, position and
	 * length to the recorder control.
	 */
	public synchronized void onMediaCaptureEvent(final CaptureInfo captureInfo) {
		Log.i(LOG_TAG, "onMediaCaptureEvent");

		// JS-Aufrufe müssen auf dem UI-Thread stattfinden
		_handler.post(new Runnable() {
			public void run() {
				if (captureInfo instanceof ImageCaptureInfo) {
					ImageCaptureInfo imgCapture = (ImageCaptureInfo) captureInfo;
					callJSFunction("UpdateCaptureButton", new String[] {imgCapture.GetButtonID(), captureInfo.GetStatus()});


					if (MediaCaptureListener.STATUS_SELECTED.equals(captureInfo.GetStatus())) {
						try {
							// Rescaling happens before the file is read so the data URI is built
							// from the smaller file; any failure is only logged and the file is
							// used as it stands.
							BitmapHelper.rewriteScaledJPG(captureInfo.GetTmpFilePath(), 1024);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Bild einlesen und als Data-URI in der WebView anzeigen

						if (imgCapture.GetPreviewID().length() > 0) {
							try {
								// Always encode as JPG
								callJSFunction(
										"UpdatePreviewImage",
										new String[] {
												imgCapture.GetPreviewID(),
												"data:image/jpeg;base64," +
													Base64.encodeToString(
															FileUtils.readFileToByteArray(new File(captureInfo.GetTmpFilePath())),
													Base64.NO_WRAP) });
							} catch (OutOfMemoryError e) {
								e.printStackTrace();

								if (imgCapture.GetPreviewID().length() > 0) {
									callJSFunction(
											"UpdatePreviewImage",
											new String[] {
													imgCapture.GetPreviewID(),
													getResources().getString(R.string.out_of_memory_preview) });
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// FileMap synchronisieren
					_fileMap.put(captureInfo.GetInputID(), captureInfo.GetTmpFilePath());
				} else if (captureInfo instanceof AudioCaptureInfo) {
					AudioCaptureInfo audioCapture = (AudioCaptureInfo) captureInfo;
					String ctrlId = audioCapture.GetCtrlId();
					String inputId = audioCapture.GetInputID();
					String status = audioCapture.GetStatus();
					int position = audioCapture.GetPosition();
					int length = audioCapture.GetLength();

					// Builds the call by hand because position and length are passed as unquoted
					// numbers; callJSFunction(String) only queues the string.
					callJSFunction("javascript:updateRecorderControl('" + escapeJSString(ctrlId) + "', '" + escapeJSString(inputId) + "', '" + escapeJSString(status) + "', " + position + ", " + length + ")");

					// A length of 0 means nothing was recorded, and "-" then stands for the input
					// in place of a file path.
					if(audioCapture.GetLength() > 0){
						_fileMap.put(captureInfo.GetInputID(), captureInfo.GetTmpFilePath());
					} else {
						_fileMap.put(captureInfo.GetInputID(), "-"); // update FileMap synchronisieren
					}
				} else {
					// Thrown inside the posted Runnable, so it surfaces on the UI thread, not in
					// the caller.
					throw new IllegalArgumentException("CaptureInfo must be either AudioCaptureInfor or PictureCaptureInfo");
				}
			}
		});
	}

	private synchronized void persistDOM() {
		Log.i(LOG_TAG, "persistDOM");

		callJSFunction("persistDOM", null);
	}

	/**
	 * Each parameter is escaped and wrapped in double quotes; null parameters give an empty
	 * argument list. Example: name "UpdateCaptureButton" with {"b1", "x"} becomes
	 * javascript:UpdateCaptureButton("b1", "x").
	 */
	private synchronized void callJSFunction(String name, String[] parameters) {
		StringBuilder sb = new StringBuilder();

		sb.append("javascript:");
		sb.append(name);
		sb.append("(");

		if (parameters != null) {
			for (int i = 0; i < parameters.length; ++i) {
				if (i > 0) {
					sb.append(", ");
				}

				sb.append("\"");
				sb.append(escapeJSString(parameters[i]));
				sb.append("\"");
			}
		}

		sb.append(")");

		callJSFunction(sb.toString());
	}

	private static String escapeJSString(String value) {
		String text = String.valueOf(value);
		// The 16 extra chars leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(text.length() + 16);

		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);

			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%':
				case '<':
				case '>':
				case '\u2028':
				case '\u2029':
					sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
					break;
				default:
					if (c < 0x20) {
						sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}

		return sb.toString();
	}

	/**
	 * Calls are always queued first, so they run in order; before the page has finished they wait
	 * for onPageFinished to flush them.
	 */
	private synchronized void callJSFunction(String jsCall) {
		_pendingJSCalls.add(jsCall);

		if (_webViewClient.isPageFinished()) {
			callPendingJSCalls();
		}
	}

	/**
	 * Drains the queue in FIFO order; a failing loadUrl is logged and the remaining calls still
	 * run.
	 */
	private void callPendingJSCalls() {
		while (_pendingJSCalls.peek() != null) {
			try {
				getWebView().loadUrl(_pendingJSCalls.poll());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(LOG_TAG, "onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);

		if (_currentImageCapture != null) {
			Log.i(LOG_TAG, "_currentImageCapture is not null");

			String path = _currentImageCapture.GetTmpFilePath();

			if (resultCode == RESULT_OK) {
				Log.i(LOG_TAG, "RESULT_OK");

				if (data != null) {
					Uri dataUri = data.getData();

					path = FileHelper.getFilePathFromUri(this, dataUri);

					if (path == null) {
						Log.e(LOG_TAG, "File path for uri: " + dataUri + " could not be retrieved.");

						// Returns without notifying the page, so the capture button keeps its
						// previous status.
						return;
					}
				}

				// A file picked from elsewhere is copied to the tmp path; if the copy fails the
				// path is emptied, so the status below becomes "".
				if (!path.equalsIgnoreCase(_currentImageCapture.GetTmpFilePath())) {
					try {
						FileUtils.copyFile(new File(path), new File(_currentImageCapture.GetTmpFilePath()));
					} catch (IOException e) {
						e.printStackTrace();

						_currentImageCapture.SetTmpFilePath("");
					}
				}

				if (!_currentImageCapture.GetTmpFilePath().isEmpty()) {
					_currentImageCapture.SetStatus(MediaCaptureListener.STATUS_SELECTED);
				} else {
					_currentImageCapture.SetStatus("");
				}

				// Uses the same path as events raised from JavaScript, which posts the page update
				// to the handler.
				onMediaCaptureEvent(_currentImageCapture);
			}
		}
	}

	/**
	 * Looks the view up once and caches it for the later calls.
	 */
	protected WebView getWebView() {
		if (_webView == null) {
			_webView = findViewById(R.id.webView1); 
		}

		return _webView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreate");

		super.onCreate(savedInstanceState);

		Intent startIntent = getIntent();

		if (startIntent != null) {
			// finish() only schedules closing; the setup below still runs.
			CrnViewInfo viewInfo = startIntent.getExtras().getParcelable("info");

			if (viewInfo != null) {
				_currentCrnViewInfo = viewInfo;

				// Query initial verschicken
				_currentQuery = createStartQuery();

			} else {
				finish();
			}
		} else {
			finish();
		}

		try {
			// Failure to create the capture folder is only logged.
			FileUtils.forceMkdir(new File(CISGlobal.MEDIA_CAPTURE_FOLDER));
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN | 
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN | 
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Android requires requestWindowFeature before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.webview);

		AndroidBug5497Workaround.assistActivity(this);

		AudioRecorder.instance().setMediaCaptureListener(this);

		_webViewClient = new CISWebviewClient(this);

		getWebView().setWebViewClient(_webViewClient);
		// Returning true consumes the long click, so the WebView shows no text selection popup.
		getWebView().setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Log.i(LOG_TAG, "Long Click catched!");
				return true; // deaktiviert das Long-Click-Pop-Up
			};
		});

		WebSettings cisSettings = getWebView().getSettings();

		WebView.setWebContentsDebuggingEnabled(true);

		// Stores the WebView's default user agent before any other setting changes.
		ComputerInfo.setWebkitUserAgentString(cisSettings.getUserAgentString());

		cisSettings.setSaveFormData(false);
		cisSettings.setSupportZoom(true);
		cisSettings.setBuiltInZoomControls(true);
		cisSettings.setDisplayZoomControls(false);

		VersionHelper_19.EnableWebViewDebugging();

		cisSettings.setSavePassword(false);

		cisSettings.setGeolocationEnabled(true);

		cisSettings.setJavaScriptEnabled(true);
		cisSettings.setPluginState(WebSettings.PluginState.ON);
		cisSettings.setAllowFileAccess(true);
		cisSettings.setAllowContentAccess(true);

		VersionHelper_16.WebSettings_setAllowFileAccessFromFileURLs(cisSettings, true);
		VersionHelper_16.setAllowUniversalAccessFromFileURLs(cisSettings, true);
		VersionHelper_17.WebSettings_setMediaPlaybackRequiresUserGesture(cisSettings, false);

		cisSettings.setMinimumFontSize(1);
		cisSettings.setMinimumLogicalFontSize(1);
		cisSettings.setDefaultFontSize(12);
		cisSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		getWebView().setVerticalScrollBarEnabled(false);
		getWebView().setHorizontalScrollBarEnabled(false);
		getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);

		final Object handler = new JavaScriptHandler();
		// The handler object is exposed to page scripts as the global "CISrun".
		getWebView().addJavascriptInterface(handler, "CISrun");

		_webChromeClient = new CISWebChromeClient(this);
		getWebView().setWebChromeClient(_webChromeClient);

		// An empty DOM makes processRequest load the freshly generated page and discard captured
		// files.
		String currentDOM = "";

		// nur bei gespeicherter Instanz
		if (savedInstanceState != null) {
			// liste aus Captures wiederherstellen
			_currentImageCapture = (ImageCaptureInfo) savedInstanceState.getSerializable(CURRENT_CAPTURE_SERIALIZE_ID);
			// A missing map in the Bundle falls back to an empty one below.
			_fileMap = (HashMap<String, String>) savedInstanceState.getSerializable(FILEMAP_SERIALIZE_ID);

			if (_fileMap == null) {
				_fileMap = new HashMap<String, String>();
			}

			// The buffer is read once and deleted, so a later recreation cannot reuse a stale DOM;
			// a read failure leaves currentDOM empty.
			File domBuffer = new File(CISGlobal.DOMBUFFER_FILE);

			if (domBuffer.exists()) {
				try {
					currentDOM = FileUtils.readFileToString(domBuffer);
				} catch (IOException e) {
					e.printStackTrace();
				}

				domBuffer.delete();
			}
		}

		// Sends the start query, or after recreation the last query together with the saved DOM.
		processRequest(_currentQuery, currentDOM);
	}

	@Override
	protected void onStart() {
		Log.i(LOG_TAG, "onStart");

		super.onStart();

		// Rescheduling here resumes the timeout that onStop cancelled.
		restartPrjTimeout();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(LOG_TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);

		// the page writes its DOM to DOMBUFFER_FILE, which onCreate restores
		persistDOM();
		// Saved with the DOM so the page state and its captured files can be restored together in
		// onCreate.
		outState.putSerializable(FILEMAP_SERIALIZE_ID, _fileMap);
		outState.putSerializable(CURRENT_CAPTURE_SERIALIZE_ID, _currentImageCapture);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults);
	}

	@Override
	protected void onStop() {
		Log.i(LOG_TAG, "onStop");

		super.onStop();

		// Stops audio, location tracking and the timeout while the activity is not visible.
		AudioRecorder.instance().stop();

		App.instance().getLocationListener().stopTracking(this);

		cancelPrjTimeout();
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "Clearing the cache");
		// Cache clearing runs before super.onDestroy and the WebView is destroyed after it;
		// JNIWrapper.exit ends the native side last.
		getWebView().clearCache(true);

		super.onDestroy();

		getWebView().destroy();

		JNIWrapper.exit();
	}

	@Override
	public void onBackPressed() {

		// An open custom view is closed first. During an interview, two presses within 1000 ms
		// open the quit dialog: a press at t=5000 is stored, and a second at 5600 passes because
		// 5000 > 4600, while one at 6200 fails (5000 > 5200 is false) and only becomes the new
		// stored time.
		if (_webChromeClient.isCustomViewShowing()) {
			_webChromeClient.onHideCustomView();
		} else if (JNIWrapper.getInterviewStatus() == InterviewStatus.Interview) {
			long now = System.currentTimeMillis();

			if (_lastTimeBackPressed > now - 1000) {
				showQueryDialog(R.string.quit_running_interview, 
						new OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Cancels on the native side, then counts the interview as aborted
								// and deletes its restore file.
								processRequest("CMD=CANCEL", "");

								if (_currentCrnViewInfo != null){
									_currentCrnViewInfo.getCrnInfo().incrementStatusAbortedInterviews();
									_currentCrnViewInfo.getCrnInfo().deleteRestoreFile();
								}
							}
						}, null);
			} else {
				_lastTimeBackPressed = now;
			}
		} else {
			// Outside an interview the first press ends native processing and closes the activity.
			JNIWrapper.exit();

			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * CGI and MEDIACGI both carry the media provider URI, GRP and PRJ are URL-encoded as UTF-8 (a
	 * group "a b" becomes GRP=a+b), and LANGUAGE is appended as given, only when non-empty.
	 */
	private String createStartQuery() {
		StringBuilder query = new StringBuilder();

		try {
			String uri = CISMediaProvider.getURI(this);

			query.append("CGI=");
			query.append(uri);
			query.append("&MEDIACGI=");
			query.append(uri);
			query.append("&GRP=");
			query.append(URLEncoder.encode(_currentCrnViewInfo.getCrnInfo().getGroupname(), "UTF-8"));
			query.append("&PRJ=");
			query.append(URLEncoder.encode(_currentCrnViewInfo.getCrnInfo().getProjectname(), "UTF-8"));

			if (_currentCrnViewInfo.getLanguage() != null && _currentCrnViewInfo.getLanguage().isEmpty() == false) {
				query.append("&LANGUAGE=");
				query.append(_currentCrnViewInfo.getLanguage());
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 

		return query.toString();
	}

	/**
	 * The reference is cleared only when the dialog was still showing.
	 */
	private void dismissCurrentDialog() {
		if (_currentDialog != null && _currentDialog.isShowing()) {
			_currentDialog.dismiss();

			_currentDialog = null;
		}
	}

	private void showDialog(AlertDialog dialog) {
		dismissCurrentDialog();

		dialog.show();

		_currentDialog = dialog;
	}

	private void showQueryDialog(int msgId, OnClickListener yesListener, OnClickListener noListener) {
		showDialog(new AlertDialog.Builder(this).setMessage(msgId)
				.setPositiveButton(R.string.yes, yesListener)
				.setNegativeButton(R.string.no, noListener)
				.create());
	}

	/**
	 * The trailing slash lets processRequest strip full URLs down to their query part.
	 */
	private String getBaseUrl() {
		return CISMediaProvider.getURI(this) + "/";
	}

	/**
	 * All work runs on the UI thread in order: stop audio, close any dialog, drop the DOM buffer,
	 * run the native request, then load its page, show an error or finish. The onQuery* callbacks
	 * may run inside the native call.
	 */
	public void processRequest(final String query, final String sDOM) {
		_handler.post(new Runnable() {
			public void run() {
				AudioRecorder.instance().stop();

				dismissCurrentDialog();
				// Deleting the buffer first means a later onCreate never picks up a DOM from an
				// earlier page.
				FileUtils.deleteQuietly(new File(CISGlobal.DOMBUFFER_FILE));

				String baseUrl = getBaseUrl();

				// Links from the page may arrive as full URLs; for example getBaseUrl() + "X=1" is
				// stored as "X=1".
				if(query.startsWith(baseUrl)) {
					_currentQuery = query.substring(baseUrl.length());
				} else {
					_currentQuery = query;
				}

				String pageContent = JNIWrapper.processRequest(_currentQuery, _fileMap, CISWebViewActivity.this);

				// ohne gespeichertes DOM die erfassten Dateien verwerfen
				if (sDOM == null || sDOM.isEmpty()) {
					for (String filePath: _fileMap.values()) {
						new File(filePath).delete();
					}

					_fileMap.clear();
					_currentImageCapture = null;
				}

				// The message is the text between the first and second '#': "ERROR#Parse Error#x"
				// gives "Parse Error".
				if (pageContent.startsWith("ERROR#")) {
					String errorMsg = pageContent.split("#")[1];
					AlertDialog.Builder builder;

					// "Unable to allocate interview id" => query for the first time
					// "Parse Error" => query AFTER the first time
					if (errorMsg.contains("Unable to allocate interview id") || errorMsg.contains("Parse Error")) {
						builder = new AlertDialog.Builder(CISWebViewActivity.this);
						builder.setTitle(R.string.err_start_questionaire);
						builder.setMessage("The interview could not be started due to corrupted project data. This is usually resolved by updating the project.\n\nDetails: " + errorMsg);
						builder.setPositiveButton("Retry", new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Retry resends the same query without a saved DOM.
								processRequest(_currentQuery, "");
							}
						});
						builder.setNegativeButton(R.string.cancel, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}); 
					} else {
						builder = new AlertDialog.Builder(CISWebViewActivity.this);
						builder.setTitle(R.string.err_start_questionaire);
						builder.setMessage(errorMsg);
						builder.setPositiveButton(R.string.ok, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
					showDialog(builder.create());

					// Returning here skips the reset of _ignoreNextResponse below.
					return;
				} else {
					InterviewStatus status = JNIWrapper.getInterviewStatus();

					// Outside an interview (INVALID or Vorlauf) leftover capture files are
					// removed.
					if (status == InterviewStatus.INVALID || status == InterviewStatus.Vorlauf) {
						try {
							FileUtils.cleanDirectory(new File(CISGlobal.MEDIA_CAPTURE_FOLDER));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (status == InterviewStatus.INVALID) {
						finish();
					} else if (_ignoreNextResponse) {
						// do nothing
					} else {
						// Location permission is requested on every loaded response while the
						// project uses GPS; tracking starts only once it is granted.
						if (JNIWrapper.usesGPS()) {
							PermissionHelper.requestLocationPermission(CISWebViewActivity.this, new PermissionHelper.PermissionCallback() {
								@Override
								public void onPermissionGranted() {
									App.instance().getLocationListener().startTracking(CISWebViewActivity.this);
								}

								@Override
								public void onPermissionDenied() {
									Log.i(LOG_TAG, "Location permission denied - GPS functionality disabled");
								}
							});
						}

						if (status == InterviewStatus.Interview) {
							// The timeout applies only during an interview, in seconds; other
							// states set it to 0, so restartPrjTimeout just cancels the timer.
							_nPrjTimeout = JNIWrapper.getPrjTimeout();
							if (_nPrjTimeout > 0) {
								Log.i(LOG_TAG,String.format("PrjTimeout: %d seconds",_nPrjTimeout));
							}
						} else {
							_nPrjTimeout = 0; // disable it for out of interview now
						}

						// Timer reset
						restartPrjTimeout();

						String content = pageContent;

						// A saved DOM replaces the generated page, restoring what the user had
						// entered before recreation.
						if (sDOM != null && !sDOM.isEmpty()) {
							content = sDOM;
						}

						getWebView().loadDataWithBaseURL(getBaseUrl(), content, "text/html", "UTF-8", null);
					}

					_ignoreNextResponse = false;
				}
			} 
		});
	}

	/**
	 * Any earlier schedule is removed first, so only one timeout is ever pending; for example 300
	 * seconds posts the runnable with a 300000 ms delay.
	 */
	public void restartPrjTimeout() {
		_handler.removeCallbacks(_PrjTimeoutRunnable);
		if(_nPrjTimeout>0) {
			_handler.postDelayed(_PrjTimeoutRunnable, _nPrjTimeout * 1000);
		}
	}

	public void cancelPrjTimeout() {
		_handler.removeCallbacks(_PrjTimeoutRunnable);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch or key press pushes the timeout back.
		restartPrjTimeout();
	}

	// JScript - JAVA Handler
	public class JavaScriptHandler {
		/**
		 * Builds the file name from the native computer and interview numbers and the IDs parsed
		 * from inputId: computer 7, interview 42 and "Q12N3" give 000000007.000000042.0012.003.wav
		 * in the interview folder. The same input always maps to the same file, and a non-matching
		 * ID throws.
		 */
		private AudioCaptureInfo CreateAudioCaptureInfo(String ctrlId, String inputId)
		{
			int computerNo = JNIWrapper.getComputerNumber();
			int interviewNo = JNIWrapper.getInterviewNumber();

			final Matcher matcher = INPUT_PATTERN.matcher(inputId);

			if (!matcher.matches()) {
				throw new IllegalArgumentException("inputID does not match the excpected format");
			}

			int questionNo = Integer.parseInt(matcher.group(1));
			int branchNo = Integer.parseInt(matcher.group(2));

			// file name from computer, interview, question and branch number
			String fileName = String.format("%09d.%09d.%04d.%03d.wav", computerNo, interviewNo, questionNo, branchNo);

			File captureFile = new File(FilenameUtils.concat(_currentCrnViewInfo.getCrnInfo().getIntFolderPath(), fileName));

			return new AudioCaptureInfo(ctrlId, inputId, captureFile);
		}

		@JavascriptInterface
		public synchronized void CaptureMedia(String type, String inputID, String buttonID, String previewID) {
			Log.i(LOG_TAG, "CaptureData for input: " + inputID + " type: " + type);

			try {
				// Only the "image" type is handled; other types are ignored and any failure is
				// only logged.
				if (type.equals("image") == true) {
					// Kept in the field so onActivityResult can complete this capture.
					_currentImageCapture = new ImageCaptureInfo(inputID, buttonID, previewID);
					_currentImageCapture.capture(CISWebViewActivity.this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		@JavascriptInterface
		public synchronized void recordAudio(String ctrlId, String inputId, int position, int length) {
			AudioCaptureInfo audioCapture = CreateAudioCaptureInfo(ctrlId, inputId);
			audioCapture.record(CISWebViewActivity.this, position, length);
		}

		@JavascriptInterface
		public synchronized void playAudio(String ctrlId, String inputId, int position) {
			AudioCaptureInfo audioCapture = CreateAudioCaptureInfo(ctrlId, inputId);
			audioCapture.play(position);
		}

		@JavascriptInterface
		public synchronized void stopAudio() {
			AudioRecorder.instance().stop();
		}

		@JavascriptInterface
		public synchronized void resetAudio(String ctrlId, String inputId)
		{
			AudioCaptureInfo audioCapture = CreateAudioCaptureInfo(ctrlId, inputId);
			audioCapture.reset();
		}

		@JavascriptInterface
		public synchronized void persistDOM(String currentDOM) {
			try {
				FileUtils.writeStringToFile(new File(CISGlobal.DOMBUFFER_FILE), currentDOM, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows one row per restore file with its ID and comment.
	 */
	class ResumeListAdapter extends BaseAdapter implements ListAdapter {
		protected ArrayList<RstFile> _data;
		protected LayoutInflater _inflater = null;

		public ResumeListAdapter(ArrayList<RstFile> data) {
			_data = data;

			_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.resume_list_item, parent, false);
			}

			// Rows past the end of the data keep whatever text the inflated or reused view already
			// had.
			if (_data != null && _data.size() > position) {
				RstFile rstFile = _data.get(position);

				TextView rstID = convertView.findViewById(R.id.textViewRstID);
				rstID.setText(rstFile.getID());
				TextView rstComment = convertView.findViewById(R.id.textViewRstComment);
				rstComment.setText(rstFile.getComment());
			}

			return convertView;
		}

		public int getCount() {
			return (_data != null ? _data.size() : 0);
		}

		public Object getItem(int position) {
			return (_data.size() > position ? _data.get(position) : null);
		}

		/**
		 * Every row has ID 0; the click handler goes by position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}
	}

	@Override
	public boolean onUploadInterviewData() {
		if (CISXmlRpcManager.getInstance().isAvailable() && App.instance().isNetworkAccessible()) {
			CrnInfo currentCrnInfo = _currentCrnViewInfo.getCrnInfo();

			if (currentCrnInfo != null) {
				UploadConfig crnUploadConfiguration = currentCrnInfo.getUploadConfig();

				if (crnUploadConfiguration != null) {

					if (crnUploadConfiguration.getAutoUpload()) {
						CrnInfoVec crnInfoVec = new CrnInfoVec();
						crnInfoVec.add(currentCrnInfo);

						CISXmlRpcManager.getInstance().startUploadInterviewData(CISdroidActivity.getHandler(), crnInfoVec);

						// Upload wurde gestartet, daher true
						return true;
					}
				}
			}
		}

		// Upload nicht gestartet, daher false
		return false;
	}

	@Override
	public boolean onQueryInterrupt() {

		if (_interruptAccepted == false) {
			_ignoreNextResponse = true;

			_rstID = JNIWrapper.allocRstID();

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			final View layout = inflater.inflate(R.layout.interruptdialog, findViewById(R.id.layoutRoot));

			Builder builder = new Builder(this);
			builder.setView(layout);
			builder.setTitle(R.string.interrupt_running_interview);

			final TextView textView = layout.findViewById(R.id.restoreIDView);
			textView.setText(_rstID);

			builder.setPositiveButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_interruptAccepted = true;
				
					EditText text = layout.findViewById(R.id.editTextRstComment);
					_rstComment = text.getText().toString();
					
					processRequest(_currentQuery, "");
				}
			});

			// Cancel sends no request; the flag stays false, and the next query allocates a new
			// ID.
			builder.setNegativeButton(R.string.cancel, null);

			showDialog(builder.create());

			return false;
		} else {
			// set IDs
			JNIWrapper.setInfoVar(JNIWrapper.VAR_RSTID, _rstID);
			JNIWrapper.setInfoVar(JNIWrapper.VAR_RSTCOMMENT, _rstComment);
			
			_interruptAccepted = false;
			_rstID = "";
			_rstComment = "";

			return true;
		}
	}

	@Override
	public boolean onQueryAbort() {
		// Same two-pass pattern as onQueryInterrupt: the dialog's Yes sets the flag and resends
		// the query, and the second pass returns true.
		if (_abortAccepted == false) {
			_ignoreNextResponse = true;

			showQueryDialog(R.string.quit_running_interview, 
					new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							_abortAccepted = true;

							processRequest(_currentQuery, "");
						}
					}, null);

			return false;
		} else {
			_abortAccepted = false;

			return true;
		}
	}

	@Override
	public String onQueryResume() {
		// Returns "" while the list is shown; the second pass returns the chosen restore ID and
		// clears the flag.
		if (_resumeAccepted == false) {
			_ignoreNextResponse = true;

			ArrayList<RstFile> rstFiles = _currentCrnViewInfo.getCrnInfo().getRstFiles();
			AlertDialog dlg = createResumeDialog(rstFiles);

			showDialog(dlg);

			return "";
		} else {
			_resumeAccepted = false;

			return _resumeID;
		}
	}

	private AlertDialog createResumeDialog(final ArrayList<RstFile> rstFiles) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View    layout = inflater.inflate(R.layout.resumelistdialog, findViewById(R.id.resumeListDialogRoot));

		Builder builder = new Builder(this);
		builder.setView(layout);
		builder.setTitle(R.string.resume_interview);

		final AlertDialog dialog = builder.create();

		ListView resumeListView = layout.findViewById(R.id.rstList);

		ResumeListAdapter resumeListViewAdapter = new ResumeListAdapter(rstFiles);
		resumeListView.setAdapter(resumeListViewAdapter);
		resumeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_resumeAccepted = true;
				// The position indexes the same list the adapter displays.
				_resumeID = rstFiles.get(position).getID();

				// the chosen interview is resumed below, so the dismiss sends no empty request
				dialog.setOnDismissListener(null);
				dialog.dismiss();

				processRequest(_currentQuery, "");
			}
		});
		// Any other way of closing, such as the back key, sends an empty query to the native side.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				processRequest("", "");
			}
		});

		return dialog;
	}

	@Override
	public void reportLocation(Location location) {
		// Only logs the fix; Locale.ENGLISH keeps a decimal point in the numbers.
		Log.i(LOG_TAG, String.format(Locale.ENGLISH, "Long: %.3f Lat: %.3f Acc: %.3f", location.getLongitude(), location.getLatitude(), location.getAccuracy()));
	}

	public void onPageFinished()
	{
		// Runs the JavaScript calls that were queued while the page was still loading.
		callPendingJSCalls();
	}
}
