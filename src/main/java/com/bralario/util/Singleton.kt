package com.bralario.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import com.bralario.core.BralaRioListener
import com.bralario.data.model.OrderData

/**
 * The library's state, kept from BralaRioPay.init until the process ends. The colours are read
 * from orderData each time, so the merchant's branding shows once the checkout has stored it.
 */
class Singleton private constructor(var context: Context) {
    var publicKey: String = ""
    var payListener: BralaRioListener? = null
    var orderData: OrderData? = null
    var screen: String? = null
    var paymentType: String? = null

    val customColor: Int
        get() = parseColor(orderData?.customColor, DEFAULT_CUSTOM_COLOR)

    val textColor: Int
        get() = parseColor(orderData?.textColor, Color.WHITE)

    @Suppress("UNUSED_PARAMETER")
    fun getFontFamily(context: Context): Typeface = orderData?.fontFamily ?: Typeface.DEFAULT

    private fun parseColor(color: String?, default: Int): Int = try {
        Color.parseColor(color.orEmpty().trim())
    } catch (e: Exception) {
        default
    }

    companion object {
        private val DEFAULT_CUSTOM_COLOR = Color.parseColor("#1A73E8")

        @SuppressLint("StaticFieldLeak")
        private var instance: Singleton? = null

        fun getInstance(context: Context): Singleton =
            instance?.apply { this.context = context } ?: Singleton(context).also { instance = it }
    }
}
