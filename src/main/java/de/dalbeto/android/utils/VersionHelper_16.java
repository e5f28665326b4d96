/*
 * Static pass-throughs to WebSettings switches controlling what pages loaded from file URLs may
 * access.
 */
package de.dalbeto.android.utils;

import android.webkit.WebSettings;

public class VersionHelper_16 {
	public static void setAllowUniversalAccessFromFileURLs(WebSettings settings, boolean flag) {
		settings.setAllowUniversalAccessFromFileURLs(flag);
	}

	public static void WebSettings_setAllowFileAccessFromFileURLs(WebSettings settings, boolean flag) {
		settings.setAllowFileAccessFromFileURLs(flag);
	}
}
