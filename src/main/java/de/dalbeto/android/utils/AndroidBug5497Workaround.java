package de.dalbeto.android.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window the soft keyboard does not resize the content, so it covers the
 * focused input. This sizes the content to the visible frame on every layout.
 */
public class AndroidBug5497Workaround {

	public static void assistActivity(Activity activity) {
		new AndroidBug5497Workaround(activity);
	}

	private final View _childOfContent;
	private int _usableHeightPrevious;

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		_childOfContent = content.getChildAt(0);
		_childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				possiblyResizeChildOfContent();
			}
		});
	}

	private void possiblyResizeChildOfContent() {
		Rect r = new Rect();
		_childOfContent.getWindowVisibleDisplayFrame(r);
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != _usableHeightPrevious) {
			ViewGroup.LayoutParams params = _childOfContent.getLayoutParams();
			params.height = usableHeightNow;
			_childOfContent.requestLayout();
			_usableHeightPrevious = usableHeightNow;
		}
	}
}
