/*
 * Shows a splash screen while controller and SIP stack initialization and the main-activity
 * dependencies report progress, then hands off to the main screen or to a forwarded intent.
 * onCreate inflates the layout and sets up the title. It then subscribes to the two step streams,
 * whose values are summed, and starts the background service. Each progress value moves the
 * progress bar, and once the sum reaches five, finishSplash picks the next activity. A forwarded
 * ACTION_CALL intent needs the CALL_PHONE permission, so the hand-off can be deferred to
 * onRequestPermissionsResult with request code 106.
 */
package com.lanvino.voip.ui.shared

import android.Manifest
import android.app.ActivityManager.TaskDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.databinding.ActivitySplashBinding
import com.lanvino.common.metrics.PerfLog
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.EntryPointTracker
import com.lanvino.common.modules.android.IncomingCallWakeLock
import com.lanvino.common.startup.MainActivityDependencies
import com.lanvino.common.uiframework.IntentResolver
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import kotlin.math.floor

class SplashActivity : AppCompatActivity() {
    lateinit var binding: ActivitySplashBinding
    /**
     * Holds the progress subscription so onDestroy can dispose it, which stops callbacks from
     * touching the binding after the activity is gone.
     */
    private var mProgressDisposable: Disposable? = null
    /**
     * Copy of a valid ORIGINAL_INTENT extra, set in startAllServices; when it stays null,
     * finishSplash starts MainActivity instead.
     */
    private var mNextIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("onCreate- called on " + Integer.toHexString(hashCode()))
        super.onCreate(savedInstanceState)

        EntryPointTracker.track("SplashActivity")

        // Returning here leaves binding uninitialized, which is safe only because onDestroy
        // touches nothing but mProgressDisposable, still null at this point.
        if (BriaGraph.application.isApplicationShuttingDown) {
            Log.e("onCreate- app is shutting down, finishing activity...")
            Toast.makeText(this, R.string.tStillExiting, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // The trace covers layout inflation, subscription and service start, and is stopped just
        // before onCreate returns.
        val metricTrace = PerfLog.startTrace("SplashActivity#onCreate")

        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A max of 100 matches the percentage computed in subscribeInitSteps.
        binding.splashProgressBarControllers.max = 100

        updateSplashTitle()
        // Progress values are delivered through observeOn(mainThread), so they run after onCreate
        // returns, by which time startAllServices has already set mNextIntent.
        subscribeInitSteps()

        // start main service
        startAllServices()

        metricTrace.stop()

        Log.d("onCreate- [end]")
    }

    private fun subscribeInitSteps() {

        // combineLatest emits only after both sources have emitted once, and then emits the sum of
        // their latest values on every later emission. For example, 2 controller steps and 1
        // dependency step give 3.
        mProgressDisposable = Observable.combineLatest<Int, Int, Int>(
            ControllerAndSipStackInitializer.controllerInitStepsObservable,
            MainActivityDependencies.stepsObservable,
            BiFunction { a: Int, b: Int -> a + b })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer { step: Int ->
                    // the combined observables report 5 steps in total
                    val progressPercentage =
                        floor(step.toFloat() / 5 * 100.0).toInt()
                    // Worked example: step 3 gives floor(3 / 5 * 100) = 60 percent.
                    binding.splashProgressBarControllers.setProgress(progressPercentage, true)

                    // The thresholds map steps 0 to 1 (0 and 20 percent) to the first title, step
                    // 3 (60 percent) to the second, and step 4 or more (80 percent and up) to the
                    // SDK title.
                    if (progressPercentage < 40) {
                        binding.splashProgressTitle.setText(R.string.tInitializingControllers)
                    } else if (progressPercentage < 70) {
                        binding.splashProgressTitle.setText(R.string.tInitializingControllersReady)
                    } else {
                        binding.splashProgressTitle.setText(R.string.tInitializingSdk)
                    }

                    // The error consumer only writes a log line, so on a stream error the splash
                    // is never finished and stays on screen.
                    if (step >= 5) {
                        finishSplash()
                    }
                }, Consumer { t: Throwable? -> Log.e("Error- subscribeInitSteps- mProgressDisposable") }
            )
    }

