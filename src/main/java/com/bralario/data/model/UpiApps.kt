/*
 * Pairs an installed app's display name and package name with its icon.
 */
package com.bralario.data.model

import android.graphics.drawable.Drawable

data class UpiApps(
    val appName: String,
    val packageName: String ,
    val appIcon: Drawable
)
