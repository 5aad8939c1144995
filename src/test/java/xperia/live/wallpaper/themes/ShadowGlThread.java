package xperia.live.wallpaper.themes;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stands in for the GL thread, which has no EGL on the JVM: queued events run on the calling
 * thread, and render requests are counted.
 */
@Implements(GLSurfaceView.class)
public class ShadowGlThread extends ShadowGLSurfaceView {
    private int renderRequests;

    @Implementation
    protected void queueEvent(Runnable event) {
        event.run();
    }

    @Implementation
    protected void requestRender() {
        renderRequests++;
    }

    public int getRenderRequests() {
        return renderRequests;
    }
}
