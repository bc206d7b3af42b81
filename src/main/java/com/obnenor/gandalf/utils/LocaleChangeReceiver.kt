/*
 * Clears the stored auth token on every broadcast this receiver gets, ignoring calls without a
 * context.
 */
package com.obnenor.gandalf.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obnenor.gandalf.core.GeneralStorage

public class LocaleChangeReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        GeneralStorage(context).removeAuthToken()
    }
}
