/*
 * Holds a merchant lookup result as nested immutable data classes: a wrapper with success and
 * message, around Data holding one Merchant with business, name, payment modes and optional
 * settings.
 */
package com.bralario.data.model

data class MerchantDetailResponse(
    val data: Data,
    val message: String,
    val success: Boolean
) {
    data class Data(
        val merchant: Merchant
    ) {
        /**
         * Only settings is nullable among these properties, so callers must null-check it before
         * reading branding or the page flags.
         */
        data class Merchant(
            val _id: String,
            val business: Business,
            val image: String,
            val merchant_id: String,
            val name: Name,
            val payment_modes: PaymentModes,
            val settings: Settings?,
            val status: String
        ) {
            data class Business(
                val business_type: BusinessType,
                val gst: String,
                val name: String,
                val website: String
            ) {
                data class BusinessType(
                    val code: String,
                    val name: String
                )
            }

            data class Name(
                val full: String
            )

            /**
             * All five flags are required Booleans with no defaults, so each must be supplied
             * whenever one is built.
             */
            data class PaymentModes(
                val credit_card: Boolean,
                val debit_card: Boolean,
                val net_banking: Boolean,
                val upi: Boolean,
                val upi_intent: Boolean
            )

            data class Settings(
                val branding: Branding?,
                val is_bralario_branding: Boolean,
                val is_terms_page: Boolean
            ) {
                /**
                 * Branding is nullable inside Settings too; its colours are kept as unparsed
                 * strings.
                 */
                data class Branding(
                    val icon: String,
                    val text_color: String,
                    val theme_color: String
                )
            }
        }
    }
}
