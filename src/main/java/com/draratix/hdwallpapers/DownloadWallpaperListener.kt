package com.draratix.hdwallpapers

import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.draratix.hdwallpapers.others.Helpers

/**
 * Receives the bitmap that MainActivity.downloadWallpaper asked Glide for. submit() calls it off
 * the UI thread, so the loader and the action are handed back to the UI thread.
 */
class DownloadWallpaperListener(private val activity: MainActivity) : RequestListener<Bitmap> {
    // The tap that asked for this download.
    private val tapEvent = activity.tapEvent

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        activity.runOnUiThread {
            Helpers.loaderHide(activity)
            Helpers.errorShow(activity, "Unable to download the wallpaper, please try again")
        }
        return true
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        activity.runOnUiThread {
            Helpers.loaderHide(activity)
            if (resource != null) {
                activity.wallpaperDownloaded(resource, tapEvent)
            }
        }
        return true
    }
}
