package de.dalbeto.android.cisrun;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: one external storage folder for the whole run (CISGlobal
 * keeps its paths once loaded), emptied for each test, and projects laid into it.
 */
public class Device {
	private static Path storage;

	public static File prepare() throws IOException {
		if (storage == null) {
			storage = Files.createTempDirectory("cis-storage");
		}
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("emulated");
		FileUtils.cleanDirectory(storage.toFile());
		File data = new File(CISGlobal.DATA_PATH);
		data.mkdirs();
		return data;
	}

	/**
	 * A project in the engine stand-in's CRN format; languages go into its .LNG file.
	 */
	public static CrnInfo installProject(String grp, String prj, String languages, String... crnLines) throws IOException {
		CrnInfo info = new CrnInfo(grp, prj, 1, 2);
		FileUtils.writeStringToFile(info.getCRNFile(), String.join("\n", crnLines) + "\n", StandardCharsets.UTF_8);
		if (languages != null) {
			FileUtils.writeStringToFile(info.getLanguagesConfigFile(), "Languages=" + languages + "\n", StandardCharsets.UTF_8);
		}
		return info;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
