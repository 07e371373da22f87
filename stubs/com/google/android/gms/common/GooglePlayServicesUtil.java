// Stand-in for the Play services client library (not served here): the error dialog is a plain
// dialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Games sign-in error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
