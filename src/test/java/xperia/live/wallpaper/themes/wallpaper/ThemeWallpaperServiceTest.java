/*
 * Robolectric tests of the live wallpaper, driven through WallpaperHost, which exposes each
 * engine, its GL thread and the recording CurveRenderer stub. setUp stores distinct home and
 * preview themes. The tests check which theme each engine draws, that frame requests follow
 * visibility, and that touches, zoom, offsets and theme changes reach the renderer. They advance
 * the main looper so delayed frame requests fire.
 */
package xperia.live.wallpaper.themes.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.time.Duration;

import xperia.live.wallpaper.themes.WallpaperHost;
import xperia.live.wallpaper.themes.pool.ObjectPool;

@RunWith(RobolectricTestRunner.class)
public class ThemeWallpaperServiceTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Written before any host starts; 4 and 7 differ so each engine shows which key it read:
        // select_theme for home, preview_theme for preview.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("select_theme", 4).putInt("preview_theme", 7).commit();
    }

    /** Draws each frame the scheduler asks for, 40 ms apart, as the GL thread would. */
    private static void drawRequestedFrames(WallpaperHost host, int times) {
        for (int i = 0; i < times; i++) {
            host.drawRequestedFrame();
            // idleFor runs main-looper tasks that fall due within the next 40 ms, such as the
            // following frame request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
    }

    @Test
    public void homeAndPreviewEnginesDrawTheirTheme() throws Exception {
        WallpaperHost home = new WallpaperHost(false);
        WallpaperHost preview = new WallpaperHost(true);
        home.show(1080, 1920);
        preview.show(540, 960);
        // One draw per engine, with null for the GL10 argument, makes framesRendered 1 for home.
        home.renderer.onDrawFrame(null);
        preview.renderer.onDrawFrame(null);

        assertEquals(4, home.curve().getTheme());
        assertEquals(7, preview.curve().getTheme());
        // The stub stores the layout as topLeftX, topLeftY, bottomRightX, bottomRightY, width,
        // height, so index 2 holds home's 1080 width and index 3 holds preview's 960 height.
        assertEquals(1080, home.curve().getLayout()[2]);
        assertEquals(960, preview.curve().getLayout()[3]);
        assertEquals(1, home.curve().getFramesRendered());
    }

    @Test
    public void framesComeWhileShownAndStopWhenHidden() throws Exception {
        WallpaperHost home = new WallpaperHost(false);
        home.show(1080, 1920);
        int before = home.renderRequests();
        for (int i = 0; i < 3; i++) {
            home.renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // Each drawn frame followed by 40 ms of looper time yields exactly one new request: three
        // rounds give before + 3.
        assertEquals(before + 3, home.renderRequests());

        home.engine.setVisibility(false);
        WallpaperHost.idle();
        assertTrue(home.glThread().isPaused());
        // a frame asked for as it hides is drawn; after it, none come
        drawRequestedFrames(home, 3);
        int hidden = home.renderRequests();
        drawRequestedFrames(home, 3);
        // The count taken after the first three hidden rounds must not grow over three more.
        assertEquals(hidden, home.renderRequests());

        home.engine.setVisibility(true);
        WallpaperHost.idle();
        assertFalse(home.glThread().isPaused());
    }

    @Test
    public void touchReachesRenderer() throws Exception {
        WallpaperHost home = new WallpaperHost(false);
        home.show(1080, 1920);
        long now = SystemClock.uptimeMillis();
        // DOWN, MOVE and UP reach the stub's touchDown, touch and touchUp, each storing the point
        // unchanged; UP must also ask for a frame.
        home.engine.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        WallpaperHost.idle();
        assertArrayEquals(new float[]{10f, 20f}, home.curve().getLastTouch(), 0f);
        home.engine.dispatchPointer(MotionEvent.obtain(now, now + 5, MotionEvent.ACTION_MOVE, 30f, 40f, 0));
        WallpaperHost.idle();
        assertArrayEquals(new float[]{30f, 40f}, home.curve().getLastTouch(), 0f);
        int before = home.renderRequests();
        home.engine.dispatchPointer(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 50f, 60f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertArrayEquals(new float[]{50f, 60f}, home.curve().getLastTouch(), 0f);
        assertTrue(home.renderRequests() > before);
    }

    @Test
    public void zoomRunsPooledTaskAndOffsetsAskForFrame() throws Exception {
        WallpaperHost home = new WallpaperHost(false);
        home.show(1080, 1920);
        ObjectPool<RenderTask> pool = ReflectionHelpers.getField(home.serviceEngine, "tasks");
        // Lets pending frame requests fire first, so the counts below reflect only the zoom and,
        // later, the offsets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        int before = home.renderRequests();
        home.engine.setZoomOut(0.5f);
        WallpaperHost.idle();
        assertTrue(home.renderRequests() > before);
        for (int i = 0; i < 4; i++) {
            // Four non-null acquires show that the task used by the zoom went back to the pool
            // after running.
            assertTrue("task not back in the pool", pool.acquire() != null);
        }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        before = home.renderRequests();
        // Standard offset arguments: xOffset 0.5 with step 0.25 is the middle of five pages; only
        // the request count is checked.
        home.serviceEngine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 270, 0);
        WallpaperHost.idle();
        assertTrue(home.renderRequests() > before);
    }

    @Test
    public void themeChangeRecoloursRunningEngine() throws Exception {
        WallpaperHost home = new WallpaperHost(false);
        home.show(1080, 1920);
        // SharedPreferences holds its listeners weakly, so a collection must not lose the renderer's
        WeakReference<Object> probe = new WeakReference<>(new Object());
        // Looping until the probe is cleared proves a collection really ran, since System.gc() is
        // only a request.
        while (probe.get() != null) {
            System.gc();
        }
        // commit() notifies preference listeners; after idling, the running engine must have asked
        // the renderer for theme 9's colours.
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("select_theme", 9).commit();
        WallpaperHost.idle();
        assertEquals(9, home.curve().getTheme());
    }
}
