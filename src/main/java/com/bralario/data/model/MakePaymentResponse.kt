/*
 * Gson-shaped model of a payment reply. The nested data classes follow the JSON nesting down to
 * the redirect details: URL, method, headers and body.
 */
package com.bralario.data.model

import com.google.gson.annotations.SerializedName
import com.google.gson.JsonObject

data class MakePaymentResponse(
    val `data`: Data,
    val message: String,
    val success: Boolean
) {
    data class Data(
        val pay_process: PayProcess
    ) {
        data class PayProcess(
            val action: String,
            val redirect_data: RedirectData
        ) {
            data class RedirectData(
                val headers: Headers,
                val method: String,
                val data: JsonObject,
                val url: String
            ) {
                data class Headers(
                    @SerializedName("Content-Type")
                    val contentType: String
                )
            }
        }
    }
}
