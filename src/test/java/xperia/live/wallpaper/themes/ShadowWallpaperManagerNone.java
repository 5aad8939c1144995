package xperia.live.wallpaper.themes;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric 4.18.1's WallpaperManager shadow, which needs an API 36 class at sdk 35,
 * so that the framework's own WallpaperManager runs.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerNone {
}
