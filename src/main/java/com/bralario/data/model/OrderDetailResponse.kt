/*
 * Models an order-detail response as nested data classes. An outer envelope with a success flag
 * and a message wraps optional data, which holds one order. The order holds its customer, its
 * merchant and a set of true/false payment-mode flags.
 */
package com.bralario.data.model

/**
 * data is nullable, so callers must check it before reading the order. success and message are
 * declared non-null.
 */
data class OrderDetailResponse(
    val data: Data?,
    val message: String,
    val success: Boolean
) {
    data class Data(
        val order: Order
    ) {
        /**
         * amount, customer and trans_id may be null; the other order fields are declared non-null.
         */
        data class Order(
            val amount: Double?,
            val currency: String,
            val customer: Customer?,
            val merchant: Merchant,
            val mode: String,
            val order_id: String,
            val trans_id: String?,
            val payment_modes: PaymentModes,
            val public_key: String,
            val source: String,
            val status: String
        ) {
            data class Customer(
                val email: String?,
                val name: String?,
                val phone: Phone
            ) {
                data class Phone(
                    val country_code: String,
                    val national_number: String?
                )
            }

            data class Merchant(
                val id: String,
                val name: String
            )

            /**
             * international_cards is the only var, so it alone can be reassigned after
             * construction.
             */
            data class PaymentModes(
                val credit_card: Boolean,
                val debit_card: Boolean,
                var international_cards: Boolean,
                val net_banking: Boolean,
                val upi: Boolean
            )
        }
    }
}
