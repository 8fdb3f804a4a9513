/*
 * Carries an app's name, package and icon, plus a mutable isSelected flag.
 */
package com.bralario.data.model

import android.graphics.drawable.Drawable

class UpiLists(val appName: String, val packageName: String, val appIcon: Drawable, var isSelected: Boolean)
