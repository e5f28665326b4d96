/*
 * A plain Dialog subclass with only a context constructor.
 */
package de.dalbeto.android.utils;

import android.app.Dialog;
import android.content.Context;

public class ProgressDialog extends Dialog {
	public ProgressDialog(Context context) {
		super(context);
	}
}
