/*
 * These tests drive the splash screen under Robolectric by building the activity, starting the
 * MainService it asked for, and idling the main looper. After that they inspect the progress bar,
 * title, toasts, permission requests and the next started activity. The two step observables are
 * reached through their class names rather than a test instance, so each test resets them first.
 * The flow needs a fixed order: set up the activity, create the service, then send it a start
 * command.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.ActivityManager.TaskDescription
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.MainService
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.voip.R
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun resetSteps() {
        // Both counters go back to 0 so that steps pushed by an earlier test cannot show up as
        // progress in this one.
        ControllerAndSipStackInitializer.controllerInitStepsObservable.onNext(0)
        MainActivityDependencies.stepsObservable.onNext(0)
    }

    /**
     * Work the activity and service post to the main looper only runs here, so assertions made
     * before calling this still see the old progress and title.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches the splash with an ORIGINAL_INTENT and lets the service it asked for run. */
    private fun launch(original: Intent): SplashActivity {
        // The splash starts whatever intent is stored under this extra once startup is done, as
        // the tests below check. Without the extra it opens MainActivity.
        val intent = Intent(app, SplashActivity::class.java).putExtra("ORIGINAL_INTENT", original)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The splash moves on only after the service has been created and also given a start
        // command with flags 0 and start id 1, so both happen here before idling.
        Robolectric.buildService(MainService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idle()
        return splash
    }

    @Test
    fun launchCountsFiveStepsThenOpensMainActivity() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle()
        assertEquals(0, splash.binding.splashProgressBarControllers.progress)
        assertEquals(app.getString(R.string.tInitializingControllers), splash.binding.splashProgressTitle.text.toString())

        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(MainService::class.java.name, serviceIntent.component!!.className)
        val service = Robolectric.buildService(MainService::class.java, serviceIntent).create()
        // Creating the service without starting it puts the splash at 80 with the SDK title, but
        // it does not finish yet.
        idle()
        assertEquals(80, splash.binding.splashProgressBarControllers.progress)
        assertEquals(app.getString(R.string.tInitializingSdk), splash.binding.splashProgressTitle.text.toString())
        assertFalse(splash.isFinishing)

        // The start command is what makes the splash finish and open MainActivity.
        service.startCommand(0, 1)
        idle()
        assertTrue(splash.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun launchWhileShuttingDownShowsStillExitingAndFinishes() {
        // Creating and then destroying the service leaves the app shutting down. The splash made
        // after that shows the still-exiting toast, finishes, and never gets its title view.
        Robolectric.buildService(MainService::class.java).create().destroy()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()

        assertTrue(splash.isFinishing)
        assertEquals(app.getString(R.string.tStillExiting), ShadowToast.getTextOfLatestToast())
        assertNull(splash.findViewById(R.id.splash_progress_title))
    }

    @Test
    fun validOriginalIntentIsStartedInsteadOfMainAndAnInvalidOneIsDropped() {
        // An ACTION_VIEW with a sip URI as data is forwarded as is.
        val valid = Intent(Intent.ACTION_VIEW, Uri.parse("sip:alice@example.com"))
        assertEquals(valid.data, shadowOf(launch(valid)).nextStartedActivity.data)

        // An ACTION_VIEW with no data is not started, and MainActivity opens in its place.
        val invalid = Intent(Intent.ACTION_VIEW)
        assertEquals(MainActivity::class.java.name, shadowOf(launch(invalid)).nextStartedActivity.component!!.className)
    }

    @Test
    fun callIntentWaitsForCallPhonePermission() {
        val call = Intent(Intent.ACTION_CALL, Uri.parse("tel:123"))
        val splash = launch(call)
        val request = shadowOf(splash).lastRequestedPermission
        // The splash uses request code 106 here, and only a result carrying that code reaches its
        // permission handling.
        assertEquals(106, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CALL_PHONE), request.requestedPermissions)
        assertFalse(splash.isFinishing)
        // the only activity started so far is the system's permission dialog
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).nextStartedActivity.action)

        splash.onRequestPermissionsResult(106, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(splash).nextStartedActivity)
        // A granted result starts the original call intent and finishes the splash.
        splash.onRequestPermissionsResult(106, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(call.data, shadowOf(splash).nextStartedActivity.data)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun showsTheBoldAppNameOnTopAndBrandColouredBars() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.binding.splashNameContainerTop.visibility)
        assertEquals(View.GONE, splash.binding.splashNameContainerBottom.visibility)
        // The app name is a Spanned with exactly one bold StyleSpan, and that span ends at the
        // last character.
        val name = splash.binding.activitySplashNamePrimary.text as Spanned
        assertEquals(app.getString(R.string.app_name), name.toString())
        val bold = name.getSpans(0, name.length, StyleSpan::class.java).single()
        assertEquals(Typeface.BOLD, bold.style)
        assertEquals(name.length, name.getSpanEnd(bold))

        val brand = app.getColor(R.color.DefColorBrandDefault)
        // Both bars must show the darkened brand colour, not the raw one, so an untinted window
        // fails here.
        assertNotEquals(brand, splash.window.statusBarColor)
        assertEquals(Coloring.darkenColor(brand), splash.window.statusBarColor)
        assertEquals(Coloring.darkenColor(brand), splash.window.navigationBarColor)
        // The label is read from the activity's private task description field.
        val task: TaskDescription = ReflectionHelpers.getField(splash, "mTaskDescription")
        assertEquals(app.getString(R.string.app_name), task.label)
    }

    @Test
    fun navigationBarKeepsItsColourWhenRecolouringIsOff() {
        // With this setting off, the navigation bar must not take the darkened brand colour.
        Settings.get(app).set(ESetting.FeatureRecolorNavigationBar, false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotEquals(Coloring.darkenColor(app.getColor(R.color.DefColorBrandDefault)), splash.window.navigationBarColor)
    }

    @Test
    fun colorDrawableTintsACopyOfTheBitmap() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A 2×1 bitmap lets the width check show that the tinted copy keeps the source size.
        val bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888)
        val tinted = splash.colorDrawable(BitmapDrawable(splash.resources, bitmap), Color.RED) as BitmapDrawable

        assertNotSame(bitmap, tinted.bitmap)
        assertEquals(2, tinted.bitmap.width)
        // Robolectric's legacy canvas describes what was drawn into a bitmap
        assertTrue(shadowOf(tinted.bitmap).description.endsWith("with PorterDuffColorFilter"))
        assertFalse(shadowOf(bitmap).description.contains("ColorFilter"))
    }

    @Test
    fun colorUnknownDrawableTintsAMutatedCopyAndKeepsNull() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val original = ColorDrawable(Color.WHITE)
        // colorUnknownDrawable returns a different object carrying the filter, and the original
        // drawable keeps no colour filter.
        val tinted = splash.colorUnknownDrawable(original, Color.RED)

        assertNotSame(original, tinted)
        assertNotNull(tinted!!.colorFilter)
        assertNull(original.colorFilter)
        // A null drawable comes back as null instead of throwing.
        assertNull(splash.colorUnknownDrawable(null, Color.RED))
    }
}
