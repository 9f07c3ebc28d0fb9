package com.draratix.hdwallpapers

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.content.Intent
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import wallpaperservice.WallpaperService
import java.io.File

/**
 * The host's part of running the app under Robolectric: the service's replacement on a free
 * loopback port, the process start that Robolectric leaves out, and the activities that the app
 * starts, started in turn.
 */
object AppHost {
    var port = 0

    /** Started once a JVM; the setting hdwallpapers.service points the app at it. */
    val service: WallpaperService by lazy {
        WallpaperService(File("stubs/wallpaperservice/wallpapers.json")).also {
            port = it.start(0)
            System.setProperty("hdwallpapers.service", "http://127.0.0.1:$port")
        }
    }

    /**
     * Starts the manifest's launcher activity as a user opening the app does, after what Android
     * does at the process start: a fresh WorkManager, started by the manifest's startup provider.
     */
    fun launch(): Activity {
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.draratix.hdwallpapers.androidx-startup")
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun start(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** Runs the main looper while the app's background threads work, until [done] or [seconds]. */
    fun idleUntil(seconds: Int, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) =
        check(idleUntil(seconds, done)) { "timed out waiting for $what" }

    /** The next activity that the app starts, or null when it starts none within [seconds]. */
    fun nextIntent(seconds: Int = 15): Intent? {
        var intent: Intent? = null
        idleUntil(seconds) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            intent != null
        }
        return intent
    }

    /** The device's media store, which Robolectric lacks: keeps each inserted image in a file. */
    class MediaProvider : ContentProvider() {
        private val files = mutableListOf<File>()

        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            files += File.createTempFile("media", ".jpg")
            return ContentUris.withAppendedId(uri, files.size.toLong())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.parseMode(mode))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun getType(uri: Uri) = "image/jpeg"
    }

    /** Waits for the activity that the app starts next, and starts it. */
    fun next(): Activity = start(nextIntent() ?: error("the app started no activity"))
}
