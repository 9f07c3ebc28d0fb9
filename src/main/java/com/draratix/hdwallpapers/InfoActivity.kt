/*
 * Shows either an app-update panel or a connection-error panel, chosen by the ERROR_TYPE intent
 * extra, and logs both the screen load and the error type to Firebase Analytics under one event
 * ID. onCreate must assign firebaseAnalytics before initPageSetup runs, because that method logs
 * with it. initScreenAction then wires a refresh button that restarts from SplashActivity in a
 * fresh task, and an update button that opens the app's store page.
 */
package com.draratix.hdwallpapers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

import com.draratix.hdwallpapers.others.Helpers
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class InfoActivity : AppCompatActivity() {
    /**
     * This is lateinit and is assigned at the start of onCreate; reading it before then throws.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        firebaseAnalytics = Firebase.analytics
        firebaseAnalytics.logEvent(Helpers.FIREBASE_LOG_EVENT_ID) {
            param("APP_ERROR_SCREEN_LOADED", "YES")
        }

        initPageSetup()
        initScreenAction()
    }

    private fun initPageSetup(){
        // A missing extra gives null, which is logged as the text "null" and selects the
        // connection-error panel. Only APP_UPDATE, in any letter case, picks the update panel.
        val errorType: String? = intent.getStringExtra("ERROR_TYPE")

        firebaseAnalytics.logEvent(Helpers.FIREBASE_LOG_EVENT_ID) {
            param("APP_ERROR_SCREEN_LOADED_ERROR_TYPE", errorType.toString())
        }

        if (errorType.equals("APP_UPDATE", ignoreCase = true)){
            val containerInternetError: ScrollView = findViewById(R.id.containerConnectionError)
            containerInternetError.visibility = View.GONE

            val appUpdate: ScrollView = findViewById(R.id.containerAppUpdate)
            appUpdate.visibility = View.VISIBLE
        } else {
            val appUpdate: ScrollView = findViewById(R.id.containerAppUpdate)
            appUpdate.visibility = View.GONE

            val containerInternetError: ScrollView = findViewById(R.id.containerConnectionError)
            containerInternetError.visibility = View.VISIBLE
        }
    }

    private fun initScreenAction(){
        val btnRefresh = findViewById<Button>(R.id.btnRefresh)
        btnRefresh.setOnClickListener {
            val intent = Intent(this@InfoActivity, SplashActivity::class.java)
            // CLEAR_TASK together with NEW_TASK discards the current task so the splash screen
            // starts a new one. finishAffinity then closes this activity and any activities below
            // it that share its affinity.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finishAffinity()
            finish()
        }

        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        btnUpdate.setOnClickListener {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.draratix.hdwallpapers")
            val redirect = Intent(Intent.ACTION_VIEW, uri)

            // Tries the store app first by limiting the intent to its package. If that app is
            // absent, ActivityNotFoundException is thrown and the same URL opens in any app that
            // handles it.
            try {
                startActivity(Intent(redirect).setPackage("com.android.vending"))
            } catch (e: ActivityNotFoundException) {
                startActivity(redirect)
            }
        }
    }
}
