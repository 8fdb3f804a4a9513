/*
 * Lists all banks from a bank list response as text rows in the configured font. Tapping a row
 * hides the keyboard and passes that bank's value and label to
 * BankSelectorFragment.getSelectedBankDetails.
 */
package com.bralario.ui.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralario.core.BralaRioPay
import com.bralario.data.model.BankListResponse
import com.bralario.databinding.CustomBankListBinding
import com.bralario.ui.fragment.BankSelectorFragment
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.setSafeOnClickListener

class BankListAdapter(
    private val fragment: BankSelectorFragment,
    val data: ArrayList<BankListResponse.Data.BankCodes.All>
) :  RecyclerView.Adapter<BankListAdapter.ViewHolder>() {

    class ViewHolder(val binding: CustomBankListBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * Uses the fragment's context for inflation, and passes false so RecyclerView attaches the
         * row.
         */
        val binding = CustomBankListBinding.inflate(LayoutInflater.from(fragment.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Looked up on every bind; throws if BralaRioPay.singleton is unset.
        val font = BralaRioPay.singleton!!.getFontFamily(fragment.requireContext())
        holder.binding.apply {
            txtBank.text = data[position].label
            txtBank.setTypeface(font, Typeface.NORMAL)

            root.setSafeOnClickListener {
                it.hideKeyboard()
                // Reads value and label from data when the tap happens, at the position captured
                // during binding.
                fragment.getSelectedBankDetails(data[position].value, data[position].label)
            }
        }
    }

    override fun getItemCount() = data.size
}
