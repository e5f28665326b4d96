/*
 * Robolectric tests of the launcher activity CISdroidActivity. Each test starts from one installed
 * project, group Group and project Survey with languages de and en. startLauncher builds and sets
 * up the activity and returns its project list; the tests reach the activity again through that
 * list's context. The tests check one row per language and the interview start that a row click
 * sends, a cancelled storage request, deletion after a long press, and how a transfer worker's
 * final message replaces the progress dialog.
 */
package de.dalbeto.android.cisrun;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.ListView;

import de.dalbeto.android.utils.PermissionHelper;
import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;
import de.dalbeto.android.xmlrpc.TransferInfo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	private CrnInfo _project;

	@Before
	public void setUp() throws Exception {
		Device.prepare();
		// The two languages in "de,en" give the two list rows that the first test counts.
		_project = Device.installProject("Group", "Survey", "de,en", "Your name?");
	}

	private ListView startLauncher() {
		// setup() takes the activity through create, start and resume before the list is looked
		// up.
		CISdroidActivity activity = Robolectric.buildActivity(CISdroidActivity.class).setup().get();
		Device.idle();
		return (ListView) activity.findViewById(de.dalbeto.android.cis.R.id.projectList);
	}

	@Test
	public void listsEachLanguageAndStartsTheInterview() {
		ListView list = startLauncher();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 belongs to the second language, en, which is also the language the click on row 1
		// must pass on.
		assertEquals("Group, Survey, en, 1.2", list.getAdapter().getItem(1));

		shadowOf(list).performItemClick(1);
		Intent started = shadowOf((CISdroidActivity) list.getContext()).getNextStartedActivity();
		assertEquals(CISWebViewActivity.class.getName(), started.getComponent().getClassName());
		// The extra "info" holds a CrnViewInfo, whose project must equal the one installed in
		// setUp.
		CrnViewInfo info = started.getParcelableExtra("info");
		assertEquals(_project, info.getCrnInfo());
		assertEquals("en", info.getLanguage());
	}

	@Test
	public void cancelledStorageRequestLeavesNoCallback() {
		Application app = RuntimeEnvironment.getApplication();
		// Setting the all-files access op to MODE_IGNORED makes the launcher ask for storage
		// access with a dialog, and that dialog's negative button cancels the request.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_IGNORED);
		ListView list = startLauncher();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();

		assertEquals(0, list.getAdapter().getCount());
		// After the cancel, handling the request code must give false, so no callback is left
		// waiting for a result.
		assertFalse(PermissionHelper.handleActivityResult((CISdroidActivity) list.getContext(), PermissionHelper.REQUEST_MANAGE_EXTERNAL_STORAGE));
	}

	@Test
	public void longPressDeletesTheProjectWhenConfirmed() {
		ListView list = startLauncher();
		// The listener is called directly with a null view, so it must work from the position
		// alone; position 0 is the first language row of the only project.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();

		assertFalse(new File(_project.getProjectFolderPath()).exists());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void finalTransferMessageClosesProgressAndShowsStatus() {
		startLauncher();
		CISXmlRpcManager manager = CISXmlRpcManager.getInstance();
		// The progress posts to the activity's handler, so its dialog shows only after idling.
		ProgressInfo progress = new ProgressInfo(CISdroidActivity.getHandler(), true);
		progress.setTitle("Working");
		Device.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// An anonymous ManualInstallCPIWorker whose work does no transfer and only sets the status
		// message on the worker's own _transInfo.
		CISXmlRpcManager.NetWorker worker = manager.new ManualInstallCPIWorker(CISdroidActivity.getHandler(), progress) {
			@Override
			public TransferInfo work() {
				_transInfo.setStatusMessage("All done");
				return _transInfo;
			}
		};
		// work and finish run on the test thread in the order a worker thread would call them; the
		// result dialog and the closed progress appear only after idling.
		worker.work();
		worker.finish();
		Device.idle();

		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(result);
		assertEquals("All done", shadowOf(result).getMessage().toString());
		// The first dialog shown is the progress dialog, which must now be closed.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
	}
}
