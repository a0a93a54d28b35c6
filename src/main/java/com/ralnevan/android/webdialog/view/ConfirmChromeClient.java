package com.ralnevan.android.webdialog.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ralnevan.android.util.Logger;

/**
 * WebChromeClient implementation for the offerwall that is used to handle the onJsConfirm method.
 */
public final class ConfirmChromeClient extends WebChromeClient {
	/**
	 * Shows the JavaScript confirm as a native alert dialog when the web view belongs to an
	 * activity; otherwise leaves it to the default handling.
	 */
	@Override
	public final boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		Logger.debug("BaseWebChromeClient", "Handling onJsConfirm(" + url + ", " + message + ")");
		Activity activity = null;
		try {
			// A web view whose context is not an Activity cannot host the AlertDialog, so
			// activity stays null.
			activity = (Activity)view.getContext();
		} catch (ClassCastException e) {
			Logger.info("BaseWebChromeClient", "Cannot create custom JsConfirm dialog.", e);
		}
		boolean handled;
		if (activity == null) {
			// Returning false leaves the confirm to the WebView's default handling.
			handled = false;
		} else {
			new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					result.cancel();
				}
			}).create().show();
			// Returning true means this client owns the result; the two buttons call confirm or
			// cancel on it, and closing the dialog with back or a tap outside cancels it.
			handled = true;
		}
		return handled;
	}
}
