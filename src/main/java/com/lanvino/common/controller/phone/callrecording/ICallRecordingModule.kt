/*
 * Declares the call recording operations: whether recording can start or stop, switching it,
 * registering observers, and stopping a call's recording when it ends.
 */
package com.lanvino.common.controller.phone.callrecording

import com.lanvino.common.sdkwrapper.CallData

interface ICallRecordingModule {
    val isTurnOnRecordingPossible: Boolean
    val isTurnOffRecordingPossible: Boolean
    val isCallRecordingEnabled: Boolean

    fun attachObserver(observer: ICallRecordingObserver)
    fun detachObserver(observer: ICallRecordingObserver)
    fun turnOnCallRecording()
    fun turnOnCallRecording(triggeredFrom: ECallRecordingEvent)
    fun turnOffCallRecording()
    /**
     * MainActivity forwards every permission result it receives here.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray)

    /** The saved recording's file name, or "" when none was saved. */
    fun stopRecordingAndGetRecordFileName(callData: CallData, lastCallLogId: Int): String?
}
