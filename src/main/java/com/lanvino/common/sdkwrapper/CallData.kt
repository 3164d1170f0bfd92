package com.lanvino.common.sdkwrapper

import com.lanvino.common.observers.ECallStates

/** One call; [callId] is the SDK's conversation handle. */
class CallData(val callId: Int) {
    var callState = ECallStates.STATE_CONFIRMED
    var onHold = false
    var remoteHold = false
    var isAutoRecordStarted = false
    var isCallRecorded = false
}
