/*
 * Times a named span with elapsedRealtime, which keeps counting through deep sleep, and logs the
 * milliseconds at debug level.
 */
package com.lanvino.common.metrics

import android.os.SystemClock
import com.lanvino.common.util.Log

object PerfLog {
    fun startTrace(name: String) = Trace(name, SystemClock.elapsedRealtime())

    class Trace(private val name: String, private val startMillis: Long) {
        fun stop() {
            Log.d("PerfLog- $name took ${SystemClock.elapsedRealtime() - startMillis} ms")
        }
    }
}
