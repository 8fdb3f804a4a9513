/*
 * Shows a three-column grid of the device's UPI apps plus one manual "UPI ID" entry, and keeps
 * exactly one entry selected in upiApps and selectedApp. The adapter is given this fragment, and
 * selectUpiApp moves the selection and shows the UPI ID input only for the manual entry. On
 * submit, the selection picks one of two payment requests for the hosting BralaRioActivity's
 * makePayment. An empty packageName marks the manual entry throughout, so it both triggers VPA
 * validation and chooses the "upi" mode over "upi-intent".
 */
package com.bralario.ui.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.model.UpiLists
import com.bralario.databinding.FragmentUpiBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.adapter.UpiAppsGridAdapter
import com.bralario.util.Helper.getUpiApps
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.isValidUPI
import com.bralario.util.Helper.toast
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.setSafeOnClickListener

class UpiFragment : BaseFragment() {

    /**
     * Inflated on first access, which happens in onCreateView through changeViewThemes, and the
     * same instance is reused afterwards.
     */
    private val binding by lazy { FragmentUpiBinding.inflate(layoutInflater) }
    lateinit var adapter: UpiAppsGridAdapter
    /**
     * Rebuilt in onViewCreated with the installed apps first and the manual entry always last.
     */
    val upiApps: ArrayList<UpiLists> = ArrayList()
    var selectedApp: UpiLists? = null

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is started.
     */
    var resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The result is not handled
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        changeViewThemes()
        // Records the current screen on the shared singleton, and the !! throws if that singleton
        // was never set.
        BralaRioPay.singleton!!.screen = "upi"
        return binding.root
    }

    private fun changeViewThemes(){
        binding.titleTxt.setTextColor(customColor)
        binding.titleTxt.setTypeface(fontFamily, Typeface.BOLD)
        binding.backBtn.setColorFilter(customColor)
        binding.txtUpiId.setTypeface(fontFamily, Typeface.NORMAL)
        binding.edtUpiId.setTypeface(fontFamily, Typeface.NORMAL)
        binding.submitBtn.setBackgroundColor(customColor)
        binding.submitBtn.setTextColor(textColor)
        binding.submitBtn.setTypeface(fontFamily, Typeface.BOLD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first keeps entries from duplicating when the view is recreated and
        // onViewCreated runs again.
        upiApps.clear()
        for (app in requireActivity().getUpiApps()) {
            upiApps.add(UpiLists(app.appName, app.packageName, app.appIcon,false))
        }

        // The empty package name is what later code checks to treat this entry as manual VPA
        // entry.
        upiApps.add(
            UpiLists(
                "UPI ID",
                "",
                resources.getDrawable(R.drawable.ippo_bank_icn,null),
                false
            )
        )

        adapter = UpiAppsGridAdapter(this, upiApps)

        // Select the first entry by default
        upiApps[0].isSelected = true
        selectedApp = upiApps[0]
        // If no UPI app is installed, the list holds only the manual entry, so it is selected and
        // the input is shown. With two apps the size is 3, the first app is selected and the input
        // stays hidden.
        binding.upiLayout.visibility = if (upiApps.size == 1) View.VISIBLE else View.GONE

        binding.appsRecyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.appsRecyclerView.adapter = adapter

        binding.backBtn.setSafeOnClickListener {
            it.hideKeyboard()
            // Going through the dispatcher lets any registered back callbacks run before the
            // default back handling.
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        binding.submitBtn.setSafeOnClickListener {
            it.hideKeyboard()
            if (selectedApp != null) {
                // A VPA is validated only on the manual path; an app entry needs no typed ID.
                if (selectedApp!!.packageName.isEmpty()
                    && !binding.edtUpiId.text.toString().removeNulls().isValidUPI()
                ) {
                    requireActivity().toast(R.string.error_upi_id)
                } else {
                    if (selectedApp!!.packageName.isEmpty()) {
                        // The manual path sends pay_mode_id "upi" with the typed, null-cleaned VPA
                        // and no package name.
                        val postData: Map<String, Any> = mapOf(
                            Pair("name", BralaRioPay.singleton!!.orderData?.customer?.name.removeNulls()),
                            Pair("email", BralaRioPay.singleton!!.orderData?.customer?.email.removeNulls()),
                            Pair("phone",BralaRioPay.singleton!!.orderData?.customer?.phoneObj?.mobNumber.removeNulls()),
                            Pair("amount", BralaRioActivity.orderResponse!!.amount!!),
                            Pair("pay_mode_id", "upi"),
                            Pair("vpa", binding.edtUpiId.text.toString().removeNulls())
                        )
                        (requireActivity() as BralaRioActivity).makePayment(postData)
                    } else {
                        // The app path sends "upi-intent" with a fixed vpa and passes the chosen
                        // app's package to makePayment.
                        val postData: Map<String, Any> = mapOf(
                            Pair("name", BralaRioPay.singleton!!.orderData?.customer?.name.removeNulls()),
                            Pair("email", BralaRioPay.singleton!!.orderData?.customer?.email.removeNulls()),
                            Pair("phone",BralaRioPay.singleton!!.orderData?.customer?.phoneObj?.mobNumber.removeNulls()),
                            Pair("amount", BralaRioActivity.orderResponse!!.amount!!),
                            Pair("pay_mode_id", "upi-intent"),
                            Pair("vpa", "payee@examplebank")
                        )
                        (requireActivity() as BralaRioActivity).makePayment(postData,selectedApp!!.packageName)
                    }
                }
            }
        }
    }

    /**
     * Keeps the selection single by clearing every flag before setting one. A position outside the
     * list throws IndexOutOfBoundsException.
     */
    fun selectUpiApp(position: Int) {
        for (app in upiApps)
            app.isSelected = false

        upiApps[position].isSelected = true
        selectedApp = upiApps[position]

        // The whole range is refreshed because the previously selected position is not tracked.
        adapter.notifyItemRangeChanged(0, upiApps.size)
        binding.upiLayout.visibility = if (selectedApp!!.packageName.isEmpty()) View.VISIBLE else View.GONE
    }
}
