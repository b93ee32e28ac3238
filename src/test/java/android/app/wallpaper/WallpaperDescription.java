package android.app.wallpaper;

/**
 * Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this class of Android
 * 16, which the SDK 35 jar lacks, so WallpaperManager could not load under test without it.
 */
public final class WallpaperDescription {
}
