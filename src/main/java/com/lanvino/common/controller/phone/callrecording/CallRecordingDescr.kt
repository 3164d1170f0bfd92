package com.lanvino.common.controller.phone.callrecording

/** One SDK recording: its first call, its second call (-1 for none) and its pause state. */
class CallRecordingDescr(val callId1: Int, var callId2: Int, val callRecordingHandle: Int) {
    var isCallRecordingPaused = false
        private set

    /** Whether a call state change may resume the paused recording. */
    var isAutomaticResumePossible = false
        private set

    fun setCallRecordingPaused(paused: Boolean, automaticResumePossible: Boolean) {
        isCallRecordingPaused = paused
        isAutomaticResumePossible = automaticResumePossible
    }

    fun dumpCallIds() = "[$callId1, $callId2]"
}
