/*
 * Checks the app's start: the splash fetching the first page and opening MainActivity, the error
 * screen when the service is down, and the update screen when the service raises its minimum app
 * version. It also checks InfoActivity's refresh and update buttons. The local WallpaperService
 * lives for the whole JVM, so setUp resets its minimum version, and each test that stops the
 * service restarts it in a finally block.
 */
package com.draratix.hdwallpapers

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.draratix.hdwallpapers.others.Helpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Reading this starts the service on first use and points the app at it.
     */
    private val service = AppHost.service

    @Before
    fun setUp() {
        service.minAppVersion = 0
    }

    @Test
    fun splashFetchesFirstPageThenOpensMain() {
        val splash = AppHost.launch()
        assertTrue(splash is SplashActivity)
        assertTrue(splash.findViewById<ImageView>(R.id.imgSplashLogo).isShown)

        val main = AppHost.next()
        assertTrue(main is MainActivity)
        assertTrue(splash.isFinishing)
        // The total counts all 36 wallpapers, while the splash loads only the first page, with ids
        // 1 to 20.
        assertEquals(36, Helpers.allWallpapers.wallpapersCount)
        assertEquals((1..20).toList(), Helpers.allWallpapers.wallpapers.map { it.id })
    }

    @Test
    fun startWithoutServiceShowsConnectionError() {
        service.stop()
        try {
            AppHost.launch()
            val info = AppHost.next()
            assertTrue(info is InfoActivity)
            assertEquals(View.VISIBLE, info.findViewById<View>(R.id.containerConnectionError).visibility)
            assertEquals(View.GONE, info.findViewById<View>(R.id.containerAppUpdate).visibility)
        } finally {
            // Restarted on the port that the app was pointed at, so the tests that follow still
            // reach it.
            service.start(AppHost.port)
        }
    }

    @Test
    fun forcedUpdateShowsUpdatePanel() {
        // With this minimum version the app still opens MainActivity first, and only then hands
        // over to InfoActivity with the update type.
        service.minAppVersion = 29000200
        AppHost.launch()
        assertTrue(AppHost.next() is MainActivity)
        val info = AppHost.next()
        assertTrue(info is InfoActivity)
        assertEquals("APP_UPDATE", info.intent.getStringExtra("ERROR_TYPE"))
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.containerAppUpdate).visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.containerConnectionError).visibility)
    }

    @Test
    fun infoRefreshRestartsSplashInFreshTask() {
        val info = AppHost.start(Intent(RuntimeEnvironment.getApplication(), InfoActivity::class.java))
        info.findViewById<View>(R.id.btnRefresh).performClick()
        val intent = AppHost.nextIntent()!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        // The splash restarts in a new task that clears the old one.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(info.isFinishing)
    }

    @Test
    fun infoUpdateOpensStoreElseAnyViewer() {
        val app = RuntimeEnvironment.getApplication()
        // Makes starting an activity fail when no registered activity can handle the intent, so
        // the app's choice between targets can be tested.
        shadowOf(app).checkActivities(true)
        val viewer = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val info = AppHost.start(Intent(app, InfoActivity::class.java).putExtra("ERROR_TYPE", "APP_UPDATE"))

        // With only a generic https viewer installed, the update button falls back to a VIEW
        // intent with no package set, carrying the store details address for the app.
        info.findViewById<View>(R.id.btnUpdate).performClick()
        val fallback = AppHost.nextIntent()!!
        assertEquals(null, fallback.`package`)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.draratix.hdwallpapers"), fallback.data)

        val store = ComponentName("com.android.vending", "com.android.vending.Store")
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // Once the store package has an activity for the intent, the button targets that package.
        info.findViewById<View>(R.id.btnUpdate).performClick()
        assertEquals("com.android.vending", AppHost.nextIntent()!!.`package`)
    }
}
