package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

object AndroidUtils {
    /** Starts a service, as a foreground service on O and later. */
    fun startServiceCompat(context: Context, intent: Intent, source: String) {
        Log.d("startServiceCompat- from $source: ${intent.component}")
        ContextCompat.startForegroundService(context, intent)
    }
}
