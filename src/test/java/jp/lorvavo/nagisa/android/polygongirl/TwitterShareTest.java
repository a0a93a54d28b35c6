/*
 * Tests ShareTwitterActivity against the Twitter server held by Host.twitter, which records every
 * post it accepts. setUp clears those posts so each test counts from zero. open starts the
 * activity from any intent. authorize walks the OAuth sign-in as a browser would and waits for the
 * token to be saved. post presses the button and returns the newest recorded post. The tests cover
 * the album share, the evolution share with its reward, and failed posts without a token or with a
 * refused one.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.lorvavo.nagisa.android.polygongirl.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.share.TwitterShare;
import standin.TwitterStandIn;
import twitter4j.auth.AccessToken;

/**
 * The Twitter share (job 10) through twitter4j and the sign-in and posting stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterShareTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        context = RuntimeEnvironment.getApplication();
        // The post list is cleared under its own lock, so the clear does not interleave with other
        // code locking the same list.
        synchronized (Host.twitter.posts) {
            Host.twitter.posts.clear();
        }
    }

    private ActivityController<ShareTwitterActivity> open(Intent intent) {
        // Retargets any intent, including the one the album started, at ShareTwitterActivity;
        // setup runs the activity through to resumed and visible.
        intent.setClass(context, ShareTwitterActivity.class);
        ActivityController<ShareTwitterActivity> controller = Robolectric.buildActivity(ShareTwitterActivity.class, intent).setup();
        Host.idle();
        return controller;
    }

    /** Signs in as the user does: the browser opens the page, which sends it back to the app. */
    private void authorize(ActivityController<ShareTwitterActivity> controller) throws Exception {
        ShareTwitterActivity share = controller.get();
        // The activity starts sign-in by opening the browser; waits up to 10 s for that intent
        // before taking it.
        Host.waitFor(() -> shadowOf(share).peekNextStartedActivity() != null, 10000);
        Intent browser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(Host.twitter.getBaseUrl() + "/oauth/authorize?"));
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, so the Location header still holds the app's callback URL
        // instead of being fetched.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        page.disconnect();
        assertTrue(callback, callback.startsWith("polygongirl://twitter_callback?"));
        // Hands the callback to the running activity as a new intent, as the browser would when
        // returning to the app.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        Host.waitFor(() -> TwitterShare.hasAccessToken(context), 10000);
    }

    private TwitterStandIn.Post post(ShareTwitterActivity share, int postsBefore) throws Exception {
        share.findViewById(R.id.post_button).performClick();
        // Waits for the count to pass postsBefore, then 300 ms more on a condition that never
        // holds, so a late second post would also be recorded before the last one is returned.
        Host.waitFor(() -> Host.twitter.posts.size() > postsBefore, 10000);
        Host.waitFor(() -> false, 300);
        return Host.twitter.posts.isEmpty() ? null : Host.twitter.posts.get(Host.twitter.posts.size() - 1);
    }

    @Test
    public void theAlbumShareSignsInAndPostsTheText() throws Exception {
        // Stage 3 is stored before the album starts so the album is built for that stage.
        context.getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE).edit().putInt("current_stage", 3).commit();
        AlbumActivity album = Host.start(AlbumActivity.class, new Intent());
        android.widget.Gallery gallery = (android.widget.Gallery) album.findViewById(R.id.album_gallery);
        // The adapter builds the item view at position 2 directly, without laying out the gallery,
        // and its Twitter button is clicked.
        gallery.getAdapter().getView(2, null, gallery).findViewById(R.id.gallery_twitter).performClick();
        ActivityController<ShareTwitterActivity> controller = open(shadowOf(album).getNextStartedActivity());
        authorize(controller);
        assertTrue(TwitterShare.hasAccessToken(context));

        ShareTwitterActivity share = controller.get();
        // The recorded list was cleared in setUp, so 0 is the count to wait past.
        TwitterStandIn.Post posted = post(share, 0);
        assertEquals(context.getString(R.string.share_text_photo_album), posted.text);
        assertFalse(posted.withImage);
        assertEquals(context.getString(R.string.twitter_tweet_successed), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        // After a successful post the activity is finishing; a second click must add nothing,
        // which is checked after a 1 s pause.
        share.findViewById(R.id.post_button).performClick();
        Host.waitFor(() -> false, 1000);
        assertEquals(1, Host.twitter.posts.size());
    }

    @Test
    public void theEvolutionShareUploadsTheStagePictureAndRewardsAFiftyFan() throws Exception {
        // A first, empty share only signs in, so a token is stored before the real share below.
        authorize(open(new Intent()));
        SharedPreferences pref = context.getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
        // Two 50-fans beforehand, so the reward is seen as 2 + 1 = 3.
        pref.edit().putInt("num_50fan_on_stage", 2).commit();
        ActivityController<ShareTwitterActivity> controller = open(new Intent()
                .putExtra("share_message", "Evolved!").putExtra("point_present", true).putExtra("share_picture_id", 2));
        ShareTwitterActivity share = controller.get();
        TwitterStandIn.Post posted = post(share, 0);
        assertEquals("Evolved!", posted.text);
        assertTrue(posted.withImage);
        assertEquals(3, pref.getInt("num_50fan_on_stage", 0));
        // The last analytics hit the activity sent; &ea holds the event action.
        Map<String, String> hit = EasyTracker.getInstance(share).getHits().get(EasyTracker.getInstance(share).getHits().size() - 1);
        assertEquals("twitter_tweet_after_shinka", hit.get("&ea"));
        // Returns to the stage with the result flag; CLEAR_TOP reuses the stage already on the
        // stack rather than stacking a new one.
        Intent back = shadowOf(share).getNextStartedActivity();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity", back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("share_sns_result", false));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aPostWithoutATokenOrARefusedOneSaysItFailedOnceAndMayBeSentAgain() throws Exception {
        ActivityController<ShareTwitterActivity> controller = open(new Intent().putExtra("share_message", "Hello"));
        ShareTwitterActivity unsigned = controller.get();
        unsigned.findViewById(R.id.post_button).performClick();
        // Without a token the post fails. After the first toast a 300 ms pause follows, so a
        // second failure toast would be counted too.
        Host.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000);
        Host.waitFor(() -> false, 300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(context.getString(R.string.twitter_tweet_failed), ShadowToast.getTextOfLatestToast());
        // The same activity, signed in, can now send the post that failed.
        authorize(controller);
        assertEquals("Hello", post(unsigned, 0).text);
        assertTrue(unsigned.isFinishing());

        // A token the server refuses. Toasts so far are one failure and one success, so a count
        // above 2 means a new toast.
        TwitterShare.storeAccessToken(context, new AccessToken("revoked-token", "revoked-secret"));
        ShareTwitterActivity share = open(new Intent().putExtra("share_message", "Hello")).get();
        share.findViewById(R.id.post_button).performClick();
        Host.waitFor(() -> ShadowToast.shownToastCount() > 2, 10000);
        assertEquals(context.getString(R.string.twitter_tweet_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Host.twitter.posts.size());
        // The post is refused: the post count stays at 1 and the activity stays open, so the user
        // can send again.
        assertFalse(share.isFinishing());
    }
}
