/*
 * Static wrappers for two API 19 calls: reading a document ID from a documents-provider URI, and
 * enabling WebView content debugging.
 */
package de.dalbeto.android.utils;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.webkit.WebView;

public class VersionHelper_19 {
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static String DocumentsContract_getDocumentId(Uri uri) {
		return DocumentsContract.getDocumentId(uri);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void EnableWebViewDebugging() {
		WebView.setWebContentsDebuggingEnabled(true);
	}
}
