package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.AdController;
import com.ralnevan.android.Platform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.Host;

/**
 * The ad library's public views (jobs 16 to 19), run by a short caller as the app's screens would.
 * A WebView under Robolectric loads no page, so the page's commands are handed to the library's
 * own web view clients as the pages of the ad service stand-in hold them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewsTest {

    private Activity activity;
    private String webUrl;
    /**
     * Each listener below appends one string here; JUnit makes a new test instance per test, so
     * indexes start at 0 in every test.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * A fill is recorded as "received" and a failure as "failed " plus the error type, e.g.
     * "failed NO_FILL" when a page reports it has nothing to show.
     */
    private final AdUi.OnReceiveAdListener receive = new AdUi.OnReceiveAdListener() {
        @Override
        public void onReceiveAd(AdUi ad) {
            events.add("received");
        }

        @Override
        public void onFailedToReceiveAd(AdUi ad, AdError error) {
            events.add("failed " + error.getErrorType());
        }
    };

    /**
     * Records each time a view reports the user leaving the app through an outside link.
     */
    private final AdUi.OnLeaveApplicationListener leave = new AdUi.OnLeaveApplicationListener() {
        @Override
        public void onLeaveApplication(AdUi ad) {
            events.add("left");
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Expected load URLs below are this base plus the library's page path, so they follow
        // whatever host the server config gives.
        webUrl = Platform.getInstance(activity).getServerConfig().getWebUrl();
    }

    /**
     * Depth-first search returning the first WebView met, or null when the tree holds none; the
     * WebView check comes first because a WebView is itself a ViewGroup.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The assertion requires the client to claim the URL (returning true, so the WebView would not
     * navigate); idling then runs the main-thread work the command posted.
     */
    private static void command(WebView web, String command) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, command));
        Host.idle();
    }

    @Test
    public void theIconListLoadsItsFrameAndTellsItsListenersOncePerLoad() {
        // Built with FrameId.INVALID, the view still requests frame_id=0 and reports frame A, as
        // asserted below.
        AdIconListView icons = new AdIconListView(activity, AdUi.FrameId.INVALID);
        icons.setOnReceiveAdListener(receive);
        icons.setOnLeaveApplicationListener(leave);
        icons.loadAd();
        Host.idle();
        WebView web = findWebView(icons);
        assertEquals(webUrl + "/_xpromo_show_iconlist?frame_id=0", shadowOf(web).getLastLoadedUrl());
        assertEquals(AdUi.FrameId.A, icons.getFrameId());

        // The same finish command twice yields one event: listeners hear once per loadAd call, not
        // once per page message.
        command(web, "ngcore:///promotion_did_finish_loading#should_open_dialog=1");
        command(web, "ngcore:///promotion_did_finish_loading#should_open_dialog=1");
        assertEquals(1, events.size());
        assertTrue(icons.isReady());

        // After a second loadAd, a finish with should_open_dialog=0 is reported as NO_FILL, and
        // the view loads its own error page as data; the icon list's error page has no
        // dismiss_window link.
        icons.loadAd();
        command(web, "ngcore:///promotion_did_finish_loading#should_open_dialog=0");
        assertEquals("failed NO_FILL", events.get(1));
        assertTrue(shadowOf(web).getLastLoadData().data.contains("ネットワークエラー"));
        assertFalse(shadowOf(web).getLastLoadData().data.contains("dismiss_window"));

        // dismiss_window with an sdk_out link both tells the leave listener and starts an activity
        // whose data is the decoded link.
        String app = "http://" + Host.adService.getHost() + "/app";
        command(web, "ngcore:///dismiss_window#sdk_out=" + Uri.encode(app));
        assertEquals("left", events.get(2));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(app, opened.getDataString());
    }

    @Test
    public void refreshingStepsBackPastErrorPagesOrReloadsTheAd() {
        AdIconListView icons = new AdIconListView(activity);
        icons.loadAd();
        Host.idle();
        WebView web = findWebView(icons);
        // Right after the load there is no earlier history entry to return to, so refreshAd
        // reloads.
        icons.refreshAd();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        String ad = webUrl + "/_xpromo_show_iconlist?frame_id=0";
        // With two data: error entries above the ad page, refreshAd must skip both rather than
        // step back one, ending on the ad URL with no second reload.
        shadowOf(web).pushEntryToHistory(ad);
        shadowOf(web).pushEntryToHistory("data:text/html;charset=utf-8,error");
        shadowOf(web).pushEntryToHistory("data:text/html;charset=utf-8,error");
        icons.refreshAd();
        assertEquals(ad, web.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void thePopupCarriesFrameAndTrackingIdAndItsErrorPageClosesIt() {
        // FrameId.B is sent as frame_id=1, and the tracking id is appended as tracking_id, per the
        // URL asserted below.
        AdPopupDialog popup = new AdPopupDialog(activity, AdUi.FrameId.B);
        popup.setTrackingId("launch");
        popup.setOnReceiveAdListener(receive);
        popup.loadAd();
        popup.show();
        Host.idle();
        WebView web = findWebView(popup.getWindow().getDecorView());
        assertEquals(webUrl + "/_xpromo_show_popup?frame_id=1&tracking_id=launch", shadowOf(web).getLastLoadedUrl());

        command(web, "ngcore:///promotion_did_finish_loading#should_open_dialog=0");
        assertEquals("failed NO_FILL", events.get(0));
        // Unlike the icon list's, the popup's error page carries a dismiss_window link, and that
        // command closes the popup.
        String errorPage = shadowOf(web).getLastLoadData().data;
        assertTrue(errorPage.contains("広告を表示できませんでした"));
        assertTrue(errorPage.contains("ngcore:///dismiss_window"));
        assertTrue(popup.isShowing());
        command(web, "ngcore:///dismiss_window");
        assertFalse(popup.isShowing());
    }

    @Test
    public void theOfferwallFooterAndProgressFollowItsPage() {
        AdOfferwall wall = new AdOfferwall(activity);
        wall.setOnLeaveApplicationListener(leave);
        wall.show();
        Host.idle();
        View root = wall.getWindow().getDecorView();
        WebView web = findWebView(root);
        // With no frame given, the offerwall requests frame_id=0.
        String url = webUrl + "/_xpromo_show_offerwall?frame_id=0";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        View progress = root.findViewById(jp.lorvavo.nagisa.android.polygongirl.R.id.ralnevan_dashboard_progress_view);
        View back = root.findViewById(jp.lorvavo.nagisa.android.polygongirl.R.id.ralnevan_footer_back);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // onPageStarted shows the progress view; onPageFinished hides it (INVISIBLE, not GONE) and
        // sets the back button's enabled state from canGoBack as it is at that moment.
        client.onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).setCanGoBack(false);
        client.onPageFinished(web, url);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(back.isEnabled());
        shadowOf(web).setCanGoBack(true);
        client.onPageFinished(web, webUrl + "/dashboard");
        assertTrue(back.isEnabled());

        // The footer back button and a back key dispatched to the dialog both call goBack on the
        // WebView, so the count goes 1 then 2.
        back.performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        wall.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        root.findViewById(jp.lorvavo.nagisa.android.polygongirl.R.id.ralnevan_footer_reload).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // out carries its link in a url parameter, not sdk_out as dismiss_window does, and also
        // tells the leave listener.
        command(web, "ngcore:///out#url=" + Uri.encode("http://" + Host.adService.getHost() + "/app"));
        assertEquals("left", events.get(0));

        // A page's confirm closed with back answers as cancelled, so the page's script goes on.
        JsResult result = new JsResult(null);
        // Returning true means the chrome client took the confirm and answers the JsResult itself
        // through the alert dialog it opens.
        assertTrue(shadowOf(web).getWebChromeClient().onJsConfirm(web, url, "Leave the offers?", result));
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        Host.idle();
        assertTrue(shadowOf(result).wasCancelled());

        // The back-to-game footer button dismisses the whole offerwall dialog.
        root.findViewById(jp.lorvavo.nagisa.android.polygongirl.R.id.ralnevan_footer_back_to_game).performClick();
        assertFalse(wall.isShowing());
    }

    @Test
    public void anAdPageOpensTheDashboardWithTheSdkCookies() {
        AdIconListView icons = new AdIconListView(activity);
        icons.setOnLeaveApplicationListener(leave);
        icons.loadAd();
        Host.idle();
        // A one-element array lets the anonymous listener count onComplete calls; the final check
        // expects exactly one, after the dashboard is dismissed.
        final int[] completed = new int[1];
        Platform.getInstance(activity).getAdController().addListener(new AdController.AdListener() {
            @Override
            public void onComplete() {
                completed[0]++;
            }

            @Override
            public void onNgCommand(String command) {
            }
        });

        // open_dashboard shows a new dialog loading the decoded url and sets the SDK cookies on
        // the web URL's root.
        command(findWebView(icons), "ngcore:///open_dashboard#url=" + Uri.encode(webUrl + "/dashboard"));
        Dialog dashboard = ShadowDialog.getLatestDialog();
        assertTrue(dashboard.isShowing());
        WebView web = findWebView(dashboard.getWindow().getDecorView());
        assertEquals(webUrl + "/dashboard", shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(webUrl + "/");
        // Only the game id's value is checked, and it equals Host.APP_ID; the other cookies only
        // need to be present by name.
        for (String name : new String[] { "SP_SDK_TYPE=", "SP_SDK_VERSION=", "SP_SDK_GAME_ID=polygongirl", "SP_SDK_DUID=" }) {
            assertTrue(cookies, cookies.contains(name));
        }

        // An out command inside the dashboard reaches the leave listener set on the icon list that
        // opened it.
        command(web, "ngcore:///out#url=" + Uri.encode("http://" + Host.adService.getHost() + "/app"));
        assertEquals("left", events.get(0));
        // Dismissing the dashboard and running the looper leads the controller to call onComplete
        // once.
        dashboard.dismiss();
        Host.idle();
        assertEquals(1, completed[0]);
    }
}
