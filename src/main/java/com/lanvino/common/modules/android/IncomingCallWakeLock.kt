package com.lanvino.common.modules.android

import android.os.PowerManager

/** The wake lock that keeps the device awake for an incoming call. */
object IncomingCallWakeLock {
    private var wakeLock: PowerManager.WakeLock? = null

    @Synchronized
    fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }
}
