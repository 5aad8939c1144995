// Stand-in for the GIF view library (its native decoder does not load on the JVM): shows the
// GIF's first frame and, once its view is in a window, tells its listeners after one loop (the
// sum of the frame delays) that the animation completed.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends BitmapDrawable {
    private final List<AnimationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long loopDuration;
    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            for (AnimationListener listener : new ArrayList<>(listeners)) {
                // Called once per start() with 0 as the loop number; the library calls it each
                // time a loop of the animation completes.
                listener.onAnimationCompleted(0);
            }
        }
    };

    public GifDrawable(Resources res, int id) throws IOException {
        this(res, read(res, id));
    }

    private GifDrawable(Resources res, byte[] gif) throws IOException {
        super(res, BitmapFactory.decodeByteArray(gif, 0, gif.length));
        loopDuration = loopDuration(gif);
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    /** Called by GifImageView once it is shown in a window. */
    void start() {
        handler.removeCallbacks(loopEnd);
        handler.postDelayed(loopEnd, loopDuration);
    }

    /**
     * start() and stop() are package-private here, so only GifImageView drives playback; in the
     * library both are public, from Animatable.
     */
    void stop() {
        handler.removeCallbacks(loopEnd);
    }

    private static byte[] read(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** Walks the GIF's blocks and adds up the graphic control extensions' delays, in ms. */
    private static long loopDuration(byte[] gif) throws IOException {
        if (gif.length < 13 || !new String(gif, 0, 3, "US-ASCII").equals("GIF")) {
            throw new IOException("not a GIF");
        }
        int pos = 13;
        if ((gif[10] & 0x80) != 0) {
            pos += 3 << ((gif[10] & 7) + 1);
        }
        long delay = 0;
        while (pos < gif.length && gif[pos] != 0x3B) {
            if (gif[pos] == 0x21) {
                if ((gif[pos + 1] & 0xFF) == 0xF9) {
                    delay += 10L * ((gif[pos + 4] & 0xFF) | (gif[pos + 5] & 0xFF) << 8);
                }
                pos += 2;
            } else if (gif[pos] == 0x2C) {
                int flags = gif[pos + 9];
                pos += 10;
                if ((flags & 0x80) != 0) {
                    pos += 3 << ((flags & 7) + 1);
                }
                pos++;
            } else {
                throw new IOException("bad GIF block at " + pos);
            }
            while (pos < gif.length && gif[pos] != 0) {
                pos += (gif[pos] & 0xFF) + 1;
            }
            pos++;
        }
        return delay;
    }
}
