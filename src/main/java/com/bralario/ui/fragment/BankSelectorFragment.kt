/*
 * Shows a bottom sheet that lists the banks in BralaRioActivity.allBanks and narrows that list as
 * the user types, by a case-insensitive substring match on each bank's label. Colours and font are
 * read from BralaRioPay.singleton in onCreate and applied in onCreateView, so onCreate has to run
 * first. Each edit to the search field builds a new BankListAdapter over the filtered list.
 * getSelectedBankDetails closes the sheet and passes the chosen bank's id and name to the parent
 * NetBankingFragment.
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.model.BankListResponse
import com.bralario.databinding.FragmentBankSelectorBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.adapter.BankListAdapter
import com.bralario.util.Helper.toast
import java.util.Locale

/**
 * Shown by the NetBankingFragment that receives the chosen bank, as its child, so that the fragment
 * manager can build it again after a restore.
 */
class BankSelectorFragment : BottomSheetDialogFragment() {
    /**
     * The parent is looked up and cast on every access: requireParentFragment throws if there is
     * no parent, and the cast throws if the parent is not a NetBankingFragment.
     */
    val fragment: NetBankingFragment get() = requireParentFragment() as NetBankingFragment

    /**
     * Inflated on first access and kept for the life of this object, so each onCreateView call
     * returns the same root view.
     */
    val binding: FragmentBankSelectorBinding by lazy {
        FragmentBankSelectorBinding.inflate(layoutInflater)
    }
    lateinit var fontFamily: Typeface
    var customColor: Int = 0
    var textColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.MyBottomSheetDialogTheme
        )
        // BralaRioPay.singleton must be set before this sheet is created; each !! throws if it is
        // null.
        customColor = BralaRioPay.singleton!!.customColor
        textColor = BralaRioPay.singleton!!.textColor
        fontFamily = BralaRioPay.singleton!!.getFontFamily(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Runs before the view is returned and reads fontFamily, which only onCreate sets; the
        // lateinit property would throw if onCreate had not run yet.
        changeViewThemes()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Declared as var because the text watcher below swaps in a new adapter on each edit.
        var adapter = BankListAdapter(this@BankSelectorFragment, BralaRioActivity.allBanks)
        binding.recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.recyclerView.adapter = adapter

        binding.edtBankName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val matchingBanks: ArrayList<BankListResponse.Data.BankCodes.All> = ArrayList()
                // Empty text restores the full list and shows no toast.
                if (s!!.isNotEmpty()) {
                    BralaRioActivity.allBanks.forEach {
                        // Both sides are lowercased with Locale.ROOT, so typing "STATE" matches a
                        // label such as "State Bank".
                        if (it.label.lowercase(Locale.ROOT)
                                .contains(s.toString().lowercase(Locale.ROOT))
                        ) {
                            matchingBanks.add(it)
                        }
                    }
                    // The toast fires on every edit that matches nothing, and the empty list is
                    // still shown below.
                    if (matchingBanks.size == 0) {
                        requireActivity().toast("No Bank Available")
                    }

                } else {
                    matchingBanks.addAll(BralaRioActivity.allBanks)
                }

                // A fresh adapter replaces the old one on each change instead of updating it in
                // place.
                adapter = BankListAdapter(this@BankSelectorFragment, matchingBanks)
                binding.recyclerView.adapter = adapter
            }
        })
    }

    private fun changeViewThemes() {
        binding.txtTitle.setTextColor(customColor)
        binding.txtTitle.setTypeface(fontFamily, Typeface.BOLD)
        binding.edtBankName.setTypeface(fontFamily, Typeface.NORMAL)
    }

    fun getSelectedBankDetails(bankId: String, name: String) {
        // The sheet is dismissed before the parent is called.
        dismiss()
        fragment.getSelectedBankDetails(bankId, name)
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun newInstance(fragment: NetBankingFragment): BankSelectorFragment {
            return BankSelectorFragment()
        }
    }
}
