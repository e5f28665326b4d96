/*
 * WebView subclass that only provides the layout-inflation constructor.
 */
package de.dalbeto.android.cisrun;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CISWebView extends WebView
{
	public CISWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
