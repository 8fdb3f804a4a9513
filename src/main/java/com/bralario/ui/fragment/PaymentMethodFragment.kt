/*
 * Shows the payment modes held in BralaRioActivity.paymentMethods and sends the user to the screen
 * for the chosen mode. selectPaymentMethod stores the mode in the singleton's paymentType and then
 * navigates: "upi" goes to the UPI screen, "nb" goes to net banking, and any other mode goes to
 * the card screen. International-card orders skip the choice and are sent to the card screen with
 * paymentType "cc".
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.model.PaymentModes
import com.bralario.databinding.FragmentPaymentMethodBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.adapter.PaymentModesAdapter

class PaymentMethodFragment : BaseFragment() {
    private val binding by lazy { FragmentPaymentMethodBinding.inflate(layoutInflater) }
    lateinit var adapter: PaymentModesAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        changeViewThemes()
        // Records the current screen name on the shared payment object; the assertion throws if it
        // is not set up.
        BralaRioPay.singleton!!.screen = "PaymentMethods"
        return binding.root
    }

    private fun changeViewThemes() {
        binding.titleTxt.setTextColor(customColor)
        binding.titleTxt.setTypeface(fontFamily, Typeface.BOLD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // International card orders go straight to the card screen
        if (BralaRioActivity.orderResponse?.payment_modes?.international_cards == true) {
            BralaRioPay.singleton?.paymentType = "cc"
            // The steps after this call still run, so the adapter is set up even when this
            // redirect happens.
            Navigation.findNavController(binding.root).navigate(R.id.paymentMethodCardFragment)
        }

        adapter = PaymentModesAdapter(this, BralaRioActivity.paymentMethods)

        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext(),
            RecyclerView.VERTICAL, false)
        binding.recyclerView.adapter = adapter
    }

    internal fun selectPaymentMethod(method: PaymentModes) {
        // paymentType is set before the branch, so every destination is reached with it already
        // updated.
        BralaRioPay.singleton!!.paymentType = method.mode
        when (method.mode) {
            "upi" -> {
                Navigation.findNavController(binding.root).navigate(R.id.paymentMethodUpiFragment)
            }
            "nb" -> {
                Navigation.findNavController(binding.root).navigate(R.id.paymentMethodNetBankingFragment)
            }
            else -> {
                Navigation.findNavController(binding.root).navigate(R.id.paymentMethodCardFragment)
            }
        }
    }
}
