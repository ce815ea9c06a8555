/*
 * Converts an HTML string to Spanned, using legacy mode on API 24 and above and the older
 * one-argument call below that.
 */
package com.ixmeno.wifimapandreviews.ui

import android.os.Build
import android.text.Html
import android.text.Spanned

fun String.toSpanned(): Spanned {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(this)
    }
}
