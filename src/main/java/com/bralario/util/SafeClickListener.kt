package com.bralario.util

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on and ignores any further click within interval milliseconds of it, so a double
 * tap cannot post a payment twice.
 */
class SafeClickListener(
    private val interval: Long = 1000L,
    private val onSafeClick: (View) -> Unit
) : View.OnClickListener {

    private var lastClickTime = -interval

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < interval) return
        lastClickTime = now
        onSafeClick(v)
    }
}
