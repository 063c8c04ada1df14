/*
 * Passes debug and warning messages straight to android.util.Log under the caller's tag.
 */
package com.caltato.webview.internal

import android.util.Log

internal object Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
