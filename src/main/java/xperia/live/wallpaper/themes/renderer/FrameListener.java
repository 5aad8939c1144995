/*
 * Notified by FrameScheduler when its active count leaves or reaches zero.
 */
package xperia.live.wallpaper.themes.renderer;

public interface FrameListener {
    void onDeactivated();

    void onActivated();
}
