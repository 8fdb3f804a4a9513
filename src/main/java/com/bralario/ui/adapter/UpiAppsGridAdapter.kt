/*
 * Shows a grid of UpiLists apps, each with its icon loaded by Glide and its name in the
 * singleton's font. Under each cell, a line tinted with the custom color is visible only for
 * entries whose isSelected is true. A tap hides the keyboard and gives the cell's index to the
 * fragment's selectUpiApp. Nothing here changes isSelected, so the line only changes when cells
 * are bound again.
 */
package com.bralario.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bralario.core.BralaRioPay
import com.bralario.data.model.UpiLists
import com.bralario.databinding.CustomBankGridBinding
import com.bralario.ui.fragment.UpiFragment
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.setSafeOnClickListener

class UpiAppsGridAdapter(private val fragment: UpiFragment, val data: ArrayList<UpiLists>) : RecyclerView.Adapter<UpiAppsGridAdapter.ViewHolder>() {
    class ViewHolder(val binding: CustomBankGridBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(CustomBankGridBinding.inflate(LayoutInflater.from(fragment.context), parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The lint suppression allows the bind-time position to be captured in the click listener
     * below.
     */
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val customThemeColor = BralaRioPay.singleton!!.customColor
        val font = BralaRioPay.singleton!!.getFontFamily(fragment.requireContext())
        holder.binding.apply {
            Glide.with(fragment).load(data[position].appIcon).into(imgLogo)
            txtName.apply {
                text = data[position].appName
                setTypeface(font, Typeface.NORMAL)
            }
            btmLine.setBackgroundColor(customThemeColor)
            // INVISIBLE rather than GONE keeps the line's space, so selected and unselected cells
            // have the same height.
            btmLine.visibility = if(data[position].isSelected) View.VISIBLE else View.INVISIBLE
            baseLayout.setSafeOnClickListener {
                it.hideKeyboard()
                fragment.selectUpiApp(position)
            }
        }
    }
}
