package com.lanvino.common.modules.android

import com.lanvino.common.util.Log

/** The wake lock that keeps the device awake for an incoming call. */
object IncomingCallWakeLock {
    /** Nothing in this app acquires the lock yet, so there is none to release; the call is logged. */
    fun releaseWakeLock() {
        Log.d("IncomingCallWakeLock- no wake lock held")
    }
}
