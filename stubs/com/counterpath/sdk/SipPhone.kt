/*
 * Stand-in for the VoIP SDK's phone, which can't be had here: it holds conversations (the handle
 * is the call id) whose state the caller changes as the network would, and reports each change to
 * the handler the app registers.
 */
package com.counterpath.sdk

class SipPhone {
    var conversationHandler: ((SipConversation) -> Unit)? = null
    private val conversations = LinkedHashMap<Int, SipConversation>()
    internal val recordings = ArrayList<CpRecording>()

    /** A new conversation; nothing is reported until it connects. */
    fun newConversation(): SipConversation =
        SipConversation(this, conversations.size + 1).also { conversations[it.handle] = it }

    fun getConversation(handle: Int): SipConversation? = conversations[handle]
}

class SipConversation internal constructor(private val phone: SipPhone, val handle: Int) {
    var isHeldLocally = false
        private set
    var isHeldRemotely = false
        private set
    var isEnded = false
        private set

    /** What was played into the conversation, in order. */
    val playedSounds = ArrayList<String>()

    fun connect() = change {}

    fun holdLocally(hold: Boolean) = change { isHeldLocally = hold }

    fun holdRemotely(hold: Boolean) = change { isHeldRemotely = hold }

    fun end() = change { isEnded = true }

    fun playSound(sound: String, repeat: Boolean) {
        playedSounds.add(sound)
    }

    private fun change(how: () -> Unit) {
        how()
        phone.conversationHandler?.invoke(this)
    }
}
