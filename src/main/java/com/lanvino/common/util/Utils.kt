/*
 * Groups small context lookups: the app's label from its application info, and a check on one
 * package manager system feature.
 */
package com.lanvino.common.util

import android.content.Context

object Utils {
    object Build {
        fun getApplicationName(context: Context): String =
            context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    object System {
        fun isChromebook(context: Context): Boolean =
            context.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }
}
