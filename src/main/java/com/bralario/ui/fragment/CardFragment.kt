/*
 * Collects card number, expiry, CVV and holder name, checks them on the device, and passes a
 * nested payment map to the hosting BralaRioActivity's makePayment. Card lookups go through the
 * activity-scoped BralaRioViewModel via findCreditOrDebit, and the observer in addObservers stores
 * isValid, cardType and cardBrand and shows a brand image. Submit reads those fields, so the
 * credit/debit check passes only after a successful lookup has set cardType. Order and customer
 * data are read from the static BralaRioActivity.orderResponse and BralaRioPay.singleton.
 */
package com.bralario.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.api.Resource
import com.bralario.databinding.FragmentCardBinding
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.viewmodel.BralaRioViewModel
import com.bralario.util.CardNumberTxtWatcher
import com.bralario.util.CvvTextWatcher
import com.bralario.util.Helper.hideKeyboard
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.setSafeOnClickListener
import com.bralario.util.Helper.toast
import com.bralario.util.MonthYearTxtWatcher
import java.util.Calendar
import java.util.Locale

class CardFragment : BaseFragment() {
    /**
     * Inflated once per fragment instance, so every onCreateView returns the same root view.
     */
    val binding by lazy { FragmentCardBinding.inflate(layoutInflater) }
    /**
     * Scoped to the activity, so cardDetailResponse is shared with other fragments of that
     * activity; onDestroy replaces it for that reason.
     */
    private val viewModel: BralaRioViewModel by lazy {
        ViewModelProvider(requireActivity())[BralaRioViewModel::class.java]
    }
    /**
     * These three hold the last successful lookup; cardType stays empty until one arrives, which
     * makes the cc/dc submit checks fail.
     */
    var isValid: Boolean = false
    var cardType = ""
    var cardBrand = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        changeViewThemes()
        // Only an explicit true hides the button; a null order or null payment_modes leaves it
        // visible.
        binding.backBtn.visibility = if (BralaRioActivity.orderResponse?.payment_modes?.international_cards == true) View.GONE else View.VISIBLE
        BralaRioPay.singleton?.screen = "Card"
        return binding.root
    }

    private fun changeViewThemes() = binding.run {
        // A paymentType of "cc" in any case gives the credit title; any other value, null
        // included, gives the debit title.
        titleTxt.text =
            if (BralaRioPay.singleton?.paymentType.equals("cc", true)) getString(R.string.credit_card) else getString(R.string.debit_card)
        titleTxt.setTextColor(customColor)
        titleTxt.setTypeface(fontFamily, Typeface.BOLD)
        backBtn.setColorFilter(customColor)
        txtNumber.setTypeface(fontFamily, Typeface.NORMAL)
        edtNumber.setTypeface(fontFamily, Typeface.NORMAL)
        txtExpiry.setTypeface(fontFamily, Typeface.NORMAL)
        edtExpiry.setTypeface(fontFamily, Typeface.NORMAL)
        txtCvv.setTypeface(fontFamily, Typeface.NORMAL)
        edtCvv.setTypeface(fontFamily, Typeface.NORMAL)
        edtName.setTypeface(fontFamily, Typeface.NORMAL)
        submitBtn.setBackgroundColor(customColor)
        submitBtn.setTextColor(textColor)
        submitBtn.setTypeface(fontFamily, Typeface.BOLD)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            // Stays hidden until a lookup reports a non-empty brand.
            imgCard.visibility = View.GONE
            backBtn.setSafeOnClickListener {
                it.hideKeyboard()
                // Goes through the dispatcher so it behaves like the system back action.
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            // Each watcher gets the fields after its own in form order: number to expiry and CVV,
            // expiry to CVV, CVV to name.
            edtNumber.addTextChangedListener(CardNumberTxtWatcher(this@CardFragment, edtNumber, imgCard, edtExpiry, edtCvv))
            edtExpiry.addTextChangedListener(MonthYearTxtWatcher(edtCvv))
            edtCvv.addTextChangedListener(CvvTextWatcher(edtCvv, edtName))
            submitBtn.setSafeOnClickListener {
                it.hideKeyboard()
                // Removes all whitespace, so "4111 1111 1111 1111" becomes "4111111111111111".
                val cardNo = edtNumber.text.trim().replace(Regex("\\s"), "")
                if (cardNo.isEmpty()) {
                    requireActivity().toast(R.string.enter_number)
                } else if (edtExpiry.text.trim().length < 5 || !isValidExp(edtExpiry.text.trim().toString())) {
                    requireActivity().toast(R.string.error_expiry)
                } else if (edtCvv.text.trim().length < 3) {
                    requireActivity().toast(R.string.error_cvv)
                } else if (edtName.text.trim().isEmpty()) {
                    requireActivity().toast(R.string.enter_name)
                } else if (BralaRioPay.singleton?.paymentType.equals("cc", true) && !cardType.equals("CREDIT", true)) {
                    requireActivity().toast(R.string.error_credit_card)
                } else if (BralaRioPay.singleton?.paymentType.equals("dc", true) && !cardType.equals("DEBIT", true)) {
                    requireActivity().toast(R.string.error_debit_card)
                } else {
                    // Validation has guaranteed a "/" with two or more characters on each side, so
                    // both indices exist; "08/27" sends month "08" and year "27" as strings.
                    with(edtExpiry.text.toString().removeNulls().split("/")) {
                        val cardExpiryMonth = this[0]
                        val cardExpiryYear = this[1]
                        // BralaRioPay.singleton, orderResponse, its amount and paymentType must be
                        // non-null here, or the !! operators throw.
                        val postData = mapOf(
                            "name" to BralaRioPay.singleton!!.orderData?.customer?.name.removeNulls(),
                            "email" to BralaRioPay.singleton!!.orderData?.customer?.email.removeNulls(),
                            "phone" to BralaRioPay.singleton!!.orderData?.customer?.phoneObj?.mobNumber.removeNulls(),
                            "amount" to BralaRioActivity.orderResponse!!.amount!!,
                            "merchant_id" to BralaRioActivity.orderResponse!!.merchant.id.removeNulls(),
                            "pay_mode_id" to BralaRioPay.singleton?.paymentType!!,
                            "card" to mapOf(
                                "number" to cardNo.removeNulls(),
                                "cvv" to edtCvv.text.trim().toString().removeNulls(),
                                "holder_name" to edtName.text.trim().toString().removeNulls(),
                                "scheme" to cardBrand,
                                "expiry" to mapOf(
                                    "year" to cardExpiryYear,
                                    "month" to cardExpiryMonth
                                )
                            )
                        )
                        (requireActivity() as BralaRioActivity).makePayment(postData)
                    }
                }
            }
        }
        // Runs after the view exists, since the observer needs viewLifecycleOwner.
        addObservers()
    }

    private fun addObservers() = viewModel.run {
        // The observer is tied to this fragment's view, so it goes when the view is destroyed.
        cardDetailResponse.observe(viewLifecycleOwner) {
            // Only SUCCESS changes state; loading and error results leave the earlier cardType,
            // cardBrand and image untouched.
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    val response = it.data
                    // Null data counts as invalid, and an invalid card keeps the previous type and
                    // brand rather than clearing them.
                    isValid = response?.valid ?: false
                    if (isValid) {
                        // Prepaid cards are treated as credit cards
                        cardType = if (response?.isPrepaid == true) "CREDIT" else response?.cardType.removeNulls()
                        updateCardBrand(response?.cardBrand.removeNulls())
                    }
                }
                Resource.Status.LOADING -> {}
                Resource.Status.ERROR -> {}
                else -> {}
            }
        }
    }

    /**
     * Matches uppercase substrings and the first listed brand wins, so "MasterCard" shows the
     * master image; a non-empty unknown brand shows the dummy image, and an empty brand hides the
     * view.
     */
    private fun updateCardBrand(cardBrand: String) = binding.run {
        this@CardFragment.cardBrand = cardBrand
        imgCard.visibility = if (cardBrand.removeNulls().isNotEmpty()) View.VISIBLE else View.GONE
        when {
            cardBrand.uppercase(Locale.ROOT).contains("VISA") -> imgCard.setImageResource(R.drawable.ippo_visa_card)
            cardBrand.uppercase(Locale.ROOT).contains("RUPAY") -> imgCard.setImageResource(R.drawable.ippo_rupay_card)
            cardBrand.uppercase(Locale.ROOT).contains("MASTER") -> imgCard.setImageResource(R.drawable.ippo_master_card)
            cardBrand.uppercase(Locale.ROOT).contains("VERVE") -> imgCard.setImageResource(R.drawable.ippo_verve_card)
            cardBrand.uppercase(Locale.ROOT).contains("MAESTRO") -> imgCard.setImageResource(R.drawable.ippo_maestro_card)
            cardBrand.uppercase(Locale.ROOT).contains("DINERS") -> imgCard.setImageResource(R.drawable.ippo_diners_card)
            cardBrand.uppercase(Locale.ROOT).contains("JCB") -> imgCard.setImageResource(R.drawable.ippo_jcb_card)
            cardBrand.uppercase(Locale.ROOT).contains("UNION") -> imgCard.setImageResource(R.drawable.ippo_union_card)
            cardBrand.uppercase(Locale.ROOT).contains("DISCOVER") -> imgCard.setImageResource(R.drawable.ippo_discover_card)
            cardBrand.uppercase(Locale.ROOT).contains("AMERICAN EXPRESS") -> imgCard.setImageResource(R.drawable.ippo_amex_card)
            else -> imgCard.setImageResource(R.drawable.ippo_dummy)
        }
    }

    /**
     * The result is not used here; it arrives through the cardDetailResponse observer.
     */
    fun findCreditOrDebit(number: String) = viewModel.getCardDetail(number)

    // Expects "MM/YY"; valid when the month is 1..12 and not before the current month
    private fun isValidExp(data: String): Boolean {
        try {
            if (!data.contains("/"))
                return false
            val expiry = data.split("/".toRegex())
            val mValue = expiry[0].trim()
            val yValue = expiry[1].trim()
            // Both parts need two or more characters, so "8/27" fails.
            if (mValue.length < 2 || yValue.length < 2)
                return false
            // Non-numeric parts make toInt throw, which the catch turns into false.
            val cMonth = mValue.toInt()
            if (cMonth !in 1..12)
                return false
            val cYear = yValue.toInt()
            val cal: Calendar = Calendar.getInstance()
            val month = cal.get(Calendar.MONTH) + 1
            // Compares two-digit years, so 2025 becomes 25.
            val year = cal.get(Calendar.YEAR) % 100
            // In the current year the card must not end before this month: in June 2025, "05/25"
            // fails and "06/25" passes.
            if (year == cYear) {
                if (month > cMonth)
                    return false
            } else if (year >= cYear)
                return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Swapping in a fresh LiveData keeps the next fragment instance from getting this card's
        // last lookup replayed.
        viewModel.cardDetailResponse = MutableLiveData()
    }
}
