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
	public final boolean onJsConfirm(WebView paramWebView, String paramString1, String paramString2, final JsResult paramJsResult) {
		Logger.debug("BaseWebChromeClient", "Handling onJsConfirm(" + paramString1 + ", " + paramString2 + ")");
		Activity localActivity = null;
		try {
			// A web view whose context is not an Activity cannot host the AlertDialog, so
			// localActivity stays null.
			localActivity = (Activity)paramWebView.getContext();
		} catch (ClassCastException paramActivity) {
			Logger.info("BaseWebChromeClient", "Cannot create custom JsConfirm dialog.", paramActivity);
		}
		boolean result;
		if (localActivity == null) {
			// Returning false leaves the confirm to the WebView's default handling.
			result = false;
		} else {
			new AlertDialog.Builder(localActivity).setMessage(paramString2).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
					paramJsResult.confirm();
				}
			}).setNegativeButton(17039360, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
					paramJsResult.cancel();
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface paramDialogInterface) {
					paramJsResult.cancel();
				}
			}).create().show();
			// Returning true means this client owns the result; the two buttons call confirm or
			// cancel on it, and closing the dialog with back or a tap outside cancels it.
			result = true;
		}
		return result;
	}
}
