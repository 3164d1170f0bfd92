package com.lanvino.common.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.lanvino.common.util.Log

object PermissionHandler {
    /** Asks the user for a permission; the resumed activity that can do so. */
    fun interface Requester {
        fun requestPermission(permission: String, requestCode: Int, message: String)
    }

    var requester: Requester? = null

    /** The permissions of [permissions] that are not granted. */
    fun checkMultiplePermissions(context: Context, permissions: Set<String>): Set<String> =
        permissions.filterTo(LinkedHashSet()) {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }

    fun notify(permission: String, requestCode: Int, message: String) {
        val current = requester
        if (current == null) {
            Log.w("PermissionHandler- no screen to ask for $permission")
            return
        }
        current.requestPermission(permission, requestCode, message)
    }
}
