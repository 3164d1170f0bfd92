/*
 * Keeps recording descriptors in an insertion-ordered list guarded by the instance lock. Lookups
 * match by one or two call ids and return the first match, so a duplicate added later by put is
 * never found.
 */
package com.lanvino.common.controller.phone.callrecording

/** The active recordings, found by their call ids. */
class CallRecordingsList {
    private val descriptors = ArrayList<CallRecordingDescr>()

    /**
     * One id (or a second id of -1) finds the recording of that call alone; two ids find the
     * recording of both calls, in either order.
     */
    @Synchronized
    fun getCallRecDescr(aCallIds: IntArray): CallRecordingDescr? {
        // With descriptors [3, 5] and [3, -1], ids [5, 3] find [3, 5], while [3] finds only [3,
        // -1]. An empty id array fails on its first element as soon as any descriptor exists.
        val second = if (aCallIds.size > 1) aCallIds[1] else -1
        return descriptors.firstOrNull {
            (it.callId1 == aCallIds[0] && it.callId2 == second) ||
                (second != -1 && it.callId1 == second && it.callId2 == aCallIds[0])
        }
    }

    @Synchronized
    fun getCallRecDescrWithTwoAudioStreams(aCallId: Int): CallRecordingDescr? =
        descriptors.firstOrNull { it.callId2 != -1 && (it.callId1 == aCallId || it.callId2 == aCallId) }

    @Synchronized
    fun isPartOfActiveCallRecording(aCallId: Int) = descriptors.any { it.callId1 == aCallId || it.callId2 == aCallId }

    fun isCallRecordingActive(aCallIds: IntArray) = getCallRecDescr(aCallIds) != null

    fun isCallRecordingPaused(aCallIds: IntArray) = getCallRecDescr(aCallIds)?.isCallRecordingPaused == true

    @Synchronized
    fun put(aCallIds: IntArray, handle: Int) {
        // Does not check for an existing entry; a single id is stored with -1 as its second call.
        descriptors.add(CallRecordingDescr(aCallIds[0], if (aCallIds.size > 1) aCallIds[1] else -1, handle))
    }

    @Synchronized
    fun remove(descr: CallRecordingDescr) = descriptors.remove(descr)

    @Synchronized
    fun size() = descriptors.size

    @Synchronized
    fun getAtIndex(index: Int) = descriptors[index]

    @Synchronized
    fun removeAllCallRecDescr() = descriptors.clear()

    companion object {
        // intArrayOf(3, 5) gives "[3, 5]".
        fun getCallRecLogStr(aCallIds: IntArray) = aCallIds.joinToString(prefix = "[", postfix = "]")
    }
}
