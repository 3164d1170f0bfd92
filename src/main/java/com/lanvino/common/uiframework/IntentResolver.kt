package com.lanvino.common.uiframework

import android.content.Intent

object IntentResolver {
    /** An intent can be started when it names a component, or an action with data. */
    fun isValidIntent(intent: Intent): Boolean =
        intent.component != null || (intent.action != null && intent.data != null)
}
