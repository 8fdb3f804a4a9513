/*
 * Formats a card number field as the user types by grouping digits in fours with spaces, and
 * adjusts the form to the detected card. The fragment lookup runs only when the first six digits
 * change, which is tracked in cardNoPrev. CardValidator's image and type set the CVV length, the
 * field's maximum length and the point where focus moves to the expiry field. Any exception thrown
 * while formatting is swallowed.
 */
package com.bralario.util

import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.bralario.ui.fragment.CardFragment

class CardNumberTxtWatcher(
    private val cardFragment: CardFragment,
    private val edtCard: EditText,
    private val imgCard: ImageView,
    private val edtYearMonth: EditText,
    private val edtCvv: EditText
) : TextWatcher {
    private val space: Char = ' '


    /**
     * Holds at most the first six digits last sent for lookup.
     */
    private var cardNoPrev: String = ""
    private var cardNoCurr: String = ""

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        try {
            var length = s.length
            cardNoCurr = s.toString().trim().replace(" ", "")
            if (cardNoCurr.length >= 6) {
                // Looks up only if no prefix is stored or the first six digits differ, so typing a
                // seventh digit skips the call.
                if (cardNoPrev.equals("", ignoreCase = true) ||
                    !cardNoPrev.equals(cardNoCurr.substring(0, 6), ignoreCase = true)) {
                    cardFragment.findCreditOrDebit(cardNoCurr.substring(0, 6))
                }
                cardNoPrev =s.toString().trim().replace(" ", "")
            } else {
                imgCard.visibility = View.GONE
            }
            if (cardNoPrev.length > 6) {
                cardNoPrev = cardNoPrev.substring(0, 6)
            }


            // Remove stray spaces
            if (length > 0 && length % 5 == 0) {
                // At lengths 5, 10, 15 and so on, the last character sits where a separator
                // belongs, so a space there is trailing: deleting back to "1234 " drops that
                // space.
                val c = s[length - 1]
                if (space == c) {
                    s.delete(length - 1, length)
                    length--
                }
            }


            // Insert char where needed.
            if (length > 0 && length % 5 == 0) {
                val c = s[length - 1]
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(
                        s.toString(),
                        space.toString()
                    ).size <= 5
                ) {
                    // Inserting before the last character turns "12345" into "1234 5", but only
                    // while the text has at most five groups.
                    s.insert(length - 1, space.toString())
                }
            }


            // 25 stays the limit when the field is empty or no card image is found.
            var maxLength = 25
            if (length == 0) {
                imgCard.visibility = View.GONE
            } else {
                val cardImage = CardValidator.getCardImage(s.toString())

                val cardType = CardValidator.getCardType(s.toString())
                val cardName = cardType?.name
                if (cardImage == null) {
                    maxLength = 25
                } else {
                    if (cardName.equals("amex", ignoreCase = true))
                        edtCvv.filters =
                            arrayOf<InputFilter>(InputFilter.LengthFilter(4))
                    else edtCvv.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
                    maxLength = cardImage.cardLength[cardImage.cardLength.size - 1]
                    // Worked example: 16 digits leave remainder 0, so 3 spaces and a limit of 19.
                    // 15 digits give 3 spaces and 18. 19 digits give 4 spaces and 23.
                    val remainder = maxLength % 4
                    val spaceCount = if (remainder == 0) maxLength / 4 - 1
                    else maxLength / 4
                    maxLength += spaceCount
                }

                // Focus moves only when the digit count reaches the longest length, so shorter
                // valid lengths keep focus here.
                if (cardImage != null && cardNoCurr.length >= cardImage.cardLength[cardImage.cardLength.size - 1]) {
                    edtYearMonth.requestFocus()
                }
            }
            edtCard.filters =
                arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
        } catch (e: Exception) {
        }
    }
}
