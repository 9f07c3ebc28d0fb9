// Stand-in for an Android 16 class: Robolectric 4.18.1's WallpaperManager shadow names it in its
// methods, and the SDK 35 framework that the tests run on lacks it.
package android.app.wallpaper

class WallpaperDescription
