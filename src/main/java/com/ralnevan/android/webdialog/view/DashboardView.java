package com.ralnevan.android.webdialog.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
	public DashboardView(Context paramContext) {
		super(paramContext);
		this.webView = new DashboardWebView(paramContext);
		// Background color 0 makes the web view transparent, so the translucent dialog theme shows
		// through.
		this.webView.setBackgroundColor(0);
		// setLayerType exists only from API level 11, so older versions skip the software layer.
		if (Build.VERSION.SDK_INT >= 11) this.webView.setLayerType(1, null);
		LayoutInflater localLayoutInflater = LayoutInflater.from(paramContext);
		// The layout and ids are looked up by name at run time, so the host app must ship
		// resources with these names. getIdentifier returns 0 when a name is missing.
		int layoutId = paramContext.getResources().getIdentifier("ralnevan_dashboard", "layout", paramContext.getPackageName());
		this.container = ((RelativeLayout)localLayoutInflater.inflate(layoutId, null));
		int webViewHolderId = paramContext.getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", paramContext.getPackageName());
		LinearLayout localLinearLayout = (LinearLayout)this.container.findViewById(webViewHolderId);
		// Without the holder the web view is never added, and none of its content is visible.
		if (localLinearLayout != null) localLinearLayout.addView(this.webView);
		else Logger.warn("DashboardView", "Webview holder is null!!");
		this.footer = this.container.findViewById(findIdentifier(paramContext, "ralnevan_dashboard_footer"));
		this.backToGameButton = findButton(findIdentifier(paramContext, "ralnevan_footer_back_to_game"));
		this.reloadButton = findButton(findIdentifier(paramContext, "ralnevan_footer_reload"));
		this.backButton = findButton(findIdentifier(paramContext, "ralnevan_footer_back"));
		// Back starts disabled because a fresh web view has no history; setBackEnabled turns it
		// on.
		this.backButton.setEnabled(false);
		
		ImageView gameIconImageView = (ImageView)this.container.findViewById(findIdentifier(paramContext, "ralnevan_footer_back_to_game_icon"));
		gameIconImageView.setImageDrawable(paramContext.getPackageManager().getApplicationIcon(paramContext.getApplicationInfo()));
		
		this.progressView = ((LinearLayout)this.container.findViewById(findIdentifier(paramContext, "ralnevan_dashboard_progress_view")));
		hideProgress();
		// The footer is shown when the visibility listener reports false and removed from layout
		// when it reports true.
		setVisibilityListener(new VisibilityListener(){
			@Override
			public final void onVisibilityChanged(boolean paramBoolean) {
				if (paramBoolean != true){
					if (footer != null) footer.setVisibility(0);
				} else {
					if (footer != null) footer.setVisibility(8);
				}
			}
		});
		addView(this.container);
		if (backToGameButton != null) {
			backToGameButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public final void onClick(View paramView) {
					// With no listener set, the button does nothing.
					if (listener != null) listener.onBackToGame();
				}
			});
		}
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View paramView) {
					// Going back only when history exists makes the click a no-op on the first
					// page.
					if (webView.canGoBack()) webView.goBack();
				}
			});
		}
		if (reloadButton != null) {
			reloadButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public final void onClick(View paramView) {
					reload();
				}
			});
		}
	}

	/**
	 * Sets the listener property.
	 * @param paramBackToGameListener the calling class's listener property
	 */
	public final void setListener(BackToGameListener paramBackToGameListener) {
		listener = paramBackToGameListener;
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
		if (this.progressView != null) this.progressView.setVisibility(0);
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
	 * @param paramContext the activity caller
	 * @param paramString the string label for the object we are looking for
	 * @return the int value of the ID of the item we are needing
	 */
	private static int findIdentifier(Context paramContext, String paramString) {
		int localIdentifier = paramContext.getResources().getIdentifier(paramString, "id", paramContext.getPackageName());
		return localIdentifier;
	}

	/**
	 * Setting the back button enabled for when there is a back action available in the webview's
	 * history.
	 * @param paramBoolean whether to enable or disable the backbutton
	 */
	public final void setBackEnabled(boolean paramBoolean) {
		this.backButton.setEnabled(paramBoolean);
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
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		// Only a KEYCODE_BACK key-down is consumed here, and only while the view is shown and the
		// web view has history. Everything else, including back on the first page, goes to the
		// default dispatch, so the dialog can still close.
		if (paramKeyEvent.getAction() == 0) {
			switch(paramKeyEvent.getKeyCode()) {
			case 4:
				if ((isShown()) && (this.webView.canGoBack())) {
					this.webView.goBack();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(paramKeyEvent);
	}

	/**
	 * Picks the dialog's theme depending on whether the parent activity is fullscreen.
	 * @return an int corresponding to the theme of the dialog
	 */
	public static int getDialogTheme(Context paramContext) {
		Activity activity = null;
		// The fullscreen theme is the default. It is kept when the context is not an Activity or
		// the activity has no window.
		int i=android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		try {
			activity = (Activity)paramContext;
		} catch (ClassCastException e) {
			Logger.warn("DashboardView", "Received context is not a activity.", e);
			return i;
		}
		if (activity.getWindow() == null) {
			Logger.warn("DashboardView", "Parent activity is not visible.");
		} else {
			// Bit 0x400 of the window flags is read as fullscreen. When it is clear, the dialog
			// uses the translucent no-title theme without fullscreen.
			boolean fullscreen = (activity.getWindow().getAttributes().flags & 0x400) != 0;
			if (fullscreen == true) {
				Logger.debug("DashboardView", "The parent of Dialog is fullscreen.");
			} else {
				Logger.debug("DashboardView", "The parent of Dialog is not fullscreen.");
				i=android.R.style.Theme_Translucent_NoTitleBar;
			}
		}
		return i;
	}
}
