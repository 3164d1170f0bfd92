/*
 * Holds the splash layout's root and five child views found by id. inflate builds the view tree
 * and passes it to bind, which looks the views up in an existing tree.
 */
package com.lanvino.common.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.lanvino.common.R

/** View binding of res/layout/activity_splash.xml, written as the generator would write it. */
class ActivitySplashBinding private constructor(
    val root: LinearLayout,
    val activitySplashNamePrimary: TextView,
    val splashNameContainerBottom: LinearLayout,
    val splashNameContainerTop: LinearLayout,
    val splashProgressBarControllers: ProgressBar,
    val splashProgressTitle: TextView,
) {
    companion object {
        /**
         * Inflates with no parent and without attaching, so the root's layout params are not built
         * for any container.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            bind(inflater.inflate(R.layout.activity_splash, null, false))

        /**
         * The root must be a LinearLayout and every id must be present, else the cast or !!
         * throws.
         */
        @JvmStatic
        fun bind(root: View): ActivitySplashBinding = ActivitySplashBinding(
            root as LinearLayout,
            root.findViewById<TextView>(R.id.activity_splash_name_primary)!!,
            root.findViewById<LinearLayout>(R.id.splash_name_container_bottom)!!,
            root.findViewById<LinearLayout>(R.id.splash_name_container_top)!!,
            root.findViewById<ProgressBar>(R.id.splash_progress_bar_controllers)!!,
            root.findViewById<TextView>(R.id.splash_progress_title)!!,
        )
    }
}
