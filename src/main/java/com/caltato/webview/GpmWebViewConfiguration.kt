/*
 * Holds the settings for a web view screen as one Serializable value that can be created only
 * through the nested Builder, because the primary constructor is private. A caller makes a
 * Builder, which starts from fixed defaults, and chains setter calls that each return that same
 * Builder. It then calls build(), which passes every stored field positionally into a new
 * configuration. All properties are var, so the built object stays mutable after build().
 */
package com.caltato.webview

import android.graphics.Color
import java.io.Serializable

/**
 * As a data class, its equality, hashCode and toString cover all 25 constructor properties,
 * including the nullable strings and the list.
 */
data class GpmWebViewConfiguration private constructor(
    var style: GpmWebViewStyle,
    var orientation: Int,
    var isClearCookie: Boolean,
    var isClearCache: Boolean,
    var backgroundColor: Int,
    var isNavigationBarVisible: Boolean,
    var title: String?,
    var isBackButtonVisible: Boolean,
    var isForwardButtonVisible: Boolean,
    var navigationBarColor: Int,
    var supportMultipleWindows: Boolean,
    var userAgentString: String?,
    var addJavascript: String?,
    var hasPosition: Boolean,
    var positionX: Int,
    var positionY: Int,
    var hasSize: Boolean,
    var sizeWidth: Int,
    var sizeHeight: Int,
    var hasMargins: Boolean,
    var marginsLeft: Int,
    var marginsTop: Int,
    var marginsRight: Int,
    var marginsBottom: Int,
    var schemeCommandList: List<String>?
): Serializable {

    /**
     * Each Builder keeps its own value for every setting, so one instance can call build()
     * repeatedly, and each call yields a separate configuration from the values set so far.
     */
    class Builder {
        /**
         * Defaults apply to anything never set: fullscreen style, navigation bar and back button
         * shown, forward button hidden, no cookie or cache clearing, and no position, size or
         * margins.
         */
        private var style: GpmWebViewStyle = GpmWebViewStyle.FULLSCREEN
        private var orientation = 0
        private var isClearCookie = false
        private var isClearCache = false
        private var backgroundColor: Int = Color.WHITE
        private var isNavigationBarVisible: Boolean = true
        private var title: String? = null
        private var isBackButtonVisible: Boolean = true
        private var isForwardButtonVisible = false
        /**
         * Color.parseColor turns the six-digit hex string into an opaque ARGB Int, and it runs
         * each time a Builder is created.
         */
        private var navigationBarColor: Int = Color.parseColor("#4B96E6")
        private var supportMultipleWindows = false
        private var userAgentString: String? = null
        private var addJavascript: String? = null
        /**
         * Each has flag is stored apart from its values: calling positionX(10) alone leaves
         * hasPosition false. The same holds for hasSize and hasMargins, so callers set the flag
         * next to the numbers.
         */
        private var hasPosition = false
        private var positionX = 0
        private var positionY = 0
        private var hasSize = false
        private var sizeWidth = 0
        private var sizeHeight = 0
        private var hasMargins = false
        private var marginsLeft = 0
        private var marginsTop = 0
        private var marginsRight = 0
        private var marginsBottom = 0
        private var schemeCommandList: List<String>? = null

        /**
         * Every setter uses apply, so it stores the argument and returns this same Builder, which
         * lets calls chain as Builder().style(s).title(t).build().
         */
        fun style(style: GpmWebViewStyle) = apply { this.style = style }

        fun orientation(orientation: Int) = apply { this.orientation = orientation }

        fun isClearCookie(isClearCookie: Boolean) = apply { this.isClearCookie = isClearCookie }

        fun isClearCache(isClearCache: Boolean) = apply { this.isClearCache = isClearCache }

        fun backgroundColor(backgroundColor: Int) = apply { this.backgroundColor = backgroundColor }

        fun isNavigationBarVisible(isNavigationBarVisible: Boolean) = apply { this.isNavigationBarVisible = isNavigationBarVisible }

        /**
         * Passing null puts the value back to the same unset state as the default.
         */
        fun title(title: String?) = apply { this.title = title }

        fun isBackButtonVisible(isBackButtonVisible: Boolean) = apply { this.isBackButtonVisible = isBackButtonVisible }

        fun isForwardButtonVisible(isForwardButtonVisible: Boolean) = apply { this.isForwardButtonVisible = isForwardButtonVisible }

        fun navigationBarColor(navigationBarColor: Int) = apply { this.navigationBarColor = navigationBarColor }

        fun supportMultipleWindows(supportMultipleWindows: Boolean) = apply { this.supportMultipleWindows = supportMultipleWindows }

        fun userAgentString(userAgentString: String?) = apply { this.userAgentString = userAgentString }

        fun addJavascript(addJavascript: String?) = apply { this.addJavascript = addJavascript }

        fun hasPosition(hasPosition: Boolean) = apply { this.hasPosition = hasPosition }

        fun positionX(positionX: Int) = apply { this.positionX = positionX }

        fun positionY(positionY: Int) = apply { this.positionY = positionY }

        fun hasSize(hasSize: Boolean) = apply { this.hasSize = hasSize }

        fun sizeWidth(sizeWidth: Int) = apply { this.sizeWidth = sizeWidth }

        fun sizeHeight(sizeHeight: Int) = apply { this.sizeHeight = sizeHeight }

        fun hasMargins(hasMargins: Boolean) = apply { this.hasMargins = hasMargins }

        fun marginsLeft(marginsLeft: Int) = apply { this.marginsLeft = marginsLeft }

        fun marginsTop(marginsTop: Int) = apply { this.marginsTop = marginsTop }

        fun marginsRight(marginsRight: Int) = apply { this.marginsRight = marginsRight }

        fun marginsBottom(marginsBottom: Int) = apply { this.marginsBottom = marginsBottom }

        /**
         * The list reference is stored as given and is not copied.
         */
        fun schemeCommandList(schemeCommandList: List<String>?) = apply { this.schemeCommandList = schemeCommandList }

        /**
         * Arguments are positional and must follow the constructor's parameter order. Neighbouring
         * values of the same type, such as the four margin Ints or the Boolean flags, would still
         * compile if swapped but would land in the wrong property.
         */
        fun build() = GpmWebViewConfiguration(
            style, orientation, isClearCookie, isClearCache, backgroundColor,
            isNavigationBarVisible, title, isBackButtonVisible, isForwardButtonVisible, navigationBarColor,
            supportMultipleWindows, userAgentString, addJavascript, hasPosition, positionX, positionY, hasSize,
            sizeWidth, sizeHeight, hasMargins, marginsLeft, marginsTop, marginsRight, marginsBottom, schemeCommandList
        )
    }
}
