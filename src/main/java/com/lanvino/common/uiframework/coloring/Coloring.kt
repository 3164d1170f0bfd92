package com.lanvino.common.uiframework.coloring

import android.graphics.Color
import androidx.annotation.ColorInt

object Coloring {
    /** The same hue with 80 % of the brightness, alpha kept. */
    @ColorInt
    fun darkenColor(@ColorInt color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] *= 0.8f
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
