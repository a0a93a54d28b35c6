/*
 * Exercises NagisaAd's popup posts as shown from the stage and the settings screen, with Host
 * serving the post list and the preferences marking the player as past first boot. Each check asks
 * NagisaAd for a post by tag and reads the AlertDialog it leaves. The shadow's record is reset
 * first so an older dialog never counts. Package installs are made through the shadow package
 * manager, which is how the install reward and the per-package and per-version rules are reached.
 * The last test clears NagisaAd's static state by reflection, so that a fresh start has to answer
 * from its cache.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static jp.lorvavo.nagisa.android.polygongirl.StageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.lorvavo.nagisa.ad.NagisaAd;
import jp.lorvavo.nagisa.android.polygongirl.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;

/**
 * Popup ads (job 12) through NagisaAd's own code and the popup-ad service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupAdTest {

    /**
     * The package the post promotes. The store URL checked below and the install that earns the
     * reward both use this name.
     */
    private static final String PUZZLE = "jp.lorvavo.nagisa.android.idolpuzzle";
    private Context context;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        context = RuntimeEnvironment.getApplication();
        // The app's own preferences, where the reward is counted under num_50fan_on_stage.
        pref = context.getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
        // Set before any activity starts, so every screen in these tests sees a returning player.
        pref.edit().putBoolean("is_first_boot", false).commit();
    }

    /**
     * Package-private and static so other tests can reuse it. The reward and the __boot rule below
     * react to packages installed this way.
     */
    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Asks for the ad of the tags and returns the dialog it shows, or null. */
    private AlertDialog show(Activity activity, String... tags) throws Exception {
        // Resetting first means a null result is this call showing nothing, not a leftover dialog.
        // The wait gives up after 1500 ms.
        ShadowAlertDialog.reset();
        NagisaAd.loadAndShowAd(activity, tags);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 1500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void theReturnFromAkihabaraShowsThePostAndItsRewardComesBackAsFiftyFans() throws Exception {
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        // The tap starts Akihabara for a result. The return post is expected within 5000 ms of
        // handing back RESULT_CANCELED.
        tap(stage.findViewById(R.id.main_nav_akihabara), 1, 1);
        Intent akihabara = shadowOf(stage).getNextStartedActivity();
        shadowOf(stage).receiveResult(akihabara, Activity.RESULT_CANCELED, null);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Back from Akihabara?", shadowOf(dialog).getTitle().toString());
        assertEquals("Try Idol Puzzle, our puzzle game. Install it and get three 50-fans.", shadowOf(dialog).getMessage().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The positive button sends the player to the store page of the promoted package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("market://details?id=" + PUZZLE, shadowOf(stage).getNextStartedActivity().getDataString());

        // Before the package is installed, opening settings shows no dialog and gives no fans.
        ShadowDialog.reset();
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, pref.getInt("num_50fan_on_stage", 0));

        // Once the package is installed at versionCode 1, the next settings screen grants three
        // 50-fans and shows the thanks message.
        install(PUZZLE, 1);
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        Host.idle();
        assertEquals(3, pref.getInt("num_50fan_on_stage", 0));
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.nagisa_ad_reward_finish), shadowOf(thanks).getMessage().toString());
        // Turning the phone rebuilds the screen with the thanks still showing.
        settings.recreate();
        Host.idle();
        thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertEquals(context.getString(R.string.nagisa_ad_reward_finish), shadowOf(thanks).getMessage().toString());

        // A further settings screen leaves the count at 3, so the reward is granted only once.
        Robolectric.buildActivity(SettingActivity.class).setup();
        assertEquals(3, pref.getInt("num_50fan_on_stage", 0));
    }

    @Test
    public void intervalSkipHeadOnceJumpAndVersionDecideWhenAPostShows() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        List<String> results = new ArrayList<String>();
        // The listener records each result as "isCanceled url isClicked". The single entry
        // expected below is the click on the third post.
        NagisaAd.initAd(activity, (isCanceled, url, isClicked) -> results.add(isCanceled + " " + url + " " + isClicked),
                context.getString(R.string.nagisa_ad_slug));

        // For AKBtoAKS the first ask shows a post, the second shows none and the third shows one
        // again. After that post is clicked, the next two asks show nothing.
        assertTrue(show(activity, "AKBtoAKS") != null);
        assertNull(show(activity, "AKBtoAKS"));
        AlertDialog third = show(activity, "AKBtoAKS");
        third.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(List.of("false market://details?id=" + PUZZLE + " true"), results);
        assertNull(show(activity, "AKBtoAKS"));
        assertNull(show(activity, "AKBtoAKS"));

        // __boot shows nothing on its first ask and shows on the second. Once the stagelive
        // package is installed, it stops showing.
        assertNull(show(activity, "__boot"));
        assertEquals("Welcome back", shadowOf(show(activity, "__boot")).getTitle().toString());
        install("jp.lorvavo.nagisa.android.stagelive", 1);
        assertNull(show(activity, "__boot"));

        // __version shows once and not again.
        assertEquals("New version", shadowOf(show(activity, "__version")).getTitle().toString());
        assertNull(show(activity, "__version"));
    }

    @Test
    public void aVersionUpPostIsShownOnlyToOlderVersions() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        NagisaAd.initAd(activity, null, context.getString(R.string.nagisa_ad_slug));
        // With the app's own versionCode raised to 2, the version-up post is not shown, while at
        // the default versionCode in the test above it was.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
        assertNull(show(activity, "__version"));
    }

    @Test
    public void theCacheAnswersWhenTheServiceFailsAndBeforeAnyLoadAndWithoutItNothingShows() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        NagisaAd.initAd(activity, null, context.getString(R.string.nagisa_ad_slug));
        // The service is down before any successful load, so there is no cache and nothing shows.
        Host.popupAds.setDown(true);
        assertNull(show(activity, "AKBtoAKS"));

        Host.popupAds.setDown(false);
        // This load succeeds. __boot shows nothing on its first ask, but the next ask, made with
        // the service down, still shows the post from the cache.
        assertTrue(show(activity, "__boot") == null);
        Host.popupAds.setDown(true);
        assertEquals("Welcome back", shadowOf(show(activity, "__boot")).getTitle().toString());

        // An answer that is not JSON, such as an HTML page, fails like a server error.
        System.setProperty("nagisa.ad.url", "http://" + Host.adService.getHost() + "/dashboard");
        assertEquals("Welcome back", shadowOf(show(activity, "__boot")).getTitle().toString());

        // In a new process, showAd right after initAd reads the cache.
        Field adBase = NagisaAd.class.getDeclaredField("adBase");
        // adBase is static. Setting it to null returns NagisaAd to its state before any initAd, as
        // in a newly started process.
        adBase.setAccessible(true);
        adBase.set(null, null);
        NagisaAd.initAd(activity, null, context.getString(R.string.nagisa_ad_slug));
        ShadowAlertDialog.reset();
        // showAd is called with no wait and the dialog is read at once, so the cached post must be
        // shown synchronously.
        NagisaAd.showAd(activity, new String[] { "__boot" });
        assertEquals("Welcome back", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
