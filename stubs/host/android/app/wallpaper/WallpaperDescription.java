package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that SDK 35's android-all lacks: Robolectric 4.18.1's
 * WallpaperManager shadow names it in methods for that SDK, so WallpaperManager can't load
 * without it. Nothing uses it.
 */
public final class WallpaperDescription {
}
