/*
 * Drives a FrameScheduler over a GLSurfaceView whose ShadowGlThread counts requestRender calls,
 * advancing the main looper's clock with idle. computeSleepTime returns 0 so no frame waits on a
 * computed delay. One test checks that listeners hear only the crossings between inactive and
 * active. The other checks that render requests come only while the scheduler is active.
 */
package xperia.live.wallpaper.themes.renderer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

import xperia.live.wallpaper.themes.ShadowGlThread;

@RunWith(RobolectricTestRunner.class)
public class FrameSchedulerTest {
    private final GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
    private final FrameScheduler scheduler = new FrameScheduler(30, view) {
        @Override
        protected int computeSleepTime(long frameTime) {
            return 0;
        }
    };
    private int activations;
    private int deactivations;

    private int renders() {
        // The view's shadow is a ShadowGlThread, whose count stands for frames requested.
        ShadowGlThread glThread = Shadow.extract(view);
        return glThread.getRenderRequests();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listenersHearOnlyZeroToOneTransitions() {
        scheduler.addListener(new FrameListener() {
            @Override
            public void onDeactivated() {
                deactivations++;
            }

            @Override
            public void onActivated() {
                activations++;
            }
        });
        // Activations are counted: two activates need two deactivates before onDeactivated fires.
        scheduler.activate();
        scheduler.activate();
        assertEquals(1, activations);
        scheduler.deactivate();
        assertEquals(0, deactivations);
        scheduler.deactivate();
        assertEquals(1, deactivations);
        // below zero is clamped, so one activate makes it active again
        scheduler.deactivate();
        scheduler.activate();
        assertEquals(2, activations);
    }

    @Test
    public void renderTaskRendersOnlyWhileActive() {
        // Drains whatever was posted at creation, so start is a steady baseline.
        idle(100);
        int start = renders();
        scheduler.scheduleFrame();
        idle(100);
        // While inactive, a scheduled frame requests no render.
        assertEquals(start, renders());

        scheduler.activate();
        // Activation alone requests one render, without a scheduleFrame call.
        idle(0);
        assertEquals(start + 1, renders());
        scheduler.scheduleFrame();
        idle(100);
        assertEquals(start + 2, renders());

        scheduler.deactivate();
        // Once inactive again, a scheduled frame requests nothing.
        scheduler.scheduleFrame();
        idle(100);
        assertEquals(start + 2, renders());
    }
}
