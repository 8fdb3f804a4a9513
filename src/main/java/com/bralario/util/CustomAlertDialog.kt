/*
 * Builds and shows a styled alert dialog through chained setters that store the title, message,
 * button labels, listeners and cancelability. show() inflates the binding layout, applies those
 * values with the shared color and font from BralaRioPay.singleton, and wraps the layout in a
 * platform AlertDialog. Listeners receive this wrapper, so they must call dismiss() themselves,
 * because a click alone does not close the dialog.
 */
package com.bralario.util

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.bralario.core.BralaRioPay
import com.bralario.databinding.CustomAlertDialogBinding
import com.bralario.util.Helper.setSafeOnClickListener

internal class CustomAlertDialog(val context: Activity) {

    /**
     * Null until show() runs; each show() call builds a new AlertDialog and overwrites this
     * reference.
     */
    var dialog: AlertDialog? = null
    private var cancelable: Boolean = true
    private var title = ""
    private var message = ""
    /**
     * An empty label, the default, hides the matching button in show(), so a button appears only
     * after its setter gets non-empty text.
     */
    private var btn1 = ""
    private var pBtnClick: OnDialogClickListener? = null
    private var btn2 = ""
    private var nBtnClick: OnDialogClickListener? = null

    fun setCancelable(cancelable: Boolean):CustomAlertDialog {
        this.cancelable = cancelable
        return this
    }

    fun setTitle(title: String): CustomAlertDialog {
        this.title = title; return this
    }

    fun setMessage(message: String): CustomAlertDialog {
        this.message = message; return this
    }

    fun setPositiveButton(
        btn1: String, pBtnClick: OnDialogClickListener
    ): CustomAlertDialog {
        this.btn1 = btn1; this.pBtnClick = pBtnClick; return this
    }

    fun setNegativeButton(
        btn2: String, nBtnClick: OnDialogClickListener
    ): CustomAlertDialog {
        this.btn2 = btn2; this.nBtnClick = nBtnClick; return this
    }

    fun show() {
        val layout: CustomAlertDialogBinding = CustomAlertDialogBinding.inflate(context.layoutInflater)
        layout.titleTxt.apply {
            // Empty strings collapse the view with GONE, so an unset title or message takes no
            // space.
            visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
            text = title
            // BralaRioPay.singleton must be set before show() is called, or every !! here throws.
            setTextColor(BralaRioPay.singleton!!.customColor)
            typeface = BralaRioPay.singleton!!.getFontFamily(context)
        }
        layout.messageTxt.apply {
            visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
            text = message
            typeface = BralaRioPay.singleton!!.getFontFamily(context)
        }
        layout.positiveBtn.apply {
            visibility = if (btn1.isEmpty()) View.GONE else View.VISIBLE
            text = btn1
            setSafeOnClickListener {
                // Passes this wrapper rather than the AlertDialog, so the listener can call
                // dismiss() on it.
                pBtnClick?.onClick(this, this@CustomAlertDialog)
            }
            setTextColor(BralaRioPay.singleton!!.customColor)
            typeface = BralaRioPay.singleton!!.getFontFamily(context)
        }
        layout.negativeBtn.apply {
            visibility = if (btn2.isEmpty()) View.GONE else View.VISIBLE
            text = btn2
            setSafeOnClickListener {
                nBtnClick?.onClick(this, this@CustomAlertDialog)
            }
            // The negative button gets only the font, so its text color stays whatever the layout
            // defines.
            typeface = BralaRioPay.singleton!!.getFontFamily(context)
        }
        dialog = AlertDialog.Builder(context).create()
        // A transparent window background lets the inflated layout supply the visible frame of the
        // dialog.
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.setView(layout.root)
        dialog!!.setCancelable(cancelable)
        dialog!!.show()
    }

    fun dismiss() {
        // Does nothing if show() was never called.
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    internal interface OnDialogClickListener {
        fun onClick(v: View?, dialog: CustomAlertDialog)
    }



}
