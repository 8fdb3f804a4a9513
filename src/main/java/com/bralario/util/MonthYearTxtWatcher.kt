package com.bralario.util

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText

class MonthYearTxtWatcher(private val edtCvv: EditText) : TextWatcher {
    private val slash = '/'

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // remove the "/" char.
        try {
            val length = s!!.length
            val lastChar = s[length - 1]
            if (length > 0 && length % 3 == 0 && slash == lastChar)
                s.delete(length - 1, length)
            // Insert char where needed.
            if (length > 0 && length % 3 == 0 && Character.isDigit(lastChar)) {
                // Only if its a digit where there should be a "/" and if its a numeric character.
                val parts: Array<String> = TextUtils.split(s.toString(), slash.toString())
                // check to stop from going over
                if (parts.size <= 1) s.insert(length - 1, slash.toString())
            }
            if (length == 5) edtCvv.requestFocus()
        } catch (e: Exception) {
        }
    }
}
