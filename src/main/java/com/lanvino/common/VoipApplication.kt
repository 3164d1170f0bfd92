package com.lanvino.common

import android.app.Application
import com.lanvino.common.modules.BriaGraph

class VoipApplication : Application() {
    /** Set when the app's service is destroyed; a splash launched meanwhile finishes at once. */
    @Volatile
    var isApplicationShuttingDown = false

    override fun onCreate() {
        super.onCreate()
        BriaGraph.application = this
    }
}
