package com.lanvino.voip.ui.shared

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.modules.android.MainService
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun resetSteps() {
        ControllerAndSipStackInitializer.controllerInitStepsObservable.onNext(0)
        MainActivityDependencies.stepsObservable.onNext(0)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchCountsFiveStepsThenOpensMainActivity() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        assertEquals(0, splash.binding.splashProgressBarControllers.progress)
        assertEquals(app.getString(R.string.tInitializingControllers), splash.binding.splashProgressTitle.text.toString())

        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(MainService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(MainService::class.java, serviceIntent).create()
        idle()
        assertEquals(80, splash.binding.splashProgressBarControllers.progress)
        assertEquals(app.getString(R.string.tInitializingSdk), splash.binding.splashProgressTitle.text.toString())
        assertFalse(splash.isFinishing)

        service.startCommand(0, 1)
        idle()
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
