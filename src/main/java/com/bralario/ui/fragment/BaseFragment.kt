package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bralario.core.BralaRioPay

/**
 * Loads theme colour, text colour and font from BralaRioPay.singleton in onCreate, so subclasses
 * can use them from onCreateView on.
 */
open class BaseFragment: Fragment() {

    lateinit var fontFamily: Typeface
    var customColor: Int = 0
    var textColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        customColor = BralaRioPay.singleton!!.customColor
        textColor = BralaRioPay.singleton!!.textColor
        fontFamily = BralaRioPay.singleton!!.getFontFamily(requireContext())
    }
}
