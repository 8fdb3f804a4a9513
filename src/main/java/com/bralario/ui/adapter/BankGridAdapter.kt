/*
 * Shows the top banks from a bank list response as grid cells, each with a Glide-loaded logo, a
 * label in the configured font and a coloured underline that appears only on the selected entry.
 * Taps hide the keyboard and report the cell's position to NetBankingFragment.selectGridBank.
 */
package com.bralario.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bralario.core.BralaRioPay
import com.bralario.data.model.BankListResponse
import com.bralario.databinding.CustomBankGridBinding
import com.bralario.ui.fragment.NetBankingFragment
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.setSafeOnClickListener

class BankGridAdapter(
    private val fragment: NetBankingFragment,
    val data: ArrayList<BankListResponse.Data.BankCodes.Top>
) : RecyclerView.Adapter<BankGridAdapter.ViewHolder>() {

    class ViewHolder(val binding: CustomBankGridBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Inflates with attachToRoot false because RecyclerView attaches the row view itself.
         */
        val binding = CustomBankGridBinding.inflate(LayoutInflater.from(fragment.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Throws if BralaRioPay.singleton has not been set before binding.
        val color = BralaRioPay.singleton!!.customColor
        val font = BralaRioPay.singleton!!.getFontFamily(fragment.requireContext())
        holder.binding.apply {
            // Binding Glide to the fragment ties the image request to the fragment's lifecycle.
            Glide.with(fragment).load(data[position].iconUrl).into(imgLogo)

            txtName.text = data[position].label
            txtName.setTypeface(font, Typeface.NORMAL)

            btmLine.setBackgroundColor(color)
            // INVISIBLE rather than GONE keeps the line's space, so selecting a cell does not
            // change its height.
            btmLine.visibility = if (data[position].isSelected) View.VISIBLE else View.INVISIBLE

            baseLayout.setSafeOnClickListener {
                it.hideKeyboard()
                // Hands back the index captured when this cell was bound, not the item itself.
                fragment.selectGridBank(position)
            }
        }
    }

    override fun getItemCount() = data.size
}
