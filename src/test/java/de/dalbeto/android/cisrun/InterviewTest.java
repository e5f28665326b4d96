package de.dalbeto.android.cisrun;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import de.dalbeto.android.capturing.AudioRecorder;
import de.dalbeto.android.cis.R;
import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.utils.PermissionHelper;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Interviews from a launcher row through CISWebViewActivity and the engine stand-in; the test
 * plays the user's, the page's and the device's part.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewTest {
	private Application _app;
	private ActivityController<CISWebViewActivity> _controller;
	private CISWebViewActivity _activity;

	@Before
	public void setUp() throws IOException {
		Device.prepare();
		_app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("cis.xmlrpc.host.format");
	}

	private Intent intentFor(CrnInfo info) {
		return new Intent(_app, CISWebViewActivity.class).putExtra("info", new CrnViewInfo(info, ""));
	}

	private void start(CrnInfo info) {
		_controller = Robolectric.buildActivity(CISWebViewActivity.class, intentFor(info)).setup();
		_activity = _controller.get();
		Device.idle();
	}

	private WebView web() {
		return _activity.getWebView();
	}

	private String page() {
		return shadowOf(web()).getLastLoadDataWithBaseURL().data;
	}

	/** A link or form submit in the page, relative to its base URL. */
	private void navigate(String relative) {
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), CISMediaProvider.getURI(_activity) + "/" + relative);
		Device.idle();
	}

	private CISWebViewActivity.JavaScriptHandler page_js() {
		return (CISWebViewActivity.JavaScriptHandler) shadowOf(web()).getJavascriptInterface("CISrun");
	}

	private void grant(String permission, int requestCode) {
		shadowOf(_app).grantPermissions(permission);
		_activity.onRequestPermissionsResult(requestCode, new String[] { permission }, new int[] { PackageManager.PERMISSION_GRANTED });
		Device.idle();
	}

	private static File[] uploadFiles(CrnInfo info, String suffix) {
		File[] files = new File(info.getUploadFolderPath()).listFiles((dir, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	@Test
	public void answersEndInNumFileAndAskForAutoUpload() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "Your name?", "Your town?");
		FileUtils.writeStringToFile(info.getUploadConfigFile(),
				"Licensee=7\nAutoUpload=1\nCISnetKey=key\nSurveyID=3\nSurveyName=Poll\n", StandardCharsets.UTF_8);
		System.setProperty("cis.xmlrpc.host.format", "http://127.0.0.1:9/L%d/xmlrpc/cisnet.php");
		Robolectric.buildActivity(CISdroidActivity.class).setup();
		start(info);
		assertTrue(page().contains("?CMD=START"));

		navigate("?CMD=START");
		assertTrue(page().contains("Question 1 of 2: Your name?"));
		// auto-submit: the client adds W=1
		navigate("?N1=Ann");
		assertTrue(page().contains("Question 2 of 2"));

		// a fullscreen custom view is closed by back, the interview goes on
		WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
		chrome.onShowCustomView(new View(_activity), () -> { });
		_activity.onBackPressed();
		assertFalse(((CISWebChromeClient) chrome).isCustomViewShowing());

		navigate("?N1=Bonn&W=Next");
		assertTrue(page().contains("has ended"));
		File[] num = uploadFiles(info, ".Poll.NUM");
		assertEquals(1, num.length);
		assertEquals("Q1=Ann\nQ2=Bonn\n", FileUtils.readFileToString(num[0], StandardCharsets.UTF_8));

		// AutoUpload is on: the upload was started (the closed port lets it fail)
		for (int i = 0; i < 100 && !CISXmlRpcManager.getInstance().isAvailable(); i++) {
			Thread.sleep(50);
		}
		Device.idle();
		assertEquals(_app.getString(R.string.transfer_error_unknown), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void interruptWithCommentThenResumeFromList() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "One?", "Two?");
		start(info);
		navigate("?CMD=START");
		navigate("?N1=first&W=Next");

		navigate("?CMD=INTERRUPT");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextRstComment)).setText("call back at 5");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(page().contains("interrupted"));
		assertEquals(1, info.getRstFiles().size());
		assertEquals("call back at 5", info.getRstFiles().get(0).getComment());

		navigate("?CMD=RESUME");
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rstList);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		Device.idle();
		assertTrue(page().contains("Question 2 of 2"));

		navigate("?N1=second&W=Next");
		assertEquals(1, uploadFiles(info, ".NUM").length);
		assertEquals(0, info.getRstFiles().size());
	}

	@Test
	public void abortAndCancelRaiseAbortedCounters() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "One?");
		start(info);
		navigate("?CMD=START");
		navigate("?CMD=ABORT");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(page().contains("?CMD=START"));

		navigate("?CMD=START");
		assertTrue(info.hasRestoreFile());
		_activity.onBackPressed();
		_activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();

		assertTrue(page().contains("?CMD=START"));
		assertFalse(info.hasRestoreFile());
		INIFile status = new INIFile(new File(info.getIntFolderPath(), CISGlobal.INTERVIEW_STATUS_FILE));
		assertEquals(Integer.valueOf(1), status.getIntegerProperty("OVERALL", "ABORTED"));
		assertEquals(Integer.valueOf(1), status.getIntegerProperty("TODAY", "ABORTED"));
		assertEquals(0, uploadFiles(info, ".NUM").length);
	}

	@Test
	public void projectTimeoutEndsIdleInterview() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "#TIMEOUT=30", "One?");
		start(info);
		navigate("?CMD=START");
		ShadowLooper.idleMainLooper(29, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(page().contains("Question 1"));
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(page().contains("?CMD=START"));
		assertFalse(info.hasRestoreFile());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoIsScaledShownAndHandedToEngine() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "PHOTO Your house");
		start(info);
		navigate("?CMD=START");
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new android.content.pm.ActivityInfo();
		cameraApp.activityInfo.packageName = "camera";
		cameraApp.activityInfo.name = "Camera";
		shadowOf(_app.getPackageManager()).addResolveInfoForIntent(camera, cameraApp);

		page_js().CaptureMedia("image", "Q1N1", "B1", "P1");
		grant(Manifest.permission.CAMERA, PermissionHelper.REQUEST_CAMERA_PERMISSION);
		Intent chooser = shadowOf(_activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		File picked = new File(CISGlobal.DATA_PATH, "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Device.idle();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(CISGlobal.MEDIA_CAPTURE_FOLDER, "Q1N1.jpg").getPath(), bounds);
		assertEquals(1024, bounds.outWidth);
		assertEquals(512, bounds.outHeight);
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "");
		assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("javascript:UpdatePreviewImage(\"P1\", \"data:image/jpeg;base64,"));

		navigate("?N1=photo&W=Next");
		String media = String.format("%09d.%09d.0001.001.jpg", JNIWrapper.getComputerNumber(), 1);
		assertTrue(new File(info.getUploadFolderPath(), media).isFile());
	}

	@Test
	public void photoNeedsPermissionAndAnApp() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "PHOTO Your house");
		start(info);
		navigate("?CMD=START");

		// with neither a camera nor a picker app there is nothing to offer
		page_js().CaptureMedia("image", "Q1N1", "B1", "P1");
		grant(Manifest.permission.CAMERA, PermissionHelper.REQUEST_CAMERA_PERMISSION);
		for (ShadowActivity.IntentForResult started; (started = shadowOf(_activity).getNextStartedActivityForResult()) != null;) {
			assertNotEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		}

		// an interrupted permission request, answered with empty arrays, grants nothing
		shadowOf(_app).denyPermissions(Manifest.permission.CAMERA);
		page_js().CaptureMedia("image", "Q1N1", "B1", "P1");
		_activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CAMERA_PERMISSION, new String[0], new int[0]);
		Device.idle();
		assertEquals("Camera permission is required to take photos", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The microphone: a tone at 8000 samples a second. Once holdAt samples are read, reads wait
	 * for release.
	 */
	private static class Tone implements ShadowAudioRecord.AudioRecordSource {
		private final int _holdAt;
		private final CountDownLatch _release = new CountDownLatch(1);
		private int _sample;

		Tone(int holdAt) {
			_holdAt = holdAt;
		}

		@Override
		public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
			try {
				if (_sample >= _holdAt) {
					_release.await();
				}
				ByteBuffer buffer = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
				while (buffer.remaining() >= 2) {
					buffer.putShort((short) (8000 * Math.sin(_sample++ * 2 * Math.PI * 440 / 8000)));
				}
				Thread.sleep(sizeInBytes / 16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return sizeInBytes;
		}
	}

	@Test
	public void recordingAgainAfterItsMaximumLengthStartsAfresh() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "AUDIO Say something");
		start(info);
		navigate("?CMD=START");
		Tone tone = new Tone(9000);
		ShadowAudioRecord.setSource(tone);

		page_js().recordAudio("A1", "Q1N1", 0, 1);
		grant(Manifest.permission.RECORD_AUDIO, PermissionHelper.REQUEST_AUDIO_PERMISSION);
		for (int i = 0; i < 100 && AudioRecorder.instance().isRecording(); i++) {
			Thread.sleep(50);
		}
		// the first recording's reader is still in a read when the second recording starts
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			tone._release.countDown();
		}).start();
		page_js().recordAudio("A1", "Q1N1", 0, 0);
		Thread.sleep(1500);
		page_js().stopAudio();
		Device.idle();

		assertEquals(1, AudioRecorder.instance().calculateGSMFileSeconds(new File(CISGlobal.MEDIA_CAPTURE_FOLDER, "Q1N1.wav").length()));
	}

	@Test
	public void audioIsRecordedAsGsmWavPlayedAndReset() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "AUDIO Say something");
		start(info);
		navigate("?CMD=START");
		ShadowAudioRecord.setSource(new Tone(Integer.MAX_VALUE));

		page_js().recordAudio("A1", "Q1N1", 0, 0);
		grant(Manifest.permission.RECORD_AUDIO, PermissionHelper.REQUEST_AUDIO_PERMISSION);
		Thread.sleep(1300);
		page_js().stopAudio();
		Device.idle();

		File wav = new File(CISGlobal.MEDIA_CAPTURE_FOLDER, "Q1N1.wav");
		byte[] header = new byte[60];
		try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
			file.readFully(header);
		}
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
		assertEquals("WAVE", new String(header, 8, 4, StandardCharsets.US_ASCII));
		assertEquals(0x31, h.getShort(20));
		assertEquals(wav.length() - 8, h.getInt(4));
		assertEquals(wav.length() - 60, h.getInt(56));
		assertEquals(0, (wav.length() - 60) % 65);
		assertTrue(wav.length() >= 60 + 1625);

		page_js().playAudio("A1", "Q1N1", 0);
		Thread.sleep(300);
		page_js().stopAudio();
		Device.idle();

		page_js().resetAudio("A1", "Q1N1");
		Device.idle();
		assertFalse(wav.exists());
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "");
		assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("javascript:updateRecorderControl('A1', 'Q1N1', 'idle', 0, 0)"));
	}

	@Test
	public void pageIsKeptAcrossRecreation() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "One?");
		start(info);
		navigate("?CMD=START");
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "");

		Bundle state = new Bundle();
		_controller.pause().stop().saveInstanceState(state);
		assertEquals("javascript:persistDOM()", shadowOf(web()).getLastLoadedUrl());
		page_js().persistDOM("<html><body>typed: Ann</body></html>");
		_controller.destroy();

		start(info, state);
		assertEquals("<html><body>typed: Ann</body></html>", page());
		assertFalse(new File(CISGlobal.DOMBUFFER_FILE).exists());
		assertTrue(info.hasRestoreFile());
	}

	private void start(CrnInfo info, Bundle state) {
		_controller = Robolectric.buildActivity(CISWebViewActivity.class, intentFor(info)).setup(state);
		_activity = _controller.get();
		Device.idle();
	}

	@Test
	public void gpsProjectTracksOnceLocationIsAllowed() throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "#GPS", "One?");
		start(info);
		grant(Manifest.permission.ACCESS_FINE_LOCATION, PermissionHelper.REQUEST_LOCATION_PERMISSION);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(50.5);
		fix.setLongitude(7.25);
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		Device.idle();

		assertNotNull(JNIWrapper.queryCurrentLocation());
		navigate("");
		assertTrue(page().contains("Location: 50.5,7.25"));
	}

	@Test
	public void unknownProjectShowsErrorAndCloses() throws Exception {
		start(new CrnInfo("G", "Missing", 1, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unknown project G/Missing", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(_activity.isFinishing());
	}

	@Test
	public void engineCallbacks() throws Exception {
		String config = JNIWrapper.getConfigData();
		assertTrue(config.contains("HOME=" + CISGlobal.DATA_PATH + "\n"));
		assertTrue(config.contains("TEMP=" + CISGlobal.TEMP_PATH + "\n"));
		int compNr = Integer.parseInt(config.replaceAll("(?s).*COMPNR=([0-9]+).*", "$1"));
		assertTrue(compNr > 0);
		assertTrue(JNIWrapper.getConfigData().contains("COMPNR=" + compNr + "\n"));

		assertEquals(Integer.toString(_app.getResources().getDisplayMetrics().widthPixels), JNIWrapper.queryDeviceProperty(4));
		try {
			JNIWrapper.queryDeviceProperty(8);
			throw new AssertionError("index 8 accepted");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("straße", JNIWrapper.utf8StringToLower("STRAßE"));
		assertEquals("ÄBC", JNIWrapper.utf8StringToUpper("äbc"));
	}
}
