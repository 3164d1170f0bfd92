package com.lanvino.common.modules

import com.lanvino.common.VoipApplication
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callrecording.CallRecordingModule
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SipStackManager

/** The app's object graph; ControllerAndSipStackInitializer fills the controllers. */
object BriaGraph {
    lateinit var application: VoipApplication
    /** Null unless the account is provisioned by BroadWorks. */
    var broadWorksModule: BroadWorksModule? = null
    lateinit var settings: Settings
    lateinit var phoneController: PhoneController
    lateinit var callRecordingModule: CallRecordingModule
    lateinit var sipStackManager: SipStackManager
}

class BroadWorksModule(val isBroadworksFullEnabled: Boolean)
