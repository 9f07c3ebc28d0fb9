/*
 * Callback reporting the current wallpaper, with its position among total items.
 */
package com.draratix.hdwallpapers.others

import com.draratix.hdwallpapers.models.Wallpaper

interface WallpaperEvent {
    fun wallpaperChanged(
        wallpaper: Wallpaper, total: Int, position: Int
    )
}
