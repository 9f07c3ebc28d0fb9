/*
 * Lets the user set up and stop a periodic background job that changes the wallpaper, choosing an
 * interval and a set of wallpaper categories. onCreate fills the timing and category lists, binds
 * them to the two spinners, wires the buttons, then asks WorkManager whether a job is queued. The
 * spinner callbacks store the choices in selectedTiming and selectedCategories, which the start
 * button checks before it enqueues a WallpaperAutoChangeWorker and saves a "RANDOM" session. The
 * same tag string is used to enqueue, query and cancel the work, and the running card and random
 * button are refreshed after every start or stop.
 */
package com.draratix.hdwallpapers

import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.draratix.hdwallpapers.others.Helpers
import com.draratix.hdwallpapers.others.SessionHelper
import com.draratix.hdwallpapers.others.WallpaperAutoChangeWorker
import com.thomashaertel.widget.MultiSpinner
import java.util.concurrent.TimeUnit

class SettingsActivity : AppCompatActivity(),
    MultiSpinner.MultiSpinnerListener,
    AdapterView.OnItemSelectedListener {

    /**
     * Set only by checkRunningStatus: true when any tagged work info is ENQUEUED.
     */
    var isRunningAutoWallpaperChanger = false
    /**
     * Attached to every request built by the start button, so the worker runs only with a
     * connected network.
     */
    private val autoWallpaperChangedNeedInternet =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()
    /**
     * Spinner labels; onItemSelected reads them by position and maps each label to seconds, so
     * wording changes must match the when branches there.
     */
    val timings = mutableListOf<String>()
    /**
     * Titles follow the order of Helpers.allWallpaperCats, so onItemsSelected can map a
     * selected index back to that list.
     */
    val categories = mutableListOf<String>()
    /**
     * Holds category ids as strings, not titles; stays empty until the user picks, and the start
     * button refuses an empty list.
     */
    var selectedCategories: List<String> = arrayListOf()
    /**
     * Interval in seconds; 0 means nothing picked yet, which the start button rejects.
     */
    var selectedTiming: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // initScreen must run before initViews because the adapters are built over the lists it
        // fills; checkRunningStatus runs last as it touches views.
        initScreen()
        initViews()
        initActions()
        checkRunningStatus()
    }

    private fun initScreen() {
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Auto Wallpaper Changer"

        // Create Timings List
        timings.add("15 Minutes")
        timings.add("30 Minutes")
        timings.add("45 Minutes")
        timings.add("1 Hour")
        timings.add("2 Hours")
        timings.add("3 Hours")
        timings.add("6 Hours")
        timings.add("12 Hours")

        // Create Cat List
        val catList = Helpers.allWallpaperCats
        for (cat in catList) {
            // A null title would appear in the list as the text "null" through string templating.
            categories.add("${cat.title}")
        }
    }

    private fun initViews() {
        val timingsAdapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            timings
        )
        findViewById<Spinner>(R.id.spinnerTimings).adapter =  timingsAdapter
        findViewById<Spinner>(R.id.spinnerTimings).onItemSelectedListener = this


        // Cats
        val catAdapter = ArrayAdapter<String>(
            this,
            android.R.layout.simple_list_item_1,
            categories
        )
        findViewById<MultiSpinner>(R.id.spinnerCategories).setAdapter(
            catAdapter,
            false,
            this
        )
    }

    private fun checkRunningStatus() {
        // Reset first so a stopped job does not leave the card showing from an earlier check.
        isRunningAutoWallpaperChanger = false
        val runningWorkersFuture = WorkManager.getInstance(this).getWorkInfosByTag("com.draratix.hdwallpapers")
        // The listener runs on the main thread once WorkManager has answered, so get() no longer
        // blocks.
        runningWorkersFuture.addListener({
            val runningWorkers = runningWorkersFuture.get()
            for (worker in runningWorkers) {
                // Periodic work waits in ENQUEUED between runs, so this state marks the changer as
                // set up.
                if (worker.state.toString().equals("ENQUEUED", ignoreCase = true)) {
                    isRunningAutoWallpaperChanger = true
                }
            }
            if (isRunningAutoWallpaperChanger) {
                findViewById<CardView>(R.id.containerWallpaperChangerRunning).visibility = View.VISIBLE
            } else {
                findViewById<CardView>(R.id.containerWallpaperChangerRunning).visibility = View.GONE
            }
            // Refreshed here too, so the random button matches the session after a start or a
            // stop.
            checkButtons()
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Setting mode
     * If random mode is on, the random button is shown as in use
     */
    private fun checkButtons() {
        // A missing entry turns into the text "null", which fails the match and leaves the button
        // enabled as "USE".
        if (SessionHelper.getWallpaperAutoChangerSession(this)["DG_AWC_TYPE"].toString()
                .equals("RANDOM", ignoreCase = true)) {
            findViewById<Button>(R.id.btnRandomWallpaperStart).text = "IN USE"
            findViewById<Button>(R.id.btnRandomWallpaperStart).isEnabled = false
        } else {
            findViewById<Button>(R.id.btnRandomWallpaperStart).text = "USE"
            findViewById<Button>(R.id.btnRandomWallpaperStart).isEnabled = true
        }
    }

    private fun initActions() {
        findViewById<Button>(R.id.btnAutoWallpaperStop).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Cancels every request with the shared tag, then clears the saved session so
                // checkButtons re-enables the random button.
                WorkManager.getInstance(this@SettingsActivity).cancelAllWorkByTag("com.draratix.hdwallpapers")
                SessionHelper.destroyWallpaperAutoChangerSession(this@SettingsActivity)
                checkRunningStatus()
            }
        })

        findViewById<Button>(R.id.btnRandomWallpaperStart).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Shows the frequency and topic card; the scroll is delayed 100 ms so it runs
                // after that card has been laid out.
                findViewById<CardView>(R.id.containerWallpaperChangeRandom).visibility = View.VISIBLE
                Handler().postDelayed({
                    // Scrolls by the view's bottom coordinate, which is at least the visible
                    // height, moving the newly shown card into view.
                    findViewById<ScrollView>(R.id.scrollViewRoot).scrollTo(0, findViewById<ScrollView>(R.id.scrollViewRoot).bottom)
                }, 100)
            }
        })

        findViewById<Button>(R.id.btnStartAutoWallpaperChanger).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                if (selectedTiming <= 0) {
                    Toast.makeText(this@SettingsActivity, "Please select change frequency", Toast.LENGTH_LONG).show()
                    return
                }
                if (selectedCategories.size <= 0) {
                    Toast.makeText(this@SettingsActivity, "Please select wallpaper topics", Toast.LENGTH_LONG).show()
                    return
                }
                // The setup card is hidden only after both checks pass, so an invalid attempt
                // keeps the form open.
                findViewById<CardView>(R.id.containerWallpaperChangeRandom).visibility = View.GONE
                val autoUpdateWorker: PeriodicWorkRequest =
                    PeriodicWorkRequest.Builder(WallpaperAutoChangeWorker::class.java, selectedTiming, TimeUnit.SECONDS)
                        .setConstraints(autoWallpaperChangedNeedInternet)
                        .addTag("com.draratix.hdwallpapers")
                        .build()
                // The request is enqueued before the session is saved; checkRunningStatus then
                // reads both back.
                WorkManager.getInstance(this@SettingsActivity).enqueue(autoUpdateWorker)

                // Save session
                SessionHelper.createWallpaperAutoChangerSession(this@SettingsActivity, "RANDOM", selectedTiming, selectedCategories)
                checkRunningStatus()
            }
        })
    }

    override fun onItemsSelected(selected: BooleanArray?) {
        val selectedIds: MutableList<String> = arrayListOf()
        // A null array leaves the list empty, which the start button treats as no topics selected.
        if (selected != null) {
            for ((index, isSelected) in selected.withIndex()) {
                if (isSelected) {
                    // The index is used directly on Helpers.allWallpaperCats, so that list
                    // must keep the order used to build categories.
                    val categoryId = Helpers.allWallpaperCats[index].id
                    selectedIds.add("$categoryId")
                }
            }
        }
        selectedCategories = selectedIds
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Labels are keyed with underscores, e.g. "1 Hour" becomes "1_Hour" and gives 3600 + 1 =
        // 3601 seconds.
        val timingKey = timings[position].replace(" ", "_")

        when(timingKey) {
            "1_Hour" -> {
                selectedTiming = (3600 + 1).toLong()
            }
            "2_Hours" -> {
                selectedTiming = (7200 + 1).toLong()
            }
            "3_Hours" -> {
                selectedTiming = (10800 + 1).toLong()
            }
            "6_Hours" -> {
                selectedTiming = (21600 + 1).toLong()
            }
            "12_Hours" -> {
                selectedTiming = (43200 + 1).toLong()
            }
            "30_Minutes" -> {
                selectedTiming = (1800 + 1).toLong()
            }
            "45_Minutes" -> {
                selectedTiming = (2700 + 1).toLong()
            }
            else -> {
                // "15 Minutes" and any unmatched label land here: 900 + 1 = 901 seconds.
                selectedTiming = (900 + 1).toLong()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId){
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
