// Stand-in for the GIF view library (its native decoder does not load on the JVM): an ImageView
// that shows its android:src GIF through a GifDrawable, played while the view is in a window.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class GifImageView extends ImageView {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int src = attrs.getAttributeResourceValue(ANDROID, "src", 0);
        if (src != 0) {
            try {
                setImageDrawable(new GifDrawable(context.getResources(), src));
            } catch (IOException e) {
                // A src that is not a GIF throws here, while the library shows it as a plain
                // ImageView would; GIFs set through android:background are ignored too.
                throw new IllegalArgumentException("not a GIF: " + src, e);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getDrawable() instanceof GifDrawable) {
            ((GifDrawable) getDrawable()).start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getDrawable() instanceof GifDrawable) {
            ((GifDrawable) getDrawable()).stop();
        }
        super.onDetachedFromWindow();
    }
}
