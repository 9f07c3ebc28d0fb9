package com.draratix.hdwallpapers

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

/**
 * Receives this install's instance id once Firebase has it, and logs it.
 */
object InitOnSuccessListener : OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(result: InstanceIdResult) {
        Log.d("DG_LOG", "INSTANCE ID ${result.id}")
    }
}
