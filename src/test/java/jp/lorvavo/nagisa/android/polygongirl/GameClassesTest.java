/*
 * Runs the game's screens under Robolectric with the bitmap-backed SurfaceView holder and native
 * graphics. It checks the how-to pager, the share offer after a stage evolution, the sound
 * lifecycle counters, sound effects gated by a preference, and text that shrinks to fit. Tests
 * steer the app by writing its shared preferences before an activity starts, then drive it through
 * Host's start, idle and waitFor and StageTest's shakeHands and tap. Private state with no
 * accessor (indicator position, LoadSound counters, SoundManager fields) is read by reflection, so
 * those field names must match the classes.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static jp.lorvavo.nagisa.android.polygongirl.StageTest.shakeHands;
import static jp.lorvavo.nagisa.android.polygongirl.StageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import jp.lorvavo.nagisa.android.polygongirl.common.LoadSound;
import jp.lorvavo.nagisa.android.polygongirl.common.SoundManager;
import jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.view.AutoScaleTextView;
import jp.lorvavo.nagisa.android.polygongirl.view.GalleryPageIndicator;

/**
 * The game's own classes that the first commit lacked (how-to, evolution share, lifecycle and
 * sound, auto-scaling text), run through the screens that use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameClassesTest {

    /**
     * The app's own preference file; tests write keys here before starting an activity so it boots
     * in the wanted state.
     */
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
    }

    @Test
    public void theHowToPagesFollowTheIndicatorAndHandFirstBootToTheStage() throws Exception {
        HowToUseActivity howTo = Host.start(HowToUseActivity.class, new Intent());
        ViewPager pager = (ViewPager) howTo.findViewById(R.id.pager);
        // Six pages; page 0 shows how_to_text_0 and the howto_0 picture.
        assertEquals(6, pager.getAdapter().getCount());
        TextView text = (TextView) pager.getChildAt(0).findViewById(R.id.how_to_text);
        assertEquals(howTo.getString(R.string.how_to_text_0), text.getText().toString());
        assertEquals(R.drawable.howto_0, shadowOf(((ImageView) pager.getChildAt(0).findViewById(R.id.how_to_picture))
                .getDrawable()).getCreatedFromResId());
        // Jumping to page 4 without animation must move the indicator's private mPosition to 4.
        pager.setCurrentItem(4, false);
        Field position = GalleryPageIndicator.class.getDeclaredField("mPosition");
        position.setAccessible(true);
        assertEquals(4, position.get(howTo.findViewById(R.id.howto_indicator)));

        // On first boot, back starts MainActivity and finishes; once MainActivity has run,
        // is_first_boot is false, so a later how-to only finishes.
        howTo.onBackPressed();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity",
                shadowOf(howTo).getNextStartedActivity().getComponent().getClassName());
        assertTrue(howTo.isFinishing());
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        assertFalse(pref.getBoolean("is_first_boot", true));

        HowToUseActivity fromSettings = Host.start(HowToUseActivity.class, new Intent());
        fromSettings.onBackPressed();
        assertEquals(null, shadowOf(fromSettings).getNextStartedActivity());
        assertTrue(fromSettings.isFinishing());
    }

    @Test
    public void theEvolutionShareOpensTheTwitterShareWithTheNewStagePicture() throws Exception {
        // Stage 4 with one fan and seven captured: shakeHands then brings an evolution, after
        // which the stage becomes 5 and the share asks for picture 5.
        pref.edit().putBoolean("is_first_boot", false).putInt("current_stage", 4).putInt("num_fan_on_stage", 1)
                .putInt("num_total_captured", 7).commit();
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        shakeHands(stage);
        // waitFor steps the main clock in 20 ms steps for up to 15 s until the share dialog
        // fragment is added.
        Host.waitFor(() -> stage.getSupportFragmentManager().findFragmentByTag("sns_share_dialog") != null, 15000);
        DialogFragment share = (DialogFragment) stage.getSupportFragmentManager().findFragmentByTag("sns_share_dialog");
        android.widget.ListView choices = (android.widget.ListView) share.getDialog().findViewById(R.id.dialog_shinka_list);
        shadowOf(choices).performItemClick(0);
        Host.idle();
        // The first choice starts the share activity for result with request code 0x101,
        // point_present true and the new stage's picture id.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(stage).getNextStartedActivityForResult();
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity",
                started.intent.getComponent().getClassName());
        assertEquals(0x101, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("point_present", false));
        assertEquals(5, started.intent.getIntExtra("share_picture_id", -1));

        assertTrue(share.getDialog().isShowing());
        // A share result arrives through onNewIntent with share_sns_result true, and the stage
        // removes the dialog fragment.
        stage.onNewIntent(new Intent().putExtra("share_sns_result", true));
        Host.idle();
        assertEquals(null, stage.getSupportFragmentManager().findFragmentByTag("sns_share_dialog"));
        // A later result finds nothing to close.
        stage.onNewIntent(new Intent().putExtra("share_sns_result", true));
        Host.idle();
    }

    @Test
    public void anEvolutionThatEndsWhileTheStageIsAwayOffersNoShare() throws Exception {
        pref.edit().putBoolean("is_first_boot", false).putInt("current_stage", 4).putInt("num_fan_on_stage", 1)
                .putInt("num_total_captured", 7).commit();
        // Built through a controller rather than Host.start so the test can pause and stop the
        // stage mid-evolution; surfaces are therefore created here as Host.start would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity stage = controller.get();
        Host.createSurfaces(stage.getWindow().getDecorView());
        shakeHands(stage);
        // The evolution then finishes with the stage stopped; the extra 500 ms wait on a condition
        // that never holds lets late posts run before the restart.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        Host.waitFor(() -> pref.getInt("current_stage", 1) == 5, 15000);
        Host.waitFor(() -> false, 500);
        controller.restart().resume();
        Host.idle();
        assertEquals(null, stage.getSupportFragmentManager().findFragmentByTag("sns_share_dialog"));
    }

    /**
     * Reads the named int counter from the LoadSound instance found among the Application's
     * registered lifecycle callbacks; throws if none is registered.
     */
    private static int counter(String name) throws Exception {
        Field field = LoadSound.class.getDeclaredField(name);
        field.setAccessible(true);
        for (Object callback : (java.util.Collection<?>) activityCallbacks()) {
            if (callback instanceof LoadSound) {
                return field.getInt(callback);
            }
        }
        throw new AssertionError("LoadSound is not registered");
    }

    /**
     * Application keeps its registered lifecycle callbacks in this private field, read by
     * reflection.
     */
    private static Object activityCallbacks() throws Exception {
        Field field = android.app.Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        field.setAccessible(true);
        return field.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadSoundGetsEachLifecycleEventOnceAndStopsTheMusicInTheBackground() throws Exception {
        pref.edit().putBoolean("is_first_boot", false).commit();
        ActivityController<MainActivity> stage = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, counter("resumed"));
        assertTrue(SoundManager.getInstance().isBGMPlaying());

        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class);
        // The order follows a real screen switch: the stage pauses, settings comes up to resumed,
        // then the stage stops, giving resumed 2, paused 1 and stopped 1 with the music still
        // playing while an activity is in front.
        stage.pause();
        settings.setup();
        stage.stop();
        Host.idle();
        assertEquals(2, counter("resumed"));
        assertEquals(1, counter("paused"));
        assertEquals(1, counter("stopped"));
        assertTrue(SoundManager.getInstance().isBGMPlaying());

        // With settings paused and stopped and nothing resumed, paused reaches 2 and the music
        // stops.
        settings.pause().stop();
        Host.idle();
        assertEquals(2, counter("paused"));
        assertFalse(SoundManager.getInstance().isBGMPlaying());
    }

    @Test
    public void effectsPlayOnlyWithTheSoundOn() throws Exception {
        // With sound false before start, no BGM plays, and a tap plays none of n01 to n03.
        pref.edit().putBoolean("is_first_boot", false).putBoolean("sound", false).commit();
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        assertFalse(SoundManager.getInstance().isBGMPlaying());
        Field loaded = SoundManager.class.getDeclaredField("isSELoad");
        loaded.setAccessible(true);
        // Effects load asynchronously; waiting up to 5 s on the private isSELoad flag means an
        // unplayed effect is not merely one still loading.
        Host.waitFor(() -> {
            try {
                return ((java.util.concurrent.atomic.AtomicBoolean) loaded.get(SoundManager.getInstance())).get();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, 5000);
        Field poolField = SoundManager.class.getDeclaredField("soundPool");
        poolField.setAccessible(true);
        android.media.SoundPool pool = (android.media.SoundPool) poolField.get(SoundManager.getInstance());
        // The same point, 160 by 235 on the main surface, is tapped before and after sound is
        // turned on.
        tap(stage.findViewById(R.id.main_surface), 160, 235);
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.n01) || shadowOf(pool).wasResourcePlayed(R.raw.n02)
                || shadowOf(pool).wasResourcePlayed(R.raw.n03));

        // The preference is changed without restarting the activity, so it must be read at tap
        // time; the loop passes if any id from n01 through n09 was played.
        pref.edit().putBoolean("sound", true).commit();
        tap(stage.findViewById(R.id.main_surface), 160, 235);
        boolean voice = false;
        for (int id = R.raw.n01; id <= R.raw.n09; id++) {
            voice |= shadowOf(pool).wasResourcePlayed(id);
        }
        assertTrue(voice);
    }

    @Test
    public void autoScaleTextShrinksToFitButNotBelowItsMinimum() {
        Context context = RuntimeEnvironment.getApplication();
        AutoScaleTextView text;
        // Starts at 30px with a 12px floor, laid out 200px wide.
        text = new AutoScaleTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "30px").addAttribute(R.attr.minTextSize, "12px").build());
        text.layout(0, 0, 200, 40);
        // Short text keeps 30px; longer text shrinks until it fits in 200px or reaches 12px; text
        // too long even at 12px stays at exactly 12px.
        text.setText("Idol");
        assertEquals(30f, text.getTextSize(), 0.01f);
        text.setText("A much longer idol name than fits");
        assertTrue(text.getTextSize() < 30f);
        assertTrue(text.getPaint().measureText("A much longer idol name than fits") <= 200 || text.getTextSize() == 12f);
        text.setText("An idol name so long that even the smallest allowed text size cannot hold it in the view");
        assertEquals(12f, text.getTextSize(), 0.01f);
    }
}
