package jp.lorvavo.nagisa.android.polygongirl;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdServiceStandIn;
import standin.PopupAdServiceStandIn;
import standin.TwitterStandIn;

/**
 * What the phone and the outside world do for the app under Robolectric: the service stand-ins
 * from stubs/ with the settings pointing the app at them, the manifest's permissions, media info,
 * SurfaceView canvases, and activities started by the app brought up in turn.
 */
public final class Host {

    public static final String APP_ID = "polygongirl";
    public static AdServiceStandIn adService;
    public static PopupAdServiceStandIn popupAds;
    public static TwitterStandIn twitter;

    private Host() {
    }

    /** Starts the stand-ins once per run and points the app at them. */
    public static void prepare() throws IOException {
        if (adService == null) {
            adService = new AdServiceStandIn();
            popupAds = new PopupAdServiceStandIn(new File("stubs/popup-ads.json"));
            twitter = new TwitterStandIn();
            twitter.configure();
        }
        adService.addApp(APP_ID, "");
        adService.setDown(false);
        popupAds.setDown(false);
        System.setProperty("nagisa.ad.url", popupAds.getUrl());
        try (FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".ralnevan.debug.internal.json"))) {
            out.write("{\"regions\":{\"JP\":{\"hostConfig\":{\"spWebDomain\":\"" + adService.getHost()
                    + "\",\"pfApiDomain\":\"" + adService.getHost() + "\"}}}}");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Brings an activity up to resumed and gives its SurfaceViews their surface. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        createSurfaces(activity.getWindow().getDecorView());
        idle();
        return activity;
    }

    /** The next activity the given one started, brought up; null if it started none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(type, next);
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread's clock. */
    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for work on other threads (draw loops, HTTP calls) while running the main thread. */
    public static void waitFor(java.util.function.BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            advance(20);
        }
        idle();
    }

    public static List<SurfaceView> surfaces(View root) {
        List<SurfaceView> found = new ArrayList<SurfaceView>();
        if (root instanceof SurfaceView) {
            found.add((SurfaceView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(surfaces(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    public static CanvasSurfaceView.BitmapHolder holder(SurfaceView view) {
        return ((CanvasSurfaceView) Shadow.extract(view)).holder;
    }

    static void createSurfaces(View root) {
        for (SurfaceView view : surfaces(root)) {
            int width = view.getWidth() > 0 ? view.getWidth() : root.getResources().getDisplayMetrics().widthPixels;
            int height = view.getHeight() > 0 ? view.getHeight() : root.getResources().getDisplayMetrics().heightPixels;
            holder(view).create(width, height);
        }
    }

    /** Writes the screen as the user sees it, surfaces under the views, to target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(0xFFFFFFFF);
        for (SurfaceView view : surfaces(root)) {
            Bitmap frame = holder(view).snapshot();
            if (frame != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(frame, at[0], at[1], null);
            }
        }
        // The window's own background would hide the surfaces, as a real window's hole does not.
        Bitmap views = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        android.graphics.drawable.Drawable background = root.getBackground();
        root.setBackground(null);
        root.draw(new Canvas(views));
        root.setBackground(background);
        canvas.drawBitmap(views, 0, 0, null);
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
