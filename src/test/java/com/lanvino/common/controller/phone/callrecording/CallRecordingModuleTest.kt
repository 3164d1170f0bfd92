/*
 * Runs the real MainService under Robolectric so BriaGraph gets filled. It then drives SDK
 * conversations and settings and checks the recording module's effect on the SDK's recordings,
 * temp files, saved names and observers, with RECORD_AUDIO granted first.
 */
package com.lanvino.common.controller.phone.callrecording

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.counterpath.sdk.CpRecordingApi
import com.counterpath.sdk.SipConversation
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.recordings.RecordingFileManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.BroadWorksModule
import com.lanvino.common.modules.android.MainService
import com.lanvino.common.util.RecordingUtils
import com.lanvino.voip.ui.main.MainActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CallRecordingModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<MainService>
    private lateinit var module: ICallRecordingModule
    private val events = ArrayList<ECallRecordingEvent>()
    /**
     * Records every event it receives, in order.
     */
    private val observer = ICallRecordingObserver { events.add(it) }

    @Before
    fun startApp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // create runs onCreate, which builds the controllers and stack, and startCommand does the
        // foreground start. The module is read afterwards, since each creation puts new objects
        // into BriaGraph.
        service = Robolectric.buildService(MainService::class.java).create().startCommand(0, 1)
        module = BriaGraph.callRecordingModule
    }

    @After
    fun noBroadWorks() {
        // BriaGraph is a process-wide object, so a BroadWorks module set by one test is cleared
        // here for the tests after it.
        BriaGraph.broadWorksModule = null
    }

    private val recordings get() = CpRecordingApi.get(BriaGraph.sipStackManager.sipPhone).recordings

    /**
     * Connected at once, so CallManager has already reported the call before recording is asked
     * for.
     */
    private fun connectedCall(): SipConversation = BriaGraph.sipStackManager.sipPhone.newConversation().apply { connect() }

    private fun tempFile(call: SipConversation) = File(RecordingUtils.getTempFileAbsolutePath(app, call.handle)!!)

    /** Records [seconds] of a call on Robolectric's clock, ends it and stops its recording. */
    private fun recordAndStop(seconds: Long): String? {
        val call = connectedCall()
        module.turnOnCallRecording()
        // Advances the main looper's clock by the given seconds, which the tests expect as the
        // recording's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // Read before end(), because CallManager drops an ended call after reporting it.
        val callData = BriaGraph.phoneController.getCall(call.handle)!!
        call.end()
        // 41 is the last call log id passed in; the saving test expects call_42.wav back.
        return module.stopRecordingAndGetRecordFileName(callData, 41)
    }

    /** Asks to record a call without RECORD_AUDIO while MainActivity is resumed. */
    private fun turnOnWithoutPermission(): MainActivity {
        // Denied before MainActivity resumes, so the request has to go through the permission
        // dialog.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connectedCall()
        module.turnOnCallRecording()
        return main
    }

    @Test
    fun manualOnPausesWithOffAndResumesWithOnAgain() {
        val call = connectedCall()
        assertTrue(module.isTurnOnRecordingPossible)
        assertFalse(module.isTurnOffRecordingPossible)

        module.turnOnCallRecording()
        val recording = recordings.single()
        assertTrue(recording.isRecording)
        assertEquals(setOf(call.handle), recording.conversations)
        assertTrue(tempFile(call).exists())
        // One sound is played on the call as recording starts, with the tone setting at its
        // default.
        assertEquals(1, call.playedSounds.size)
        assertFalse(module.isTurnOnRecordingPossible)
        assertTrue(module.isTurnOffRecordingPossible)

        // Turning off pauses rather than destroys: the same recording object resumes and no second
        // one is created.
        module.turnOffCallRecording()
        assertFalse(recording.isRecording)
        assertTrue(module.isTurnOnRecordingPossible)
        module.turnOnCallRecording()
        assertTrue(recording.isRecording)
        assertEquals(1, recordings.size)
    }

    @Test
    fun withoutRecordAudioMainActivityAsksAndAGrantReplaysTheRequest() {
        val main = turnOnWithoutPermission()
        assertTrue(recordings.isEmpty())

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.tPermissionRecordAudio), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(main).lastRequestedPermission
        // The request code the module chose; the result below must carry the same one.
        assertEquals(108, request.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Delivering the granted result replays the original turn-on request.
        main.onRequestPermissionsResult(108, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(recordings.single().isRecording)
    }

    @Test
    fun aDeniedPermissionDropsTheRequest() {
        val main = turnOnWithoutPermission()
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        // A denial discards the pending request, so the later grant below starts nothing.
        main.onRequestPermissionsResult(108, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        main.onRequestPermissionsResult(108, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(recordings.isEmpty())
    }

    @Test
    fun autoRecordRecordsAConfirmedCallOnceWithoutToneWhenToneIsOff() {
        BriaGraph.settings.set(ESetting.AutoRecordCalls, true)
        BriaGraph.settings.set(ESetting.PlayRecordingTone, false)
        val call = connectedCall()
        assertTrue(recordings.single().isRecording)
        assertTrue(call.playedSounds.isEmpty())

        // A remote hold and release must not start a second recording.
        call.holdRemotely(true)
        call.holdRemotely(false)
        assertEquals(1, recordings.size)
    }

    @Test
    fun switchingAutoRecordOnRecordsTheCurrentCall() {
        val call = connectedCall()
        assertTrue(recordings.isEmpty())
        // Turning auto-record on during a call starts recording that call, with the tone at its
        // default.
        BriaGraph.settings.set(ESetting.AutoRecordCalls, true)
        assertEquals(setOf(call.handle), recordings.single().conversations)
        assertEquals(1, call.playedSounds.size)
    }

    @Test
    fun holdPausesAndUnholdResumesButNeverAManualPause() {
        val call = connectedCall()
        module.turnOnCallRecording()
        val recording = recordings.single()
        // A hold on either side pauses the recording, and its release resumes it.
        call.holdRemotely(true)
        assertFalse(recording.isRecording)
        call.holdRemotely(false)
        assertTrue(recording.isRecording)
        call.holdLocally(true)
        assertFalse(recording.isRecording)
        call.holdLocally(false)
        assertTrue(recording.isRecording)

        // After a manual off, a local hold and release leave the recording paused.
        module.turnOffCallRecording()
        call.holdLocally(true)
        call.holdLocally(false)
        assertFalse(recording.isRecording)
    }

    @Test
    fun conferenceRecordingTakesBothCallsAndPausesOnlyWhenBothAreHeld() {
        val first = connectedCall()
        val second = connectedCall()
        // Marks the calls as merged, so turning on records both in one recording.
        BriaGraph.phoneController.isConferenceCall = true
        module.turnOnCallRecording()
        val recording = recordings.single()
        assertEquals(setOf(first.handle, second.handle), recording.conversations)
        assertTrue(tempFile(first).exists())

        // One held call keeps the recording going; it pauses only when both calls are held, here
        // one locally and one remotely.
        first.holdLocally(true)
        assertTrue(recording.isRecording)
        second.holdRemotely(true)
        assertFalse(recording.isRecording)
        first.holdLocally(false)
        assertTrue(recording.isRecording)
    }

    @Test
    fun singleRecordingOfTheFirstCallTakesTheSecondStreamAndSplitPausesIt() {
        val first = connectedCall()
        module.turnOnCallRecording()
        val recording = recordings.single()
        val second = connectedCall()
        val recordingModule = module as CallRecordingModule
        // Pauses the first call's recording as if a merge were about to happen.
        recordingModule.pauseCallRecordingsBeforeConference()
        assertFalse(recording.isRecording)

        BriaGraph.phoneController.isConferenceCall = true
        module.turnOnCallRecording()
        // Still one recording: the conference reuses the first call's recording and adds the
        // second call to it.
        assertEquals(1, recordings.size)
        assertEquals(setOf(first.handle, second.handle), recording.conversations)
        assertTrue(recording.isRecording)

        // The ids are given in reverse order; after the split the recording holds only the first
        // call and is paused.
        recordingModule.splitAndPauseConferenceCallRecording(intArrayOf(second.handle, first.handle))
        assertEquals(setOf(first.handle), recording.conversations)
        assertFalse(recording.isRecording)
    }

    @Test
    fun callEndSavesALongEnoughRecordingUnderTheCallLogName() {
        // Recordings under 5 seconds are to be deleted; 6 seconds is over that limit.
        BriaGraph.settings.set(ESetting.AutoDeleteRecordingsUnderS, 5)
        assertEquals("call_42.wav", recordAndStop(6))
        // The saved file's header gives 6000 ms, matching the 6 simulated seconds.
        assertEquals(6000L, RecordingUtils.getDurationMillis(app, "call_42.wav"))
        val saved = app.getSharedPreferences(RecordingFileManager.PREFERENCES, 0).getStringSet(RecordingFileManager.KEY_FILES, null)
        assertEquals(setOf("call_42.wav"), saved)
    }

    @Test
    fun callEndDeletesARecordingShorterThanTheSetting() {
        BriaGraph.settings.set(ESetting.AutoDeleteRecordingsUnderS, 5)
        // 4 seconds is under the 5-second setting, so no name comes back.
        assertEquals("", recordAndStop(4))
        assertFalse(File(RecordingUtils.getTempFileAbsolutePath(app, 1)!!).exists())
    }

    @Test
    fun callEndSavesNothingWhileRecordingIsDisabled() {
        BriaGraph.settings.set(ESetting.CallRecordingEnabled, false)
        assertEquals("", recordAndStop(6))
        BriaGraph.settings.set(ESetting.CallRecordingEnabled, true)
        // With recording enabled again, a full BroadWorks module still leaves no saved name.
        BriaGraph.broadWorksModule = BroadWorksModule(isBroadworksFullEnabled = true)
        assertEquals("", recordAndStop(6))
    }

    @Test
    fun deletingTheTempFileStopsTheRecording() {
        val call = connectedCall()
        module.turnOnCallRecording()
        val recording = recordings.single()
        val mainLooper = shadowOf(Looper.getMainLooper())
        mainLooper.idle()
        assertTrue(tempFile(call).delete())
        // the deletion is handled on the main thread, in step with the call state changes
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for at most 10 s until the observer's background thread posts its handling to the
        // main looper.
        while (mainLooper.isIdle && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(recording.isDestroyed)
        mainLooper.idle()
        // Running the posted work destroys the recording, and turning on is offered again.
        assertTrue(recording.isDestroyed)
        assertTrue(module.isTurnOnRecordingPossible)
    }

    @Test
    fun attachedObserversAreToldOfStateChanges() {
        module.attachObserver(observer)
        val call = connectedCall()
        module.turnOnCallRecording()
        call.holdRemotely(true)
        // Events after detaching, like the following turn-off, must not reach the list.
        module.detachObserver(observer)
        module.turnOffCallRecording()
        assertEquals(List(2) { ECallRecordingEvent.CALL_RECORDING_STATE_CHANGED }, events)
    }

    @Test
    fun destroyingTheServiceDestroysTheModule() {
        connectedCall()
        module.turnOnCallRecording()
        // Runs MainService.onDestroy, which sets the shutdown flag and destroys the module.
        service.destroy()
        assertTrue(recordings.single().isDestroyed)
        assertTrue(BriaGraph.application.isApplicationShuttingDown)

        // Once destroyed, the module ignores auto-record: a new call adds no recording.
        BriaGraph.settings.set(ESetting.AutoRecordCalls, true)
        connectedCall()
        assertEquals(1, recordings.size)
    }
}
