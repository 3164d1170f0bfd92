/*
 * Manages audio recording of one call, or of the two calls of a conference, by driving the SDK
 * recorder through CpRecordingApi and keeping a CallRecordingsList of descriptors keyed by call
 * ids. initialize must run first: it stores a weak reference to the SIP stack manager, which
 * supplies the call manager and the SDK phone, and attaches the call-state and auto-record
 * settings observers; destroy detaches them and destroys every recording. Call state changes pause
 * recordings when their calls go on hold and resume them afterwards. Manual turn on and off act on
 * the calls chosen by callIdsForCallRecordingAction. Each new recording writes to a temp file that
 * is watched for deletion, and stopRecordingAndGetRecordFileName stops a call's recording and
 * renames that file for the call log.
 */
package com.lanvino.common.controller.phone.callrecording

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.observers.ICallStateObserver
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.counterpath.sdk.CpRecording
import com.counterpath.sdk.CpRecordingApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.EnumSet

/**
 * settings decide whether recording is allowed and automatic; phoneController supplies the call
 * list, the conference flag and the active call.
 */
class CallRecordingModule(val settings: Settings, val phoneController: PhoneController) : ICallRecordingModule {
    /**
     * Weak, so this module does not keep the SIP stack alive; when it is cleared or initialize has
     * not run, getCallManager returns null and the SDK API is requested with a null phone.
     */
    private var stackManagerRef : WeakReference<SipStackManager>? = null
    private val observers = SyncObservableDelegate<ICallRecordingObserver>()
    /**
     * Watcher for the temp file of the most recently started recording; only one exists at a time,
     * because startObserveRecordFileDeletion stops the previous one before creating a new one.
     */
    private var fileObserverCompact : FileObserverCompact? = null
    private var fileObserverDisposable : Disposable?=null
    /**
     * Trigger of a turn-on that was blocked by missing permissions, replayed by
     * onRequestPermissionsResult once the grant arrives; null when nothing is pending.
     */
    private var pendingRecordingRequest: ECallRecordingEvent? = null
    /**
     * Registered for AutoRecordCalls only, so it runs when that setting changes; each confirmed
     * call that may be auto-recorded gets recording turned on. turnOnCallRecording acts on
     * callIdsForCallRecordingAction rather than on the looped call, so the per-call flag is what
     * keeps a call from being auto-started twice.
     */
    private val settingsObserver = ISettingsObserver { changedSett ->
        if (changedSett.contains(ESetting.AutoRecordCalls)) {
            for (oCall in phoneController.callListCopy) {
                if (canAutoRecordCall(oCall) && oCall.callState == ECallStates.STATE_CONFIRMED) {
                    // Set before starting, so canAutoRecordCall returns false for this call on
                    // every later check.
                    oCall.isAutoRecordStarted = true
                    turnOnCallRecording(ECallRecordingEvent.CALL_RECORDING_FROM_AUTO)
                }
            }
        }
    }
    /**
     * Keeps existing recordings in step with the hold state of their calls, and starts automatic
     * recording when a call becomes confirmed.
     */
    private val callStateObserver: ICallStateObserver = object : ICallStateObserver {
        override fun onCallStateChange(aCallId: Int) {
            val cm = getCallManager()
            if (cm == null) {
                Log.w("onCallStateChange - SIP stack not initialized")
                return
            }
            val callData = cm.getCall(aCallId)
            if (callData == null) {
                Log.e("onCallStateChange - could not find call data for call-id: $aCallId")
                return
            }
            val callState = callData.callState
            // Pause and resume handling applies only while calls exist, recording is enabled and
            // this call already belongs to a recording.
            if (phoneController.callCount > 0 && isCallRecordingEnabled && isPartOfActiveCallRecording(aCallId)) {
                if (callState == ECallStates.STATE_CONFIRMED || callState == ECallStates.STATE_ON_HOLD) {
                    // A call counts as held when either side has put it on hold.
                    val bCallHold = callData.onHold || callData.remoteHold
                    if (phoneController.isConferenceCall) {
                        val keys = phoneController.callListCopy
                        // Picks the other conference call: the second list entry if the changed
                        // call is first, otherwise the first. E.g. list [7, 9] with aCallId 9
                        // gives callB 7.
                        val callB = keys[if (keys[0].callId == callData.callId) 1 else 0]
                        val callBHold = callB.onHold || callB.remoteHold
                        val aCallIds = intArrayOf(aCallId, callB.callId)
                        if (isCallRecordingActive(aCallIds)) {
                            // The conference recording pauses only when both calls are held and
                            // resumes as soon as either is active again; true marks the pause as
                            // automatic, which is what allows the later automatic resume.
                            if (bCallHold && callBHold) {
                                pauseCallRecording(aCallIds, true)
                            } else {
                                // Resumes only a recording that was paused automatically; a
                                // manually paused one stays paused, and one already running only
                                // logs a warning.
                                resumeCallRecording(aCallIds, true, shouldPlayRecordingTone())
                            }
                            fireCallRecordingEvent(ECallRecordingEvent.CALL_RECORDING_STATE_CHANGED)
                        }
                    } else {
                        // Single call: pause on hold and resume when the hold ends, under the same
                        // automatic-flag rules as the conference case.
                        val aCallIds = intArrayOf(aCallId)
                        if (isCallRecordingActive(aCallIds)) {
                            if (bCallHold) {
                                pauseCallRecording(aCallIds, true)
                            } else {
                                resumeCallRecording(aCallIds, true, shouldPlayRecordingTone())
                            }
                            fireCallRecordingEvent(ECallRecordingEvent.CALL_RECORDING_STATE_CHANGED)
                        }
                    }
                }
            }
            // Auto recording starts at most once per call, because canAutoRecordCall requires
            // isAutoRecordStarted to be false and the flag is set before starting.
            if (callState == ECallStates.STATE_CONFIRMED && canAutoRecordCall(callData)) {
                callData.isAutoRecordStarted = true
                turnOnCallRecording(ECallRecordingEvent.CALL_RECORDING_FROM_AUTO)
            }
        }

        override fun onTransferStatus(aCallId: Int, aReason: Int) {}
    }

