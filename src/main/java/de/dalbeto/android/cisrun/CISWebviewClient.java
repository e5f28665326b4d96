/*
 * Hands all link navigation from the WebView to the activity's processRequest instead of loading
 * it. When a URL looks like an input-only submission, it first appends W=1. It also tracks whether
 * a page has finished loading and notifies the activity when one does.
 */
package de.dalbeto.android.cisrun;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class CISWebviewClient extends WebViewClient
{
	private static final String LOG_TAG = "CISWebviewClient";

	WeakReference<CISWebViewActivity> _activity = null;
	private boolean _pageFinished = false;

	public CISWebviewClient(CISWebViewActivity activity) {
		_activity = new WeakReference<CISWebViewActivity>(activity);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.i(LOG_TAG, "shouldOverrideUrlLoading: " + url);

		CISWebViewActivity act = this._activity.get();

		if (act != null) {
			// Check if auto-submit is needed and add Next button parameter if necessary
			if (shouldAutoSubmit(url)) {
				Log.i(LOG_TAG, "Auto-submit detected, adding Next button parameter");
				String modifiedUrl = addNextButtonParameter(url);
				Log.i(LOG_TAG, "Modified query: " + modifiedUrl);
				act.processRequest(modifiedUrl, "");
			} else {
				act.processRequest(url, "");
			}
		}

		// Returning true means the WebView never loads the URL itself; if the activity is gone,
		// the navigation is dropped.
		return true;
	}

	private boolean shouldAutoSubmit(String url) {
		if (url == null) return false;

		// Plain substring tests anywhere in the URL. For example "?N1=5" gives true and becomes
		// "?N1=5&W=1", while "?N1=5&T=2" gives false and is passed on unchanged.
		boolean hasInput = url.contains("N1=");
		boolean hasNextButton = url.contains("W=");
		boolean hasHomeButton = url.contains("E=");
		boolean hasCallButtons = url.contains("T=") || url.contains("Z="); // Call buttons

		// Auto-submit only if: has input, no W button (next), no E button (home), no call buttons
		return hasInput && !hasNextButton && !hasHomeButton && !hasCallButtons;
	}

	private String addNextButtonParameter(String url) {
		// Add W=1 parameter to simulate Next button click
		if (url == null) return url;

		if (url.contains("?")) {
			return url + "&W=1";
		} else {
			return url + "?W=1";
		}
	}

	public boolean isPageFinished()
	{
		return this._pageFinished;
	}

	@Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.i(LOG_TAG, "onPageStarted");
		super.onPageStarted(view, url, favicon);
		// Reset on every start, so isPageFinished is false until the matching onPageFinished.
		this._pageFinished = false;
    }

	@Override
    public void onPageFinished(WebView view, String url)
	{
		Log.i(LOG_TAG, "onPageFinished");
		super.onPageFinished(view, url);
		this._pageFinished = true;

		CISWebViewActivity act = this._activity.get();

		if (act != null) {
			act.onPageFinished();
		}
	}
}
