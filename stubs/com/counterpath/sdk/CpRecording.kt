/*
 * Stand-in for the VoIP SDK's recorder, which can't be had here: each recording writes a real WAV
 * file (8 kHz, 16-bit, mono silence) as long as it ran by SystemClock.elapsedRealtime.
 */
package com.counterpath.sdk

import android.os.SystemClock
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CpRecordingApi private constructor(private val phone: SipPhone) {
    /** Every recording of the phone; the handle is its position plus one. */
    val recordings: List<CpRecording> get() = phone.recordings

    fun newRecording(path: String): CpRecording =
        CpRecording(phone.recordings.size + 1, path).also { phone.recordings.add(it) }

    fun getRecording(handle: Int): CpRecording = phone.recordings[handle - 1]

    companion object {
        @JvmStatic
        fun get(phone: SipPhone?) = CpRecordingApi(checkNotNull(phone) { "no SIP phone" })
    }
}

class CpRecording internal constructor(private val handle: Int, path: String) {
    // kept open like a real recorder's file: deleting the path does not stop the writes
    private val file = RandomAccessFile(path, "rw")
    private var recordedMillis = 0L
    private var startedAt = -1L

    val conversations = LinkedHashSet<Int>()
    val isRecording get() = startedAt >= 0
    @Volatile
    var isDestroyed = false
        private set

    fun handle() = handle

    fun recorderAddConversation(conversation: Int) {
        conversations.add(conversation)
    }

    fun recorderRemoveConversation(conversation: Int) {
        conversations.remove(conversation)
    }

    fun recorderStart() {
        if (!isRecording) startedAt = SystemClock.elapsedRealtime()
        write()
    }

    fun recorderPause() {
        if (isRecording) recordedMillis += SystemClock.elapsedRealtime() - startedAt
        startedAt = -1
        write()
    }

    fun recorderDestroy() {
        if (isDestroyed) return
        recorderPause()
        file.close()
        isDestroyed = true
    }

    private fun write() {
        val dataSize = (recordedMillis * BYTES_PER_SECOND / 1000).toInt()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(BYTES_PER_SECOND)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(dataSize)
        file.seek(0)
        file.write(header.array())
        file.setLength(44L + dataSize)
    }

    private companion object {
        const val BYTES_PER_SECOND = 16000
    }
}
