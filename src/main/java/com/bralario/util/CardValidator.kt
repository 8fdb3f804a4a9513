package com.bralario.util

/**
 * Card schemes by their public prefix and length rules. Numbers may be grouped by spaces.
 */
object CardValidator {

    /**
     * cardLength lists the scheme's valid digit counts in ascending order. Entries are tried in
     * this order, so the narrower prefixes come before the schemes they overlap.
     */
    enum class CardType(private val prefix: Regex, val cardLength: IntArray) {
        VERVE(Regex("^(50609[9]|5061[0-8]|50619[0-8]|6500[0-2]|5078[6-9]|5079[0-6])"), intArrayOf(16, 18, 19)),
        RUPAY(Regex("^(508[5-9]|60(69|7|8)|65(2[1-9]|30)|8[12])"), intArrayOf(16)),
        AMEX(Regex("^3[47]"), intArrayOf(15)),
        VISA(Regex("^4"), intArrayOf(13, 16, 19)),
        MASTERCARD(Regex("^(5[1-5]|222[1-9]|22[3-9]|2[3-6]|27[01]|2720)"), intArrayOf(16)),
        MAESTRO(Regex("^(5018|5020|5038|5893|6304|6759|676[1-3])"), intArrayOf(12, 13, 14, 15, 16, 17, 18, 19)),
        DINERS(Regex("^(30[0-5]|3095|36|3[89])"), intArrayOf(14, 16, 19)),
        JCB(Regex("^35(2[89]|[3-8])"), intArrayOf(16, 17, 18, 19)),
        DISCOVER(Regex("^(6011|64[4-9]|65)"), intArrayOf(16, 17, 18, 19)),
        UNIONPAY(Regex("^62"), intArrayOf(16, 17, 18, 19));

        fun matches(digits: String) = prefix.containsMatchIn(digits)
    }

    fun getCardType(number: String): CardType? {
        val digits = number.replace(" ", "")
        return if (digits.isEmpty()) null else CardType.values().firstOrNull { it.matches(digits) }
    }

    fun getCardImage(number: String): CardType? = getCardType(number)
}
