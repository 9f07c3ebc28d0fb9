/*
 * Runs as a WorkManager job that downloads one image from the auto-change endpoint, filtered by
 * the categories saved in SessionHelper, and sets it as the system wallpaper. doWork blocks on a
 * Glide future, the listener sets the wallpaper when the bitmap arrives, and the job reports
 * success or failure from how that future ends.
 */
package com.draratix.hdwallpapers.others

import android.annotation.SuppressLint
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Date

class WallpaperAutoChangeWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    private var wallpaperManager: WallpaperManager = WallpaperManager.getInstance(appContext)

    override fun doWork(): Result {

        // get() waits until the image is loaded and set, and throws when the load fails.
        return try {
            // Worker.doWork runs off the main thread, so blocking here is allowed.
            downloadAndSetWallpaper(applicationContext).get()
            Result.success()
        } catch (e: Exception) {
            // Failure is returned without retry, so a failed fetch is not attempted again within
            // this run.
            Result.failure()
        }
    }

    override fun onStopped() {
        super.onStopped()
    }

    @SuppressLint("CheckResult")
    private fun downloadAndSetWallpaper(
        context: Context,
        imageUrl: String = ""
    ): FutureTarget<Bitmap> {

        val mapData = SessionHelper.getWallpaperAutoChangerSession(context)
        // Categories go into the query as the stored comma string, e.g. categories=nature,cars,
        // without URL encoding, and empty when none are saved.
        val strCats = mapData["DG_AWC_CATEGORIES"].toString()
        // Current time in milliseconds makes each request URL distinct, and with disk caching off
        // every run downloads afresh instead of reusing a cached bitmap.
        val time = Date().time

        // Glide request with a thirty-second timeout given in milliseconds; submit returns the
        // future that doWork blocks on.
        return Glide.with(context)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .timeout(30000)
            .load(
                "${Helpers.URL_WALLPAPER_AUTO_CHANGE}?" +
                        "auto=true&categories=$strCats&time=$time"
            )
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled. The future that doWork waits
                    // on still fails.
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {

                    if (resource != null) {
                        // From API 24 the flagged overload sets only the home screen, with no crop
                        // hint and backup allowed; older versions use the single-argument call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(
                                resource,
                                null,
                                true,
                                WallpaperManager.FLAG_SYSTEM
                            )
                        } else {
                            wallpaperManager.setBitmap(resource)
                        }
                    }

                    // Consumes the bitmap. The future that doWork waits on still completes.
                    return true
                }
            })
            .submit()
    }

}
