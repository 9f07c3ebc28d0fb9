/*
 * Drives SettingsActivity, opened from MainActivity's settings button, and checks how it
 * schedules, shows and stops the periodic WorkManager work that changes the wallpaper. It also
 * checks what WallpaperAutoChangeWorker does with a saved session. openApp clears any saved auto
 * changer session and waits for the four categories, because the settings screen offers them as
 * topics. Work is found through its tag in WorkManager and the saved schedule through
 * SessionHelper, so each test checks both the queue and the stored session.
 */
package com.draratix.hdwallpapers

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.app.ActionBar
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import com.draratix.hdwallpapers.others.Helpers
import com.draratix.hdwallpapers.others.SessionHelper
import com.draratix.hdwallpapers.others.WallpaperAutoChangeWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import wallpaperservice.WallpaperService
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The tag that the app puts on its auto changer work; taggedWork looks work up by it.
     */
    private val tag = "com.draratix.hdwallpapers"

    private lateinit var main: Activity

    @Before
    fun openApp() {
        AppHost.service.minAppVersion = 0
        AppHost.launch()
        main = AppHost.next()
        // Starts each test with no saved auto changer session, so the settings screen opens in its
        // stopped state.
        SessionHelper.destroyWallpaperAutoChangerSession(main)
        // The topic list is read from Helpers.allWallpaperCats, which the categories request fills
        // after MainActivity opens.
        AppHost.waitFor("the categories") { Helpers.allWallpaperCats.size == 4 }
    }

    private fun openSettings(): SettingsActivity {
        main.findViewById<View>(R.id.btn_settings).performClick()
        return AppHost.next() as SettingsActivity
    }

    private fun <T : View> SettingsActivity.view(id: Int): T = findViewById(id)
    private fun SettingsActivity.click(id: Int) {
        view<View>(id).performClick()
        AppHost.waitFor("the click") { true }
    }

    /**
     * get() blocks on WorkManager's future until the query is answered.
     */
    private fun taggedWork() = WorkManager.getInstance(app).getWorkInfosByTag(tag).get()

    /**
     * Opens the topic picker, ticks the items at the given indexes in its multi-choice dialog and
     * confirms with the positive button.
     */
    private fun SettingsActivity.chooseTopics(vararg indexes: Int) {
        click(R.id.spinnerCategories)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        indexes.forEach { shadowOf(dialog).clickOnItem(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.waitFor("the dialog") { true }
    }

    @Test
    fun opensWithFrequenciesTopicsAndUpButton() {
        val settings = openSettings()
        assertEquals("Auto Wallpaper Changer", settings.supportActionBar!!.title)
        // Checks that the action bar shows the up arrow.
        assertTrue(settings.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertEquals(8, settings.view<Spinner>(R.id.spinnerTimings).adapter.count)
        assertEquals(View.GONE, settings.view<View>(R.id.containerWallpaperChangerRunning).visibility)
        assertEquals("USE", settings.view<Button>(R.id.btnRandomWallpaperStart).text.toString())
        settings.click(R.id.spinnerCategories)
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        assertEquals(listOf("Nature", "Cities", "Space", "Abstract"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // The home item is the up arrow, and selecting it finishes the screen.
        settings.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun frequencyTable() {
        val settings = openSettings()
        // Each spinner position gives one more than a multiple of 900 seconds, for example 901 at
        // position 0, 3601 at position 3 and 43201 at position 7.
        val seconds = (0 until 8).map {
            settings.view<Spinner>(R.id.spinnerTimings).setSelection(it)
            AppHost.waitFor("the selection") { true }
            settings.selectedTiming
        }
        assertEquals(listOf(901L, 1801L, 2701L, 3601L, 7201L, 10801L, 21601L, 43201L), seconds)
    }

    @Test
    fun startThenStopTheAutoChanger() {
        val settings = openSettings()
        settings.click(R.id.btnRandomWallpaperStart)
        assertEquals(View.VISIBLE, settings.view<View>(R.id.containerWallpaperChangeRandom).visibility)
        // Starting with no topics chosen only shows a toast, and no work is queued.
        settings.click(R.id.btnStartAutoWallpaperChanger)
        assertEquals("Please select wallpaper topics", ShadowToast.getTextOfLatestToast())
        assertTrue(taggedWork().isEmpty())

        // Position 3 picks 3601 seconds, and topic indexes 0 and 2 give the ids 1 and 3.
        settings.view<Spinner>(R.id.spinnerTimings).setSelection(3)
        settings.chooseTopics(0, 2)
        assertEquals(listOf("1", "3"), settings.selectedCategories)
        settings.click(R.id.btnStartAutoWallpaperChanger)
        val work = taggedWork().single()
        assertTrue(work.state == WorkInfo.State.ENQUEUED || work.state == WorkInfo.State.RUNNING)
        var spec: WorkSpec? = null
        // The work spec is read from WorkManager's own database on a separate thread, which is
        // joined before the checks.
        thread { spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString()) }.join()
        // The interval is stored in milliseconds: 3601 seconds times 1000.
        assertEquals(3601_000L, spec!!.intervalDuration)
        assertEquals(NetworkType.CONNECTED, spec!!.constraints.requiredNetworkType)
        // The session keeps the type, the seconds and the topic ids joined by commas.
        assertEquals(mapOf("DG_AWC_TYPE" to "RANDOM", "DG_AWC_TIME" to 3601L, "DG_AWC_CATEGORIES" to "1,3"), SessionHelper.getWallpaperAutoChangerSession(app))
        assertEquals(View.GONE, settings.view<View>(R.id.containerWallpaperChangeRandom).visibility)
        // The button turns to IN USE only once the screen sees the work, so the test polls for it.
        AppHost.waitFor("the running status") { settings.view<Button>(R.id.btnRandomWallpaperStart).text.toString() == "IN USE" }
        assertFalse(settings.view<Button>(R.id.btnRandomWallpaperStart).isEnabled)
        // After a run the periodic work goes back to ENQUEUED, and the test waits for that before
        // reopening the screen.
        AppHost.waitFor("the work to wait for its next run") { taggedWork().single().state == WorkInfo.State.ENQUEUED }
        val reopened = openSettings()
        AppHost.waitFor("the running card") { reopened.view<View>(R.id.containerWallpaperChangerRunning).visibility == View.VISIBLE }

        // Stopping cancels the work and blanks the saved type, and the reopened screen goes back
        // to its stopped state.
        reopened.click(R.id.btnAutoWallpaperStop)
        assertEquals(WorkInfo.State.CANCELLED, taggedWork().single().state)
        assertEquals("", SessionHelper.getWallpaperAutoChangerSession(app)["DG_AWC_TYPE"])
        AppHost.waitFor("the stopped status") { reopened.view<View>(R.id.containerWallpaperChangerRunning).visibility == View.GONE }
        assertEquals("USE", reopened.view<Button>(R.id.btnRandomWallpaperStart).text.toString())
    }

    @Test
    fun workerSetsWallpaperFromSavedTopics() {
        // A topic id outside the four categories makes the worker fail.
        SessionHelper.createWallpaperAutoChangerSession(app, "RANDOM", 901, listOf("99"))
        assertEquals(WorkInfo.State.FAILED, runWorker())
        SessionHelper.createWallpaperAutoChangerSession(app, "RANDOM", 901, listOf("3"))
        assertEquals(WorkInfo.State.SUCCEEDED, runWorker())
        val wallpapers = shadowOf(WallpaperManager.getInstance(app))
        // The ids that the test expects in the Space topic; the home screen colour must belong to
        // one of them.
        val space = listOf(3, 6, 7, 11, 15, 18, 19, 23, 27, 30, 31, 35).map { WallpaperService.colorOf(it) }
        assertTrue((wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM)!!.getPixel(5, 5) and 0xFFFFFF) in space)
    }

    /**
     * Runs the worker once as a one-time request and polls until its state is finished, then
     * returns that final state.
     */
    private fun runWorker(): WorkInfo.State {
        val request = OneTimeWorkRequest.from(WallpaperAutoChangeWorker::class.java)
        WorkManager.getInstance(app).enqueue(request)
        val info = { WorkManager.getInstance(app).getWorkInfoById(request.id).get() }
        AppHost.waitFor("the worker") { info().state.isFinished }
        return info().state
    }
}
