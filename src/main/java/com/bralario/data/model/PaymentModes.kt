/*
 * Holds one payment mode's title, description, mode string and drawable id.
 */
package com.bralario.data.model

data class PaymentModes(
    val title: String,
    val description: String,
    val mode: String,
    val drawableId: Int
)
