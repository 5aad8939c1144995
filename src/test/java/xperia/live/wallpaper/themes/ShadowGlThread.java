/*
 * Robolectric shadow of GLSurfaceView that only counts render requests and tracks pause state.
 * WallpaperHost reads the count to decide when to draw, and FrameSchedulerTest reads it to check
 * what was requested.
 */
package xperia.live.wallpaper.themes;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for the GL thread, which has no EGL on the JVM: queued events run on the calling
 * thread, render requests are counted, and pausing is recorded.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlThread extends ShadowGLSurfaceView {
    private int renderRequests;
    private boolean paused;

    @Implementation
    protected void queueEvent(Runnable event) {
        // Runs synchronously, so an event's effects are visible as soon as queueEvent returns.
        event.run();
    }

    @Implementation
    protected void requestRender() {
        // Nothing is drawn here; callers compare this count over time.
        renderRequests++;
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getRenderRequests() {
        return renderRequests;
    }
}
