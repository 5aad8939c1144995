/*
 * Checks ObjectPool's fixed capacity using RenderTask. A pool of size n hands out n objects and
 * then null. A released object fills a freed slot and is handed out next, and a release into a
 * full pool is dropped.
 */
package xperia.live.wallpaper.themes.pool;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xperia.live.wallpaper.themes.wallpaper.RenderTask;

@RunWith(RobolectricTestRunner.class)
public class ObjectPoolTest {

    @Test
    public void acquireUntilEmptyThenReleaseIntoFreedSlot() {
        ObjectPool<RenderTask> pool = new ObjectPool<>(RenderTask.class, 2);
        RenderTask first = pool.acquire();
        assertNotNull(first);
        assertNotNull(pool.acquire());
        // Both slots are out, so the third acquire gets null rather than a new object.
        assertNull(pool.acquire());

        RenderTask returned = new RenderTask();
        pool.release(returned);
        // The freed slot hands back the very object that was released.
        assertSame(returned, pool.acquire());
        assertNull(pool.acquire());
    }

    @Test
    public void releaseWhenFullIsDropped() {
        ObjectPool<RenderTask> pool = new ObjectPool<>(RenderTask.class, 1);
        RenderTask extra = new RenderTask();
        // The pool still holds its one original task, so this release is dropped and acquire
        // returns the original.
        pool.release(extra);
        RenderTask only = pool.acquire();
        assertNotNull(only);
        assertNotSame(extra, only);
        assertNull(pool.acquire());
    }
}
