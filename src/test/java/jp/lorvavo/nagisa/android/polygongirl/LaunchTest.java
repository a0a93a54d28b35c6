/*
 * Drives the splash screen and the ad library's reporter under Robolectric, with Host preparing
 * the environment before each test and an ad service answering the reporter's requests. Each
 * launch test starts SplashActivity and waits until either the reporter has recorded the launch
 * event in its own preferences or the splash has finished. It then advances the clock and reads
 * which activity the splash started. Two preference files decide the results: the reporter's,
 * whose isFirstLaunch key turns false once a launch event has been accepted, and the app's, whose
 * is_first_boot key chooses between the story and the stage. The custom-event test drives
 * AdEventReporter directly, catching its callbacks in AtomicReferences.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.android.Platform;
import com.ralnevan.android.ad.AdError;
import com.ralnevan.android.ad.AdEventReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicReference;

import jp.lorvavo.nagisa.android.polygongirl.ui.splash.SplashActivity;

/**
 * The launch (job 1) and the ad library's events (job 15), against the ad service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /**
     * The reporter's own preference file. isFirstLaunch is always read with a default of true, so
     * an absent key counts as not yet sent.
     */
    private SharedPreferences launches;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        launches = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents", Context.MODE_PRIVATE);
    }

    /**
     * Returns without asserting anything. The wait ends when the launch event is recorded or when
     * the splash finishes early, as it does when it hands off to the browser, whichever happens
     * first within 3000 ms.
     */
    private SplashActivity launch() throws Exception {
        SplashActivity splash = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Host.waitFor(() -> !launches.getBoolean("isFirstLaunch", true) || splash.isFinishing(), 3000);
        return splash;
    }

    @Test
    public void firstBootOpensTheStoryOnceAfterHomeAndBackAndLaterBootsTheStage() throws Exception {
        // setup() runs the activity through create, start and resume. The pause and stop after
        // 1500 ms, then the start and resume 1000 ms later, play the player leaving with Home and
        // coming back.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        SplashActivity splash = controller.get();
        Host.advance(1500);
        controller.pause().stop();
        Host.advance(1000);
        controller.start().resume();
        Host.advance(4000);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity",
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second call returns null, which shows the story was started only once even though the
        // splash was resumed twice.
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.waitFor(() -> !launches.getBoolean("isFirstLaunch", true), 3000);
        assertFalse(launches.getBoolean("isFirstLaunch", true));

        // Clearing is_first_boot in the app's own preferences is what sends the next launch to the
        // stage instead of the story.
        RuntimeEnvironment.getApplication().getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_boot", false).commit();
        SplashActivity again = launch();
        Host.advance(4000);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity",
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTrackedFirstLaunchOpensTheBrowserInsteadOfTheStory() throws Exception {
        // The tracking URL points at the ad service's own host. Registering it under APP_ID makes
        // the service answer the launch event with this URL for the splash to open.
        String tracking = "http://" + Host.adService.getHost() + "/track?app=" + Host.APP_ID;
        Host.adService.addApp(Host.APP_ID, tracking);
        SplashActivity splash = launch();
        Intent browser = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(tracking, browser.getDataString());
        // The splash finishes as soon as it opens the browser, and the null 4000 ms later shows it
        // does not also start the story.
        assertTrue(splash.isFinishing());
        Host.advance(4000);
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The second launch goes to the story rather than the browser, because is_first_boot is
        // still unset.
        SplashActivity second = launch();
        Host.advance(4000);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity",
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aServiceErrorOrNoServiceStillGoesOn() throws Exception {
        // With the app removed from the service the launch event fails. The check below shows the
        // failure is not recorded as sent, yet the splash still goes on to the story.
        Host.adService.removeApp(Host.APP_ID);
        SplashActivity splash = launch();
        // The condition never holds, so this only lets up to 500 ms pass for the failed request to
        // settle before the flag is read.
        Host.waitFor(() -> false, 500);
        assertTrue(launches.getBoolean("isFirstLaunch", true));
        Host.advance(4000);
        assertEquals("jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity",
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // The app is registered again with an empty tracking URL, but the service is down, so the
        // callback gets a network error rather than a server answer.
        Host.adService.addApp(Host.APP_ID, "");
        Host.adService.setDown(true);
        AtomicReference<AdError> error = new AtomicReference<AdError>();
        new AdEventReporter(splash).sendLaunchEvent(new AdEventReporter.OnSendLaunchEventComplete() {
            @Override
            public void onSuccess(boolean isLaunchBrowser, String trackingUrl) {
            }

            @Override
            public void onError(AdError adError) {
                error.set(adError);
            }
        });
        Host.waitFor(() -> error.get() != null, 5000);
        assertEquals(AdError.ErrorType.NETWORK_ERROR, error.get().getErrorType());
        assertTrue(launches.getBoolean("isFirstLaunch", true));
    }

    /**
     * Sends one custom event and returns its error, or null on success. sent stays null unless
     * onSuccess ran, so after the wait both being null means neither callback came within 5000 ms.
     */
    private AdError sendCustomEvent(AdEventReporter reporter, String eventId, AtomicReference<Boolean> sent) throws Exception {
        AtomicReference<AdError> error = new AtomicReference<AdError>();
        reporter.sendCustomEvent(eventId, new AdEventReporter.OnSendCustomEventComplete() {
            @Override
            public void onSuccess() {
                sent.set(true);
            }

            @Override
            public void onError(AdError adError) {
                error.set(adError);
            }
        });
        Host.waitFor(() -> sent.get() != null || error.get() != null, 5000);
        return error.get();
    }

    @Test
    public void customEventsAreSentOnceAndRemembered() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdEventReporter reporter = new AdEventReporter(context);
        assertFalse(reporter.isCustomEventSent("cleared_stage_1"));
        AtomicReference<Boolean> sent = new AtomicReference<Boolean>();
        assertNull(sendCustomEvent(reporter, "cleared_stage_1", sent));
        assertTrue(sent.get());
        assertTrue(reporter.isCustomEventSent("cleared_stage_1"));
        // The service keeps events under the device UUID from Platform, so the event must appear
        // under that id.
        assertTrue(Host.adService.getCustomEvents(Platform.getInstance(context).getUuid()).contains("cleared_stage_1"));

        // The reporter still sends an event it has already recorded. The service rejects the
        // duplicate with 409, which is reported as a server error.
        AdError again = sendCustomEvent(reporter, "cleared_stage_1", new AtomicReference<Boolean>());
        assertEquals(AdError.ErrorType.SERVER_ERROR, again.getErrorType());
        assertEquals(409, again.getCode());

        // With the service down the error is a network one, and the event is not marked as sent.
        Host.adService.setDown(true);
        AdError down = sendCustomEvent(reporter, "cleared_stage_2", new AtomicReference<Boolean>());
        assertEquals(AdError.ErrorType.NETWORK_ERROR, down.getErrorType());
        assertFalse(reporter.isCustomEventSent("cleared_stage_2"));

        // An empty id must throw IllegalArgumentException, here with a null callback. The
        // AssertionError is not caught by the handler, so it fails the test if no exception comes.
        try {
            reporter.sendCustomEvent("", null);
            throw new AssertionError("an empty event id was sent");
        } catch (IllegalArgumentException expected) {
        }
    }
}
