/*
 * Names temp and final recording files by id in the app's external recordings folder. It renames
 * or deletes the temp files and reads a WAV file's length from its header.
 */
package com.lanvino.common.util

import android.content.Context
import android.widget.Toast
import com.lanvino.common.R
import java.io.File
import java.io.RandomAccessFile

/** Recording files: temp files per call id in the app's external "recordings" folder. */
object RecordingUtils {
    /**
     * getExternalFilesDir returns null while shared storage is unavailable; callers treat that as
     * failure.
     */
    private fun folder(context: Context): File? = context.getExternalFilesDir("recordings")

    /**
     * Call id 7 gives temp_call_7.wav; call log id 42 gives call_42.wav.
     */
    fun getTempFileNameFromCallId(callId: Int) = "temp_call_$callId.wav"

    fun getFileNameFromCallLogId(callLogId: Int) = "call_$callLogId.wav"

    /** Null when the folder can't be had. */
    fun getTempFileAbsolutePath(context: Context, callId: Int): String? {
        val folder = folder(context) ?: return null
        if (!folder.isDirectory && !folder.mkdirs()) return null
        return File(folder, getTempFileNameFromCallId(callId)).absolutePath
    }

    fun renameTempFile(context: Context, callId: Int, fileName: String): Boolean {
        val folder = folder(context) ?: return false
        // False when the temp file is missing or the rename fails.
        return File(folder, getTempFileNameFromCallId(callId)).renameTo(File(folder, fileName))
    }

    fun deleteTempFile(context: Context, callId: Int): Boolean {
        val folder = folder(context) ?: return false
        return File(folder, getTempFileNameFromCallId(callId)).delete()
    }

    /** The length of a WAV recording, from its header's byte rate and data size; 0 if unreadable. */
    fun getDurationMillis(context: Context, fileName: String): Long {
        val file = File(folder(context) ?: return 0, fileName)
        if (file.length() < 44) return 0
        RandomAccessFile(file, "r").use {
            it.seek(28)
            // WAV header fields are little-endian while readInt reads big-endian, hence
            // reverseBytes. A byte rate of 16000 and a data size of 96000 give 96000 * 1000 /
            // 16000 = 6000 ms.
            val byteRate = Integer.reverseBytes(it.readInt())
            it.seek(40)
            val dataSize = Integer.reverseBytes(it.readInt())
            return if (byteRate > 0) dataSize * 1000L / byteRate else 0
        }
    }

    fun showErrorCannotStartRecording(context: Context) {
        Toast.makeText(context, R.string.tCannotStartRecording, Toast.LENGTH_LONG).show()
    }
}
