/*
 * Holds a parsed bank list reply as nested data classes: the success flag and message wrap Data,
 * whose BankCodes carries a full list of banks and a shorter top list.
 */
package com.bralario.data.model

data class BankListResponse(
    val `data`: Data,
    val message: String,
    val success: Boolean
) {
    data class Data(
        val bank_codes: BankCodes
    ) {
        data class BankCodes(
            val all: List<All>,
            val top: List<Top>
        ) {
            /**
             * Property names match the response keys exactly, underscores included, because none
             * of them has a serialized-name override.
             */
            data class All(
                val __v: Int,
                val _id: String,
                val atom: String,
                val cashfree: String,
                val createdAt: String,
                val iconUrl: String,
                val label: String,
                val lyra: String,
                val paytm: String,
                val updatedAt: String,
                val value: String
            )

            /**
             * Unlike All, Top has isSelected as its only var, so a selection can be toggled in
             * place after parsing.
             */
            data class Top(
                val atom: String,
                val cashfree: String,
                val iconUrl: String,
                val label: String,
                val paytm: String,
                val value: String,
                var isSelected: Boolean
            )
        }
    }
}