    private val callRecordings = CallRecordingsList()
    /**
     * Returns null when initialize has not run or the stack manager has been garbage collected.
     */
    private fun getCallManager() : CallManager?{
        stackManagerRef?.get()?.let { sipStackManager ->
            return sipStackManager.callManager
        }
        return null
    }
    /**
     * Obtained anew from the current SIP phone on each access rather than cached.
     */
    private val sdkRecordingApi: CpRecordingApi
    get(){
        return CpRecordingApi.get(stackManagerRef?.get()?.sipPhone)
    }
    /**
     * Must run before any recording work; the call-state observer is attached only if the stack
     * already has a call manager at this point.
     */
    fun initialize(stackManager: SipStackManager){
        stackManagerRef = WeakReference(stackManager)
        stackManager.callManager?.attachObserver(callStateObserver)
        // The settings observer is held in a field of this module, so the weak registration lasts
        // as long as the module does.
        settings.attachWeakObserver(settingsObserver, EnumSet.of(ESetting.AutoRecordCalls))
    }

    /**
     * Detaches both observers and stops deletion watching, then destroys every recording without
     * renaming its temp file.
     */
    fun destroy() {
        getCallManager()?.detachObserver(callStateObserver)
        settings.detachObserver(settingsObserver)
        stopObserveRecordFileDeletion()
        stopCallRecordingAll()
    }

    override fun attachObserver(observer: ICallRecordingObserver) {
        observers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: ICallRecordingObserver) {
        observers.detachObserver(observer)
    }

    /**
     * True only when a descriptor exists for these ids and is running; a paused recording cannot
     * be turned off again.
     */
    private fun isTurnOffRecordingPossible(aCallIds: IntArray): Boolean {
        val callRecDescr = callRecordings.getCallRecDescr(aCallIds)
        return callRecDescr != null && !callRecDescr.isCallRecordingPaused
    }

    /**
     * If any call is active recording can be turned on
     * @return true if recording on is possible
     */
    override val isTurnOnRecordingPossible: Boolean
        get() {
            // Null when no call qualifies, for example when every candidate call is held, which
            // makes turning on impossible.
            val callIds = callIdsForCallRecordingAction
            return callIds != null && isTurnOnRecordingPossible(callIds)
        }

