/*
 * Gson model of one wallpaper, whose JSON keys map to these fields by their SerializedName values.
 */
package com.draratix.hdwallpapers.models

import com.draratix.hdwallpapers.others.Helpers
import com.google.gson.annotations.SerializedName

class Wallpaper {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("caption")
    var caption: String? = ""

    @SerializedName("image")
    var image: String = ""

    @SerializedName("folder")
    var folder: String = ""

    @SerializedName("views")
    var views: Int = 0

    @SerializedName("downloads")
    var downloads: Int = 0

    @SerializedName("created_at")
    var createdAt: String = ""

    @SerializedName("updated_at")
    var updatedAt: String = ""

    @SerializedName("categories")
    var categories: List<String> = listOf()


    /**
     * Both paths are built from the id alone under Helpers.URL_WALLPAPER_IMAGE, and the image and
     * folder fields play no part; e.g. id 7 gives .../7 and .../7/download.
     */
    fun getImagePath(): String{
        return "${Helpers.URL_WALLPAPER_IMAGE}/$id"
    }
    fun getImageDownloadPath(): String{
        return "${Helpers.URL_WALLPAPER_IMAGE}/$id/download"
    }
}