    private fun updateSplashTitle() {
        // The resource integer selects the name placement; only the TOP and BOTTOM values change
        // any view, and any other value leaves the layout as inflated.
        val splashNamePosition = baseContext.resources.getInteger(R.integer.splash_app_name_positions)
        when (splashNamePosition) {
            SPLASH_NAME_POSITION_TOP -> {
                binding.splashNameContainerTop.setVisibility(View.VISIBLE)

                val applicationNamePrimary =
                    SpannableStringBuilder(Utils.Build.getApplicationName(this))
                // The bold span runs from 0 to the length of the name, so the whole application
                // name is bold.
                applicationNamePrimary.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    Utils.Build.getApplicationName(getApplicationContext()).length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )

                binding.activitySplashNamePrimary.setText(applicationNamePrimary)
            }

            SPLASH_NAME_POSITION_BOTTOM -> {
                binding.splashNameContainerBottom.setVisibility(View.VISIBLE)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val trace = PerfLog.startTrace("SplashActivity#onStart")
        // Runs on every start, so the bar colors and task description are applied again after the
        // activity returns from the background.
        recolorStatusBar(R.string.app_name, R.drawable.icon_alert_dialog)
        recolorNavigationBar()
        trace.stop()
    }

    private fun startAllServices() {
        Log.d("startAllServices- Starting")
        // The service class comes from ModuleClassFinder; the extra tags this start as coming from
        // the splash.
        val intent = Intent(this@SplashActivity, ModuleClassFinder.instance.serviceClass)
        intent.putExtra("EXTRA_INTENT_SOURCE", "SplashActivity")

        // From API 33 the typed getParcelableExtra overload is used; older versions fall back to
        // the untyped call.
        val extra: Intent?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extra = getIntent().getParcelableExtra(
                "ORIGINAL_INTENT",
                Intent::class.java
            )
        } else {
            extra =
                getIntent().getParcelableExtra<Intent?>("ORIGINAL_INTENT")
        }

        if (extra != null) {
            // Only intents accepted by IntentResolver are kept, and a new Intent is built from the
            // extra rather than storing the extra itself.
            if (IntentResolver.isValidIntent(extra)) {
                mNextIntent = Intent(extra)
            } else {
                Log.i("startAllServices- intent is not valid")
            }
        }

        // The incoming-call wake lock is released before the service is started.
        IncomingCallWakeLock.releaseWakeLock()

        // start the service
        AndroidUtils.startServiceCompat(this@SplashActivity, intent, "SplashActivity")
    }

