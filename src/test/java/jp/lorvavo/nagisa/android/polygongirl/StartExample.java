/*
 * Walks the first-boot path screen by screen. SplashActivity is started first, then each next
 * activity is taken with Host.follow from the one before it and handled by its simple class name.
 * The walk stops at MainActivity. show numbers every screenshot from one counter, so the saved
 * files are prefixed in the order they were visited.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.lorvavo.nagisa.android.polygongirl.ui.splash.SplashActivity;

/**
 * The start: the launcher activity in its host, walked as a new player does on first boot, from
 * the splash through the story and the how-to to the stage. Each screen reached is printed and
 * written to target/screens/. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void firstBoot() throws Exception {
        Host.prepare();
        Activity screen = Host.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        show(screen, "splash");
        // Preferences file named after the ad library's reporter class, read from the splash.
        android.content.SharedPreferences launches = screen.getSharedPreferences(
                "com.ralnevan.android.ad.AdEventReporter.sentLaunchEvents", android.content.Context.MODE_PRIVATE);
        // A missing isFirstLaunch key reads as true, so this waits up to 3 s for the key to be
        // written as false.
        Host.waitFor(() -> !launches.getBoolean("isFirstLaunch", true), 3000);
        System.out.println("Launch event answered by the ad service stand-in: " + !launches.getBoolean("isFirstLaunch", true));
        Host.advance(4000);

        // next asserts that something started, so it never yields null. The loop is left only by
        // the returns below or by that assertion failing.
        while ((screen = next(screen)) != null) {
            show(screen, screen.getClass().getSimpleName());
            switch (screen.getClass().getSimpleName()) {
                case "StoryActivity":
                    // A real 3-second pause, so the second story screenshot is taken later in the
                    // scroll.
                    Thread.sleep(3000);
                    show(screen, "story-scrolling");
                    View skip = screen.findViewById(R.id.opening_skip);
                    // A press and release at (5, 5) inside the skip view, delivered directly to
                    // it.
                    skip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
                    skip.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
                    break;
                case "HowToUseActivity":
                    // Leaves the how-to; the following screen is whatever it started on the way
                    // out.
                    screen.onBackPressed();
                    break;
                case "MainActivity":
                    Thread.sleep(1000);
                    show(screen, "stage-playing");
                    return;
                default:
                    return;
            }
            Host.idle();
        }
    }

    /**
     * Shared across every show call in the walk, so screenshot names run 1-, 2-, 3-… in order.
     */
    private int count;

    private Activity next(Activity from) throws Exception {
        Activity next = Host.follow(from);
        // Fails with the name of the screen that started nothing, instead of letting a null reach
        // the loop.
        assertNotNull("nothing started after " + from.getClass().getSimpleName(), next);
        return next;
    }

    private void show(Activity screen, String name) throws Exception {
        count++;
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " -> " + Host.screenshot(screen, count + "-" + name));
    }
}
