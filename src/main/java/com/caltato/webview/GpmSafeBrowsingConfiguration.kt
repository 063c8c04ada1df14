package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * The configuration of a URL shown by safe browsing, built like [GpmWebViewConfiguration].
 */
data class GpmSafeBrowsingConfiguration private constructor(
    var navigationBarColor: Int
): Serializable {

    class Builder {
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")

        fun navigationBarColor(navigationBarColor: Int) = apply { this.navigationBarColor = navigationBarColor }

        fun build() = GpmSafeBrowsingConfiguration(navigationBarColor)
    }
}
