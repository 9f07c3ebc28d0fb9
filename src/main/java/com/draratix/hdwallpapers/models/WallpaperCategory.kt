/*
 * Gson model of a wallpaper category, whose count getter rewrites negative values when they are
 * read.
 */
package com.draratix.hdwallpapers.models

import com.google.gson.annotations.SerializedName

class WallpaperCategory {
    @SerializedName("id")
    var id: Int = 0

    @SerializedName("title")
    var title: String? = ""

    @SerializedName("slug")
    var slug: String = ""

    @SerializedName("icon")
    var icon: String? = ""

    @SerializedName("thumbnail")
    var thumbnail: String? = ""

    @SerializedName("active")
    var active: Boolean = true

    @SerializedName("wallpapers_count")
    var wallpapersCount: Int = 0
        get(){
            // Gson writes the backing field directly, so this check happens on each read: -1 reads
            // as 990099, while 0 and above pass through unchanged.
            return if(field < 0){
                990099
            }else{
                field
            }
        }

    @SerializedName("created_at")
    var createdAt: String = ""

    @SerializedName("updated_at")
    var updatedAt: String = ""
}
