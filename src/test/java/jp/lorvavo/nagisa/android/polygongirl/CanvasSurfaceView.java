/*
 * Swaps SurfaceView's holder under Robolectric for one backed by a plain ARGB_8888 bitmap, so code
 * drawing through lockCanvas paints into memory a test can read. The host calls create and destroy
 * in place of the window system, which fire the registered callbacks, and snapshot copies the
 * current frame.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part of a SurfaceView: a holder whose canvas draws into a bitmap, and whose
 * callbacks the host calls as the window system would.
 */
@Implements(SurfaceView.class)
public class CanvasSurfaceView extends ShadowSurfaceView {

    /**
     * One holder per shadowed SurfaceView, so getHolder returns the same object each time and
     * callbacks added through it stay registered.
     */
    public final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static class BitmapHolder implements SurfaceHolder {
        public final List<Callback> callbacks = new ArrayList<Callback>();
        public Bitmap bitmap;
        private final Object lock = new Object();

        /** Creates the surface at the given size and tells the registered callbacks. */
        public void create(int width, int height) {
            // The bitmap is set before the callbacks fire, so a surfaceCreated handler that locks
            // the canvas at once gets one.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // Callbacks are walked over a copy, so one that removes itself does not disturb the
            // loop.
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        public void destroy() {
            for (Callback callback : new ArrayList<Callback>(callbacks)) {
                callback.surfaceDestroyed(this);
            }
            // Cleared only after surfaceDestroyed, so handlers can still draw during it; later
            // lockCanvas calls return null.
            bitmap = null;
        }

        /** A copy of the last frame posted. */
        public Bitmap snapshot() {
            synchronized (lock) {
                // Null before create or after destroy; the copy is immutable.
                return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            }
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The field is read once into a local so the null check and the Canvas use the same
            // bitmap; the dirty rect is ignored and the whole bitmap is drawable.
            Bitmap target = bitmap;
            if (target == null) {
                return null;
            }
            synchronized (lock) {
                return new Canvas(target);
            }
        }

        /**
         * Nothing to post, since drawing already went straight into the bitmap.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        /**
         * An empty rect when no surface exists, else the full bitmap size.
         */
        @Override public Rect getSurfaceFrame() { return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public Surface getSurface() { return null; }
    }
}
