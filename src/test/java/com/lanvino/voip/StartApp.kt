package com.lanvino.voip

import android.content.Intent
import android.os.Looper
import com.lanvino.voip.ui.shared.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, its host here, doing only the Android system's part, and prints
 * what the splash shows. Not in the default test run: `mvn -B -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val looper = shadowOf(Looper.getMainLooper())
        // the launcher starts the MAIN/LAUNCHER activity of the manifest
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launcher starts ${launch.component!!.className}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        fun show(moment: String) {
            looper.idle()
            println("$moment: splash shows ${splash.binding.splashProgressBarControllers.progress} % " +
                "\"${splash.binding.splashProgressTitle.text}\"")
        }
        show("launched")
        // the system starts the service the splash asked for
        val serviceIntent: Intent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(Class.forName(serviceIntent.component!!.className)
            .asSubclass(android.app.Service::class.java), serviceIntent).create()
        show("service created")
        service.startCommand(0, 1)
        show("service started")
        println("splash finishing: ${splash.isFinishing}; opened: ${shadowOf(splash).nextStartedActivity?.component?.className}")
    }
}
