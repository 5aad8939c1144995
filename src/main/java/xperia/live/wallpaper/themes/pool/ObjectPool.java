package xperia.live.wallpaper.themes.pool;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size pool. indices[0, freeCount) hold free slots and indices[freeCount, capacity) hold
 * slots in use.
 */
public class ObjectPool<K> {


    private final Class<K> type;
    private K[] items;
    private int capacity;
    private int[] indices;
    private int freeCount;

    /**
     * Creates a pool of objects of the given type.
     *
     * @param type class of the pooled objects
     * @param capacity number of objects in the pool
     */
    public ObjectPool(Class<K> type, int capacity) {
        // A capacity of 0 gives a pool whose acquire always returns null.
        this.type = type;
        this.capacity = capacity;
        this.freeCount = capacity;
        initialize();
    }

    private void initialize() {
        synchronized (this) {
            // initialize indices
            indices = new int[capacity];
        }

        for (int i = 0; i < capacity; i++) {
            synchronized (this) {
                indices[i] = i;
            }
        }

        // initialize mappings
        List<K> itemsList = new ArrayList<K>();
        // an item that fails to be created is retried
        for (int i = 0; i < capacity; ) {
            try {
                K item = createItem(type);
                itemsList.add(item);
                i++;
            } catch (InstantiationException e) {
                Log.w("ExperienceFlow2", "Failed to create object in FreeList.", e);
            } catch (IllegalAccessException e) {
                Log.w("ExperienceFlow2", "Failed to create object in FreeList.", e);
            }
        }
        synchronized (this) {
            items = toArray(itemsList, type);
        }
    }

    private K createItem(Class<K> type) throws IllegalAccessException, InstantiationException {
        return type.newInstance();
    }

    private static <K> K[] toArray(List<K> list, Class<K> type) {

        // Reflection is used because the generic type is erased, so the array's runtime type is
        // really K[].
        @SuppressWarnings("unchecked") K[] arr = (K[]) Array.newInstance(type, list.size());
        return list.toArray(arr);
    }

    /**
     * Acquires a free object from the pool.
     *
     * @return object from the pool, or null if no free objects are currently available.
     */
    public synchronized K acquire() {
        K ret;
        // An empty pool returns null; it never blocks or grows.
        if (freeCount <= 0) {
            ret = null;
        } else {
            --freeCount;
            // Takes the first free slot and swaps it to the end of the free range. Example:
            // indices {0,1,2}, freeCount 3 returns items[0], leaving freeCount 2 and indices
            // {2,1,0}.
            ret = items[indices[0]];
            int x = indices[0];
            indices[0] = indices[freeCount];
            indices[freeCount] = x;
        }
        return ret;
    }

    /**
     * Releases an object back to the pool.
     *
     * @param ret object to return to the pool.
     */
    public synchronized void release(K ret) {
        // Stores the object into the most recently acquired slot, which may not be the slot it
        // came from. A release when the pool is full is dropped.
        if (freeCount < capacity) {
            items[indices[freeCount++]] = ret;
        }
    }
}
