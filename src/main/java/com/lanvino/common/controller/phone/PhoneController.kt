package com.lanvino.common.controller.phone

import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager

/** The phone's view of the calls the SIP stack carries. */
class PhoneController {
    private var callManager: CallManager? = null

    fun initialize(stack: SipStackManager) {
        callManager = stack.callManager
    }

    val callListCopy: List<CallData>
        get() = callManager?.callListCopy ?: emptyList()

    val callCount: Int
        get() = callListCopy.size

    fun getCall(aCallId: Int): CallData? = callManager?.getCall(aCallId)

    /** The newest call. */
    val activeCall: CallData?
        get() = callListCopy.lastOrNull()

    val phoneState: IPhoneCtrlEvents.EPhoneState
        get() = if (callCount > 0) IPhoneCtrlEvents.EPhoneState.eInCall else IPhoneCtrlEvents.EPhoneState.eIdle

    /** Set by whoever merges two calls; false again once fewer than two calls remain. */
    var isConferenceCall = false
        get() {
            if (callCount < 2) field = false
            return field
        }
}
