/*
 * Shows each PaymentModes entry as a row with its icon, title and description, tinting the icon,
 * title and arrow with the BralaRioPay singleton's custom color and setting its font. A tap hides
 * the keyboard and hands that entry to the fragment's selectPaymentMethod. Rows also scale in when
 * bound, but only the first time each new, higher position appears, which lastPosition tracks
 * across binds.
 */
package com.bralario.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bralario.core.BralaRioPay
import com.bralario.data.model.PaymentModes
import com.bralario.databinding.CustomPaymentMethodsBinding
import com.bralario.ui.fragment.PaymentMethodFragment
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.setSafeOnClickListener

class PaymentModesAdapter(
    private val fragment: PaymentMethodFragment, val data: ArrayList<PaymentModes>
) : RecyclerView.Adapter<PaymentModesAdapter.ViewHolder>() {
    class ViewHolder(val binding: CustomPaymentMethodsBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Starts at -1 so position 0 animates on its first bind; it only ever grows, so rows scrolled
     * back into view are not animated again.
     */
    private var lastPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(CustomPaymentMethodsBinding.inflate(LayoutInflater.from(fragment.context), parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Binding needs BralaRioPay.singleton to be set, or this throws.
        val customThemeColor = BralaRioPay.singleton!!.customColor
        val font = BralaRioPay.singleton!!.getFontFamily(fragment.requireContext())

        holder.binding.apply {
            // Glide is tied to the fragment, so loads follow the fragment's lifecycle.
            Glide.with(fragment).load(data[position].drawableId).into(modeImg)
            modeImg.setColorFilter(customThemeColor)

            titleTxt.apply {
                text = data[position].title
                setTextColor(customThemeColor)
                setTypeface(font, Typeface.BOLD)
            }

            descriptionTxt.apply {
                text = data[position].description
                setTypeface(font, Typeface.NORMAL)
            }
            arrowBtn.setColorFilter(customThemeColor)

            // The click captures the position as it was at bind time and passes the matching entry
            // to the fragment.
            baseLayout.setSafeOnClickListener {
                it.hideKeyboard()
                fragment.selectPaymentMethod(data[position])
            }
        }

        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Example: after positions 0 to 5 are first bound, lastPosition is 5, so rebinding
        // position 2 when scrolling up skips the animation and position 6 runs it.
        if (position > lastPosition) {
            // Width grows from 0 to full and height from 0.1 to full, pivoting on the row's left
            // edge (x 0.0 of itself) and its vertical middle (y 0.5).
            val animation = ScaleAnimation(
                0.0f, 1f, 0.1f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            animation.duration = 501
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }
}