    /**
     * If any call has recording already turned on, recording can be turned off
     * @return true if recording off is possible
     */
    override val isTurnOffRecordingPossible: Boolean
        get() {
            val callIds = callIdsForCallRecordingAction
            // Also requires the SIP stack to be initialized.
            val cm = getCallManager()
            return callIds != null && cm != null && isTurnOffRecordingPossible(callIds)
        }

    // *** Control of Conference Call Recording ***
    override fun turnOnCallRecording() {
        // Manual turn-on; the trigger value is used only to replay the request after a permission
        // prompt.
        turnOnCallRecording(ECallRecordingEvent.MINUS_ONE)
    }

    override fun turnOnCallRecording(triggeredFrom: ECallRecordingEvent) {
        val permissions: MutableSet<String> = HashSet()
        permissions.add(Manifest.permission.RECORD_AUDIO)
        // Below API level 30 the temp file also needs storage write permission; from 30 on only
        // audio capture is checked.
        if (Build.VERSION.SDK_INT < 30) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // Returns the permissions still denied; if any remain, the trigger is stored, the user is
        // notified about the first one under request code 108, and recording waits for
        // onRequestPermissionsResult.
        val deniedPermissions: Set<String> = PermissionHandler.checkMultiplePermissions(BriaGraph.application, permissions)
        if (deniedPermissions.isNotEmpty()) {
            pendingRecordingRequest = triggeredFrom
            PermissionHandler.notify(deniedPermissions.iterator().next(), 108, BriaGraph.application.getString(R.string.tPermissionRecordAudio))
            return
        }
        val callIds = callIdsForCallRecordingAction
        if (callIds == null) {
            Log.e("turnOnCallRecording - unexpected case - invalid callIds")
            return
        }
        // Turning on a paused recording resumes it; only a recording that is already running is
        // rejected.
        if (isCallRecordingActive(callIds) && !isCallRecordingPaused(callIds)) {
            Log.e("turnOnCallRecording - unexpected case - recording is already on")
            return
        }
        // false marks a manual resume, so a recording paused automatically by a hold is not
        // resumed here, because resumeCallRecording rejects that mismatch.
        startOrResumeCallRecording(callIds, false, shouldPlayRecordingTone())

        // Flags each call of the set as recorded; ids that phoneController no longer knows are
        // skipped.
        for (aCallId in callIds) {
            phoneController.getCall(aCallId)?.isCallRecorded = true
        }

        fireCallRecordingEvent(ECallRecordingEvent.CALL_RECORDING_STATE_CHANGED)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // An empty result array, which Android delivers when the request is interrupted, is
        // ignored and leaves any pending trigger in place.
        if (grantResults.isEmpty()) return

        if (requestCode == 108) {
            // Only the first grant result decides. The pending trigger is cleared before it is
            // replayed, so another denial inside turnOnCallRecording can store it again.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingRecordingRequest != null) {
                    val req: ECallRecordingEvent = pendingRecordingRequest as ECallRecordingEvent
                    pendingRecordingRequest = null
                    turnOnCallRecording(req)
                }
            } else {
                pendingRecordingRequest = null
                Log.w("onRequestPermissionsResult - call recording permission is denied")
            }
        }
    }

    /**
     * Pauses rather than destroys, so turning on again continues the same recording and file.
     */
    override fun turnOffCallRecording() {
        val callIds = callIdsForCallRecordingAction
        if (callIds == null) {
            Log.e("turnOffCallRecording - unexpected case - invalid callIds")
            return
        }
        // Rejects only a recording that is already paused; when none is active, pauseCallRecording
        // logs an error and nothing changes.
        if (isCallRecordingActive(callIds) && isCallRecordingPaused(callIds)) {
            Log.e("turnOffCallRecording - callRec is already paused, callIds=" + CallRecordingsList.getCallRecLogStr(callIds))
            return
        }
        pauseCallRecording(callIds, false) // recording is manually paused by calling turnOffCallRecording(), so don't auto resume it if it is automatically paused
        fireCallRecordingEvent(ECallRecordingEvent.CALL_RECORDING_STATE_CHANGED)
    }

    /**
     * Chooses the calls a manual action applies to: in a conference, the two calls sorted by
     * ascending id, provided at least one is not held; otherwise the active call, but only in the
     * in-call state and when neither side holds it. E.g. conference calls 9 and 4 with 9 held
     * gives [4, 9]; both held gives null.
     */
    private val callIdsForCallRecordingAction: IntArray?
        get() {
            var aCallIds: IntArray? = null
            if (phoneController.isConferenceCall) {
                val calls = phoneController.callListCopy
                // A conference is expected to have at least two calls in callListCopy; only the
                // first two are used.
                val aCallA = calls[0]
                val aCallB = calls[1]
                val bCallAHold = aCallA.onHold || aCallA.remoteHold
                val bCallBHold = aCallB.onHold || aCallB.remoteHold
                if (!bCallAHold || !bCallBHold) {      // Turn on recording when at least one of two calls is active(not on hold)
                    aCallIds = intArrayOf(
                        if (aCallA.callId < aCallB.callId) aCallA.callId else aCallB.callId,
                        if (aCallA.callId < aCallB.callId) aCallB.callId else aCallA.callId
                    )
                }
            } else {
                val oCall = phoneController.activeCall
                if (phoneController.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall && oCall != null && !oCall.onHold && !oCall.remoteHold) {
                    aCallIds = intArrayOf(oCall.callId)
                }
            }
            return aCallIds
        }

    /**
     * Pauses the active recording of every single call, without automatic resume.
     */
    fun pauseCallRecordingsBeforeConference() {
        // Looks only at single-call keys; each running recording is paused with automatic resume
        // disabled, so later hold changes leave it paused until it is resumed manually.
        for (call in phoneController.callListCopy) {
            val aCallIds = intArrayOf(call.callId)
            if (isCallRecordingActive(aCallIds)) {
                pauseCallRecording(aCallIds, false)
            }
        }
    }

    /**
     *  Removes the second call's audio stream from a conference recording and pauses the recording.
     *  Automatic resume is not possible afterwards.
     */
    fun splitAndPauseConferenceCallRecording(aCallIds: IntArray) {
        // The first call keeps the recording and its file; the second call's stream is removed and
        // the recording is paused manually.
        val callRecDescr = callRecordings.getCallRecDescr(aCallIds)
        if (callRecDescr == null) {
            Log.e("splitAndPauseConferenceCallRecording - call recording is not active for specified aCallIds=" + CallRecordingsList.getCallRecLogStr(aCallIds))
            return
        }
        val recording = sdkRecordingApi.getRecording(callRecDescr.callRecordingHandle)
        recording.recorderRemoveConversation(callRecDescr.callId2)
        // -1 marks an empty second slot, the value startOrResumeCallRecording checks for.
        callRecDescr.callId2 = -1
        recording.recorderPause()
        callRecDescr.setCallRecordingPaused(true, false)
    }

    /**
     *  Tone is played unless calls are recorded automatically and the recording tone setting is off.
     */
    private fun shouldPlayRecordingTone(): Boolean {
        // E.g. with AutoRecordCalls off the tone always plays; with it on, the tone plays only if
        // PlayRecordingTone is on.
        return !settings.getBool(ESetting.AutoRecordCalls) || settings.getBool(ESetting.PlayRecordingTone)
    }

    private fun fireCallRecordingEvent(aEvent: ECallRecordingEvent) {
        observers.notifyObservers { observer -> observer.onCallRecordingEvent(aEvent) }
    }

    private fun playRecordingStartedTone(aCallId: Int) {
        val cm = getCallManager()
        // No tone is played when the stack is not initialized or the id has no conversation; this
        // includes an empty second slot passed in by resumeCallRecording, which only logs.
        val conversation = cm?.getConversation(aCallId)
        if (conversation == null) {
            Log.d("playRecordingStartedTone - unable to find conversation for call id: $aCallId")
            return
        }

        Log.d("playRecordingStartedTone - call id: $aCallId")
        conversation.playSound("seq:tone=1400,0,500;", false)
    }

    // *** service ***
    override val isCallRecordingEnabled: Boolean
        get() {
            // Both the feature flag and the user setting must be on, and the result is forced to
            // false while the optional module on the graph reports full enablement.
            var isEnabled = (settings.getBool(ESetting.FeatureCallRecording) && settings.getBool(ESetting.CallRecordingEnabled))
            if (BriaGraph.broadWorksModule != null) isEnabled = isEnabled && !BriaGraph.broadWorksModule!!.isBroadworksFullEnabled
            return isEnabled
        }

    /**
     * Same conditions as isCallRecordingEnabled, plus auto recording must be on and not yet
     * started for this call.
     */
    private fun canAutoRecordCall(callData: CallData): Boolean {
        var isEnabled = (settings.getBool(ESetting.FeatureCallRecording) && settings.getBool(ESetting.CallRecordingEnabled)
                && settings.getBool(ESetting.AutoRecordCalls) && !callData.isAutoRecordStarted)
        if (BriaGraph.broadWorksModule != null) isEnabled = isEnabled && !BriaGraph.broadWorksModule!!.isBroadworksFullEnabled
        return isEnabled
    }

    private fun isPartOfActiveCallRecording(aCallId: Int): Boolean {
        return callRecordings.isPartOfActiveCallRecording(aCallId)
    }

    fun isCallRecordingActive(aCallIds: IntArray): Boolean {
        return callRecordings.isCallRecordingActive(aCallIds)
    }

    private fun isCallRecordingPaused(aCallIds: IntArray): Boolean {
        return callRecordings.isCallRecordingPaused(aCallIds)
    }

    /**
     * Starts a new recording for 1 or 2 callIds (conference), or resumes the existing one.
     */
    private fun startOrResumeCallRecording(aCallIds: IntArray, bResumedAutomatically: Boolean, bPlayRecordingStartedTone: Boolean) {
        // A first id of -1 means there is no call, so nothing is started.
        if (aCallIds[0] == -1) {
            Log.w("startOrResumeCallRecording - #1 unexpected case: callIds[0] is invalid")
            return
        }
        var callRecDescr: CallRecordingDescr? = null
        var fileNameStr: String? = ""
        val recording: CpRecording
        if (aCallIds.size > 1 && aCallIds[1] != -1) {
            // #1 two callIds (conference). If the first call is already recorded, only the audio stream of the second call is added
            callRecDescr = callRecordings.getCallRecDescr(aCallIds)
            if (callRecDescr == null) {
                val recorderApi = sdkRecordingApi
                // Only the first call's single recording is looked up for reuse.
                val aKeyCallIds = intArrayOf(aCallIds[0]) // key of existing recording whose callId1 == aCallIds[0]
                val firstCallRecDescr = callRecordings.getCallRecDescr(aKeyCallIds)
                if (firstCallRecDescr != null) {
                    // recording of the first call already exists, the second call is added to it
                    recording = recorderApi.getRecording(firstCallRecDescr.callRecordingHandle)
                    recording.recorderAddConversation(aCallIds[1])
                    // The reused descriptor now names both calls, with callId1 still the first
                    // call.
                    firstCallRecDescr.callId2 = aCallIds[1]
                    Log.d("startOrResumeCallRecording - new audio stream added to existing call recording, aCallId=" + aCallIds[1] + " new callRecDescr=" + firstCallRecDescr.dumpCallIds())
                    if (bPlayRecordingStartedTone) {
                        playRecordingStartedTone(aCallIds[1])
                    }
                    // Falls through to the resume step below, which acts only if this recording
                    // was paused; a running one just logs a warning.
                    callRecDescr = firstCallRecDescr
                } else {
                    // The temp path is derived from the first call id; null means no file can be
                    // created, so the user sees an error and nothing starts.
                    fileNameStr = RecordingUtils.getTempFileAbsolutePath(BriaGraph.application, aCallIds[0])
                    if (fileNameStr == null) {
                        RecordingUtils.showErrorCannotStartRecording(BriaGraph.application)
                        return
                    }

                    recording = recorderApi.newRecording(fileNameStr) // The content for the new recording is saved here
                    recording.recorderAddConversation(aCallIds[0])
                    recording.recorderAddConversation(aCallIds[1])
                    recording.recorderStart()
                    // Stored under the pair in the order the caller passed.
                    callRecordings.put(aCallIds, recording.handle())
                    Log.d("startOrResumeCallRecording - new double (InConference) call recording created and started, callIds=" + CallRecordingsList.getCallRecLogStr(aCallIds))
                    if (bPlayRecordingStartedTone) {
                        playRecordingStartedTone(aCallIds[0])
                        playRecordingStartedTone(aCallIds[1])
                    }
                    // Replaces any earlier watch, so only the newest recording's file is observed.
                    startObserveRecordFileDeletion(fileNameStr, aCallIds)
                    return
                }
            }
        } else {
            // #2 single callId (or the second callId is -1)
            callRecDescr = callRecordings.getCallRecDescr(aCallIds)
            if (callRecDescr == null) {
                fileNameStr = RecordingUtils.getTempFileAbsolutePath(BriaGraph.application, aCallIds[0])
                if (fileNameStr == null) {
                    RecordingUtils.showErrorCannotStartRecording(BriaGraph.application)
                    return
                }
                recording = sdkRecordingApi.newRecording(fileNameStr)
                recording.recorderAddConversation(aCallIds[0])
                recording.recorderStart()

                // #2 new single call recording
                val aKeyCall = intArrayOf(aCallIds[0])
                // Keyed by the first id alone, even when a second id of -1 was passed.
                callRecordings.put(aKeyCall, recording.handle())
                Log.d("startOrResumeCallRecording - new single call recording created and started, callIds=" + CallRecordingsList.getCallRecLogStr(aCallIds))
                if (bPlayRecordingStartedTone) {
                    playRecordingStartedTone(aCallIds[0])
                }
                startObserveRecordFileDeletion(fileNameStr, aCallIds)
                return
            }
        }
        // Reached when a descriptor exists, either found directly or reused from the first call's
        // recording.
        if (callRecDescr != null) {
            resumeCallRecording(callRecDescr, bResumedAutomatically, bPlayRecordingStartedTone)
        }
    }

    /**
     * @param bResumedAutomatically - true when resumed because of a call state change; the recording is only resumed
     * if this matches whether it was paused automatically
     */
    private fun resumeCallRecording(aCallDescr: CallRecordingDescr, bResumedAutomatically: Boolean, bPlayRecordingStartedTone: Boolean) {
        if (!aCallDescr.isCallRecordingPaused) {
            Log.w("resumeCallRecording - Unexpected case - recording is already resumed; callIds=" + aCallDescr.dumpCallIds())
            return
        }
        val bAutoResumeIsPossible = aCallDescr.isAutomaticResumePossible
        if (bAutoResumeIsPossible != bResumedAutomatically) {
            if (bAutoResumeIsPossible) {
                Log.e("resumeCallRecording - unexpected case: call recording is automatically paused, and resumed not-automatically: bAutoResumeIsPossible=true abResumedAutomatically=false")
            }
            return
        }
        val recording = sdkRecordingApi.getRecording(aCallDescr.callRecordingHandle)
        recording.recorderStart()
        // Clears both the paused state and the auto-resume flag.
        aCallDescr.setCallRecordingPaused(false, false)
        Log.d("resumeCallRecording - callRecording resumed, callIds=" + aCallDescr.dumpCallIds() + " resumedAutomatically=" + bResumedAutomatically)
        if (bPlayRecordingStartedTone) {
            playRecordingStartedTone(aCallDescr.callId1)
            playRecordingStartedTone(aCallDescr.callId2)
        }
    }

    /**
     * @param bResumedAutomatically - true when resumed because of a call state change; the recording is only resumed
     * if this matches whether it was paused automatically
     */
    fun resumeCallRecording(aCallIds: IntArray, bResumedAutomatically: Boolean, bPlayRecordingStartedTone: Boolean) {
        // Looks up the descriptor for these ids and defers to the descriptor overload; call-state
        // handling calls this with bResumedAutomatically true.
        val callRec = callRecordings.getCallRecDescr(aCallIds)
        if (callRec == null) {
            Log.e("resumeCallRecording - called resumeCallRecording() when recording is not active: callIds=" + CallRecordingsList.getCallRecLogStr(aCallIds))
            return
        }
        resumeCallRecording(callRec, bResumedAutomatically, bPlayRecordingStartedTone)
    }

    /**
     * Possible when recording is not active, or is paused
     * @param aCallIds: 1 or 2 callIds (for conference).
     */
    private fun isTurnOnRecordingPossible(aCallIds: IntArray): Boolean {
        val callRecDescr = callRecordings.getCallRecDescr(aCallIds)
        // A missing descriptor counts as possible, because turning on then creates a new
        // recording.
        return callRecDescr == null || callRecDescr.isCallRecordingPaused
    }

    /**
     * If recording is active (aka on hold is false), then it will be stopped (aka paused)
     * @param aCallIds: 1 or 2 callIds (for conference).
     */
    fun pauseCallRecording(aCallIds: IntArray, abPausedSoAutomaticResumeIsPossible: Boolean) {
        val callRecDescr = callRecordings.getCallRecDescr(aCallIds)
        if (callRecDescr == null) {
            Log.e("pauseCallRecording - called pauseCallRecording() when recording is not active: aCallIds=" + CallRecordingsList.getCallRecLogStr(aCallIds))
            return
        }
        if (callRecDescr.isCallRecordingPaused) {
            if (!abPausedSoAutomaticResumeIsPossible  &&  callRecDescr.isAutomaticResumePossible) {
                // a manual pause of an automatically paused recording disables its automatic resume
                callRecDescr.setCallRecordingPaused(true, false)
                Log.d("pauseCallRecording - existing callRecording is already paused, only its 'autoResume' flag is changed to 'false'; callIds=" + callRecDescr.dumpCallIds())
            } else {
                Log.d("pauseCallRecording - called pauseCallRecording() for call(s) whose callRecording is already paused. This call is ignored. callIds=" + callRecDescr.dumpCallIds())
            }
            return
        }
        val recorderApi = sdkRecordingApi
        // new recording is not allocated, just pauses the active recording
        val recording = recorderApi.getRecording(callRecDescr.callRecordingHandle)
        recording.recorderPause()
        callRecDescr.setCallRecordingPaused(true, abPausedSoAutomaticResumeIsPossible)
        Log.d("pauseCallRecording - callRecording paused; callIds=" + CallRecordingsList.getCallRecLogStr(aCallIds) + " autoResume=" + abPausedSoAutomaticResumeIsPossible)
    }

    /**
     * In a two-stream recording, the first call's id destroys the whole recording, while the
     * second call's id only removes its own stream and pauses the rest manually. Any single-call
     * recording keyed by the id is then destroyed. Returns true only when a recording was
     * destroyed. E.g. for pair [4, 9], stopping 9 leaves 4's recording paused and returns false
     * unless 9 also had a single recording.
     */
    private fun stopCallRecording(aCallId: Int): Boolean {
        // Deletion watching stops first, whichever recording the watched file belongs to.
        stopObserveRecordFileDeletion()
        var isSuccess = false
        val twoStreamsDescr = callRecordings.getCallRecDescrWithTwoAudioStreams(aCallId)
        var callRecDescr = twoStreamsDescr
        if (callRecDescr != null) {
            val recording = sdkRecordingApi.getRecording(callRecDescr.callRecordingHandle)
            if (callRecDescr.callId1 == aCallId) {
                recording.recorderDestroy()
                callRecordings.remove(callRecDescr)
                Log.d("stopCallRecording - aCallId=" + aCallId + "; double callRecording destroyed; callIds=" + callRecDescr.dumpCallIds())
                isSuccess = true
            } else {
                // destroy recording audio ONLY for the one call (recording is NOT yet destroyed which is expected, second call is still associated with recording)
                recording.recorderRemoveConversation(aCallId)
                callRecDescr.callId2 = -1
                recording.recorderPause()
                callRecDescr.setCallRecordingPaused(true, false) // auto-resume is not possible - expectation is manual-resume
                Log.d("stopCallRecording - aCallId=" + aCallId + "; audio stream for specified call is removed from double call recording, and recording is paused so auto resume is NOT possible")
            }
        }

        // try "single call recording"
        val aKeyCall = intArrayOf(aCallId)
        callRecDescr = callRecordings.getCallRecDescr(aKeyCall)
        if (callRecDescr != null) {
            val recording = sdkRecordingApi.getRecording(callRecDescr.callRecordingHandle)
            recording.recorderDestroy()
            callRecordings.remove(callRecDescr)
            Log.d("stopCallRecording - single callRecording destroyed; aCallId=" + aCallId)
            isSuccess = true
        }
        // Logs an error only when neither lookup found anything; callRecDescr here holds the
        // single-call result.
        if (callRecDescr == null && twoStreamsDescr == null) {
            Log.e("stopCallRecording - called stopCallRecording() for callId whose call recording is not active: callId=$aCallId")
        }
        return isSuccess
    }

    /**
     * Destroys every SDK recording by index before clearing the list, so the list must not change
     * during the loop.
     */
    private fun stopCallRecordingAll() {
        Log.d("_stopCallRecordingAll - callRecordings cnt=" + callRecordings.size())
        val recorderApi = sdkRecordingApi
        val size = callRecordings.size()
        for (i in 0 until size) {
            val oCallDescr = callRecordings.getAtIndex(i)
            val recording = recorderApi.getRecording(oCallDescr.callRecordingHandle)
            recording.recorderDestroy()
        }
        callRecordings.removeAllCallRecDescr()
    }

    /**
     * callIds are captured, so deleting the file stops the recording of each of those calls.
     */
    private fun startObserveRecordFileDeletion(filePath: String, callIds: IntArray) {
        Log.d("startObserveRecordFileDeletion - filePath $filePath")
        // The previous watcher is stopped before it is replaced.
        stopObserveRecordFileDeletion()
        fileObserverCompact = FileObserverCompact(filePath)
        // Deletion is handled on the main thread, like the call state changes that also touch the
        // recordings.
        fileObserverDisposable = fileObserverCompact!!
                .flowableDeleted
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {  handleRecordFileDeleted(callIds) },
                        {  Log.e("startObserveRecordFileDeletion - error: " + it.message) }
                )
    }

    private fun stopObserveRecordFileDeletion() {
        Log.d("stopObserveRecordFileDeletion")
        if (fileObserverCompact != null) {
            fileObserverCompact!!.stopWatching()
        }
        if (fileObserverDisposable != null) {
            fileObserverDisposable!!.dispose()
        }
    }

    /**
     * Each id goes through stopCallRecording, which destroys or trims the recording and updates
     * the descriptors.
     */
    private fun handleRecordFileDeleted(callIds: IntArray) {
        Log.d("handleRecordFileDeleted - stop recording")
        for (i in callIds) {
            stopCallRecording(i)
        }
    }

    /**
     * Returns the final file name only when the recording was destroyed, lasted at least
     * AutoDeleteRecordingsUnderS seconds and its temp file was renamed; a recording that is too
     * short has its temp file deleted, and every other case returns an empty string. E.g. 12000 ms
     * gives 12 seconds, which is kept when the threshold is 10.
     */
    override fun stopRecordingAndGetRecordFileName(callData: CallData, lastCallLogId: Int): String? {
        if (isCallRecordingEnabled) {
            val callId = callData.callId
            // When stopCallRecording returns false, as for a second conference stream that was
            // only removed, the file is left in place and an empty string is returned.
            if (isPartOfActiveCallRecording(callId) && stopCallRecording(callId)) {
                // The final name is built from lastCallLogId + 1.
                val recordingFile = RecordingUtils.getFileNameFromCallLogId(lastCallLogId + 1)
                // Duration is read from the temp file for this call id and converted to seconds.
                val duration = RecordingUtils.getDurationMillis(BriaGraph.application, RecordingUtils.getTempFileNameFromCallId(callId)) / 1000
                Log.v("stopRecordingAndGetRecordFileName - File recording duration: $duration")
                if (duration >= settings.getInt(ESetting.AutoDeleteRecordingsUnderS)) {
                    val isSuccess = RecordingUtils.renameTempFile(BriaGraph.application, callId, recordingFile)
                    if (isSuccess) {
                        RecordingFileManager.insert(recordingFile)
                        return recordingFile
                    }
                } else {
                    Log.d("stopRecordingAndGetRecordFileName - Call recording is to short.")
                    if (RecordingUtils.deleteTempFile(BriaGraph.application, callId)) {
                        Log.d("stopRecordingAndGetRecordFileName - Call recording is deleted successfully")
                    } else {
                        Log.e("stopRecordingAndGetRecordFileName - Deleting of call recording failed!")
                    }
                }
            }
        }
        return ""
    }
}
