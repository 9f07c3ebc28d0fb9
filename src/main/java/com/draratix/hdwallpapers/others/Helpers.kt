/*
 * Gathers app-wide helpers in one companion object: server URLs built from a base domain, a lazily
 * built Retrofit client for ApiInterface, and one shared full-screen Dialog used for loading,
 * success and failure messages. Each dialog method goes through createDialog, which tears down any
 * dialog already on screen, so only one shows at a time. successShow and errorShow add a timer
 * that later hides whatever dialog is current. startErrorActivity restarts the task on
 * InfoActivity and closes the calling activity, and two public holders keep fetched categories and
 * wallpapers for other screens.
 */
package com.draratix.hdwallpapers.others

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.draratix.hdwallpapers.BuildConfig
import com.draratix.hdwallpapers.InfoActivity
import com.draratix.hdwallpapers.R
import com.draratix.hdwallpapers.models.ResponseWallpapers
import com.draratix.hdwallpapers.models.WallpaperCategory
import com.google.android.material.chip.Chip
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class Helpers {

    companion object {

        /**
         * Single dialog shared by all callers; null means the next createDialog builds a fresh
         * one.
         */
        private var dialog: Dialog? = null

        /**
         * The system property hdwallpapers.service points the app at another server.
         */
        val URL_DOMAIN_BASE: String = System.getProperty("hdwallpapers.service", "https://service.example")
        /**
         * Retrofit requires a base URL ending in a slash, hence the trailing "/api/".
         */
        val URL_BASE = URL_DOMAIN_BASE + "/api/"
        val URL_WALLPAPER_AUTO_CHANGE = URL_DOMAIN_BASE + "/api/wallpaper/change"
        val URL_WALLPAPER_IMAGE = URL_DOMAIN_BASE + "/wallpapers"
        val URL_WALLPAPER_CAT_IMAGE = URL_DOMAIN_BASE + "/storage/wallpapers"

        /**
         * Dots become underscores, so an ID such as a.b.c yields a_b_c; the third argument only
         * turns on case-insensitive matching.
         */
        val FIREBASE_LOG_EVENT_ID = BuildConfig.APPLICATION_ID.replace('.', '_', true)

        private var retrofit: Retrofit? = null
        /**
         * Public, mutable, process-wide holders that start empty; an assignment replaces the whole
         * value.
         */
        var allWallpaperCats: List<WallpaperCategory> = arrayListOf()
        var allWallpapers: ResponseWallpapers = ResponseWallpapers()


        private fun getRetrofitClient(): Retrofit {

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            val client: OkHttpClient = OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(logging)
                .build()

            // Built only on the first call; later calls return the same instance with the client
            // that was attached then.
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(URL_BASE)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
            }

            return retrofit!!
        }

        private fun createDialog(
            context: Context,
            message: String = "",
            dialogType: DialogType = DialogType.DIALOG_LOADING
        ) {

            // A dialog already on screen is torn down so the new one replaces it rather than
            // stacking.
            if (dialog != null && dialog!!.isShowing) {
                dialog?.hide()
                dialog?.dismiss()
                dialog = null
            }

            // A dialog that exists but is hidden, as after the success or error timer, is reused
            // with the context it was first built with.
            if (dialog == null) {
                dialog = Dialog(
                    context,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                )
            }

            val dialogView = LayoutInflater.from(context)
                .inflate(R.layout.item_layout_dialog, null, false)

            // All three panels start hidden so that at most one is made visible below; a type
            // matching none of the three shows an empty dialog.
            dialogView.findViewById<LinearLayout>(R.id.itemLoading).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.itemSuccess).visibility = View.GONE
            dialogView.findViewById<LinearLayout>(R.id.itemFailed).visibility = View.GONE

            dialog?.apply {

                if (dialogType == DialogType.DIALOG_LOADING) {
                    dialogView.findViewById<LinearLayout>(R.id.itemLoading).visibility =
                        View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.itemLoadingMessage).text = message
                }
                if (dialogType == DialogType.DIALOG_SUCCESS) {
                    dialogView.findViewById<LinearLayout>(R.id.itemSuccess).visibility =
                        View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.itemSuccessMessage).text = message
                }
                if (dialogType == DialogType.DIALOG_FAILED) {
                    dialogView.findViewById<LinearLayout>(R.id.itemFailed).visibility =
                        View.VISIBLE
                    dialogView.findViewById<TextView>(R.id.itemFailedMessage).text = message
                }

                setContentView(dialogView)
                // The user cannot dismiss it; only loaderHide, the timers or a later createDialog
                // remove it.
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }

        }

        fun apiInterface(): ApiInterface {
            return getRetrofitClient().create(ApiInterface::class.java)
        }

        fun createChip(context: Context, title: String): Chip {
            val chip = LayoutInflater.from(context).inflate(
                R.layout.item_wallpaper_category, null, false
            ) as Chip
            chip.text = title
            return chip
        }

        fun loaderShow(context: Context, message: String) {
            createDialog(context, message, DialogType.DIALOG_LOADING)
        }

        fun loaderHide(
            context: Context,
            forceDestroy: Boolean = true
        ) {
            // With forceDestroy false the dialog is only hidden and kept for reuse by
            // createDialog; true also dismisses and clears it.
            dialog?.hide()
            if (forceDestroy) {
                dialog?.dismiss()
                dialog = null
            }
        }

        fun successShow(
            context: Context,
            message: String,
            duration: Long = 3000
        ) {
            createDialog(context, message, DialogType.DIALOG_SUCCESS)
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, normally the main thread.
            val handler = android.os.Handler()
            handler.postDelayed(
                {
                    // Reads the shared field when the delay ends, so it may hide a dialog opened
                    // after this one.
                    if (dialog != null && dialog!!.isShowing) {
                        dialog?.hide()
                    }
                }, duration
            )
        }

        fun errorShow(
            context: Context,
            message: String,
            duration: Long = 3000
        ) {
            createDialog(context, message, DialogType.DIALOG_FAILED)
            val handler = android.os.Handler()
            handler.postDelayed(
                {
                    if (dialog != null && dialog!!.isShowing) {
                        dialog?.hide()
                    }
                }, duration
            )
        }

        fun startErrorActivity(
            context: Context,
            errorType: String,
            message: String = ""
        ) {
            val intent = Intent(context, InfoActivity::class.java)
            // CLEAR_TASK together with NEW_TASK empties the current task, so InfoActivity becomes
            // its only activity.
            intent.flags =
                (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("ERROR_TYPE", errorType)
            intent.putExtra("ERROR_TYPE_MESSAGE", message)
            // Context must be an AppCompatActivity, or the cast on the next line throws
            // ClassCastException; the cast also lets finish be called after finishAffinity.
            context.startActivity(intent)
            (context as AppCompatActivity).finishAffinity()
            context.finish()
        }

    }

}
