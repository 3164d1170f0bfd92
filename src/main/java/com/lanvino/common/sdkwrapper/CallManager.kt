/*
 * Registers itself as the SDK phone's conversation handler and keeps one CallData per conversation
 * handle. On each event it updates the hold flags and state, tells the weakly held observers, and
 * drops the call once its end has been reported.
 */
package com.lanvino.common.sdkwrapper

import com.counterpath.sdk.SipConversation
import com.counterpath.sdk.SipPhone
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.observers.ICallStateObserver
import com.lanvino.common.util.SyncObservableDelegate

/** Turns the SDK's conversation events into [CallData] and tells the call state observers. */
class CallManager(private val phone: SipPhone) {
    /**
     * Insertion order gives the arrival order of calls; the map is guarded by its own monitor.
     */
    private val calls = LinkedHashMap<Int, CallData>()
    private val observers = SyncObservableDelegate<ICallStateObserver>()

    init {
        phone.conversationHandler = { onConversationChanged(it) }
    }

    /** The calls in the order they arrived. */
    val callListCopy: List<CallData>
        get() = synchronized(calls) { calls.values.toList() }

    fun getCall(aCallId: Int): CallData? = synchronized(calls) { calls[aCallId] }

    fun getConversation(aCallId: Int): SipConversation? = phone.getConversation(aCallId)

    fun attachObserver(observer: ICallStateObserver) = observers.attachWeakObserver(observer)

    fun detachObserver(observer: ICallStateObserver) = observers.detachObserver(observer)

    private fun onConversationChanged(conversation: SipConversation) {
        val callId = conversation.handle
        // The first event for a handle creates its CallData; its fields are then updated outside
        // the lock.
        val call = synchronized(calls) { calls.getOrPut(callId) { CallData(callId) } }
        call.onHold = conversation.isHeldLocally
        call.remoteHold = conversation.isHeldRemotely
        // Ended wins over hold: a held call that ends becomes STATE_DISCONNECTED, while a remote
        // hold alone gives STATE_ON_HOLD.
        call.callState = when {
            conversation.isEnded -> ECallStates.STATE_DISCONNECTED
            call.onHold || call.remoteHold -> ECallStates.STATE_ON_HOLD
            else -> ECallStates.STATE_CONFIRMED
        }
        // Observers can still find the call through getCall here.
        observers.notifyObservers { it.onCallStateChange(callId) }
        // a call is dropped only after its disconnect has been reported
        if (conversation.isEnded) synchronized(calls) { calls.remove(callId) }
    }
}
