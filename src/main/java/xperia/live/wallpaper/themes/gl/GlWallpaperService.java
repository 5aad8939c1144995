/*
 * Provides a base wallpaper service whose engines draw with OpenGL ES 2 through a GLSurfaceView
 * subclass that is never placed in a window. An engine builds its view in onCreate through
 * createView. The view's constructor gets its renderer from createRenderer and redirects getHolder
 * to the engine's surface holder, so GL output lands on the wallpaper surface. Visibility changes
 * then resume or pause the view, and onDestroy detaches it.
 */
package xperia.live.wallpaper.themes.gl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GlWallpaperService extends WallpaperService {

    public abstract class GlEngine extends Engine {

        protected GlView glView;
        /**
         * Copied from the view in onCreate; until then it is null and visibility changes are
         * ignored.
         */
        private GLSurfaceView.Renderer renderer;

        public GlEngine() {
            super();
            setTouchEventsEnabled(true);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The view's constructor already reads the engine's surface holder through the
            // overridden getHolder.
            glView = createView();
            renderer = glView.renderer;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (glView != null && renderer != null) {
                if (visible) {
                    glView.onResume();
                } else {
                    glView.onPause();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (glView != null) {
                // The view is never attached to a window, so the detach callback is invoked
                // directly to shut down its render thread.
                glView.detach();
            }
        }

        public abstract GlView createView();

        public abstract class GlView extends GLSurfaceView {

            protected Renderer renderer;

            public GlView(Context context) {
                super(context);
                setEGLContextClientVersion(2);
                // 8-bit red, green and blue with no alpha, depth or stencil, matching the RGB_888
                // surface format set next.
                setEGLConfigChooser(8, 8, 8, 0, 0, 0);
                getHolder().setFormat(PixelFormat.RGB_888);
                // Keeps GL resources alive while the wallpaper is hidden and the view is paused.
                setPreserveEGLContextOnPause(true);
                // Called during construction, so fields that a subclass sets in its own
                // constructor are not yet assigned here.
                this.renderer = createRenderer(GlWallpaperService.this.getBaseContext(), this);
                setRenderer(this.renderer);
                // Frames are drawn only when requestRender is called.
                setRenderMode(RENDERMODE_WHEN_DIRTY);
            }

            @Override
            public SurfaceHolder getHolder() {
                return GlEngine.this.getSurfaceHolder();
            }

            public abstract Renderer createRenderer(Context context, GLSurfaceView view);

            public void detach() {
                super.onDetachedFromWindow();
            }
        }
    }
}