    private fun finishSplash() {
        Log.d("finishSplash- Connected!")

        val nextIntent = mNextIntent
        // Only a forwarded ACTION_CALL needs CALL_PHONE; any other forwarded intent, or none, goes
        // straight to the hand-off below.
        if (nextIntent != null && nextIntent.getAction() == Intent.ACTION_CALL) {
            Log.i("finishSplash- action: ACTION_CALL ")
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                    this@SplashActivity, Manifest.permission.CALL_PHONE
                )
            ) {
                Log.i("finishSplash- Don't have permission for ACTION_CALL")
                // Request code 106 is matched in onRequestPermissionsResult. The return keeps the
                // splash open until the user answers the permission dialog.
                ActivityCompat.requestPermissions(
                    this@SplashActivity,
                    arrayOf<String>(Manifest.permission.CALL_PHONE),
                    106
                )
                return
            }
        }

        Log.d("finishSplash- Going to next activity...")

        if (nextIntent == null) {
            Log.d("finishSplash- " + MainActivity::class.java.toString())
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
        } else {
            Log.d("finishSplash- " + nextIntent)
            startActivity(nextIntent)
        }
        // Finishing removes the splash, so Back from the next screen does not return here.
        finish()
    }

    override fun onDestroy() {
        Log.d("onDestroy: Destroying")
        super.onDestroy()
        dispose(mProgressDisposable)
    }

    private fun dispose(disposable: Disposable?) {
        // Guards against a subscription that was never created, such as after the early return in
        // onCreate, or one that is already disposed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // If permission is denied or the results are empty, nothing happens and the splash
            // stays open without continuing.
            106 -> if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val nextIntent: Intent? = mNextIntent
                if (nextIntent != null) {
                    Log.d("onRequestPermissionsResult- Starting activity: " + nextIntent)
                    startActivity(nextIntent)
                    finish()
                }
            }
        }
    }

    /**
     * @param appName             - will set the name for task description
     * @param appIcon             - icon for task description
     */
    fun recolorStatusBar(@StringRes appName: Int, @DrawableRes appIcon: Int) {
        // The status bar gets a darkened version of the brand color.
        val color = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        window.statusBarColor = Coloring.darkenColor(color)
        val appName = getString(appName)
        val brandColor = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
        // On a Chromebook the task description gets only the label; elsewhere it also gets the
        // icon and the brand color.
        val taskDescription = if (Utils.System.isChromebook(applicationContext)) {
            TaskDescription(appName)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the builder takes the icon as a resource id; older versions use the
                // deprecated constructor with the same three values.
                TaskDescription.Builder()
                    .setLabel(appName)
                    .setIcon(appIcon)
                    .setPrimaryColor(brandColor)
                    .build()
            } else {
                @Suppress("DEPRECATION")
                TaskDescription(
                    appName, appIcon,
                    brandColor
                )
            }
        }
        setTaskDescription(taskDescription)
    }

    private fun recolorNavigationBar() {
        // The navigation bar is recolored only when the FeatureRecolorNavigationBar setting is on;
        // otherwise it keeps its current color.
        if (Settings.get(applicationContext).getBool(ESetting.FeatureRecolorNavigationBar)) {
            val color: Int = ContextCompat.getColor(this, R.color.DefColorBrandDefault)
            window.navigationBarColor = Coloring.darkenColor(color)
        }
    }

    /**
     * Colors the given drawable with the given color. <br></br>
     * This does not alter the opacity of the drawable. <br></br>
     * The resulting drawable is different than the drawable passed to this method.
     *
     * @return colored drawable.
     */
    fun colorDrawable(drawable: Drawable, color: Int): Drawable {
        // For bitmaps, the original is drawn onto a new bitmap of the same size and config through
        // an SRC_ATOP filter. The color therefore covers only pixels the original already draws,
        // and their alpha is kept.
        if (drawable is BitmapDrawable) {
            val original = drawable.bitmap
            // The non-null assertion throws if the source bitmap has no config.
            val bitmap = Bitmap.createBitmap(original.width, original.height, original.config!!)
            val paint = Paint()
            val canvas = Canvas(bitmap)
            paint.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
            canvas.drawBitmap(original, 0f, 0f, paint)
            return BitmapDrawable(this.resources, bitmap)
        } else {
            // Any non-bitmap drawable is handed to colorUnknownDrawable.
            return colorUnknownDrawable(drawable, color)!!
        }
    }

    /**
     * Tries to color the given drawable. Any errors are caught and logged.
     *
     * @param drawable given drawable to color.
     * @param color    given color to color with.
     *
     * @return resulting drawable if coloring is successful, original drawable if color
     * fails or null is passed as `drawable`.
     */
    fun colorUnknownDrawable(
         drawable: Drawable?, @ColorInt color: Int
    ): Drawable? {
        var d = drawable
        // Wrapper drawables are tinted through DrawableCompat with SRC_ATOP, and the unwrapped
        // result is returned.
        if (d is DrawableWrapper) {
            val wrapped = DrawableCompat.wrap(d)
            DrawableCompat.setTint(wrapped, color)
            DrawableCompat.setTintMode(wrapped, PorterDuff.Mode.SRC_ATOP)
            d = DrawableCompat.unwrap<Drawable>(wrapped)
        } else {
            try {
                // A new instance is built from the constant state and mutated, so the color filter
                // does not affect other drawables that share the same state. A null drawable or
                // null constant state throws here and is caught below, leaving d unchanged.
                val newD: Drawable = d!!.constantState!!.newDrawable()
                newD.mutate()

                newD.setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        color, BlendModeCompat.SRC_ATOP
                    )
                )

                d = newD
            } catch (e: Exception) {
                // On failure d still holds the input, so the original drawable, or null for null
                // input, is returned. Nothing is logged for a null input.
                if (d != null) {
                    Log.e(
                        "colorUnknownDrawable- Failed to color unknown drawable: " + d.javaClass.getSimpleName()
                    )
                }
            }
        }

        return d
    }

    companion object {
        /**
         * These values are compared with the splash_app_name_positions resource in
         * updateSplashTitle; NONE has no case there.
         */
        private const val SPLASH_NAME_POSITION_NONE = 0
        private const val SPLASH_NAME_POSITION_TOP = 1
        private const val SPLASH_NAME_POSITION_BOTTOM = 2
    }
}
