package com.ralnevan.android.webdialog.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnevan.android.ui.BaseDashboardView;
import com.ralnevan.android.util.Logger;

/**
 * This View represents the custom View needed for the WebDialog's view.  It extends
 * the BaseDashboardView class and adds a footer to be displayed.
 */
public class DashboardView extends BaseDashboardView {
	private LinearLayout progressView;
	private ImageButton backButton;
	private ImageButton reloadButton;
	private ImageButton backToGameButton;
	private WebView webView;
	private RelativeLayout container;
	private View footer;
	BackToGameListener listener;

	/**
	 * Interface for the view, allowing for the delegate pattern of listeners.
	 */
	public interface BackToGameListener {
		public abstract void onBackToGame();
	}

	/**
	 * Constructor for the class.  Builds the view by inflating the dashboard layout,
	 * adding the web view to its holder and wiring the footer buttons.
	 */
	public DashboardView(Context context) {
		super(context);
		this.webView = new DashboardWebView(context);
		// A transparent web view lets the translucent dialog theme show through.
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API level 11, so older versions skip the software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout and ids are looked up by name at run time, so the host app must ship
		// resources with these names. getIdentifier returns 0 when a name is missing.
		int layoutId = context.getResources().getIdentifier("ralnevan_dashboard", "layout", context.getPackageName());
		this.container = ((RelativeLayout)inflater.inflate(layoutId, null));
		int webViewHolderId = context.getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", context.getPackageName());
		LinearLayout webViewHolder = (LinearLayout)this.container.findViewById(webViewHolderId);
		// Without the holder the web view is never added, and none of its content is visible.
		if (webViewHolder != null) webViewHolder.addView(this.webView);
		else Logger.warn("DashboardView", "Webview holder is null!!");
		this.footer = this.container.findViewById(findIdentifier(context, "ralnevan_dashboard_footer"));
		this.backToGameButton = findButton(findIdentifier(context, "ralnevan_footer_back_to_game"));
		this.reloadButton = findButton(findIdentifier(context, "ralnevan_footer_reload"));
		this.backButton = findButton(findIdentifier(context, "ralnevan_footer_back"));
		// Back starts disabled because a fresh web view has no history; setBackEnabled turns it
		// on.
		this.backButton.setEnabled(false);
		
		ImageView gameIconImageView = (ImageView)this.container.findViewById(findIdentifier(context, "ralnevan_footer_back_to_game_icon"));
		gameIconImageView.setImageDrawable(context.getPackageManager().getApplicationIcon(context.getApplicationInfo()));
		
		this.progressView = ((LinearLayout)this.container.findViewById(findIdentifier(context, "ralnevan_dashboard_progress_view")));
		hideProgress();
		// The footer is shown when the visibility listener reports false and removed from layout
		// when it reports true.
		setVisibilityListener(new VisibilityListener(){
			@Override
			public final void onVisibilityChanged(boolean squeezed) {
				if (squeezed != true){
					if (footer != null) footer.setVisibility(View.VISIBLE);
				} else {
					if (footer != null) footer.setVisibility(View.GONE);
				}
			}
		});
		addView(this.container);
		if (backToGameButton != null) {
			backToGameButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public final void onClick(View v) {
					// With no listener set, the button does nothing.
					if (listener != null) listener.onBackToGame();
				}
			});
		}
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					// Going back only when history exists makes the click a no-op on the first
					// page.
					if (webView.canGoBack()) webView.goBack();
				}
			});
		}
		if (reloadButton != null) {
			reloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public final void onClick(View v) {
					reload();
				}
			});
		}
	}

	/**
	 * Sets the listener property.
	 * @param listener the calling class's listener property
	 */
	public final void setListener(BackToGameListener listener) {
		this.listener = listener;
	}

	/**
	 * Instructs the webView to perform the reload action.
	 */
	public void reload() {
		this.webView.reload();
	}

	/**
	 * Sets the progress bar visible to the user.
	 */
	public final void showProgress() {
		if (this.progressView != null) this.progressView.setVisibility(VISIBLE);
	}

	/**
	 * Hides the progress bar from the user.
	 */
	public final void hideProgress() {
		// INVISIBLE keeps the progress view's space in the layout, unlike GONE.
		if (this.progressView != null) this.progressView.setVisibility(INVISIBLE);
	}

	/**
	 * Button finder for the accurate ImageButon for the ID passed in.
	 * @param id the ID of the button we need to load a reference to
	 * @return the fully loaded reference to the button or null
	 */
	private ImageButton findButton(int id) {
		return (ImageButton)this.container.findViewById(id);
	}

	/**
	 * Finder for ID's for the view's objects of type id to be found.
	 * @param context the activity caller
	 * @param name the string label for the object we are looking for
	 * @return the int value of the ID of the item we are needing
	 */
	private static int findIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/**
	 * Setting the back button enabled for when there is a back action available in the webview's
	 * history.
	 * @param enabled whether to enable or disable the backbutton
	 */
	public final void setBackEnabled(boolean enabled) {
		this.backButton.setEnabled(enabled);
	}

	/**
	 * Returns the webView that the WebDialog will use to display content to the user.
	 * @return the view's webview
	 */
	public final WebView getWebView() {
		return this.webView;
	}

	/**
	 * Perform dispatching of relevant events to the WebView for it to handle.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only a KEYCODE_BACK key-down is consumed here, and only while the view is shown and the
		// web view has history. Everything else, including back on the first page, goes to the
		// default dispatch, so the dialog can still close.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if ((isShown()) && (this.webView.canGoBack())) {
					this.webView.goBack();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Picks the dialog's theme depending on whether the parent activity is fullscreen.
	 * @return an int corresponding to the theme of the dialog
	 */
	public static int getDialogTheme(Context context) {
		Activity activity = null;
		// The fullscreen theme is the default. It is kept when the context is not an Activity or
		// the activity has no window.
		int theme=android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		try {
			activity = (Activity)context;
		} catch (ClassCastException e) {
			Logger.warn("DashboardView", "Received context is not a activity.", e);
			return theme;
		}
		if (activity.getWindow() == null) {
			Logger.warn("DashboardView", "Parent activity is not visible.");
		} else {
			// When FLAG_FULLSCREEN is clear, the dialog uses the translucent no-title theme without
			// fullscreen.
			boolean fullscreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
			if (fullscreen == true) {
				Logger.debug("DashboardView", "The parent of Dialog is fullscreen.");
			} else {
				Logger.debug("DashboardView", "The parent of Dialog is not fullscreen.");
				theme=android.R.style.Theme_Translucent_NoTitleBar;
			}
		}
		return theme;
	}
}
