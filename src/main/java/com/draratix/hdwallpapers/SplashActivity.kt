/*
 * Shows a full-screen splash while loading the wallpaper list the rest of the app uses. onCreate
 * logs an analytics event, fades in the logo and starts the request; the logo animation and the
 * network call run side by side. On a response the body is stored in Helpers.allWallpapers and
 * MainActivity opens; on failure the error screen opens with an internet error code.
 */
package com.draratix.hdwallpapers

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.draratix.hdwallpapers.models.ResponseWallpapers
import com.draratix.hdwallpapers.others.Helpers
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class SplashActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before the first event is logged.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full Screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the window draw past the screen decorations for the full-screen look.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }

        setContentView(R.layout.activity_splash)

        // Start Analytics
        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(Helpers.FIREBASE_LOG_EVENT_ID) {
            param( "app_splash_loaded", "YES")
        }

        animateSplashLogo()
        getInitialData()
    }

    // Animate Splash Logo
    private fun animateSplashLogo() {
        // Fades the logo up to full opacity over 700 ms from whatever alpha the layout gives it.
        findViewById<ImageView>(R.id.imgSplashLogo)
            .animate()
            .alpha(1f)
            .setDuration(700L)
            .start()
    }

    // Get Initial Data from Server
    private fun getInitialData() {
        val apiWallpapers = Helpers.apiInterface().getWallpapers()

        // enqueue runs the call off the main thread; Retrofit on Android delivers the callbacks on
        // the main thread.
        apiWallpapers.enqueue(object : Callback<ResponseWallpapers> {
            override fun onFailure(call: Call<ResponseWallpapers>, t: Throwable) {
                Log.e("DG_LOG", "WALLPAPERS ERROR ${t.localizedMessage}")
                runOnUiThread {
                    Helpers.startErrorActivity(
                        this@SplashActivity,
                        "ERROR_INTERNET",
                        "Lost Connection with Server"
                    )
                }
            }
            override fun onResponse(
                call: Call<ResponseWallpapers>,
                response: Response<ResponseWallpapers>
            ) {
                // Stored before MainActivity starts so that screen can read the list at once.
                Helpers.allWallpapers = response.body()!!
                runOnUiThread {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    // Finishing removes the splash from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                }
            }
        })
    }
}
