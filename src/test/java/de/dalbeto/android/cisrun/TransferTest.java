/*
 * setUp builds a server folder, starts a SurveyServer on it at a free loopback port and points the
 * system property cis.xmlrpc.host.format at that server before the launcher activity starts. Each
 * transfer starts from the launcher's options menu: item 1 runs a project update behind a login
 * dialog, 2 runs an upload and 3 runs a manual CPI install. waitForTransfer then polls the manager
 * until it is available again, and the result is read from the latest dialog or toast. tearDown
 * stops the server, clears the property and deletes the server folder.
 */
package de.dalbeto.android.cisrun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ListView;

import de.dalbeto.android.cis.R;
import de.dalbeto.android.standin.SurveyServer;
import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;
import de.dalbeto.android.xmlrpc.ProjectUpdateClient;
import de.dalbeto.android.xmlrpc.ProjectUpdateInfo;
import de.dalbeto.android.xmlrpc.TransferInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Update, upload and CPI install through CISXmlRpcManager's workers as the launcher starts them,
 * against the survey server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private File _server;
	private SurveyServer _surveyServer;
	private CISdroidActivity _launcher;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		_server = Files.createTempDirectory("cis-server").toFile();
		// Server settings are the login (company ACME, user ann, password secret) and per-project
		// keys prefixed G/Poll., such as survey ID 3 and last interview number 41, which the
		// update copies into the project's configuration.
		FileUtils.writeStringToFile(new File(_server, "server.properties"), "company=ACME\nuser=ann\npassword=secret\n"
				+ "G/Poll.AutoUpload=1\nG/Poll.CISnetKey=k-poll\nG/Poll.SurveyID=3\nG/Poll.SurveyName=Poll survey\n"
				+ "G/Poll.Languages=de,en\nG/Poll.LastIntNr=41\n", StandardCharsets.UTF_8);
		// The 0001.0002 in the file name matches CrnInfo("G", "Poll", 1, 2) in the assertions.
		FileUtils.writeStringToFile(new File(_server, "Gruppen/G/Projekte/Poll/Poll.0001.0002.CRN"), "Your name?\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(_server, "INCLUDE/cis.js"), "var cis = 1;\n", StandardCharsets.UTF_8);
		// Port 0 lets the server take any free port, which getPort then reads back for the URL.
		_surveyServer = new SurveyServer(0, _server);
		System.setProperty("cis.xmlrpc.host.format", "http://127.0.0.1:" + _surveyServer.getPort() + "/L%d/xmlrpc/cisnet.php");
		_launcher = Robolectric.buildActivity(CISdroidActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		_surveyServer.shutdown();
		System.clearProperty("cis.xmlrpc.host.format");
		FileUtils.deleteQuietly(_server);
	}

	private void waitForTransfer() throws InterruptedException {
		// Polls every 50 ms for at most 400 rounds, 20 seconds in all; on timeout the loop ends
		// without failing, and the assertions then report the missing result.
		for (int i = 0; i < 400 && !CISXmlRpcManager.getInstance().isAvailable(); i++) {
			Thread.sleep(50);
		}
		Device.idle();
	}

	private String resultMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void update(String licensee, String password) throws InterruptedException {
		// Menu item 1 opens the login dialog; company and user are always the server's values, so
		// only licensee and password vary between tests.
		shadowOf(_launcher).clickMenuItem(1);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.editLicensee)).setText(licensee);
		((EditText) login.findViewById(R.id.editCompany)).setText("ACME");
		((EditText) login.findViewById(R.id.editUser)).setText("ann");
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		waitForTransfer();
	}

	/**
	 * Installs Poll without a language file and writes an upload configuration for licensee 7; the
	 * server knows survey ID 3 but not 99.
	 */
	private CrnInfo localPoll(int surveyId) throws Exception {
		CrnInfo info = Device.installProject("G", "Poll", null, "Your name?");
		FileUtils.writeStringToFile(info.getUploadConfigFile(), "Licensee=7\nCISnetKey=k-poll\nSurveyID=" + surveyId + "\nSurveyName=Poll survey\n",
				StandardCharsets.UTF_8);
		return info;
	}

	@Test
	public void updateInstallsServedProjectOnFreshDevice() throws Exception {
		update("7", "secret");

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_complete), resultMessage());
		CrnInfo poll = new CrnInfo("G", "Poll", 1, 2);
		assertTrue(poll.getCRNFile().isFile());
		assertTrue(poll.getCPIFile().isFile());
		// The configuration comes from the served G/Poll. keys, with the customer taken from the
		// licensee typed at login, 7, and AutoUpload=1 read as true.
		assertTrue(poll.getUploadConfig().isValid());
		assertEquals("k-poll", poll.getUploadConfig().getCISnetKey());
		assertEquals(7, poll.getUploadConfig().getCustomer());
		assertTrue(poll.getUploadConfig().getAutoUpload());
		assertEquals("de,en", poll.getLanguageConfig(true).getLanguages());
		// The interview counter file holds the served LastIntNr of 41, padded to nine digits.
		assertEquals("000000041", FileUtils.readFileToString(poll.getINTFile(), StandardCharsets.UTF_8));
		assertTrue(new File(CISGlobal.CIS_HTMLINCLUDE_PATH, "cis.js").isFile());
		// There are two rows, one for de and one for en.
		assertEquals(2, ((ListView) _launcher.findViewById(R.id.projectList)).getAdapter().getCount());
	}

	@Test
	public void droppedProjectWithoutDataIsDeleted() throws Exception {
		CrnInfo dropped = Device.installProject("G", "Old", null, "Gone?");
		// Old has an upload configuration for the same licensee but is not served and holds no
		// interview data, so the update removes its folder.
		FileUtils.writeStringToFile(dropped.getUploadConfigFile(), "Licensee=7\n", StandardCharsets.UTF_8);
		update("7", "secret");
		assertFalse(new File(dropped.getProjectFolderPath()).exists());
		assertTrue(new CrnInfo("G", "Poll", 1, 2).getCRNFile().isFile());
	}

	@Test
	public void emptyPasswordIsReported() throws Exception {
		update("7", "");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_error_missing_login_parameters), resultMessage());
	}

	@Test
	public void clientErrorsGiveFaultOrUnknownError() throws Exception {
		// The client is used directly with a progress that has a null handler; the server's fault
		// text reaches getStatusMessage unchanged.
		TransferInfo fault = new ProjectUpdateClient(7, "ACME", "ann", "wrong", null).updateProjects(new ProgressInfo(null, true));
		assertEquals(TransferInfo.Status.XMLRPC_FAULT, fault.getStatus());
		assertEquals("Wrong company, user or password", fault.getStatusMessage());

		// Port 9 on loopback points at a closed port, so the call fails without an XML-RPC fault
		// and gives UNDEFINED_ERROR with the generic unknown-error text.
		System.setProperty("cis.xmlrpc.host.format", "http://127.0.0.1:9/L%d/xmlrpc/cisnet.php");
		TransferInfo closed = new ProjectUpdateClient(7, "ACME", "ann", "secret", null).updateProjects(new ProgressInfo(null, true));
		assertEquals(TransferInfo.Status.UNDEFINED_ERROR, closed.getStatus());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_error_unknown), closed.getStatusMessage());
	}

	@Test
	public void uploadSendsInterviewFilesAndDeletesThem() throws Exception {
		CrnInfo info = localPoll(3);
		File upload = new File(info.getUploadFolderPath());
		File num = new File(upload, "000000005_000000042_20261212101500.Poll.NUM");
		File alp = new File(upload, "000000005_000000042_20261212101500.Poll.ALP");
		File media = new File(upload, "000000005.000000042.0001.001.jpg");
		FileUtils.writeStringToFile(num, "Q1=Ann\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(alp, "alp\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(media, "jpeg\n", StandardCharsets.UTF_8);

		// Menu item 2 uploads, and its result comes as a toast, not a dialog.
		shadowOf(_launcher).clickMenuItem(2);
		waitForTransfer();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_complete), ShadowToast.getTextOfLatestToast());
		// The server stores the NUM and ALP files under Uploads/G/Poll/1 as 1.NUM and 2.ALP, and
		// stores media files under their own names.
		File kept = new File(_server, "Uploads/G/Poll/1");
		assertEquals("Q1=Ann\n", FileUtils.readFileToString(new File(kept, "1.NUM"), StandardCharsets.UTF_8));
		assertEquals("alp\n", FileUtils.readFileToString(new File(kept, "2.ALP"), StandardCharsets.UTF_8));
		assertTrue(new File(kept, media.getName()).isFile());
		// After a complete upload, all three local files are gone.
		assertFalse(num.exists() || alp.exists() || media.exists());
	}

	@Test
	public void serverFaultStopsUploadAndKeepsFiles() throws Exception {
		// Survey 99 is unknown to the server, and its fault text reaches the toast; the NUM file
		// stays and the server creates no Uploads folder.
		CrnInfo info = localPoll(99);
		File num = new File(info.getUploadFolderPath(), "000000005_000000042_20261212101500.Poll.NUM");
		FileUtils.writeStringToFile(num, "Q1=Ann\n", StandardCharsets.UTF_8);

		shadowOf(_launcher).clickMenuItem(2);
		waitForTransfer();

		assertEquals("Unknown survey 99", ShadowToast.getTextOfLatestToast());
		assertTrue(num.exists());
		assertFalse(new File(_server, "Uploads").exists());
	}

	@Test
	public void refusedImportKeepsInterviewFiles() throws Exception {
		CrnInfo info = localPoll(3);
		File num = new File(info.getUploadFolderPath(), "000000005_000000042_20261212101500.Poll.NUM");
		// The server's import refuses an empty NUM file, which shows as the generic unknown error
		// with the file kept.
		FileUtils.writeStringToFile(num, "", StandardCharsets.UTF_8);

		shadowOf(_launcher).clickMenuItem(2);
		waitForTransfer();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_error_unknown), ShadowToast.getTextOfLatestToast());
		assertTrue(num.exists());
		assertFalse(new File(_server, "Uploads").exists());
	}

	@Test
	public void resultAndProgressSurviveParcelling() throws Exception {
		TransferInfo result = new TransferInfo();
		result.setStatusMessage("done");
		result.addMissingProject(new ProjectUpdateInfo(new File("Poll.CPI")));
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(result, 0);
		parcel.writeParcelable(new ProgressInfo(null, true), 0);
		// Both objects go into one parcel, and resetting the position to 0 lets them be read back
		// in the order they were written.
		parcel.setDataPosition(0);

		TransferInfo read = parcel.readParcelable(getClass().getClassLoader());
		assertEquals("done", read.getStatusMessage());
		assertEquals("Poll.CPI", read.getMissingProjects().get(0).toString());
		// The second read gets the ProgressInfo, whose dismiss-manually flag of true must survive
		// parcelling.
		assertTrue(((ProgressInfo) parcel.readParcelable(getClass().getClassLoader())).getDismissManually());
		parcel.recycle();
	}

	@Test
	public void manualInstallTakesCpiFilesAndRefusesOthers() throws Exception {
		File install = new File(CISGlobal.CIS_MANUAL_CPI_INSTALL_PATH);
		// The CPI is a zip of the server's Poll project folder, with entries under
		// Gruppen/G/Projekte/Poll/.
		FileUtils.writeByteArrayToFile(new File(install, "Poll.CPI"),
				SurveyServer.zip(new File(_server, "Gruppen/G/Projekte/Poll"), "Gruppen/G/Projekte/Poll/"));
		shadowOf(_launcher).clickMenuItem(3);
		waitForTransfer();

		CrnInfo poll = new CrnInfo("G", "Poll", 1, 2);
		assertTrue(poll.getCRNFile().isFile());
		// A manual install starts the interview counter at zero, unlike the update, which took the
		// server's 41.
		assertEquals("000000000", FileUtils.readFileToString(poll.getINTFile(), StandardCharsets.UTF_8));

		// a failed file stops the run, so it comes alone: the folder's order is the file system's
		FileUtils.writeStringToFile(new File(install, "Bad.CPI"), "no zip", StandardCharsets.UTF_8);
		shadowOf(_launcher).clickMenuItem(3);
		waitForTransfer();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.transfer_error_wrong_cpi_format), resultMessage());
		// Installed and refused files alike are removed, which leaves the folder empty.
		assertEquals(0, install.list().length);
	}
}
