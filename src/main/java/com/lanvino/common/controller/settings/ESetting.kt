/*
 * Each default's type is also the stored type: Boolean defaults are read through getBool, Int ones
 * through getInt.
 */
package com.lanvino.common.controller.settings

/** The app's settings with their defaults. */
enum class ESetting(val defaultValue: Any) {
    FeatureCallRecording(true),
    CallRecordingEnabled(true),
    PlayRecordingTone(true),
    FeatureRecolorNavigationBar(true),
    AutoRecordCalls(false),
    AutoDeleteRecordingsUnderS(0),
}
