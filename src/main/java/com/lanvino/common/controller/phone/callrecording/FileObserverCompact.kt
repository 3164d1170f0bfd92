/*
 * Watches the file's folder for deletions and emits through a PublishProcessor only when the
 * deleted name equals the file's own. Watching starts on construction and runs until stopWatching.
 */
package com.lanvino.common.controller.phone.callrecording

import android.os.FileObserver
import io.reactivex.Flowable
import io.reactivex.processors.PublishProcessor
import java.io.File

/** Watches one file and emits its name when it is deleted. */
class FileObserverCompact(path: String) {
    private val file = File(path)
    /**
     * Emits on FileObserver's background thread; subscribers that join later miss earlier
     * deletions.
     */
    private val deleted = PublishProcessor.create<String>()
    val flowableDeleted: Flowable<String> = deleted

    @Suppress("DEPRECATION")
    private val observer = object : FileObserver(file.parent, DELETE) {
        override fun onEvent(event: Int, name: String?) {
            if (name == file.name) deleted.onNext(name)
        }
    }

    init {
        observer.startWatching()
    }

    fun stopWatching() = observer.stopWatching()
}
