/*
 * Shows a form for the customer's name, email and mobile number, prefilled from the order's
 * customer and styled with the theme values that BaseFragment loads. Submit checks the fields in a
 * fixed order and shows a toast for the first one that fails. When all pass, it writes the values
 * back to the same customer object and stores it on BralaRioPay.singleton's orderData. It then
 * leaves by going back if the nav host has back-stack entries, or by navigating to home if it has
 * none.
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.model.OrderData
import com.bralario.databinding.FragmentCustomerBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.isValidEmail
import com.bralario.util.Helper.isValidName
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.setSafeOnClickListener
import com.bralario.util.Helper.toast

class CustomerFragment : BaseFragment() {

    private val binding: FragmentCustomerBinding by lazy {
        FragmentCustomerBinding.inflate(layoutInflater)
    }

    /**
     * Read once when the fragment object is built, or a new customer when the order has none. If
     * orderData is replaced afterwards, this still refers to the earlier customer.
     */
    private val customer: OrderData.Customer = BralaRioPay.singleton?.orderData?.customer ?: OrderData.Customer()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        changeViewThemes()
        return binding.root
    }

    private fun changeViewThemes() {
        binding.toolbar.base.setBackgroundColor(customColor)
        binding.toolbar.backBtn.setColorFilter(textColor)
        binding.toolbar.titleTxt.setTextColor(textColor)
        binding.toolbar.titleTxt.setTypeface(fontFamily, Typeface.BOLD)
        binding.nameEdt.setTypeface(fontFamily, Typeface.NORMAL)
        binding.emailEdt.setTypeface(fontFamily, Typeface.NORMAL)
        binding.mobileEdt.setTypeface(fontFamily, Typeface.NORMAL)
        binding.submitBtn.setBackgroundColor(customColor)
        binding.submitBtn.setTextColor(textColor)
        binding.submitBtn.setTypeface(fontFamily, Typeface.BOLD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.backBtn.setSafeOnClickListener {
            it.hideKeyboard()
            (requireActivity() as BralaRioActivity).handlePressBack()
        }
        // Prefills the fields from the customer. removeNulls is applied to each value before it is
        // shown, so a new customer's fields start empty.
        binding.nameEdt.setText(customer.name.removeNulls())
        binding.emailEdt.setText(customer.email.removeNulls())
        binding.mobileEdt.setText(customer.phoneObj?.mobNumber.removeNulls())
        binding.submitBtn.setSafeOnClickListener {
            it.hideKeyboard()
            // The checks are chained with else-if, so a bad name hides any email or mobile error
            // until the name passes.
            if (!binding.nameEdt.text.trim().toString().isValidName()) {
                requireActivity().toast(R.string.error_name)
            }else if (!binding.emailEdt.text.trim().toString().isValidEmail()) {
                requireActivity().toast(R.string.error_email)
            }else if (binding.mobileEdt.text.trim().length < 10) {
                requireActivity().toast(R.string.error_number)
            }else{
                customer.name = binding.nameEdt.text.trim().toString()
                customer.email = binding.emailEdt.text.trim().toString()
                // An existing phoneObj is reused, so only mobNumber changes on it; a new PhoneObj
                // is built only when there is none.
                customer.phoneObj = (customer.phoneObj ?: OrderData.PhoneObj()).apply {
                    mobNumber = binding.mobileEdt.text.trim().toString()
                }
                // If singleton or orderData is null, the safe calls skip this assignment and the
                // edits stay only on the local customer.
                BralaRioPay.singleton?.orderData?.customer = customer
                // The !! throws if navHostFragment is null, because the whole chain then yields
                // null.
                val backStackCount = BralaRioActivity.navHostFragment?.childFragmentManager?.backStackEntryCount!!
                // With a non-empty back stack this returns to the previous screen; with an empty
                // one it goes to home through the customerToHomeFragment action.
                if (backStackCount > 0) {
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                } else {
                    Navigation.findNavController(it).navigate(R.id.customerToHomeFragment)
                }
            }
        }
    }
}
