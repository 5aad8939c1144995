/*
 * Sets the minimum frame delay from the renderer's own sleep recommendation, less the time already
 * elapsed since the last render.
 */
package xperia.live.wallpaper.themes.renderer;

import android.opengl.GLSurfaceView;

public final class NativeFrameScheduler extends FrameScheduler {
    NativeRenderer renderer;

    public NativeFrameScheduler(int fps, GLSurfaceView view, NativeRenderer renderer) {
        super(fps, view);
        this.renderer = renderer;
    }

    @Override
    protected int computeSleepTime(final long frameTime) {
        // A recommendation of 50 with 20 ms elapsed gives 30.
        return renderer.recommendedSleep() - (int)frameTime;
    }
}
