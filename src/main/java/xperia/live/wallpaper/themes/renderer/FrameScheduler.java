/*
 * Callers drive the scheduler from two ends. The renderer calls scheduleFrame from each draw to
 * queue the next one, and input calls requestFrame for a single immediate or delayed frame. Every
 * post first removes any pending render task. Subclasses supply computeSleepTime as a minimum
 * delay.
 */
package xperia.live.wallpaper.themes.renderer;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Paces view.requestRender through a main-looper Handler. Frames render while the active count is
 * positive, and a requested frame renders even when it is not.
 */
public abstract class FrameScheduler {
    private boolean renderEnabled = true;
    /**
     * Set by requestFrame and setView, and cleared when the render task consumes it, so one
     * request yields one frame.
     */
    private AtomicBoolean renderRequested = new AtomicBoolean(false);
    private int fps;
    /**
     * Upper bound in milliseconds for a scheduled delay. It is multiplied by ten each time a delay
     * is capped and reset to 10 by activate.
     */
    private long backoffDelay = 10;
    private GLSurfaceView view;
    private ArrayList<FrameListener> listeners = new ArrayList<FrameListener>();
    private Handler handler = null;
    private final RenderRunnable renderTask = new RenderRunnable();
    /**
     * Number of activate calls minus deactivate calls, kept at zero or above; a positive value
     * means continuous rendering.
     */
    private volatile int activeCount = 0;
    private long lastRenderTime = 0L;

    public FrameScheduler(int fps, GLSurfaceView view) {
        this.fps = fps;

        // The handler must exist before setView, which posts to it.
        this.handler = new Handler(Looper.getMainLooper());

        setView(view);
    }


    public long scheduleFrame() {
        handler.removeCallbacks(renderTask);
        long currentTime = SystemClock.elapsedRealtime();
        long frameTime = currentTime - lastRenderTime;
        long recommended = computeSleepTime(frameTime);
        // how long should we sleep from previous render time?
        long sleepTime = 1000 / fps - frameTime;
        // Takes the larger of the two delays. At 30 fps the period is 33 ms, so with frameTime 10
        // and a recommendation of 5, sleepTime stays 23.
        if (sleepTime <= recommended) {
            sleepTime = recommended;
        }

        if (sleepTime >= 1) {
            // cap the delay at backoffDelay, which grows tenfold each time it is hit
            if (backoffDelay < sleepTime) {
                // With the initial cap of 10, a 23 ms sleep becomes 10 and the cap rises to 100,
                // so the next 23 ms sleep is kept whole.
                sleepTime = backoffDelay;
                backoffDelay *= 10;
            }
            handler.postDelayed(renderTask, sleepTime);
        } else {
            // A zero or negative sleep means the frame is already due, so it is posted without
            // delay.
            handler.post(renderTask);
        }
        // Returns the time elapsed since the last render, not the delay chosen.
        return frameTime;
    }

    public void requestFrame() {
        renderRequested.set(true);
        handler.removeCallbacks(renderTask);
        long currentTime = SystemClock.elapsedRealtime();
        long frameTime = currentTime - lastRenderTime;
        long sleepTime = 1000 / fps - frameTime;

        // When the frame is due within 1 ms, the render task runs on the caller's thread instead
        // of being posted.
        if (!renderEnabled || sleepTime <= 1) {
            renderTask.run();
        } else {
            handler.postDelayed(renderTask, sleepTime);
        }
    }

    public void setView(GLSurfaceView view) {
        this.view = view;
        renderRequested.set(true);
        handler.removeCallbacks(renderTask);
        handler.post(renderTask);
    }

    public void activate() {
        if (activeCount < 0) {
            activeCount = 0;
        }
        // Only the transition from 0 to 1 notifies listeners, restarts the loop and resets
        // backoffDelay; nested activations just count.
        if (activeCount++ == 0) {
            // onActive
            synchronized (listeners) {
                for (FrameListener listener : listeners) {
                    listener.onActivated();
                }
            }
            handler.removeCallbacks(renderTask);
            handler.post(renderTask);
            backoffDelay = 10;
        }
    }

    public void deactivate() {
        // Example: from 1, one deactivate reaches 0 and notifies. A second deactivate reaches -1,
        // which is reset to 0 without notifying.
        if (--activeCount == 0) {
            // onInactive
            synchronized (listeners) {
                for (FrameListener listener : listeners) {
                    listener.onDeactivated();
                }
            }
            // Removing the pending task stops the loop; a task posted later renders only if a
            // request is pending.
            handler.removeCallbacks(renderTask);
        } else if (activeCount < 0) {
            activeCount = 0;
        }
    }

    public void addListener(FrameListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    private final class RenderRunnable implements Runnable {
        public void run() {
            if (view != null) {
                // The check short-circuits, so while the scheduler is active the request flag is
                // not consumed and yields one extra frame after deactivation.
                if (activeCount > 0 || renderRequested.getAndSet(false)) {
                    // Both scheduleFrame and requestFrame measure elapsed time from this stamp.
                    lastRenderTime = SystemClock.elapsedRealtime();
                    view.requestRender();
                }
            }
        }
    }

    /**
     * Returns a minimum delay in milliseconds for the given elapsed time; scheduleFrame uses it
     * when it exceeds what remains of the frame period.
     */
    protected abstract int computeSleepTime(long frameTime);
}
