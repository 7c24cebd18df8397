package android.app.wallpaper;

/** Test shim: Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class, absent from android-all 35. */
public final class WallpaperDescription {}
