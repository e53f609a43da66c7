package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's ShadowWallpaperManager has fields of this type, which SDK 35's
 * android-all lacks, so WallpaperManager (Activity_Login's background) fails to load without it.
 */
public final class WallpaperDescription {
}
