/*
 * Kinds of events call recording sends to its observers.
 */
package com.lanvino.common.controller.phone.callrecording

enum class ECallRecordingEvent {
    MINUS_ONE,
    CALL_RECORDING_FROM_AUTO,
    CALL_RECORDING_STATE_CHANGED,
}
