/*
 * Builds the settings, phone controller, call recording module and SIP stack, and stores each in
 * BriaGraph. It then hands the stack to both controllers, phone controller first. Each finished
 * stage pushes the next number, 1 to 4, into controllerInitStepsObservable, so a screen can show
 * progress and tell when all four are done.
 */
package com.lanvino.common

import android.content.Context
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callrecording.CallRecordingModule
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManager
import io.reactivex.subjects.BehaviorSubject

/** Creates the controllers and the SIP stack and joins them, counting its 4 steps. */
object ControllerAndSipStackInitializer {
    /**
     * Starts at 0 and replays the latest step to new subscribers, so one that subscribes after
     * initialize has run gets 4 at once.
     */
    @JvmField
    val controllerInitStepsObservable: BehaviorSubject<Int> = BehaviorSubject.createDefault(0)

    fun initialize(context: Context) {
        val settings = Settings.get(context)
        BriaGraph.settings = settings
        controllerInitStepsObservable.onNext(1)

        val phoneController = PhoneController()
        val callRecordingModule = CallRecordingModule(settings, phoneController)
        BriaGraph.phoneController = phoneController
        BriaGraph.callRecordingModule = callRecordingModule
        controllerInitStepsObservable.onNext(2)

        val stack = SipStackManager()
        BriaGraph.sipStackManager = stack
        controllerInitStepsObservable.onNext(3)

        phoneController.initialize(stack)
        callRecordingModule.initialize(stack)
        controllerInitStepsObservable.onNext(4)
    }
}
