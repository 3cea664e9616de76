/*
 * Host stand-in: Robolectric 4.18.1's WallpaperManager shadow names this Android 16 class in methods
 * it uses only from SDK 36 on; the SDK 35 jar lacks it, so WallpaperManager can't load without it.
 * An empty class lets the shadow load; nothing calls it at SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
