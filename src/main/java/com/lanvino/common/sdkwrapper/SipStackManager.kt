package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipPhone

/** Creates the SDK phone and the call manager over it. */
class SipStackManager {
    val sipPhone = SipPhone()
    val callManager = CallManager(sipPhone)
}
