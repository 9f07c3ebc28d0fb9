/*
 * Retrofit endpoints for wallpaper categories and paged wallpaper lists. Each method returns a
 * Call that the caller must execute or enqueue.
 */
package com.draratix.hdwallpapers.others

import com.draratix.hdwallpapers.models.ResponseWallpapers
import com.draratix.hdwallpapers.models.WallpaperCategory

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {

  @GET("wallpaper-categories")
  fun getCategories(): Call<List<WallpaperCategory>>

  /**
   * By default this requests page 1 with a fixed version code. Retrofit omits null query values,
   * so category is sent only when it is given.
   */
  @GET("wallpapers")
  fun getWallpapers(
    @Query("page") page: Int = 1,
    @Query("category") category: Any? = null,
    @Query("current_app_version") currentAppVersion: Int = 29000101
  ): Call<ResponseWallpapers>
}
