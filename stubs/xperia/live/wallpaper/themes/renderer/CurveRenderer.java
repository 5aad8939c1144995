// Stand-in for the native (JNI) curve renderer, which is not rebuilt: it keeps what it is told,
// logs each call, draws nothing and recommends no extra sleep.
package xperia.live.wallpaper.themes.renderer;

import android.content.res.AssetManager;
import android.util.Log;

import java.util.Arrays;

public class CurveRenderer {
    private static final String TAG = "CurveRenderer";
    private static int handles = 0;

    private int[] layout;
    private int theme = -1;
    private float[] lastTouch;
    private int framesRendered;

    protected int init(AssetManager assets) {
        int handle = ++handles;
        Log.d(TAG, "init -> " + handle);
        return handle;
    }

    protected void updateScreenLayout(int handle, int topLeftX, int topLeftY, int bottomRightX,
                                      int bottomRightY, int screenWidth, int screenHeight) {
        layout = new int[]{topLeftX, topLeftY, bottomRightX, bottomRightY, screenWidth, screenHeight};
        Log.v(TAG, "updateScreenLayout " + handle + " " + Arrays.toString(layout));
    }

    protected void requestColors(int handle, AssetManager assets, int theme) {
        this.theme = theme;
        Log.d(TAG, "requestColors " + handle + " theme " + theme);
    }

    protected void touchDown(int handle, float x, float y) {
        lastTouch = new float[]{x, y};
        Log.d(TAG, "touchDown " + handle + " " + x + "," + y);
    }

    protected void touch(int handle, float x, float y) {
        lastTouch = new float[]{x, y};
        Log.d(TAG, "touch " + handle + " " + x + "," + y);
    }

    protected void touchUp(int handle, float x, float y) {
        lastTouch = new float[]{x, y};
        Log.d(TAG, "touchUp " + handle + " " + x + "," + y);
    }

    protected void activate(int handle) {
        Log.d(TAG, "activate " + handle);
    }

    protected void deactivate(int handle) {
        Log.d(TAG, "deactivate " + handle);
    }

    protected void render(int handle, AssetManager assets) {
        framesRendered++;
        Log.v(TAG, "render " + handle + " frame " + framesRendered + " theme " + theme);
    }

    protected int getSleepRecommendation(int handle) {
        return 0;
    }

    public int[] getLayout() {
        return layout;
    }

    public int getTheme() {
        return theme;
    }

    public float[] getLastTouch() {
        return lastTouch;
    }

    public int getFramesRendered() {
        return framesRendered;
    }
}
