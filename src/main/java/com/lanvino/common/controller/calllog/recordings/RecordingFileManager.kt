/*
 * Adds recording file names to a string set kept in private SharedPreferences.
 */
package com.lanvino.common.controller.calllog.recordings

import android.content.Context
import com.lanvino.common.modules.BriaGraph

/** The list of saved call recordings, kept in SharedPreferences. */
object RecordingFileManager {
    const val PREFERENCES = "recordings"
    const val KEY_FILES = "files"

    fun insert(fileName: String) {
        val preferences = BriaGraph.application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        // Copies the returned set, which SharedPreferences forbids changing in place; adding a
        // name already present changes nothing.
        val files = HashSet(preferences.getStringSet(KEY_FILES, emptySet())!!)
        files.add(fileName)
        preferences.edit().putStringSet(KEY_FILES, files).apply()
    }
}
