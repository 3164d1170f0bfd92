/*
 * Routes messages to android.util.Log under one shared tag; @JvmStatic lets Java callers write
 * Log.d(...) without INSTANCE.
 */
package com.lanvino.common.util

object Log {
    private const val TAG = "Lanvino"

    @JvmStatic fun d(message: String) { android.util.Log.d(TAG, message) }
    @JvmStatic fun i(message: String) { android.util.Log.i(TAG, message) }
    @JvmStatic fun w(message: String) { android.util.Log.w(TAG, message) }
    @JvmStatic fun e(message: String) { android.util.Log.e(TAG, message) }
    @JvmStatic fun v(message: String) { android.util.Log.v(TAG, message) }
}
