/*
 * Drives a NativeRenderer from a GLSurfaceView: it draws on the GL thread, forwards touches and
 * reapplies the stored theme. A FrameScheduler, created lazily at 30 fps, decides when the view
 * renders. Each draw queues the next through scheduleFrame, while touches, wallpaper events,
 * offset changes and native updates request single frames. A dirty flag, set on surface changes
 * and scheduler transitions, makes the next draw pause and resume the native renderer before
 * drawing.
 */
package xperia.live.wallpaper.themes.renderer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import xperia.live.wallpaper.themes.wallpaper.RenderTask;

public class ThemeRenderer implements GLSurfaceView.Renderer {

    protected NativeRenderer nativeRenderer;
    float touchX;
    float touchY;
    /**
     * Reused buffer for getLocationOnScreen, so no array is allocated per frame.
     */
    int[] location = {0, 0};
    /**
     * Set by the surface callbacks and the scheduler listener, and cleared after the next draw's
     * pause and resume.
     */
    boolean dirty = false;
    private final Context context;
    private GLSurfaceView view;
    /**
     * Chooses the preview_theme key over select_theme.
     */
    private boolean previewMode;
    private int width;
    private int height;
    private FrameScheduler scheduler;
    // SharedPreferences holds its listeners weakly, so the renderer keeps its own.
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    public ThemeRenderer(final Context context, GLSurfaceView view, boolean previewMode) {
        this.previewMode = previewMode;
        this.context = context;
        this.view = view;
        this.nativeRenderer = new NativeRenderer(this.context.getAssets());
        // No listener is set yet, so this resume requests no frame.
        this.nativeRenderer.resume();
        // apply theme settings
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                applyPreferences(sharedPreferences);
            }
        });
        // Runs after nativeRenderer is assigned, so the new scheduler receives a non-null
        // renderer; creating it also posts a first render through setView.
        getScheduler().addListener(new FrameListener() {
            @Override
            public void onDeactivated() {
                dirty = true;
            }

            @Override
            public void onActivated() {
                dirty = true;
                // Reapplying colors notifies the native listener, which requests a frame.
                applyPreferences(ThemeRenderer.this.context.getSharedPreferences("settings",
                        Context.MODE_PRIVATE));
            }
        });
    }

    private void applyPreferences(SharedPreferences prefs) {
        // Theme index 0 is used when the key is absent.
        nativeRenderer.applyColors(context.getAssets(), previewMode
                ? prefs.getInt("preview_theme", 0)
                : prefs.getInt("select_theme", 0));
    }

    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // Native changes request frames only once a GL surface exists; the callback runs while
        // NativeRenderer's lock is held.
        nativeRenderer.setListener(new NativeRenderer.RenderListener() {
            @Override
            public void onNativeUpdate() {
                getScheduler().requestFrame();
            }
        });
        dirty = true;
    }

    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        this.width = width;
        this.height = height;
        dirty = true;
    }

    public void onDrawFrame(GL10 gl10) {
        // Queuing the next frame before drawing keeps the loop going while active and measures
        // time from the last requestRender.
        getScheduler().scheduleFrame();
        if (dirty) {
            // Each call also notifies the listener, so resetting a dirty renderer requests another
            // frame.
            nativeRenderer.pause();
            nativeRenderer.resume();
            dirty = false;
        }
        Point displayRealSize = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a default display, the layout is not updated for this frame.
        if (wm.getDefaultDisplay() != null) {
            wm.getDefaultDisplay().getRealSize(displayRealSize);
            view.getLocationOnScreen(location);
            // The origin comes from the view's position on screen, the viewport from the surface
            // size, and the last two values from the display's real size.
            nativeRenderer.updateLayout(location[0], location[1], width,
                    height, displayRealSize.x, displayRealSize.y);
        }
        nativeRenderer.drawFrame(context.getAssets());
    }

    /**
     * The native call notifies the listener and requests a frame; the request below cancels that
     * pending post and schedules again.
     */
    public void touchDown(float touchX, float touchY) {
        nativeRenderer.touchDown(touchX, touchY);
        this.touchX = touchX;
        this.touchY = touchY;
        getScheduler().requestFrame();
    }

    public void touchMove(float touchX, float touchY) {
        nativeRenderer.touchMove(touchX, touchY);
        this.touchX = touchX;
        this.touchY = touchY;
        getScheduler().requestFrame();
    }

    public void touchUp(float touchX, float touchY) {
        nativeRenderer.touchUp(touchX, touchY);
        this.touchX = touchX;
        this.touchY = touchY;
        getScheduler().requestFrame();
    }


    /**
     * The event argument is ignored; only a frame is requested.
     */
    public void onWallpaperEvent(RenderTask renderTask) {
        getScheduler().requestFrame();
    }

    public void onOffsetChanged(float offset) {
        getScheduler().requestFrame();
    }


    public FrameScheduler getScheduler() {

        // The constructor makes the first call, so every later call returns that same scheduler.
        if (this.scheduler == null) {
            this.scheduler = new NativeFrameScheduler(30, view, this.nativeRenderer);
        }
        return this.scheduler;
    }
}
