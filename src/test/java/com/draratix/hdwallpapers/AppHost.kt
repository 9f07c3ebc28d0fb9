package com.draratix.hdwallpapers

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.draratix.hdwallpapers.androidx-startup")
        val context = RuntimeEnvironment.getApplication()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun start(intent: Intent): Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    /** Runs the main looper while the app's background threads work, until [done]. */
    fun waitFor(what: String, seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** The next activity that the app starts, or null when it starts none within [seconds]. */
    fun nextIntent(seconds: Int = 15): Intent? {
        var intent: Intent? = null
        try {
            waitFor("an activity to start", seconds) {
                intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
                intent != null
            }
        } catch (e: IllegalStateException) {
        }
        return intent
    }

    /** Waits for the activity that the app starts next, and starts it. */
    fun next(): Activity = start(nextIntent() ?: error("the app started no activity"))
}
