/*
 * Drives MainActivity through clicks, swipes and touch events against the local WallpaperService,
 * and checks the screen, the shared Helpers lists, the shadowed system services and the dialogs.
 * Each test starts in openApp, which launches the splash, moves on to MainActivity and waits for
 * the four categories and the first page of 36 wallpapers. Most helpers end with a waitFor whose
 * condition is already true. That amounts to one idle pass of the main looper, so work posted by
 * the last event lands before the next assertion. Wallpapers are told apart by the colour that
 * WallpaperService.colorOf gives each id.
 */
package com.draratix.hdwallpapers

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterViewFlipper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draratix.hdwallpapers.others.Helpers
import com.draratix.hdwallpapers.others.SessionHelper
import com.google.android.gms.ads.AdView
import com.google.android.material.chip.ChipGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import wallpaperservice.WallpaperService
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTest {
    /**
     * Set in openApp to the activity that the splash starts. countsOpensLogsEventsAndShowsBanner
     * launches the app again but keeps using this one.
     */
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The pair that the app asks for before sharing or downloading. Each test that needs them
     * grants or denies both on the shadow application.
     */
    private val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    @Before
    fun openApp() {
        // Keeps the version check from sending the app to its update screen. The service object
        // lives for the whole JVM, and StartTest raises this value on it.
        AppHost.service.minAppVersion = 0
        AppHost.launch()
        main = AppHost.next() as MainActivity
        // The categories arrive through their own request after the activity is up, so the test
        // idles until the sidebar adapter holds all four.
        AppHost.waitFor("the categories") { categories().adapter?.itemCount == 4 }
        assertEquals("1 / 36", text(R.id.txtWallpaperCounter))
    }

    private fun <T : View> view(id: Int): T = main.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun categories() = view<RecyclerView>(R.id.rvCategories)
    private fun chips() = view<ChipGroup>(R.id.wallpaperCatChips).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() } }
    private fun click(id: Int) {
        view<View>(id).performClick()
        // The condition is already true, so waitFor only idles the main looper once, running what
        // the click posted.
        AppHost.waitFor("the click") { true }
    }
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    private fun swipe(left: Boolean) {
        // A left swipe moves the finger from x 280 to x 40 and brings the next wallpaper; a right
        // swipe goes the other way and steps back.
        val (from, to) = if (left) 280f to 40f else 40f to 280f
        val time = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            // All three events share one time stamp and y 250, so the move reads as a single fast
            // drag.
            main.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, 250f, 0))
        }
        AppHost.waitFor("the flipper") { true }
    }

    private fun shownColor(): Int {
        var bitmap: Bitmap? = null
        // The image loads in the background, so the test polls until the flipper's current page
        // holds a bitmap.
        AppHost.waitFor("the wallpaper's image") {
            val image = view<AdapterViewFlipper>(R.id.flipperWallpapers).currentView?.findViewById<ImageView>(R.id.ivWallpaper)
            bitmap = (image?.drawable as? BitmapDrawable)?.bitmap
            bitmap != null
        }
        // The mask drops the alpha byte, so the pixel's RGB value can be compared with colorOf.
        return bitmap!!.getPixel(5, 5) and 0xFFFFFF
    }

    /**
     * The action buttons sit in the toolbox, which has to be opened first.
     */
    private fun tapAction(id: Int) {
        click(R.id.btn_toolbox_open)
        click(id)
    }

    @Test
    fun browseBySwipes() {
        assertEquals(WallpaperService.colorOf(1), shownColor())
        // The size label shows the display's width and height in pixels.
        assertEquals("${main.resources.displayMetrics.widthPixels}x${main.resources.displayMetrics.heightPixels}", text(R.id.txtWallpaperSize))
        swipe(left = true)
        assertEquals("2 / 36", text(R.id.txtWallpaperCounter))
        assertEquals(listOf("Cities"), chips())
        assertEquals(WallpaperService.colorOf(2), shownColor())
        swipe(left = false)
        assertEquals("1 / 36", text(R.id.txtWallpaperCounter))
        // A right swipe on the first wallpaper leaves the counter at 1 / 36, because there is
        // nothing before it.
        swipe(left = false)
        assertEquals("1 / 36", text(R.id.txtWallpaperCounter))
    }

    @Test
    fun nextPageLoadsWhenTenRemain() {
        // After nine swipes the flipper shows wallpaper 10 of 20, and ten remain after it.
        repeat(9) { swipe(left = true) }
        Thread.sleep(300)
        // The sleep and the idle give a page request time to land, so the size of 20 shows that
        // none was made.
        AppHost.waitFor("nothing") { true }
        assertEquals(20, Helpers.allWallpapers.wallpapers.size)
        // The swipe to wallpaper 11 leaves nine after it and starts the next page, which brings
        // the list to all 36.
        swipe(left = true)
        AppHost.waitFor("page 2") { Helpers.allWallpapers.wallpapers.size == 36 }
        repeat(10) { swipe(left = true) }
        // Ten more swipes reach wallpaper 21, the first one from the appended page.
        assertEquals("21 / 36", text(R.id.txtWallpaperCounter))
        assertEquals(listOf("Nature", "Cities"), chips())
    }

    @Test
    fun categoryBoxOpensClosesAndBlocksSwipes() {
        click(R.id.btn_menu_cats)
        assertEquals(View.VISIBLE, view<View>(R.id.containerCatbox).visibility)
        assertEquals(2, (categories().layoutManager as GridLayoutManager).spanCount)
        val first = categories().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Nature", first.findViewById<TextView>(R.id.txtWallpaperTitle).text.toString())
        assertEquals("12 Wallpapers", first.findViewById<TextView>(R.id.txtWallpaperCount).text.toString())
        swipe(left = true)
        // While the box is open the swipe does not reach the flipper, so the counter stays at 1 /
        // 36.
        assertEquals("1 / 36", text(R.id.txtWallpaperCounter))
        // Tapping outside the box closes it, as does its close button below.
        click(R.id.containerCloseable)
        assertEquals(View.GONE, view<View>(R.id.containerCatbox).visibility)
        click(R.id.btn_menu_cats)
        click(R.id.btn_catbox_close)
        assertEquals(View.GONE, view<View>(R.id.containerCatbox).visibility)
    }

    @Test
    fun pickingCategoryRestartsOnItsFirstPage() {
        click(R.id.btn_menu_cats)
        // Position 2 is Space in the server's order, and tapping its image picks that category.
        categories().findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.imgWallpaperCat).performClick()
        assertEquals(View.GONE, view<View>(R.id.containerCatbox).visibility)
        // The loading dialog stays up while the category's first page is fetched and is hidden
        // once the page arrives.
        assertEquals("Loading Wallpapers", dialogText(R.id.itemLoadingMessage))
        AppHost.waitFor("the category's page") { text(R.id.txtWallpaperCounter) == "1 / 12" }
        assertTrue(Helpers.allWallpapers.wallpapers.all { "Space" in it.categories })
        assertTrue("Space" in chips())
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun toolboxOpensAndCloses() {
        click(R.id.btn_toolbox_open)
        assertEquals(View.VISIBLE, view<View>(R.id.ll_toolbox).visibility)
        assertEquals(View.GONE, view<View>(R.id.btn_toolbox_open).visibility)
        click(R.id.btn_toolbox_close)
        // Closing leaves the toolbox INVISIBLE rather than GONE, and brings the open button back.
        assertEquals(View.INVISIBLE, view<View>(R.id.ll_toolbox).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.btn_toolbox_open).visibility)
    }

    @Test
    fun setsHomeAndLockScreenWallpapers() {
        val wallpapers = shadowOf(WallpaperManager.getInstance(app))
        tapAction(R.id.btn_set_wall_desktop)
        // The wallpaper is set in the background, so the test polls the shadow WallpaperManager
        // until a home screen bitmap is there.
        AppHost.waitFor("the home screen wallpaper") { wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM) != null }
        assertEquals(WallpaperService.colorOf(1), wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.getPixel(5, 5) and 0xFFFFFF)
        assertEquals("Wallpaper Changed", dialogText(R.id.itemSuccessMessage))
        tapAction(R.id.btn_set_wall_lock)
        AppHost.waitFor("the lock screen wallpaper") { wallpapers.getBitmap(WallpaperManager.FLAG_LOCK) != null }
        assertEquals("Lock Screen Wallpaper Changed", dialogText(R.id.itemSuccessMessage))
    }

    @Test
    fun useAsAndFavourite() {
        tapAction(R.id.btn_set_wall_both)
        val chooser = AppHost.nextIntent()!!
        assertEquals("Set Wallpaper As", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Use as goes through a chooser that wraps an ACTION_ATTACH_DATA intent on a content URI.
        assertEquals(Intent.ACTION_ATTACH_DATA, target.action)
        assertEquals("content", target.data!!.scheme)
        tapAction(R.id.btn_favourite)
        assertEquals("Wallpaper Marked as Favourite", dialogText(R.id.itemSuccessMessage))
    }

    @Test
    fun shareAndDownloadWithStoragePermission() {
        // With storage granted, share and download go ahead without a permission request.
        shadowOf(app).grantPermissions(*storage)
        tapAction(R.id.btn_share)
        val chooser = AppHost.nextIntent()!!
        assertEquals("Share Wallpaper", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        tapAction(R.id.btn_download)
        // The path that the test expects for the first wallpaper's download, under the public
        // pictures folder.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "HDWallpapers2020/HDWallpapers2020_file_1.jpg")
        AppHost.waitFor("the download") { file.exists() }
        assertEquals("File saved to ${file.absolutePath}", dialogText(R.id.itemSuccessMessage))
    }

    @Test
    fun shareWithoutPermissionAsksAndToastsWhenRefused() {
        shadowOf(app).denyPermissions(*storage)
        tapAction(R.id.btn_share)
        // Robolectric records the permission request on the shadow activity, and also as a started
        // activity with the request action.
        AppHost.waitFor("the permission request") { shadowOf(main).lastRequestedPermission != null }
        assertEquals(storage.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppHost.nextIntent()!!.action)
        // Feeds both refusals back as the system would after the request, which makes the app show
        // its toast.
        main.onRequestPermissionsResult(10001, storage, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("We need storage read/write permission, please enable that", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun actionsReuseTheBitmapUntilASwipe() {
        tapAction(R.id.btn_favourite)
        AppHost.waitFor("the favourite") { dialogText(R.id.itemSuccessMessage) == "Wallpaper Marked as Favourite" }
        // The favourite action has already downloaded the shown wallpaper's bitmap, and stopping
        // the service now shows which actions need the server again.
        AppHost.service.stop()
        try {
            tapAction(R.id.btn_set_wall_lock)
            // With the service down the lock screen action still succeeds, so it reuses the bitmap
            // kept for the same wallpaper.
            assertEquals("Lock Screen Wallpaper Changed", dialogText(R.id.itemSuccessMessage))
            swipe(left = true)
            tapAction(R.id.btn_set_wall_lock)
            // After a swipe the new wallpaper has no bitmap yet, so its download fails and
            // DownloadWallpaperListener shows the failure dialog.
            AppHost.waitFor("the failed download") { ShadowDialog.getLatestDialog().findViewById<View>(R.id.itemFailed).visibility == View.VISIBLE }
            assertEquals("Unable to download the wallpaper, please try again", dialogText(R.id.itemFailedMessage))
        } finally {
            // Restarted on the same port, because the app's service setting was fixed to that port
            // when the service first started.
            AppHost.service.start(AppHost.port)
        }
    }

    @Test
    fun countsOpensLogsEventsAndShowsBanner() {
        val opens = SessionHelper.getAppOpen(main)
        // Launching again runs the process start and the splash once more, which adds one to the
        // stored open count.
        AppHost.launch()
        AppHost.next()
        assertEquals(opens + 1, SessionHelper.getAppOpen(main))
        // Analytics events are checked through the log lines that Robolectric keeps for the
        // FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { "APP_HOME_LOADED=YES" in it.msg })
        assertTrue(view<LinearLayout>(R.id.dg_footer_ads).getChildAt(0) is AdView)
    }
}
