/*
 * Lets the user choose a bank for net banking, either from a four-column grid of top banks or from
 * a bottom-sheet bank selector, and then submits the payment. The choice is held in two places
 * that must agree: selectedBankId, and the isSelected flags on the shared
 * BralaRioActivity.topBanks list that the grid adapter reads. selectGridBank and
 * getSelectedBankDetails are the public entry points that change the choice, and each keeps the
 * grid and the text field from both showing a selection. On submit, a form map is built from the
 * order's customer and amount and passed to BralaRioActivity.makePayment.
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.databinding.FragmentNetBankingBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.adapter.BankGridAdapter
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.toast
import com.bralario.util.Helper.setSafeOnClickListener

class NetBankingFragment : BaseFragment() {
    /**
     * Inflated on first use, which is changeViewThemes in onCreateView, so the views are themed
     * before the same root is returned.
     */
    private val binding by lazy { FragmentNetBankingBinding.inflate(layoutInflater) }
    lateinit var adapter: BankGridAdapter
    /**
     * Bank code sent as nb_code; an empty value means no bank is chosen and makes submit stop with
     * an error toast.
     */
    var selectedBankId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        changeViewThemes()

        // The non-null assertion throws if the payment singleton has not been set up before this
        // screen opens.
        BralaRioPay.singleton!!.screen = "NetBanking"
        return binding.root
    }

    private fun changeViewThemes() {
        binding.titleTxt.setTextColor(customColor)
        binding.titleTxt.setTypeface(fontFamily, Typeface.BOLD)

        binding.backBtn.setColorFilter(customColor)

        binding.txtBank.setTypeface(fontFamily, Typeface.NORMAL)

        binding.edtBank.setTypeface(fontFamily, Typeface.NORMAL)

        binding.submitBtn.setBackgroundColor(customColor)
        binding.submitBtn.setTextColor(textColor)
        binding.submitBtn.setTypeface(fontFamily, Typeface.BOLD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is given the shared list itself, so the isSelected flags set below are seen
        // by it without passing new data.
        adapter = BankGridAdapter(this, BralaRioActivity.topBanks)

        binding.backBtn.setSafeOnClickListener {
            it.hideKeyboard()
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        binding.bankRecyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
        // topBanks lives on BralaRioActivity and outlives this fragment, so selection flags left
        // from an earlier visit are cleared before the first bank is preselected.
        for (i in 0 until BralaRioActivity.topBanks.size) {
            BralaRioActivity.topBanks[i].isSelected = false
        }
        // Preselect the first top bank
        if (BralaRioActivity.topBanks.size > 0) {
            BralaRioActivity.topBanks[0].isSelected = true
            selectedBankId = BralaRioActivity.topBanks[0].value
        }
        binding.bankRecyclerView.adapter = adapter

        binding.edtBank.setSafeOnClickListener {
            it.hideKeyboard()
            // Opens the bank selector as a child dialog tagged "bank_list"; the text field and its
            // surrounding layout both open the same selector.
            val bottomDialog = BankSelectorFragment.newInstance(this)
            bottomDialog.show(childFragmentManager, "bank_list")
        }

        binding.bankSelectorLayout.setSafeOnClickListener {
            it.hideKeyboard()
            val bottomDialog = BankSelectorFragment.newInstance(this)
            bottomDialog.show(childFragmentManager, "bank_list")
        }

        binding.submitBtn.setSafeOnClickListener { v ->
            v.hideKeyboard()


            // After onViewCreated this is empty only when topBanks was empty and no bank has been
            // picked from the selector yet.
            if (selectedBankId.isEmpty()) {
                requireActivity().toast(R.string.error_select_bank)
                return@setSafeOnClickListener
            }

            // Customer may be null here; each field goes through removeNulls before it is put in
            // the form.
            val customer = BralaRioPay.singleton!!.orderData?.customer

            val postData = mapOf(
                "name" to customer?.name.removeNulls(),
                "email" to customer?.email.removeNulls(),
                "phone" to customer?.phoneObj?.mobNumber.removeNulls(),
                "amount" to BralaRioActivity.orderResponse!!.amount!!,
                "pay_mode_id" to "nb",
                "nb_code" to selectedBankId.removeNulls()
            )

            (requireActivity() as BralaRioActivity).makePayment(postData)
        }
    }

    /**
     * Grid path: for position 2 of five banks the flags become false, false, true, false, false,
     * and the text field is cleared.
     */
    fun selectGridBank(position: Int) {
        selectedBankId = BralaRioActivity.topBanks[position].value
        binding.edtBank.setText("")
        for (i in 0 until BralaRioActivity.topBanks.size) {
            BralaRioActivity.topBanks[i].isSelected = i == position
        }
        // All items are redrawn, because the tile that lost its selection is not tracked
        // separately.
        adapter.notifyItemRangeChanged(0, BralaRioActivity.topBanks.size)
    }

    /**
     * Selector path: the text field shows the chosen name and every grid tile is deselected, so
     * only the text field marks the choice.
     */
    fun getSelectedBankDetails(bankId: String, name: String) {
        selectedBankId = bankId
        binding.edtBank.setText(name)
        for (i in 0 until BralaRioActivity.topBanks.size) {
            BralaRioActivity.topBanks[i].isSelected = false
        }
        adapter.notifyItemRangeChanged(0, BralaRioActivity.topBanks.size)
    }
}
