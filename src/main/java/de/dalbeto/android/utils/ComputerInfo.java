package de.dalbeto.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * What the engine and the server learn about this device.
 */
public class ComputerInfo {

	private static final Pattern WEBKIT_PATTERN = Pattern.compile("AppleWebKit/([0-9.]+)");

	private static String _webkitUserAgentString = "";

	public static void setWebkitUserAgentString(String userAgent) {
		_webkitUserAgentString = userAgent == null ? "" : userAgent;
	}

	public static String getWebkitUserAgentString() {
		return _webkitUserAgentString;
	}

	public static String getWebkitVersion() {
		Matcher m = WEBKIT_PATTERN.matcher(_webkitUserAgentString);
		return m.find() ? m.group(1) : "";
	}

	public static String getVersion() {
		Context ctx = CISdroidActivity.getAppContext();
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Read from CIS/Ini/CompNr; when that file is missing or holds no number above 0, a number of
	 * up to nine digits is made and kept there.
	 */
	public static synchronized int getComputerNumber() {
		File file = new File(FilenameUtils.concat(CISGlobal.INI_PATH, CISGlobal.COMPUTERNO_FILE_NAME));
		try {
			if (file.isFile()) {
				int nr = Integer.parseInt(FileUtils.readFileToString(file, "UTF-8").trim());
				if (nr > 0) {
					return nr;
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		int nr = new Random().nextInt(999999999) + 1;
		try {
			FileUtils.writeStringToFile(file, Integer.toString(nr), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nr;
	}

	public static String getOsName() {
		return "Android";
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getOSVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	private static DisplayMetrics getDisplayMetrics() {
		return CISdroidActivity.getAppContext().getResources().getDisplayMetrics();
	}

	public static int getDisplayWidthPixel() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeightPixel() {
		return getDisplayMetrics().heightPixels;
	}

	public static double getDisplayWidthInch() {
		return getDisplayMetrics().widthPixels / (double) getDisplayMetrics().xdpi;
	}

	public static double getDisplayHeightInch() {
		return getDisplayMetrics().heightPixels / (double) getDisplayMetrics().ydpi;
	}
}
