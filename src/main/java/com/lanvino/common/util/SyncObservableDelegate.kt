/*
 * Observer list whose attach ignores repeats by identity and whose detach also prunes collected
 * entries. notify takes a snapshot under the lock and calls it outside the lock.
 */
package com.lanvino.common.util

import java.lang.ref.WeakReference

/** Thread-safe list of weakly held observers. */
class SyncObservableDelegate<T : Any> {
    private val observers = ArrayList<WeakReference<T>>()

    @Synchronized
    fun attachWeakObserver(observer: T) {
        if (observers.none { it.get() === observer }) observers.add(WeakReference(observer))
    }

    @Synchronized
    fun detachObserver(observer: T) {
        observers.removeAll { it.get() == null || it.get() === observer }
    }

    fun notifyObservers(action: (T) -> Unit) {
        synchronized(this) { observers.mapNotNull { it.get() } }.forEach(action)
    }
}
