/*
 * Callback handing a downloaded bitmap back with the tap that requested it.
 */
package com.draratix.hdwallpapers.others

import android.graphics.Bitmap

interface WallpaperDownloadEvent {
    fun wallpaperDownloaded(downloadedFile: Bitmap, tapEvent: UserTapEvent)
}
