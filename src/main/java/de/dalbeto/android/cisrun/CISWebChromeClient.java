/*
 * WebChromeClient for the web view activity. It shows HTML5 fullscreen custom views by wrapping
 * them in a touch-absorbing container laid over the window's decor view. The show methods store
 * the view, its callback and the current requested orientation; onHideCustomView uses and clears
 * that state and restores the orientation. It also forwards page console messages to the log.
 */
package de.dalbeto.android.cisrun;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

public class CISWebChromeClient extends WebChromeClient
{
	/**
	 * Held weakly so the client does not keep the activity alive. The show and hide methods
	 * dereference getActivity() directly, so they require the activity to still exist.
	 */
	WeakReference<CISWebViewActivity> _activity = null;

	public CISWebChromeClient(CISWebViewActivity activity)
	{
		_activity = new WeakReference<>(activity);
	}

	public CISWebViewActivity getActivity()
	{
		if (_activity == null) {
			return null;
		}

		return _activity.get();
	}

	protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	protected View _customView;
	protected FrameLayout _contentView;
	protected FrameLayout _fullscreenContainer;
	protected WebChromeClient.CustomViewCallback _customViewCallback;
	protected int _originalOrientation;

	static class FullscreenHolder extends FrameLayout {

		public FullscreenHolder(Context ctx) {
			super(ctx);
		}

		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			// Touches the custom view leaves unhandled are consumed here, so they do not fall
			// through to the web content under the overlay.
			return true;
		}

	}

	@Override
	public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {

		// Only one custom view at a time: a second request is declined at once through its own
		// callback, and the first stays shown.
		if (_customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
		_fullscreenContainer = new FullscreenHolder(getActivity());
		_fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
		decor.addView(_fullscreenContainer, COVER_SCREEN_PARAMS);

		_customView = view;
		_customViewCallback = callback;

		// Only this overload changes orientation; onHideCustomView restores the one before it.
		_originalOrientation = getActivity().getRequestedOrientation();
		getActivity().setRequestedOrientation(requestedOrientation);

	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {

		if (_customView != null) {
			callback.onCustomViewHidden();
			return;
		}

		FrameLayout decor = (FrameLayout)getActivity().getWindow().getDecorView();
		_fullscreenContainer = new FullscreenHolder(getActivity());
		_fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
		decor.addView(_fullscreenContainer, COVER_SCREEN_PARAMS);

		_customView = view;
		_customViewCallback = callback;
		// This overload leaves the orientation unchanged but still records it, so the restore in
		// onHideCustomView sets the same value back.
		_originalOrientation = getActivity().getRequestedOrientation();

	}

	@Override
	public void onHideCustomView() {

		// A hide with nothing shown is ignored.
		if (_customView == null)
			return;

		FrameLayout decor = (FrameLayout) getActivity().getWindow().getDecorView();
		// The overlay is removed and the state cleared before the orientation is restored and the
		// WebView is told the view is gone.
		decor.removeView(_fullscreenContainer);
		_fullscreenContainer = null;
		_customView = null;
		getActivity().setRequestedOrientation(_originalOrientation);
		_customViewCallback.onCustomViewHidden();
	}

	public boolean isCustomViewShowing()
	{
		return (_customView != null);
	}

	@Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		return super.onJsAlert(view, url, message, result);
	}
	
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage)
	{
	     // Logs source, line and message under one tag, then lets the default handling run.
	     Log.d("WebViewConsole", consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " - " + consoleMessage.message());
	     return super.onConsoleMessage(consoleMessage);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		Log.i("WebChromeClient", "openFileChooser");
	}
	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )
	{
		Log.i("WebChromeClient", "openFileChooser");
	}
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		Log.i("WebChromeClient", "openFileChooser");
	}
			

}
