/*
 * Runs the live wallpaper: every engine builds its own ThemeRenderer when its GL view asks for a
 * renderer, and then forwards Android's engine callbacks to it. Visibility switches the renderer's
 * frame scheduler on and off. Touches and the horizontal scroll offset go straight to the
 * renderer. Zoom changes are posted to the GL view's event queue inside pooled RenderTask objects.
 * The themeRenderer field is null until createRenderer runs, so these callbacks rely on the view
 * having been created first.
 */
package xperia.live.wallpaper.themes.wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import xperia.live.wallpaper.themes.gl.GlWallpaperService;
import xperia.live.wallpaper.themes.pool.ObjectPool;
import xperia.live.wallpaper.themes.renderer.ThemeRenderer;

/**
 * The live wallpaper: each engine draws through a ThemeRenderer and hands it what Android tells
 * the engine.
 */
public class ThemeWallpaperService extends GlWallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new ThemeEngine();
    }

    class ThemeEngine extends GlEngine {
        /**
         * Holds at most four tasks per engine; each queued task is handed this pool.
         */
        private final ObjectPool<RenderTask> tasks = new ObjectPool<>(RenderTask.class, 4);
        private ThemeRenderer themeRenderer;

        @Override
        public GlView createView() {
            return new GlView(ThemeWallpaperService.this) {
                @Override
                public Renderer createRenderer(Context context, GLSurfaceView view) {
                    // isPreview tells the renderer whether this engine draws the preview or the
                    // home screen.
                    themeRenderer = new ThemeRenderer(context, view, isPreview());
                    return themeRenderer;
                }
            };
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                themeRenderer.getScheduler().activate();
            } else {
                themeRenderer.getScheduler().deactivate();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Other actions, such as cancel or extra pointers going down, are ignored.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    themeRenderer.touchDown(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    themeRenderer.touchMove(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    themeRenderer.touchUp(event.getX(), event.getY());
                    break;
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                                     float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Only the horizontal fraction is used; the step and pixel offsets are dropped.
            themeRenderer.onOffsetChanged(xOffset);
        }

        @Override
        public void onZoomChanged(float zoom) {
            // The pool is fixed-size; a zoom change while every task is queued is skipped.
            RenderTask task = tasks.acquire();
            if (task != null) {
                glView.queueEvent(task.setRenderer(themeRenderer).setScale(zoom)
                        .setPool(tasks).setEnabled(true));
            }
        }
    }
}
