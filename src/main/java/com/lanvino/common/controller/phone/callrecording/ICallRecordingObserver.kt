/*
 * Single-method callback for recording events, so a lambda can implement it.
 */
package com.lanvino.common.controller.phone.callrecording

fun interface ICallRecordingObserver {
    fun onCallRecordingEvent(event: ECallRecordingEvent)
}
