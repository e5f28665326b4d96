/*
 * Static bridge between Java and the native CISdroid library, which initLib must load before the
 * guarded calls do anything. processRequest registers an interrupt handler, refills the native
 * file map and returns the native response as a string. The static on* methods forward to
 * whichever handler the most recent processRequest registered. getConfigData builds default INI
 * text from app paths and the computer number, and queryDeviceProperty reports device and display
 * facts as strings.
 */
package de.dalbeto.android.cisrun;

import android.location.Location;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.utils.ComputerInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class JNIWrapper {
	public static final String VAR_GRPNAME = "GrpName";
	public static final String VAR_PRJNAME = "PrjName";
	public static final String VAR_RSTID = "RstID";
	public static final String VAR_RSTCOMMENT = "RstComment";

	/**
	 * Section and key names that getConfigData writes into the INI text.
	 */
	public static final String CFG_SEC_GLOBAL = "GLOBAL";
	public static final String CFG_SEC_PROJECT = "PROJECT";
	public static final String CFG_SEC_HTML = "HTML";

	public static final String CFG_GLOBAL_HOME = "HOME";
	public static final String CFG_GLOBAL_TEMP = "TEMP";

	public static final String CFG_PROJECT_COMPNR = "COMPNR";
	public static final String CFG_PROJECT_CISID = "CISID";
	public static final String CFG_PROJECT_RANDOM = "RANDOM";
	public static final String CFG_PROJECT_LOG2FILE = "LOG2FILE";
	public static final String CFG_PROJECT_SCREEN2FILE = "SCREEN2FILE";
	public static final String CFG_PROJECT_LANGUAGE = "LANGUAGE";
	public static final String CFG_PROJECT_MODE = "MODE";
	public static final String CFG_PROJECT_ALIGN = "ALIGN";
	public static final String CFG_PROJECT_START_SCREEN = "START_SCREEN";
	public static final String CFG_PROJECT_RANKING_SUBMIT = "RANKING_SUBMIT";
	public static final String CFG_PROJECT_DEFAULT_HEADER = "DEFAULT_HEADER";
	public static final String CFG_PROJECT_OVERRIDE_AUTO_NEXT = "OVERRIDE_AUTO_NEXT";
	public static final String CFG_PROJECT_AUTO_NEXT = "AUTO_NEXT";
	public static final String CFG_PROJECT_TESTBOX = "TESTBOX";
	public static final String CFG_PROJECT_NEXT_BUTTON_FIRST = "NEXT_BUTTON_FIRST";
	public static final String CFG_PROJECT_FOCUS_FIRST_ELEM = "FOCUS_FIRST_ELEM";

	public static final String CFG_HTML_BASEFONT = "BASEFONT";
	public static final String CFG_HTML_DOCTYPE = "DOCTYPE";

	/**
	 * Boolean settings in the INI text are written as these two strings rather than Java booleans.
	 */
	public static final String CFG_CONST_TRUE = "TRUE";
	public static final String CFG_CONST_FALSE = "FALSE";

	/**
	 * Order matters: the native status integer is used as an ordinal, so 0 maps to INVALID, 1 to
	 * Vorlauf and 2 to Interview; reordering changes that mapping.
	 */
	enum InterviewStatus {
		INVALID, Vorlauf, Interview
	};

	/**
	 * Held weakly so the wrapper does not keep a handler alive; each processRequest replaces it,
	 * and once it is collected the callbacks fall back to false or "".
	 */
	private static WeakReference<JNIInterruptHandler> _interruptHandler;

	/**
	 * Set only by initLib; exit, saveCurrentRST, cancelInterview, abandonInterview and the two
	 * number getters check it.
	 */
	private static boolean s_LibCISdroidLoaded = false;

	private native static byte[] JNIProcessRequest(String request);

	private native static void JNISaveCurrentRST();

	private native static void JNICancelInterview();

	private native static void JNIAbandonInterview();

	private native static int JNIGetComputerNumber();

	private native static int JNIGetInterviewNumber();

	private native static String JNIGetInfoVar(String varName);

	private native static void JNISetInfoVar(String varName, String value);

	private native static String JNIReadRstComment(String rstID);

	private native static String JNIAllocRstID();

	private native static boolean JNIUsesGPS();

	private native static String JNIGetRunVersion();

	private native static void JNIExit();

	private native static void JNIFileMapAdd(String fileName, String fileType);

	private native static void JNIFileMapClear();

	private native static int JNIGetInterviewStatus();

	private native static int JNIGetPrjTimeout();

	/**
	 * Loads the library at most once; later calls see the flag and do nothing.
	 */
	public static void initLib() {
		if (s_LibCISdroidLoaded == false) {
			System.loadLibrary("CISdroid");
			s_LibCISdroidLoaded = true;
		}
	}

	/**
	 * Like the three methods below, this silently does nothing before initLib has run.
	 */
	public static void exit() {
		if (s_LibCISdroidLoaded) {
			JNIExit();
		}
	}

	public static void saveCurrentRST() {
		if (s_LibCISdroidLoaded)
			JNISaveCurrentRST();
	}

	public static void cancelInterview() {
		if (s_LibCISdroidLoaded)
			JNICancelInterview();
	}

	public static void abandonInterview() {
		if (s_LibCISdroidLoaded)
			JNIAbandonInterview();
	}

	/**
	 * The handler is stored before the native call so callbacks made during that call reach it.
	 * The file map is cleared first so entries from an earlier request never carry over, and a
	 * null or empty map leaves it empty. The returned bytes are decoded with the platform default
	 * charset.
	 */
	public static String processRequest(String request, HashMap<String, String> fileMap,
			JNIInterruptHandler interruptHandler) {
		_interruptHandler = new WeakReference<JNIInterruptHandler>(interruptHandler);

		JNIFileMapClear();

		if (fileMap != null && fileMap.size() > 0) {
			for (Map.Entry<String, String> me : fileMap.entrySet()) {
				JNIFileMapAdd(me.getKey(), me.getValue());
			}
		}

		String ret = new String(JNIProcessRequest(request));

		// Debug builds overwrite output.html in TEMP_PATH with each response; a write failure is
		// only printed and does not change the returned string.
		if (CISGlobal.isDebugBuild()) {
			try (BufferedOutputStream ostr = new BufferedOutputStream(new FileOutputStream(FilenameUtils.concat(
						CISGlobal.TEMP_PATH, "output.html")))) {
				ostr.write(ret.getBytes(), 0, ret.getBytes().length);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Any out-of-range status becomes INVALID, e.g. 2 gives Interview while -1 or 5 gives INVALID,
	 * because ArrayIndexOutOfBoundsException is caught as IndexOutOfBoundsException.
	 */
	public static InterviewStatus getInterviewStatus() {
		try {
			return InterviewStatus.values()[JNIGetInterviewStatus()];
		} catch (IndexOutOfBoundsException ex) {
			return InterviewStatus.INVALID;
		}
	}

	/**
	 * Callers get either a positive number or an exception: IllegalStateException before initLib,
	 * IllegalArgumentException when the native side returns 0 or less.
	 */
	public static int getComputerNumber() {
		int nr = 0;

		if (!s_LibCISdroidLoaded) {
			throw new IllegalStateException("CISdroid Library not loaded");
		}

		nr = JNIGetComputerNumber();

		if (nr <= 0) {
			throw new IllegalArgumentException("Computer number must be greater 0");
		}

		return nr;
	}

	/**
	 * Same contract as getComputerNumber, applied to the interview number.
	 */
	public static int getInterviewNumber() {
		int nr = 0;

		if (!s_LibCISdroidLoaded) {
			throw new IllegalStateException("CISdroid Library not loaded");
		}

		nr = JNIGetInterviewNumber();

		if (nr <= 0) {
			throw new IllegalArgumentException("Interview number must be greater 0");
		}

		return nr;
	}

	public static String getInfoVar(String varName) {
		return JNIGetInfoVar(varName);
	}

	public static void setInfoVar(String varName, String value) {
		JNISetInfoVar(varName, value);
	}

	public static String readRstComment(String rstID) {
		return JNIReadRstComment(rstID);
	}

	public static String allocRstID() {
		return JNIAllocRstID();
	}

	public static boolean usesGPS() {
		return JNIUsesGPS();
	}

	public static String getRunVersion() {
		return JNIGetRunVersion();
	}

	/**
	 * Unlike getRunVersion, this comes from ComputerInfo, not from the native library.
	 */
	public static String getAppVersion() {
		return ComputerInfo.getVersion();
	}

	public static int getPrjTimeout() {
		return JNIGetPrjTimeout();
	}

	/**
	 * Writes three sections: GLOBAL with the data and temp paths, PROJECT with the computer number
	 * from ComputerInfo plus fixed defaults (CISID and RANDOM 0, file logging off, LAYOUT mode,
	 * centered), and HTML with basefont and doctype tags. The result is the INI text from
	 * toString.
	 */
	public static String getConfigData() {
		INIFile iniFile = new INIFile((String) null);

		iniFile.addSection(CFG_SEC_GLOBAL);

		iniFile.setStringProperty(CFG_SEC_GLOBAL, CFG_GLOBAL_HOME, CISGlobal.DATA_PATH);
		iniFile.setStringProperty(CFG_SEC_GLOBAL, CFG_GLOBAL_TEMP, CISGlobal.TEMP_PATH);

		iniFile.addSection(CFG_SEC_PROJECT);

		iniFile.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_COMPNR, ComputerInfo.getComputerNumber());
		iniFile.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_CISID, 0);
		iniFile.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_RANDOM, 0);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_LOG2FILE, CFG_CONST_FALSE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_SCREEN2FILE, CFG_CONST_FALSE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_LANGUAGE, "");
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_MODE, "LAYOUT");
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_ALIGN, "CENTER");
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_START_SCREEN, CFG_CONST_TRUE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_RANKING_SUBMIT, CFG_CONST_TRUE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_DEFAULT_HEADER, CFG_CONST_TRUE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_OVERRIDE_AUTO_NEXT, CFG_CONST_FALSE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_AUTO_NEXT, CFG_CONST_FALSE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_TESTBOX, "0,0,90,90");
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_NEXT_BUTTON_FIRST, CFG_CONST_FALSE);
		iniFile.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_FOCUS_FIRST_ELEM, CFG_CONST_FALSE);

		iniFile.addSection(CFG_SEC_HTML);

		iniFile.setStringProperty(CFG_SEC_HTML, CFG_HTML_BASEFONT,
				"<basefont face=\"Verdana,Arial,Helvetica,sans-serif\" size=\"-1\" color=\"black\">");

		iniFile.setStringProperty(CFG_SEC_HTML, CFG_HTML_DOCTYPE,
				"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");

		return iniFile.toString();
	}

	/**
	 * The constant order defines the integers queryDeviceProperty(int) accepts, from 0 for
	 * ProductInfo_DeviceOsVersion to 7 for Display_PhysicalScreenHeight.
	 */
	enum DevicePropertyName {
		ProductInfo_DeviceOsVersion, ProductInfo_DeviceOsVersionNo, ProductInfo_MobileBrowserVersion, ProductInfo_MobileBrowserUserAgentString,

		Display_ResolutionWidth, Display_ResolutionHeight, Display_PhysicalScreenWidth, Display_PhysicalScreenHeight
	};

	/**
	 * Accepts 0 to 7; for example 4 resolves to Display_ResolutionWidth, while 8 or -1 throws
	 * before any lookup.
	 */
	public static String queryDeviceProperty(int DevicePropertyNameIndex) {
		if (DevicePropertyNameIndex < 0 || DevicePropertyNameIndex >= DevicePropertyName.values().length) {
			throw new IllegalArgumentException("Ordinal number " + DevicePropertyNameIndex
					+ " correspondends not to a known DevicePropertyName");
		}

		return queryDeviceProperty(DevicePropertyName.values()[DevicePropertyNameIndex]);
	}

	/**
	 * Every result is a string, and numbers are formatted with Locale.US so the digits do not
	 * depend on the device locale.
	 */
	public static String queryDeviceProperty(DevicePropertyName name) {
		switch (name) {
		case ProductInfo_DeviceOsVersion:
			return ComputerInfo.getOsVersion();
		case ProductInfo_DeviceOsVersionNo:
			return String.format(Locale.US, "%d", ComputerInfo.getOSVersionNumber());
		case ProductInfo_MobileBrowserVersion:
			return ComputerInfo.getWebkitVersion();
		case ProductInfo_MobileBrowserUserAgentString:
			return ComputerInfo.getWebkitUserAgentString();

		case Display_ResolutionWidth:
			return String.format(Locale.US, "%d", ComputerInfo.getDisplayWidthPixel());
		case Display_ResolutionHeight:
			return String.format(Locale.US, "%d", ComputerInfo.getDisplayHeightPixel());
		case Display_PhysicalScreenWidth:
			// Inches become whole millimetres by multiplying by 25.4 and truncating, e.g. 2.5
			// inches gives 63.5 and then 63.
			return String.format(Locale.US, "%d", (int) (ComputerInfo.getDisplayWidthInch() * 25.4));
		case Display_PhysicalScreenHeight:
			return String.format(Locale.US, "%d", (int) (ComputerInfo.getDisplayHeightInch() * 25.4));
		}

		// Reached only if a constant has no case above; each of the eight constants currently has
		// one.
		throw new IllegalArgumentException("DevicePropertyName: " + name.name() + " is not handled");
	}

	/**
	 * Supplied with each processRequest call and reached through the static on* methods.
	 */
	public interface JNIInterruptHandler {
		boolean onUploadInterviewData();

		boolean onQueryInterrupt();

		boolean onQueryAbort();

		String onQueryResume();

	}

	public static boolean onUploadInterviewData() {
		// Callback for the native side; the handler is looked up once, so it can't be collected
		// between the check and the call.
		final JNIInterruptHandler handler = _interruptHandler.get();
		return handler == null ? false : handler.onUploadInterviewData();
	}

	/**
	 * Returns false when no handler is reachable, the same fallback as onUploadInterviewData and
	 * onQueryAbort.
	 */
	public static boolean onQueryInterrupt() {
		final JNIInterruptHandler handler = _interruptHandler.get();
		return handler == null ? false : handler.onQueryInterrupt();
	}

	public static boolean onQueryAbort() {
		final JNIInterruptHandler handler = _interruptHandler.get();
		return handler == null ? false : handler.onQueryAbort();
	}

	/**
	 * With no reachable handler, the resume answer is an empty string rather than null.
	 */
	public static String onQueryResume() {
		final JNIInterruptHandler handler = _interruptHandler.get();
		return handler == null ? "" : handler.onQueryResume();
	}

	/**
	 * The location comes from the app-wide listener held by App, not from native code.
	 */
	public static Location queryCurrentLocation() {
		return App.instance().getLocationListener().getLocation();
	}

	public static String utf8StringToLower(String someString) {
		return someString.toLowerCase();
	}

	public static String utf8StringToUpper(String someString) {
		return someString.toUpperCase();
	}
}
