package de.dalbeto.android.standin;

import android.app.AppOpsManager;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.dalbeto.android.cisrun.CISdroidActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, its host here; a runner kept out of the test run that asserts
 * nothing. It copies a data folder (property cis.data, by default stubs/sample) into the device's
 * CIS folder, allows all-files access as the user would in Settings, creates App and the launcher
 * through their lifecycle, prints the texts on the screen and writes a screenshot (property
 * cis.screenshot, by default target/launcher.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		File storage = Files.createTempDirectory("cis-device").toFile();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("emulated");
		FileUtils.copyDirectory(new File(System.getProperty("cis.data", "stubs/sample")), new File(storage, "CIS"));

		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ALLOWED);

		CISdroidActivity launcher = Robolectric.buildActivity(CISdroidActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View screen = launcher.getWindow().getDecorView();
		printTexts(screen);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File(System.getProperty("cis.screenshot", "target/launcher.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("Screen: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
