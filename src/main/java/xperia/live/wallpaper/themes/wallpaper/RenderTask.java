/*
 * A reusable Runnable taken from an ObjectPool and configured through chained setters that return
 * this. When run, it hands itself to the renderer's onWallpaperEvent and then puts itself back in
 * its pool, so the renderer and pool must both be set before it is posted.
 */
package xperia.live.wallpaper.themes.wallpaper;

import xperia.live.wallpaper.themes.pool.ObjectPool;
import xperia.live.wallpaper.themes.renderer.ThemeRenderer;

/**
* render task
*/
public class RenderTask implements Runnable {
    private ThemeRenderer renderer;
    private float scale;
    private ObjectPool<RenderTask> pool;
    private boolean enabled;

    public RenderTask setPool(ObjectPool<RenderTask> pool) {
        this.pool = pool;
        return this;
    }

    public RenderTask setRenderer(ThemeRenderer renderer) {
        this.renderer = renderer;
        return this;
    }

    public RenderTask setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public RenderTask setEnabled(boolean value) {
        this.enabled = value;
        return this;
    }

    /**
     * Lets the renderer read the flag set through setEnabled while it handles the event.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void run() {
        renderer.onWallpaperEvent(this);
        // Release comes only after the renderer returns, because once back in the pool this object
        // can be reconfigured and reused by another caller.
        pool.release(this);
    }
}
