/*
 * Moves focus from the CVV field to the name field once the typed length reaches the limit set by
 * the CVV field's first input filter.
 */
package com.bralario.util

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText

class CvvTextWatcher(
    private val edtCvv: EditText, private val edtName: EditText
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Move focus to the name field once the CVV reaches its maximum length
        try {
            // With a limit of 3, the third digit gives 3 >= 3 and focus moves; with no filters, or
            // a first filter that is not a LengthFilter, the exception is swallowed and focus
            // stays.
            if (s.length >= (edtCvv.filters[0] as InputFilter.LengthFilter).max) {
                edtName.requestFocus()
            }
        } catch (e: Exception) {
        }
    }

}
