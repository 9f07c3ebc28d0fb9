/*
 * Runs the full-screen wallpaper browser: a flipper shows wallpapers from Helpers.allWallpapers,
 * swipes move between them, and a category grid reloads the list. Action buttons record the chosen
 * action in tapEvent. Some then show an ad, whose adClosed callback continues into
 * downloadWallpaper; favourite and share call downloadWallpaper at once. downloadWallpaper either
 * fetches the image with Glide or reuses the bitmap already fetched, and wallpaperDownloaded then
 * carries out whichever action tapEvent names. wallpaperChanged tracks the visible wallpaper and
 * asks for the next page when ten items remain; categoryChanged starts again from page one.
 */
package com.draratix.hdwallpapers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.draratix.hdwallpapers.adapters.WallpaperAdapter
import com.draratix.hdwallpapers.adapters.WallpaperCatsAdapter
import com.draratix.hdwallpapers.models.Wallpaper
import com.draratix.hdwallpapers.models.WallpaperCategory
import com.draratix.hdwallpapers.others.AdEvent
import com.draratix.hdwallpapers.others.AdType
import com.draratix.hdwallpapers.others.AdmobAds
import com.draratix.hdwallpapers.others.AdvertiseEvent
import com.draratix.hdwallpapers.others.CategorySelectEvent
import com.draratix.hdwallpapers.others.Helpers
import com.draratix.hdwallpapers.others.SessionHelper
import com.draratix.hdwallpapers.others.UserTapEvent
import com.draratix.hdwallpapers.others.WallpaperDownloadEvent
import com.draratix.hdwallpapers.others.WallpaperEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.pwittchen.swipe.library.rx2.Swipe
import com.github.pwittchen.swipe.library.rx2.SwipeListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(),
    WallpaperEvent,
    AdvertiseEvent,
    WallpaperDownloadEvent,
    CategorySelectEvent {
    // Created in setupSwipeEvents during onCreate; dispatchTouchEvent dereferences it with !!, so
    // it must be set before any touch reaches the activity.
    private var swipe: Swipe? = null
    // Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
    private val PERMISSION_STORAGE_CODE: Int = 10001
    // Zero-based index of the visible wallpaper, set from the adapter in wallpaperChanged; used to
    // block swiping right from the first item and to decide when to page.
    private var currentWallpaperIndex: Int = 0
    private var currentWallpaper: Wallpaper? = null
    private var currentSelectedCategory: WallpaperCategory? = null
    // The pending user action; a button click sets it before an ad or download, and the download
    // result is dispatched on it.
    var tapEvent = UserTapEvent.TAP_NOTHING
    // Bitmap of the current wallpaper once fetched; kept so repeated actions on the same wallpaper
    // skip the network, and cleared in wallpaperWillChange whenever the wallpaper changes.
    private var currentDownloadedWallpaper: Bitmap? = null

    private lateinit var admobAds: AdmobAds
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var appWallpaperManager: AppWallpaperManager

   // Last page requested; loadNewSetWallpapers increments it before requesting, so the first extra
   // request asks for page 2, and loadFreshWallpapers resets it to 1.
   private var currentLoadedPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window flags are set before setContentView so the layout is laid out under the
        // translucent status bar.
        enterFullScreenMode()
        setContentView(R.layout.activity_main)
        firebaseAnalytics = Firebase.analytics
        firebaseLog("APP_HOME_LOADED","YES")
        loadWallpaperCategories()
        init()
        // Adapter, swipe listener and category grid are all wired after init has created admobAds
        // and appWallpaperManager, which their callbacks use.
        initWallpaperFlipper()
        setupSwipeEvents()
        refreshSidebarCats()

        // When the loaded data flags an update, an error activity is opened with the APP_UPDATE
        // code instead of leaving the user on the browser.
        if(Helpers.allWallpapers.appNeedsUpdate){
            Helpers.startErrorActivity(this,"APP_UPDATE","We are better that ever");
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the shown screen size and its analytics event refresh each time
        // the activity returns to the foreground.
        setWallpaperSize()
    }

    private fun enterFullScreenMode(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }
    }

    private fun init(){
        appWallpaperManager = AppWallpaperManager(this)
        // AdmobAds reports ad closes back through advertiseEvent, set a few lines below, which
        // routes them to adClosed.
        admobAds = AdmobAds(this,false)
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(InitOnSuccessListener)
        admobAds.advertiseEvent = this
        admobAds.showBannerAd(dg_footer_ads)
        // Records one app open for this launch, since init runs only from onCreate.
        SessionHelper.countAppOpen(this)

        btn_toolbox_open.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // Opening the toolbox swaps the open button for the toolbox row; the close button
                // below reverses this, hiding the row with INVISIBLE instead of GONE.
                btn_toolbox_open.visibility = View.GONE
                ll_toolbox.visibility = View.VISIBLE
            }
        })
        btn_toolbox_close.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                btn_toolbox_open.visibility = View.VISIBLE
                ll_toolbox.visibility = View.INVISIBLE
            }
        })

        btn_set_wall_desktop.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
               // Desktop and lock-screen actions go through an interstitial; the action itself
               // runs only after adClosed calls downloadWallpaper.
               tapEvent = UserTapEvent.TAP_WALLPAPER_SET_DESKTOP
               admobAds.showPopupInterstitialAd()
            }

        })

        btn_set_wall_lock.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tapEvent = UserTapEvent.TAP_WALLPAPER_SET_LOCK
                admobAds.showPopupInterstitialAd()
            }
        })

        btn_set_wall_both.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tapEvent = UserTapEvent.TAP_WALLPAPER_SET_BOTH
                // Setting both screens, like downloading below, is gated by a rewards ad rather
                // than an interstitial.
                admobAds.showPopupRewardsAd()
            }
        })

        btn_favourite.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tapEvent = UserTapEvent.TAP_WALLPAPER_SET_FAVOURITE
                // Favourite and share skip the ad and go straight to fetching the bitmap.
                downloadWallpaper()
            }
        })

        btn_share.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tapEvent = UserTapEvent.TAP_WALLPAPER_SHARE
                downloadWallpaper()
            }
        })

        btn_download.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                tapEvent = UserTapEvent.TAP_WALLPAPER_DOWNLOAD
                admobAds.showPopupRewardsAd()
            }
        })

        btn_menu_cats.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                // The category panel being visible also disables swiping, because the swipe
                // listener checks containerCatbox for GONE.
                containerCatbox.visibility = View.VISIBLE
            }
        })

        containerCloseable.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                containerCatbox.visibility = View.GONE
            }
        })

        btn_catbox_close.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                containerCatbox.visibility = View.GONE
            }
        })

        btn_settings.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                val i = Intent(this@MainActivity,SettingsActivity::class.java)
                startActivity(i)
            }
        })
    }

    private fun setWallpaperSize(){
        val dm = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(dm)
        // Shows the physical display size, e.g. "1080x2340", read from the default display's
        // metrics.
        txtWallpaperSize.text = "${dm.widthPixels}x${dm.heightPixels}"
        txtWallpaperSize.visibility = View.VISIBLE
        firebaseLog("WALLPAPER_SIZE",txtWallpaperSize.text.toString())
    }

    public fun initWallpaperFlipper(){
        val adapter: WallpaperAdapter = WallpaperAdapter(this, Helpers.allWallpapers.wallpapers);
        adapter.wallpaperEvent = this
        // Auto-start is off, so the interval has no effect until something starts flipping;
        // navigation is otherwise driven only by swipes.
        flipperWallpapers.flipInterval = 2500
        flipperWallpapers.adapter = adapter
        flipperWallpapers.isAutoStart = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Swipe detection sees every touch first, but the event still goes to super so buttons and
        // lists keep working.
        swipe!!.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private fun setupSwipeEvents(){
        this.swipe = Swipe()
        this.swipe!!.setListener(object : SwipeListener{
            override fun onSwipedLeft(event: MotionEvent): Boolean {
                // Swiping left advances only while the category panel is hidden.
                if(containerCatbox.visibility == View.GONE){
                    pleaseShowWallPaperNext()
                }
                return true
            }

            override fun onSwipedRight(event: MotionEvent): Boolean {
                // Swiping right is ignored at index 0, so the list does not wrap backwards from
                // the first wallpaper.
                if(containerCatbox.visibility == View.GONE && currentWallpaperIndex > 0) {
                    pleaseShowWallPaperPrev()
                }
                return true
            }

            override fun onSwipingUp(event: MotionEvent) {

            }

            override fun onSwipingLeft(event: MotionEvent) {
            }

            override fun onSwipedUp(event: MotionEvent): Boolean {
                return false
            }

            override fun onSwipingDown(event: MotionEvent) {
            }

            override fun onSwipedDown(event: MotionEvent): Boolean {
                return false
            }

            override fun onSwipingRight(event: MotionEvent) {
            }
        })
    }

    // Clears the toolbox and cached bitmap before moving, then shows the next view with
    // right-to-left animations.
    private fun pleaseShowWallPaperNext(){
        wallpaperWillChange()
        flipperWallpapers.setInAnimation(this,R.animator.animator_in_right)
        flipperWallpapers.setOutAnimation(this,R.animator.animator_out_left)
        flipperWallpapers.showNext()
    }

    // needAnimation is false when a category change resets the flipper, so that jump happens
    // without the slide animations.
    private fun pleaseShowWallPaperPrev(needAnimation: Boolean = true){
        wallpaperWillChange()
        if(needAnimation) {
            flipperWallpapers.setInAnimation(this, R.animator.animator_in_left)
            flipperWallpapers.setOutAnimation(this, R.animator.animator_out_right)
        }
        flipperWallpapers.showPrevious()
    }

    private fun wallpaperWillChange(){
        btn_toolbox_open.visibility = View.VISIBLE
        ll_toolbox.visibility = View.INVISIBLE
        currentDownloadedWallpaper = null
    }

    // Called back by WallpaperAdapter; the counter is one-based, so position 0 of 30 shows "1 /
    // 30".
    override fun wallpaperChanged(wallpaper: Wallpaper, total: Int, position: Int) {
        currentWallpaperIndex = position
        currentWallpaper = wallpaper
        txtWallpaperCounter.text = "${(position + 1)} / ${total}"
        // set chips
        wallpaperCatChips.removeAllViews()
        // Chips are rebuilt from scratch for each wallpaper; a null or empty category list leaves
        // the row empty.
        if(!wallpaper.categories.isNullOrEmpty()){
            for (s in wallpaper.categories) {
                wallpaperCatChips.addView(Helpers.createChip(this,s))
            }
        }
        // load the next page when ten wallpapers remain
        if(Helpers.allWallpapers.wallpapers.isNotEmpty()){
            // No further paging once the list holds wallpapersCount items. Otherwise the next page
            // is requested when exactly ten remain: with 30 loaded, reaching index 20 gives 30 -
            // 20 = 10.
            if(Helpers.allWallpapers.wallpapers.size != Helpers.allWallpapers.wallpapersCount) {
                if (Helpers.allWallpapers.wallpapers.size - currentWallpaperIndex == 10) {
                    loadNewSetWallpapers()
                }
            }
        }
    }

    // Any ad close, whatever its event or type, continues with the action stored in tapEvent.
    override fun adClosed(adEvent: AdEvent, adType: AdType) {
        downloadWallpaper()
    }

    // Receives the bitmap either from the Glide listener or directly from downloadWallpaper's
    // cached branch. It stores it and runs only the branch that matches tapEvent, logging the
    // wallpaper id for analytics.
    override fun wallpaperDownloaded(downloadedFile: Bitmap, tapEvent: UserTapEvent) {
        currentDownloadedWallpaper = downloadedFile

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_SET_DESKTOP){
            appWallpaperManager.setWallpaperAsDesktop(currentDownloadedWallpaper!!)
            firebaseLog("WALLPAPER_SET_DESKTOP_CLICKED",currentWallpaper?.id.toString())
        }

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_SET_LOCK){
            appWallpaperManager.setWallpaperAsLockScreen(currentDownloadedWallpaper!!)
            firebaseLog("WALLPAPER_SET_LOCK_CLICKED",currentWallpaper?.id.toString())
        }

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_SET_BOTH){
            appWallpaperManager.setWallpaperAsBothScreen(currentDownloadedWallpaper!!)
            firebaseLog("WALLPAPER_USE_AS_OTHER_CLICKED",currentWallpaper?.id.toString())
        }

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_SET_FAVOURITE){
            // Favouriting uses the Wallpaper model rather than the bitmap, yet still passes
            // through the download first.
            appWallpaperManager.setWallpaperAsFavourite(currentWallpaper!!)
            firebaseLog("WALLPAPER_SET_FAVOURITE_CLICKED",currentWallpaper?.id.toString())
        }

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_SHARE){
            canShareOrDownload(tapEvent);
            firebaseLog("WALLPAPER_SHARE_CLICKED",currentWallpaper?.id.toString())
        }

        if(tapEvent == UserTapEvent.TAP_WALLPAPER_DOWNLOAD){
            canShareOrDownload(tapEvent);
            firebaseLog("WALLPAPER_DOWNLOAD_CLICKED",currentWallpaper?.id.toString())
        }

    }

    // Share and download write to storage. On Marshmallow and later, both read and write
    // permissions must already be granted; otherwise a request is made and the action is not
    // carried out on this tap.
    private fun canShareOrDownload(tapEvent: UserTapEvent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Permission is granted
                if(tapEvent == UserTapEvent.TAP_WALLPAPER_SHARE){
                    appWallpaperManager.setWallpaperAsShare(currentDownloadedWallpaper!!)
                }

                if(tapEvent == UserTapEvent.TAP_WALLPAPER_DOWNLOAD){
                    // Saving uses the wallpaper id alongside the bitmap, so currentWallpaper must
                    // be set, which wallpaperChanged does as soon as one is shown.
                    appWallpaperManager.setWallpaperAsDownloaded(currentDownloadedWallpaper!!,currentWallpaper!!.id)
                }

            } else {
                // Permission is not granted
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                    this.PERMISSION_STORAGE_CODE
                )
            }
        } else {
            //system os < marshmallow

            if(tapEvent == UserTapEvent.TAP_WALLPAPER_SHARE){
                appWallpaperManager.setWallpaperAsShare(currentDownloadedWallpaper!!)
            }

            if(tapEvent == UserTapEvent.TAP_WALLPAPER_DOWNLOAD){
                appWallpaperManager.setWallpaperAsDownloaded(currentDownloadedWallpaper!!,currentWallpaper!!.id)
            }

        }
    }

    // With no cached bitmap, a loader is shown and Glide fetches the image asynchronously without
    // disk caching; DownloadWallpaperListener receives the result. With a cached bitmap the action
    // runs at once on the UI thread.
    private fun downloadWallpaper(){
        if(currentDownloadedWallpaper == null){
            Helpers.loaderShow(this,"Downloading Wallpaper")
            Glide.with(this)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(currentWallpaper?.getImageDownloadPath())
                .listener(DownloadWallpaperListener(this))
                .submit()
        }else{
            wallpaperDownloaded(currentDownloadedWallpaper!!,tapEvent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(requestCode == PERMISSION_STORAGE_CODE){
            // Only warns when some permission was denied; an empty result array shows nothing. The
            // share or download that triggered the request is not repeated here, so the user taps
            // again.
            if(grantResults.any { it != PackageManager.PERMISSION_GRANTED }){
                Toast.makeText(this,"We need storage read/write permission, please enable that",Toast.LENGTH_LONG).show()
            }
        }
    }

    public fun refreshSidebarCats(){
        val categoryAdapter = WallpaperCatsAdapter(this,Helpers.allWallpaperCats)
        categoryAdapter.categorySelectEvent = this
        // Two-column grid; the adapter reports taps through categorySelectEvent to
        // categoryChanged.
        rvCategories.layoutManager = GridLayoutManager(this,2)
        rvCategories.adapter = categoryAdapter
    }

    // Hides the panel, resets the flipper without animation, which also clears the cached bitmap,
    // then reloads from page one for the chosen category.
    override fun categoryChanged(selectedCategory: WallpaperCategory) {
        currentSelectedCategory = selectedCategory
        containerCatbox.visibility = View.GONE
        pleaseShowWallPaperPrev(false)
        loadFreshWallpapers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // forceDestroy=true hides the loader even if a download or load is still showing it, so it does
        // not outlive the activity.
        Helpers.loaderHide(this,forceDestroy=true)
    }

    // LoadNewSetWallpapersCallback handles the response; a null category id requests without a
    // category filter.
    private fun loadNewSetWallpapers(){
        currentLoadedPage++
        Helpers.apiInterface().getWallpapers(currentLoadedPage,currentSelectedCategory?.id).enqueue(LoadNewSetWallpapersCallback(this))
    }

    private fun loadFreshWallpapers(){
        currentLoadedPage = 1
        Helpers.loaderShow(this,"Loading Wallpapers")
        // No page argument is passed here, unlike loadNewSetWallpapers, while currentLoadedPage is
        // reset so later paging starts again from page 2.
        Helpers.apiInterface().getWallpapers(category = currentSelectedCategory?.id).enqueue(LoadFreshWallpapersCallback(this))
    }

    private fun loadWallpaperCategories(){
        Helpers.apiInterface().getCategories().enqueue(LoadWallpaperCategoriesCallback(this))
    }

    // Every log goes under one event id, with the key as parameter name and the value converted to
    // a string.
    fun firebaseLog(key: String, keyValue: Any) {
        firebaseAnalytics.logEvent(Helpers.FIREBASE_LOG_EVENT_ID) {
            param(key, keyValue.toString())
        }
    }

}
