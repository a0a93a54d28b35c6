/*
 * Runs the screens other than the stage as a player would: the story, the ending, Akihabara, the
 * album, settings and the push receivers' lifetime. Each test writes its starting state into the
 * nagisa_49th_girl preferences and starts a screen through Host. It then taps or clicks views and
 * lets time pass with Host.advance or Host.waitFor. Finally it reads the preferences or the intent
 * the screen started. Private fields of AkihabaraActivity, AkihabaraSurfaceLogic and
 * GalleryPageIndicator are read by reflection where no accessor exposes the state. The tap helper
 * is StageTest's.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static jp.lorvavo.nagisa.android.polygongirl.StageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.model.AkibaFan;
import jp.lorvavo.nagisa.android.polygongirl.ui.akihabara.AkihabaraActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.akihabara.AkihabaraSurfaceLogic;
import jp.lorvavo.nagisa.android.polygongirl.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.EndingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity;
import jp.lorvavo.nagisa.android.polygongirl.view.GalleryPageIndicator;

/**
 * The first commit's screens besides the stage (jobs 2, 5, 6, 7, 9, 11), run as a player does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
    }

    static void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(line);
    }

    @Test
    public void theStorySkipsToTheHowToOnFirstBootAndToTheStageAfter() throws Exception {
        // is_first_boot is unset here, so skipping the story leads to the how-to screen and closes
        // the story.
        StoryActivity story = Host.start(StoryActivity.class, new Intent());
        tap(story.findViewById(R.id.opening_skip), 1, 1);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity",
                shadowOf(story).getNextStartedActivity().getComponent().getClassName());
        assertTrue(story.isFinishing());

        pref.edit().putBoolean("is_first_boot", false).commit();
        // Past first boot, the story is left to run on its own for up to 30000 ms. It then
        // finishes and opens the stage with FLAG_ACTIVITY_CLEAR_TOP, so any activities above an
        // existing stage are cleared.
        StoryActivity again = Host.start(StoryActivity.class, new Intent());
        Host.waitFor(() -> again.isFinishing(), 30000);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity", next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void theEndingResetsTheProgressAndReturnsToTheStage() throws Exception {
        // Progress the ending must wipe. By the time start returns, the stage is back to 1, fans
        // on stage and total captured are back to 0, and is_cleared is set.
        pref.edit().putInt("current_stage", 11).putInt("num_fan_on_stage", 7).putInt("num_total_captured", 9).commit();
        EndingActivity ending = Host.start(EndingActivity.class, new Intent().putExtra("idol_rect", new RectF(10, 10, 90, 130)));
        assertEquals(1, pref.getInt("current_stage", -1));
        assertEquals(0, pref.getInt("num_fan_on_stage", -1));
        assertEquals(0, pref.getInt("num_total_captured", -1));
        assertTrue(pref.getBoolean("is_cleared", false));
        // Back is consumed, since onKeyDown returns true, and does not finish the ending. The
        // ending finishes on its own later and opens the stage.
        assertTrue(ending.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(ending.isFinishing());
        Host.waitFor(() -> ending.isFinishing(), 30000);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity",
                shadowOf(ending).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the logic's own fans list, so a list taken once also shows fans added later as the
     * clock advances.
     */
    @SuppressWarnings("unchecked")
    private static List<AkibaFan> akibaFans(AkihabaraActivity activity) throws Exception {
        Field logic = AkihabaraActivity.class.getDeclaredField("logic");
        logic.setAccessible(true);
        Field fans = AkihabaraSurfaceLogic.class.getDeclaredField("fans");
        fans.setAccessible(true);
        return (List<AkibaFan>) fans.get(logic.get(activity));
    }

    @Test
    public void akihabaraCatchesUpOnTheTimeAwayAndATouchCapturesAFan() throws Exception {
        SharedPreferences.Editor editor = pref.edit();
        // Positions 0 to 9 are taken and 10 to 19 are free.
        for (int i = 0; i < 20; i++) {
            editor.putBoolean("otaku_position_" + i, i < 10);
        }
        // The last capture is set 3 × 9000 + 100 = 27100 ms ago. The screen starts with 13 fans,
        // three more than the ten occupied positions, and 9000 ms later it has 14: one per 9000 ms
        // away.
        editor.putLong("last_captured_time", System.currentTimeMillis() - 3 * 9000 - 100).commit();
        AkihabaraActivity akihabara = Host.start(AkihabaraActivity.class, new Intent());
        List<AkibaFan> fans = akibaFans(akihabara);
        assertEquals(13, fans.size());
        Host.advance(9000);
        assertEquals(14, fans.size());

        AkibaFan fan = fans.get(0);
        // Tapping the centre of the first fan's rect captures it. The fan count on stage becomes 1
        // and its slot is freed. getPosition() is one higher than the key's index, hence the minus
        // one.
        tap(akihabara.findViewById(R.id.outside_surfaceview), fan.getRect().centerX(), fan.getRect().centerY());
        assertEquals(1, pref.getInt("num_fan_on_stage", 0));
        assertFalse(pref.getBoolean("otaku_position_" + (fan.getPosition() - 1), true));

        tap(akihabara.findViewById(R.id.akihabara_back), 1, 1);
        assertTrue(akihabara.isFinishing());
    }

    @Test
    public void theAlbumShowsEveryStageWithPlaceholdersPastTheReachedOne() throws Exception {
        // With current_stage at 3, pages 0 to 2 are reached and page 3 onward show placeholders.
        pref.edit().putInt("current_stage", 3).commit();
        AlbumActivity album = Host.start(AlbumActivity.class, new Intent());
        Gallery gallery = (Gallery) album.findViewById(R.id.album_gallery);
        // All ten stages are listed whatever the progress.
        assertEquals(10, gallery.getCount());
        View third = gallery.getAdapter().getView(2, null, gallery);
        assertEquals(album.getString(R.string.stage3_description),
                ((TextView) third.findViewById(R.id.gallery_idle_description)).getText().toString());
        View fourth = gallery.getAdapter().getView(3, null, gallery);
        assertEquals(View.GONE, fourth.findViewById(R.id.gallery_idle_detail_wrap).getVisibility());
        // No messaging package is installed in this test, so gallery_line is hidden even on a
        // reached page.
        assertEquals(View.INVISIBLE, third.findViewById(R.id.gallery_line).getVisibility());

        // At page 0, left stays at 0. Right moves to 1 after the 600 ms the scroll is given.
        album.findViewById(R.id.album_toleft).performClick();
        assertEquals(0, gallery.getSelectedItemPosition());
        album.findViewById(R.id.album_toright).performClick();
        Host.advance(600);
        assertEquals(1, gallery.getSelectedItemPosition());
        GalleryPageIndicator indicator = (GalleryPageIndicator) album.findViewById(R.id.album_indicator);
        Field position = GalleryPageIndicator.class.getDeclaredField("mPosition");
        position.setAccessible(true);
        // The indicator follows the gallery's selection. mPosition is read 100 ms after the
        // selection changes.
        gallery.setSelection(2);
        Host.advance(100);
        assertEquals(2, position.get(indicator));

        // The share carries the stage number, so page index 2 sends share_picture_id 3.
        third.findViewById(R.id.gallery_twitter).performClick();
        Intent share = shadowOf(album).getNextStartedActivity();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity", share.getComponent().getClassName());
        assertEquals(3, share.getIntExtra("share_picture_id", -1));
    }

    @Test
    public void afterClearingTheAlbumShowsAllStages() throws Exception {
        // is_cleared alone opens every page, including the last, with current_stage left unset.
        pref.edit().putBoolean("is_cleared", true).commit();
        installLine();
        AlbumActivity album = Host.start(AlbumActivity.class, new Intent());
        Gallery gallery = (Gallery) album.findViewById(R.id.album_gallery);
        assertEquals(10, gallery.getCount());
        View last = gallery.getAdapter().getView(9, null, gallery);
        assertEquals(View.VISIBLE, last.findViewById(R.id.gallery_idle_detail_wrap).getVisibility());
        last.findViewById(R.id.gallery_line).performClick();
        Intent line = shadowOf(album).getNextStartedActivity();
        assertEquals("line://msg/text/My%20idol%20is%20growing%20up%20in%20Polygon%20Girl%21", line.getDataString());
    }

    @Test
    public void settingsFlipTheSoundAndOpenTheOtherScreens() throws Exception {
        SettingActivity settings = Host.start(SettingActivity.class, new Intent());
        ImageButton sound = (ImageButton) settings.findViewById(R.id.setting_sound);
        // The drawable's resource id shows the sound state: button_set01 while on, button_set00
        // while off. Sound counts as on when the key is absent.
        assertEquals(R.drawable.button_set01, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertFalse(pref.getBoolean("sound", true));
        assertEquals(R.drawable.button_set00, shadowOf(sound.getDrawable()).getCreatedFromResId());
        sound.performClick();
        assertTrue(pref.getBoolean("sound", false));

        settings.findViewById(R.id.setting_how_to_play).performClick();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The setting_review button opens the setting_write_review_uri string with ACTION_VIEW.
        settings.findViewById(R.id.setting_review).performClick();
        Intent review = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(settings.getString(R.string.setting_write_review_uri), review.getDataString());

        settings.findViewById(R.id.setting_share).performClick();
        Host.idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The share menu has three items. The first only shows a toast because the messaging
        // package is absent, so the menu is opened a second time for the next choice.
        assertEquals(3, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        assertEquals("LINEがインストールされていません", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.setting_share).performClick();
        Host.idle();
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent twitter = shadowOf(settings).getNextStartedActivity();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity", twitter.getComponent().getClassName());
        assertEquals(settings.getString(R.string.share_text_setting), twitter.getStringExtra("share_message"));

        // The story button starts the story and closes settings.
        settings.findViewById(R.id.setting_story).performClick();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void pushReceiversAreRegisteredOnlyWhileAScreenIsResumed() throws Exception {
        pref.edit().putBoolean("is_first_boot", false).commit();
        org.robolectric.android.controller.ActivityController<SettingActivity> controller =
                org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup();
        // The action is the package name plus a fixed suffix. A receiver for it exists while the
        // screen is resumed, is gone after pause and is back after resume.
        String action = RuntimeEnvironment.getApplication().getPackageName() + ".action.PUSH_MESSAGE_RECEIVE";
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        controller.pause();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        controller.resume();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        // The resumed screen's analytics tracker returns a hit list rather than null.
        assertNotNull(com.google.analytics.tracking.android.EasyTracker.getInstance(controller.get()).getHits());
    }
}
