/*
 * Plays the system side of a live wallpaper for ThemeWallpaperService. The constructor resolves
 * and creates the service, binds it and attaches an engine with this object as the connection. It
 * then idles the main looper so attachEngine has stored the engine before reflection pulls out the
 * Engine and its ThemeRenderer. Callers then call show once and drawRequestedFrame repeatedly. A
 * frame is drawn only when ShadowGlThread's render count has grown since the last draw.
 */
package xperia.live.wallpaper.themes;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import xperia.live.wallpaper.themes.renderer.CurveRenderer;
import xperia.live.wallpaper.themes.renderer.ThemeRenderer;
import xperia.live.wallpaper.themes.wallpaper.ThemeWallpaperService;

/**
 * Binds ThemeWallpaperService and attaches an engine to it as Android's wallpaper manager does,
 * and makes the GL thread's surface calls, which have no GL thread here.
 */
public class WallpaperHost extends IWallpaperConnection.Stub {
    public IWallpaperEngine engine;
    public WallpaperService.Engine serviceEngine;
    public ThemeRenderer renderer;
    private int framesRequested;

    public WallpaperHost(boolean preview) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(context.getPackageName());
        // Takes the first wallpaper service the package declares; get throws when none is
        // declared.
        ResolveInfo info = context.getPackageManager()
                .queryIntentServices(intent, PackageManager.GET_META_DATA).get(0);
        ThemeWallpaperService service = Robolectric.buildService(ThemeWallpaperService.class, intent)
                .create().get();
        // Requests a 1080 by 1920 wallpaper on the default display with the system flag; the
        // caller chooses preview.
        IWallpaperService.Stub.asInterface(service.onBind(intent)).attach(this, new Binder(),
                WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 1080, 1920, new Rect(),
                Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, new WallpaperInfo(context, info));
        // The attach completes through the main looper; until it does, engine is null and the
        // reflective reads below would fail.
        idle();
        // mEngine is the WallpaperService.Engine held by the attached engine object.
        serviceEngine = ReflectionHelpers.getField(engine, "mEngine");
        // Set only because creating the engine's GL view already called createRenderer.
        renderer = ReflectionHelpers.getField(serviceEngine, "themeRenderer");
    }

    /** Shows the engine and makes the surface calls that the GL thread makes. */
    public void show(int width, int height) throws Exception {
        // Making the engine visible activates the renderer's frame scheduler through
        // onVisibilityChanged.
        engine.setVisibility(true);
        idle();
        // Passes null for the GL arguments, as no EGL context exists on the JVM.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** Draws a frame if one was requested since the last, as the GL thread does. */
    public void drawRequestedFrame() {
        // Several requests since the last call give a single frame. For example, with 7 requests
        // counted and 4 already seen, one frame is drawn and the seen count becomes 7.
        if (renderRequests() > framesRequested) {
            framesRequested = renderRequests();
            renderer.onDrawFrame(null);
        }
    }

    public CurveRenderer curve() {
        // nativeRenderer is read from the ThemeRenderer for its frame count.
        return ReflectionHelpers.getField(renderer, "nativeRenderer");
    }

    public int renderRequests() {
        return glThread().getRenderRequests();
    }

    public ShadowGlThread glThread() {
        // The GLSurfaceView held in the engine's glView field carries the counting shadow.
        return Shadow.extract(ReflectionHelpers.getField(serviceEngine, "glView"));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void attachEngine(IWallpaperEngine engine, int displayId) {
        this.engine = engine;
    }

    @Override
    public void engineShown(IWallpaperEngine engine) {
    }

    @Override
    public ParcelFileDescriptor setWallpaper(String name) {
        return null;
    }

    @Override
    public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {
    }

    @Override
    public void onLocalWallpaperColorsChanged(RectF area, android.app.WallpaperColors colors, int displayId) {
    }
}
