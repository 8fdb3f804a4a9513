/*
 * Shows the order summary screen. It themes the header, amount and customer views with
 * customColor, textColor and fontFamily, then fills in the merchant name, amount and customer
 * details. Order and merchant data come from static fields on BralaRioActivity, while the customer
 * and the edit flag come from the BralaRioPay singleton. Theming runs in onCreateView, before the
 * root is returned, and text, visibility and click handlers are set in onViewCreated.
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.os.Bundle
import androidx.navigation.Navigation
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.databinding.FragmentHomeBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.setSafeOnClickListener

class HomeFragment : BaseFragment() {

    /**
     * Created on first access in changeViewThemes and then reused, so the root returned from
     * onCreateView is the same themed instance.
     */
    private val binding by lazy { FragmentHomeBinding.inflate(layoutInflater) }
    /**
     * Read once when the fragment is constructed, so later changes to the singleton's order data
     * are not picked up; null if either the singleton or the order data is absent.
     */
    private val customer = BralaRioPay.singleton?.orderData?.customer

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        changeViewThemes()
        return binding.root
    }

    /**
     * Headline texts are bold and detail texts are normal weight, while the dividers take the text
     * color.
     */
    private fun changeViewThemes() {
        binding.baseLayout.setBackgroundColor(customColor)
        binding.toolbar.base.setBackgroundColor(customColor)
        binding.toolbar.backBtn.setColorFilter(textColor)
        binding.toolbar.titleTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.BOLD)
        }
        binding.merchantNameTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.BOLD)
        }
        binding.amountTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.BOLD)
        }
        binding.totalPayableTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.NORMAL)
        }
        binding.editBtn.run {
            setTextColor(textColor)
            // compoundDrawables holds null for each side without a drawable, hence the safe call.
            compoundDrawables.forEach { it?.setTint(textColor) }
        }
        binding.div.setBackgroundColor(textColor)
        binding.cusNameTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.NORMAL)
        }
        binding.mobileTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.NORMAL)
        }
        binding.div1.setBackgroundColor(textColor)
        binding.emailTxt.run {
            setTextColor(textColor)
            setTypeface(fontFamily, Typeface.NORMAL)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.merchantNameTxt.text =
            BralaRioActivity.orderResponse?.merchant?.name.removeNulls()
        // Currency matches "INR" case-insensitively, so "inr" with 250 shows "₹ 250", while "USD"
        // shows "USD 250". When the amount is null the layout's text stays.
        BralaRioActivity.orderResponse?.amount?.let { amt ->
            binding.amountTxt.text =
                if (BralaRioActivity.orderResponse?.currency.removeNulls().equals("INR", true)) {
                    "₹ $amt"
                } else {
                    "${BralaRioActivity.orderResponse?.currency.removeNulls()} $amt"
                }
        }

        // With no customer, the three fields keep their layout text.
        if (customer != null) {
            binding.run {
                cusNameTxt.text = customer.name.removeNulls()
                mobileTxt.text = customer.phoneObj?.mobNumber.removeNulls()
                emailTxt.text = customer.email.removeNulls()
            }
        }
        // A null flag counts as not editable and hides the button.
        binding.editBtn.visibility =
            if (BralaRioPay.singleton?.orderData?.isCustomerEditable == true) View.VISIBLE else View.GONE
        binding.poweredBottom.visibility =
            if (BralaRioActivity.merchantResponse?.settings?.is_bralario_branding == true) View.VISIBLE else View.GONE
        // The cast throws if the host activity is not a BralaRioActivity.
        binding.toolbar.backBtn.setSafeOnClickListener {
            (requireActivity() as BralaRioActivity).handlePressBack()
        }
        binding.editBtn.setSafeOnClickListener {
            Navigation.findNavController(it).navigate(R.id.homeToCustomer)
        }
    }
}
