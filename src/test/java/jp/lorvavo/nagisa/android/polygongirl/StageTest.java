/*
 * Robolectric tests for MainActivity, the stage, driven by seeding the game's preferences before
 * each start. Each test writes fan and stage counts into the "nagisa_49th_girl" file, starts the
 * stage through Host, and then checks both that file and the screen. The fan list is read by
 * reflection from the activity's logic object. tap and shakeHands stand in for the player's
 * finger: shakeHands taps the first fan and waits until the list has shrunk.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;

import java.lang.reflect.Field;
import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.common.SoundManager;
import jp.lorvavo.nagisa.android.polygongirl.model.SiteFan;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainSurfaceLogic;

/**
 * The stage (job 4): fans from the saved counts, the handshake, the evolution and the ending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {

    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        // Same preference file the app reads; getting it after Host.prepare means each test writes
        // into the app's state before the stage is started.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is already stored when a test starts the stage
        // right after setUp.
        pref.edit().putBoolean("is_first_boot", false).commit();
    }

    /**
     * Down and up share one timestamp, making a zero-length press at (x, y) in the view's own
     * coordinates with no meta keys.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Walks MainActivity.logic and then MainSurfaceLogic.siteFans by reflection and returns the
     * list object held there; renaming either private field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    static List<SiteFan> fans(MainActivity activity) throws Exception {
        Field logicField = MainActivity.class.getDeclaredField("logic");
        logicField.setAccessible(true);
        Field fansField = MainSurfaceLogic.class.getDeclaredField("siteFans");
        fansField.setAccessible(true);
        return (List<SiteFan>) fansField.get(logicField.get(activity));
    }

    /** Taps the first fan on the stage and waits for the handshake to end. */
    static void shakeHands(MainActivity activity) throws Exception {
        List<SiteFan> fans = fans(activity);
        // The count is taken before the tap so the wait compares against the stage as it was when
        // touched.
        final int before = fans.size();
        SiteFan fan = fans.get(0);
        // Taps the centre of the first fan's mover rectangle, which is where the surface must
        // hit-test that fan.
        tap(activity.findViewById(R.id.main_surface), fan.getMover().centerX(), fan.getMover().centerY());
        // Ends once the fan has left the list, within 15 s; the lambda cannot throw the checked
        // reflection exceptions, so they are rethrown unchecked.
        Host.waitFor(() -> {
            try {
                return fans(activity).size() < before;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 15000);
    }

    @Test
    public void fansFoldIntoFiftyFansAndAHandshakeEarnsMoney() throws Exception {
        // 53 plain fans and one 50-fan: starting the stage folds 50 plain fans into one more
        // 50-fan, leaving 3 plain and 2 fifty, so 3 + 2 = 5 fans are on stage.
        pref.edit().putInt("num_fan_on_stage", 53).putInt("num_50fan_on_stage", 1).commit();
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        assertEquals(3, pref.getInt("num_fan_on_stage", -1));
        assertEquals(2, pref.getInt("num_50fan_on_stage", -1));
        assertEquals(5, fans(stage).size());

        // The first fan here is a plain one: the list drops from 5 to 4, plain fans from 3 to 2,
        // and the captured total goes from unset to 1.
        shakeHands(stage);
        assertEquals(4, fans(stage).size());
        assertEquals(2, pref.getInt("num_fan_on_stage", -1));
        assertEquals(1, pref.getInt("num_total_captured", -1));
        // Gauge text and bar must agree on 2 of 10 after this single handshake.
        assertEquals("2 / 10", ((TextView) stage.findViewById(R.id.main_idle_gage_text)).getText().toString());
        assertEquals(2, ((ProgressBar) stage.findViewById(R.id.main_idle_gage)).getProgress());
    }

    @Test
    public void reachingTheStageMoneyEvolvesSavesTheRemainderAndOffersTheShare() throws Exception {
        // One 50-fan on stage 1 with 4 captured; the handshake below uses that 50-fan, as the drop
        // of num_50fan_on_stage to 0 shows.
        pref.edit().putInt("num_50fan_on_stage", 1).putInt("num_total_captured", 4).commit();
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        // Sound off in the settings releases the stage's player, which then throws as on a phone.
        tap(stage.findViewById(R.id.main_nav_setting), 1, 1);
        Host.follow(stage).findViewById(R.id.setting_sound).performClick();
        // Reaches the SoundManager singleton's private player. EMULATE makes its shadow react to
        // calls in a wrong state, such as after release, as Android does rather than silently, so
        // the handshake and evolution must cope with a released player.
        Field player = SoundManager.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        shadowOf((MediaPlayer) player.get(SoundManager.getInstance())).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        shakeHands(stage);
        assertEquals(0, pref.getInt("num_50fan_on_stage", -1));
        assertTrue(stage.isShinka());
        View nav = stage.findViewById(R.id.main_nav_album);
        // While the evolution runs, a nav tap must start nothing.
        tap(nav, 1, 1);
        assertEquals(null, shadowOf(stage).getNextStartedActivity());

        // current_stage defaults to 1, so this waits up to 15 s for stage 2 to be stored and the
        // evolution to end.
        Host.waitFor(() -> pref.getInt("current_stage", 1) == 2 && !stage.isShinka(), 15000);
        assertEquals(2, pref.getInt("current_stage", 1));
        // Expected total is (8 + 100 - 10) / 2 = 98 / 2 = 49.
        assertEquals((8 + 100 - 10) / 2, pref.getInt("num_total_captured", -1));
        assertEquals("Stage 2 idol", ((TextView) stage.findViewById(R.id.main_idle_name)).getText().toString());
        Host.idle();
        // The share offer is a support-library DialogFragment found by its tag; it must both exist
        // and have its dialog showing.
        android.support.v4.app.DialogFragment share = (android.support.v4.app.DialogFragment)
                stage.getSupportFragmentManager().findFragmentByTag("sns_share_dialog");
        assertTrue(share != null && share.getDialog().isShowing());
    }

    @Test
    public void theLastEvolutionOpensTheEnding() throws Exception {
        // Stage 10 with one plain fan and 13 captured: a single handshake here must lead to the
        // ending.
        pref.edit().putInt("current_stage", 10).putInt("num_fan_on_stage", 1).putInt("num_total_captured", 13).commit();
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        shakeHands(stage);
        // peek leaves the intent in place so getNextStartedActivity can take it next.
        Host.waitFor(() -> shadowOf(stage).peekNextStartedActivity() != null, 15000);
        Intent ending = shadowOf(stage).getNextStartedActivity();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.story.EndingActivity", ending.getComponent().getClassName());
        assertTrue(stage.isFinishing());
    }

    @Test
    public void theNavigationButtonsOpenTheirScreens() throws Exception {
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        // The first nav label must fit on one line.
        assertEquals(1, ((TextView) stage.findViewById(R.id.main_nav_akihabara)).getLineCount());
        // Parallel arrays: buttons[i] must open screens[i]. Each getNextStartedActivity consumes
        // its intent, so each pass sees only the activity its own tap started.
        int[] buttons = { R.id.main_nav_akihabara, R.id.main_nav_album, R.id.main_nav_pr, R.id.main_nav_setting };
        String[] screens = { "akihabara.AkihabaraActivity", "album.AlbumActivity", "pr.AdvertiseActivity", "settings.SettingActivity" };
        for (int i = 0; i < buttons.length; i++) {
            tap(stage.findViewById(buttons[i]), 1, 1);
            assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui." + screens[i],
                    shadowOf(stage).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
