/*
 * Gson model of the wallpapers response, holding a total count, an app-update flag and the
 * wallpaper list, each with a default.
 */
package com.draratix.hdwallpapers.models

import com.google.gson.annotations.SerializedName

class ResponseWallpapers {
    @SerializedName("wallpapers_count")
    var wallpapersCount: Int = 0

    @SerializedName("app_needs_update")
    var appNeedsUpdate: Boolean = false

    @SerializedName("wallpapers")
    var wallpapers: List<Wallpaper> = ArrayList()
}
