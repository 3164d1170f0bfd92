/*
 * While resumed, registers itself as PermissionHandler's requester. It shows the given message
 * with an OK button that launches the system permission request, and forwards the results to the
 * call recording module.
 */
package com.lanvino.voip.ui.main

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler

/** The app's main screen; while resumed it asks the user for the permissions the app needs. */
class MainActivity : AppCompatActivity(), PermissionHandler.Requester {
    override fun onResume() {
        super.onResume()
        PermissionHandler.requester = this
    }

    override fun onPause() {
        // Clears only its own registration, so an activity resumed meanwhile keeps its own.
        if (PermissionHandler.requester === this) PermissionHandler.requester = null
        super.onPause()
    }

    override fun requestPermission(permission: String, requestCode: Int, message: String) {
        // There is no cancel button; dismissing the dialog requests nothing.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Spreads into a new array to match the module's Array<String?> parameter.
        BriaGraph.callRecordingModule.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }
}
