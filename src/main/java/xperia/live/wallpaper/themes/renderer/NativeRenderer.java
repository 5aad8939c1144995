/*
 * Wraps the inherited rendering calls around one handle obtained from init at construction, and
 * passes that handle to each call. Every public method locks this object, so layout, input, color
 * and draw calls never interleave. Color, touch, resume and pause calls then notify the registered
 * listener so a frame can be requested. Layout, drawing and sleep queries do not notify.
 */
package xperia.live.wallpaper.themes.renderer;

import android.content.res.AssetManager;

public class NativeRenderer extends CurveRenderer {

    int handle;

    protected RenderListener listener;

    public interface RenderListener {
        void onNativeUpdate();
    }

    public NativeRenderer(AssetManager assets) {
        handle = init(assets);
    }

    // in pixels
    // bottomRightX and bottomRightY are viewport
    // topLeftX and topLeftY are layout origo
    // real screen dimension
    public synchronized void updateLayout(int topLeftX, int topLeftY,
                                          int bottomRightX, int bottomRightY,
                                          int screenWidth, int screenHeight) {
        super.updateScreenLayout(handle, topLeftX, topLeftY, bottomRightX, bottomRightY, screenWidth, screenHeight);
    }

    public synchronized void applyColors(AssetManager assets, int theme) {
        super.requestColors(handle, assets, theme);
        notifyListener();
    }

    public synchronized void touchDown(float touchX, float touchY) {
        super.touchDown(handle, touchX, touchY);
        notifyListener();
    }

    public synchronized void touchMove(float touchX, float touchY) {
        super.touch(handle, touchX, touchY);
        notifyListener();
    }

    public synchronized void touchUp(float touchX, float touchY) {
        super.touchUp(handle, touchX, touchY);
        notifyListener();
    }

    public synchronized void resume() {
        super.activate(handle);
        notifyListener();
    }

    public synchronized void pause() {
        super.deactivate(handle);
        notifyListener();
    }
    /**
     * May stay null; until a listener is set, state changes notify no one.
     */
    public synchronized void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public synchronized void drawFrame(AssetManager assets) {
        super.render(handle, assets);
    }

    /**
     * NativeFrameScheduler treats the result as milliseconds.
     */
    public synchronized int recommendedSleep() {
        return super.getSleepRecommendation(handle);
    }

    protected void notifyListener() {
        // The listener runs while this object's monitor is held, so other threads calling this
        // renderer wait until it returns.
        synchronized (this) {
            if (listener != null) {
                listener.onNativeUpdate();
            }
        }
    }
}
