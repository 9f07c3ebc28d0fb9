/*
 * Stores app-open counts and auto-wallpaper settings in one private SharedPreferences file named
 * after the application ID, cached on first access. The auto-changer settings are written together
 * by create, reset by destroy and read back as a map by getWallpaperAutoChangerSession, which
 * WallpaperAutoChangeWorker reads.
 */
package com.draratix.hdwallpapers.others

import android.content.Context
import android.content.SharedPreferences
import com.draratix.hdwallpapers.BuildConfig

class SessionHelper {

    companion object {

        private val PREF_NAME = BuildConfig.APPLICATION_ID.replace('.', '_', true)
        private var sharedPref: SharedPreferences? = null

        /**
         * Caches the preferences on first call; every public method goes through this, so
         * sharedPref is set before any read.
         */
        private fun getSessionInstance(context: Context): SharedPreferences {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(
                    PREF_NAME,
                    Context.MODE_PRIVATE
                )
            }
            return sharedPref!!
        }

        fun countAppOpen(context: Context) {
            val editor: SharedPreferences.Editor = getSessionInstance(context).edit()
            // A first open reads the default 0 and stores 1; apply writes asynchronously.
            var count = sharedPref?.getInt("DG_APP_COUNT", 0) ?: 0
            count++
            editor.putInt("DG_APP_COUNT", count)
            editor.apply()
        }

        fun getAppOpen(context: Context): Int {
            return getSessionInstance(context).getInt("DG_APP_COUNT", 0)
        }

        fun createWallpaperAutoChangerSession(
            context: Context,
            type: String,
            timingSeconds: Long,
            categories: List<String> = arrayListOf()
        ) {

            val editor: SharedPreferences.Editor = getSessionInstance(context).edit()

            editor.putString("DG_AWC_TYPE", type)
            editor.putLong("DG_AWC_TIME", timingSeconds)
            // Categories are stored as one comma-joined string, e.g. [nature, cars] gives
            // "nature,cars" and an empty list gives an empty string.
            editor.putString(
                "DG_AWC_CATEGORIES",
                categories.joinToString(",")
            )

            editor.apply()
        }

        fun destroyWallpaperAutoChangerSession(context: Context) {
            val editor: SharedPreferences.Editor = getSessionInstance(context).edit()
            // Keys are reset to their read defaults instead of removed, so a destroyed session
            // reads the same as one never created.
            editor.putString("DG_AWC_TYPE", "")
            editor.putLong("DG_AWC_TIME", 0)
            editor.putString(
                "DG_AWC_CATEGORIES",
                ""
            )

            editor.apply()
        }

        fun getWallpaperAutoChangerSession(
            context: Context
        ): Map<String, Any> {

            val map = mutableMapOf<String, Any>()

            map["DG_AWC_TYPE"] = getSessionInstance(
                context
            ).getString("DG_AWC_TYPE", "") ?: ""

            // DG_AWC_TIME is boxed as a Long in the Any-typed map; callers must cast it as such.
            map["DG_AWC_TIME"] = getSessionInstance(context).getLong("DG_AWC_TIME", 0)
            map["DG_AWC_CATEGORIES"] = getSessionInstance(
                context
            ).getString("DG_AWC_CATEGORIES", "") ?: ""

            return map
        }

    }

}
