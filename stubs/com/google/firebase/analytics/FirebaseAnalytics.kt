// Stand-in for Firebase Analytics (com.google.firebase.analytics), which is not served here: each
// event is written with its parameters to Logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    fun logEvent(name: String, params: Bundle?) {
        val text = params?.keySet()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i("FirebaseAnalytics", "$name {$text}")
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
