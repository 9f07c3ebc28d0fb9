package com.draratix.hdwallpapers

import android.util.Log
import com.draratix.hdwallpapers.models.ResponseWallpapers
import com.draratix.hdwallpapers.models.Wallpaper
import com.draratix.hdwallpapers.models.WallpaperCategory
import com.draratix.hdwallpapers.others.Helpers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The server callbacks of MainActivity. Retrofit calls them off the UI thread, so their work is
 * handed to the UI thread; a failed request goes to the error screen, as on the splash screen.
 */
abstract class MainActivityCallback<T>(protected val activity: MainActivity) : Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.e("DG_LOG", "SERVER ERROR ${t.localizedMessage}")
        activity.runOnUiThread {
            Helpers.startErrorActivity(activity, "ERROR_INTERNET", "Lost Connection with Server")
        }
    }
}

/**
 * Keeps the categories for the sidebar and the settings screen, and rebuilds the sidebar.
 */
class LoadWallpaperCategoriesCallback(activity: MainActivity) :
    MainActivityCallback<List<WallpaperCategory>>(activity) {
    override fun onResponse(
        call: Call<List<WallpaperCategory>>,
        response: Response<List<WallpaperCategory>>
    ) {
        activity.runOnUiThread {
            Helpers.allWallpaperCats = response.body()!!
            activity.refreshSidebarCats()
        }
    }
}

/**
 * Replaces the wallpapers with the first page of the selected category and restarts the flipper.
 */
class LoadFreshWallpapersCallback(activity: MainActivity) :
    MainActivityCallback<ResponseWallpapers>(activity) {
    override fun onResponse(call: Call<ResponseWallpapers>, response: Response<ResponseWallpapers>) {
        activity.runOnUiThread {
            Helpers.allWallpapers = response.body()!!
            activity.initWallpaperFlipper()
            Helpers.loaderHide(activity)
        }
    }
}

/**
 * Adds the next page to the list that the flipper's adapter reads, so the user swipes on into it.
 */
class LoadNewSetWallpapersCallback(activity: MainActivity) :
    MainActivityCallback<ResponseWallpapers>(activity) {
    override fun onResponse(call: Call<ResponseWallpapers>, response: Response<ResponseWallpapers>) {
        activity.runOnUiThread {
            // Gson fills the list as an ArrayList.
            (Helpers.allWallpapers.wallpapers as MutableList<Wallpaper>).addAll(response.body()!!.wallpapers)
        }
    }
}
