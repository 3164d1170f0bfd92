/*
 * Stores settings in a private SharedPreferences file keyed by enum name. Each write notifies only
 * the observers registered for that setting.
 */
package com.lanvino.common.controller.settings.core

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import java.util.EnumSet
import java.util.WeakHashMap

/** The settings, kept in SharedPreferences; observers are held weakly with the settings they watch. */
class Settings private constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Weak keys: an observer nobody else references, such as an inline lambda, is dropped once it
     * is collected.
     */
    private val observers = WeakHashMap<ISettingsObserver, Set<ESetting>>()

    fun getBool(setting: ESetting): Boolean = preferences.getBoolean(setting.name, setting.defaultValue as Boolean)

    fun getInt(setting: ESetting): Int = preferences.getInt(setting.name, setting.defaultValue as Int)

    fun set(setting: ESetting, value: Any) {
        val editor = preferences.edit()
        // Non-Boolean values are cast to Int, so any other type throws. apply updates memory at
        // once, so observers already read the new value.
        if (value is Boolean) editor.putBoolean(setting.name, value) else editor.putInt(setting.name, value as Int)
        editor.apply()
        val changed = EnumSet.of(setting)
        // Copied under the lock and called outside it, so observers may attach or detach
        // meanwhile.
        val toNotify = synchronized(observers) { observers.filterValues { it.contains(setting) }.keys.toList() }
        toNotify.forEach { it.onSettingsChanged(changed) }
    }

    fun attachWeakObserver(observer: ISettingsObserver, settings: EnumSet<ESetting>) {
        synchronized(observers) { observers[observer] = settings }
    }

    fun detachObserver(observer: ISettingsObserver) {
        synchronized(observers) { observers.remove(observer) }
    }

    companion object {
        private var instance: Settings? = null

        /** The one instance for the application of [context]. */
        @JvmStatic
        @Synchronized
        fun get(context: Context): Settings {
            val application = context.applicationContext
            // Kept only while the application context matches; otherwise a fresh instance with no
            // observers replaces it.
            return instance?.takeIf { it.context === application } ?: Settings(application).also { instance = it }
        }
    }
}
