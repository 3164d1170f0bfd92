package com.lanvino.common.modules

import android.app.Service
import com.lanvino.common.modules.android.MainService

/** Names the classes of the app's modules. */
class ModuleClassFinder private constructor() {
    val serviceClass: Class<out Service> = MainService::class.java

    companion object {
        @JvmStatic
        val instance = ModuleClassFinder()
    }
}
