/*
 * Runs a payment checkout in one screen. On start it requests order details, then merchant
 * details, and then a bank list if both sides enable net banking; each arrives through view-model
 * LiveData observed here, and only the last of these picks the first navigation screen and hides
 * the loader. A payment request returns either a UPI intent, which opens a UPI app through the
 * activity-result launcher, or redirect data, which is loaded into the web view; the page then
 * reports the outcome through the JavaScript bridge. Outcomes reach the host through the
 * singleton's payListener by way of a stored runnable that runs only while the activity is
 * resumed. Companion fields hold the order, merchant, payment modes and bank lists so that other
 * screens can read them.
 */
package com.bralario.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.bralario.R
import com.bralario.core.BralaRioPay.Companion.singleton
import com.bralario.data.api.Resource
import com.bralario.data.model.MerchantDetailResponse
import com.bralario.data.model.OrderData
import com.bralario.data.model.OrderDetailResponse
import com.bralario.data.model.PaymentModes
import com.bralario.data.model.BankListResponse
import com.bralario.databinding.ActivityBralaRioBinding
import com.bralario.ui.viewmodel.BralaRioViewModel
import com.bralario.util.CustomAlertDialog
import com.bralario.util.Helper.changeColor
import com.bralario.util.Helper.removeNulls
import com.bralario.util.Helper.setSafeOnClickListener
import com.bralario.util.Helper.toast
import org.json.JSONObject
import java.util.Locale

class BralaRioActivity : AppCompatActivity() {
    /**
     * Inflated on first use, which is the setContentView call in onCreate, so every later access
     * reuses the same views.
     */
    private val binding: ActivityBralaRioBinding by lazy { ActivityBralaRioBinding.inflate(layoutInflater) }
    /**
     * Scoped to this activity through ViewModelProvider, so its LiveData outlives configuration
     * changes.
     */
    private val viewModel by lazy { ViewModelProvider(this)[BralaRioViewModel::class.java] }
    /**
     * Set by changeViewThemes, which runs from onCreate before anything reads it.
     */
    lateinit var fontFamily: Typeface
    /**
     * Copied from the singleton each time changeViewThemes runs, and used for the progress bar and
     * the status bar.
     */
    var customColor: Int = 0

    /**
     * Registered as a field initialiser because registerForActivityResult must be called before
     * the activity starts. Any result without data, or with a code other than OK or 11, is passed
     * on as "nothing", which the parser treats as a cancellation.
     */
    private val upiLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.data != null && (result.resultCode == RESULT_OK || result.resultCode == 11)) {
                // If the "response" extra is absent, toString on the null gives the text "null";
                // it has no '=', so it is also read as a cancellation.
                val status = result.data!!.getStringExtra("response").toString()
                upiPaymentDataOperation(arrayListOf(status))
            } else {
                upiPaymentDataOperation(arrayListOf("nothing"))
            }
        }
    /**
     * These are static, so fragments reach the nav host and the loaded data through the class.
     * Each run of this activity overwrites them in onCreate or in the observers.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        var navHostFragment: NavHostFragment? = null
        internal var orderResponse: OrderDetailResponse.Data.Order? = null
        internal var merchantResponse: MerchantDetailResponse.Data.Merchant? = null
        /**
         * Rebuilt in place by the merchant observer, so code holding this list sees the current
         * modes.
         */
        internal val paymentMethods: ArrayList<PaymentModes> = arrayListOf()
        /**
         * The first entry is marked selected when the bank list loads.
         */
        internal val topBanks: ArrayList<BankListResponse.Data.BankCodes.Top> = arrayListOf()
        internal val allBanks: ArrayList<BankListResponse.Data.BankCodes.All> = arrayListOf()
        /**
         * Set by loadWebView and consumed by the next onPageFinished, which drops the history of
         * the generated redirect page.
         */
        var clearHistory = false
        var merchantId: String? = null
        /**
         * Counts page starts since the last loadWebView; the loader is hidden from the second
         * start onward.
         */
        var count = 0
    }

    /**
     * Set only by the two-argument makePayment, and used as the target package of the UPI intent.
     */
    private var selectedPackageName = ""

    /** Whether the web view shows the gateway's own page, the only pages the bridge answers. */
    @Volatile var onGatewayPage = true
    /**
     * Assigned from the singleton in addObservers; reading it before onPostCreate throws.
     */
    lateinit var orderData: OrderData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        // Looked up after setContentView so that the fragment declared in the layout already
        // exists.
        navHostFragment =
            supportFragmentManager.findFragmentById(binding.navTab.id) as NavHostFragment
        changeViewThemes()
        // Used only when the test panel is shown for a test-mode order; each button posts the
        // chosen status to the test API.
        binding.btnTestSuccess.setSafeOnClickListener { testUpdateStatus("success") }
        binding.btnTestFailure.setSafeOnClickListener { testUpdateStatus("failure") }
    }

    /**
     * update the theme with the configured color and font
     */

    private fun changeViewThemes() {
        // Called in onCreate and again when setup finishes, reading the singleton's values afresh
        // each time.
        customColor = singleton!!.customColor
        fontFamily = singleton!!.getFontFamily(this)
        binding.progressBar.changeColor(customColor)
        binding.progressTxt1.setTypeface(fontFamily, Typeface.BOLD)
        binding.progressTxt2.typeface = fontFamily
        // The status bar colour only takes effect when the window draws system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = customColor
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The observers are attached before the web view is configured; the first request is sent
        // at the end of addObservers.
        addObservers()
        binding.webView.setWebSettings()
    }

    @Suppress("DEPRECATION")
    private fun addObservers() {
        // Throws if the checkout was opened without order data in the singleton.
        orderData = singleton!!.orderData!!
        viewModel.orderDetailResponse.observe(this) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    showProgress()
                }

                Resource.Status.SUCCESS -> {
                    if (response.data?.data?.order != null) {
                        // A paid order ends the flow with a failure callback carrying its
                        // transaction id, before anything is stored.
                        if (response.data?.data?.order?.status.equals(
                                "paid",
                                true
                            )
                        ) {
                            sendErrorResponse(
                                "Already Paid",
                                response.data.data.order.trans_id.removeNulls()
                            )
                            return@observe
                        }
                        orderResponse = response.data?.data?.order
                        // The merchant id is what the next request in the chain needs.
                        merchantId = orderResponse!!.merchant.id
                        // Customer details from the order fill in only when the caller supplied
                        // none, so caller data takes precedence.
                        if (orderData.customer == null && orderResponse!!.customer != null) {
                            val phoneObj = OrderData.PhoneObj()
                            phoneObj.mobNumber = orderResponse!!.customer?.phone?.national_number
                            phoneObj.countryCode = orderResponse!!.customer?.phone?.country_code
                            val customer = OrderData.Customer()
                            customer.name = orderResponse!!.customer?.name
                            customer.email = orderResponse!!.customer?.email
                            customer.phoneObj = phoneObj

                            orderData.customer = customer

                            // Written back so that other screens reading the singleton see the
                            // filled customer.
                            singleton!!.orderData = orderData
                        }
                        // Requested only after orderResponse is stored, because the merchant
                        // observer checks each mode against the order's modes.
                        viewModel.getMerchantDetail(merchantId.removeNulls())
                    } else {
                        sendErrorResponse("Order Data is Null: So Cancelling Payment", "")
                    }
                }
                // Any other status, such as an error, reports its message; a null message arrives
                // as the text "null".
                Resource.Status.NO_INTERNET -> sendErrorResponse(
                    getString(R.string.error_no_internet),
                    ""
                )
                else -> sendErrorResponse(response.message.toString(), "")
            }
        }
        viewModel.merchantDetailResponse.observe(this) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    showProgress()
                }

                Resource.Status.SUCCESS -> {
                    if (response.data?.data?.merchant != null) {
                        merchantResponse = response.data.data.merchant

                        // Branding overrides the order's colours only for the values the merchant
                        // actually sets.
                        if (merchantResponse?.settings?.branding != null) {
                            if (merchantResponse?.settings?.branding?.text_color != null) {
                                orderData.textColor =
                                    merchantResponse?.settings?.branding?.text_color!!.removeNulls()
                            }
                            if (merchantResponse?.settings?.branding?.theme_color != null) {
                                orderData.customColor =
                                    merchantResponse?.settings?.branding?.theme_color!!.removeNulls()
                            }
                        }
                        singleton!!.orderData = orderData
                        // Cleared first so that a repeated success does not duplicate entries.
                        paymentMethods.clear()
                        // A mode is listed only when both the merchant and the order enable it, in
                        // the fixed order cc, dc, nb, upi. For example, a merchant with cc and upi
                        // and an order with only upi gives a list holding just UPI.
                        if (merchantResponse?.payment_modes?.credit_card == true && orderResponse?.payment_modes?.credit_card == true) {
                            paymentMethods.add(PaymentModes
                                    (getString(R.string.credit_card),
                                    getString(R.string.card_desc),
                                    "cc",
                                    R.drawable.ippo_credit_card_icn
                                ))
                        }
                        if (merchantResponse?.payment_modes?.debit_card == true && orderResponse?.payment_modes?.debit_card == true) {
                            paymentMethods.add(PaymentModes
                                    (getString(R.string.debit_card),
                                    getString(R.string.card_desc),
                                    "dc",
                                    R.drawable.ippo_debit_card_pay_icn
                                ))
                        }
                        if (merchantResponse?.payment_modes?.net_banking == true && orderResponse?.payment_modes?.net_banking == true) {
                            paymentMethods.add(PaymentModes
                                    (getString(R.string.net_banking),
                                    getString(R.string.net_banking_desc),
                                    "nb",
                                    R.drawable.ippo_inet_banking_icn
                                ))
                            // The bank list observer finishes the setup for this case, so the
                            // steps below are skipped.
                            viewModel.getBankList()
                        }
                        if (merchantResponse?.payment_modes?.upi == true && orderResponse?.payment_modes?.upi == true) {
                            paymentMethods.add(PaymentModes
                                    (getString(R.string.upi),
                                    getString(R.string.upi_desc),
                                    "upi",
                                    R.drawable.ippo_upi_pay_icn
                                ))
                        }
                        // with net banking the bank list observer finishes the setup
                        if (merchantResponse?.payment_modes?.net_banking == true && orderResponse?.payment_modes?.net_banking == true) {
                            return@observe
                        }
                        // Without net banking the setup ends here: reapply the theme, choose the
                        // first screen, then hide the loader.
                        changeViewThemes()
                        processCustomerData()
                        hideProgress()
                    } else {
                        sendErrorResponse("Order Data is Null: So Cancelling Payment", "")
                    }
                }
                Resource.Status.NO_INTERNET -> sendErrorResponse(
                    getString(R.string.error_no_internet),
                    ""
                )
                else -> sendErrorResponse(response.message.toString(), "")
            }
        }
        viewModel.bankListResponse.observe(this) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    showProgress()
                }

                Resource.Status.SUCCESS -> {
                    // When success is not true the bank lists keep their previous contents, but
                    // the setup still completes below.
                    if (response?.data?.success == true) {
                        allBanks.clear()
                        allBanks.addAll(response.data.data.bank_codes.all)
                        topBanks.clear()
                        for (i in 0..<response.data.data.bank_codes.top.size) {
                            val banks = response.data.data.bank_codes.top[i]
                            // Only index 0 is preselected; for example, with three top banks only
                            // the first is marked.
                            banks.isSelected = i == 0
                            topBanks.add(banks)
                        }
                    }
                    changeViewThemes()
                    processCustomerData()
                    hideProgress()
                }
                Resource.Status.NO_INTERNET -> sendErrorResponse(
                    getString(R.string.error_no_internet),
                    ""
                )
                else -> sendErrorResponse(response.message.toString(), "")
            }
        }
        viewModel.makePaymentResponse.observe(this) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    showProgress()
                }
                Resource.Status.SUCCESS -> {
                    try {
                        if (response.data != null) {
                            val payProcess =
                                response.data.getJSONObject("data")
                                    .getJSONObject("pay_process")
                            // The redirect data is loaded into the web view for every action,
                            // including the intent action.
                            loadWebView(payProcess.getJSONObject("redirect_data"))
                            // For "intent", data.upi_intent is opened as a view intent in the
                            // chosen UPI app, and the result returns to upiLauncher. Other actions
                            // only show a loading toast while the web page proceeds.
                            if (payProcess.getString("action").equals("intent", true)) {
                                val redirectData = payProcess.getJSONObject("redirect_data")
                                val upiData = redirectData.getJSONObject("data")
                                val upiUri = upiData.getString("upi_intent")
                                val upiIntent = Intent()
                                upiIntent.action = Intent.ACTION_VIEW
                                upiIntent.setPackage(selectedPackageName)
                                upiIntent.data = Uri.parse(upiUri)
                                upiLauncher.launch(upiIntent)
                            } else {
                                toast(R.string.loadingtxt)
                            }
                            hideProgress()
                        } else {
                            hideProgress()
                            sendErrorResponse("error", "")
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        sendErrorResponse("error", "")
                    }
                }
                Resource.Status.NO_INTERNET -> sendErrorResponse(
                    getString(R.string.error_no_internet),
                    ""
                )
                else -> sendErrorResponse(response.message.toString(), "")
            }
        }
        // Starts the chain: order, then merchant, then optionally banks.
        viewModel.getOrderDetail(orderData.orderId.removeNulls(), singleton!!.publicKey)
        // Attaches the test-status observer used by the test panel buttons.
        initializeTestApi()
    }

    /**
     * Reads only data[0], splitting it into '&' pairs and then on '='. For example,
     * "txnId=9&Status=FAILURE" yields status "failure" and hides the web view, and "nothing" has
     * no '=' and counts as a cancellation. On success the web view stays shown so the gateway page
     * can report the result.
     */
    private fun upiPaymentDataOperation(data: ArrayList<String>) {
        var paymentCancel = ""
        var status = ""
        for (item in data[0].split("&")) {
            val equalStr = item.split("=")
            // Any part without '=' marks a cancellation, even when other parts hold pairs.
            if (equalStr.size >= 2) {
                if (equalStr[0].lowercase(Locale.getDefault()) == "status") {
                    status = equalStr[1].lowercase(Locale.getDefault())
                }
            } else {
                paymentCancel = "Payment cancelled by user."
            }
        }
        // This only hides the web view; no outcome is sent to the listener from here.
        if (status != "success" && ("Payment cancelled by user." == paymentCancel || status.contains("failure"))) {
            hideWebView()
        }
    }

    /**
     * Any missing customer field among name, email, phone object, number or country code sends the
     * user to the customer screen first.
     */
    private fun processCustomerData() {
        if (orderData.customer == null || orderData.customer?.name == null
            || orderData.customer?.email == null
            || orderData.customer?.phoneObj == null
            || orderData.customer?.phoneObj?.mobNumber == null
            || orderData.customer?.phoneObj?.countryCode == null
        ) {
            showCustomer()
        } else {
            showHome()
        }
    }

    /**
     * function for redirect to Home Fragment
     */
    private fun showHome() {
        // Replacing the controller's graph makes the chosen destination the start screen of a new
        // graph.
        navHostFragment?.let { navHost ->
            val inflater = navHost.navController.navInflater
            val graph = inflater.inflate(R.navigation.base_nav)
            graph.setStartDestination(R.id.homeFragment)
            navHost.navController.graph = graph
        }
    }

    /**
     * function for redirect to Customer Fragment
     */
    private fun showCustomer() {
        navHostFragment?.let { navHost ->
            val inflater = navHost.navController.navInflater
            val graph = inflater.inflate(R.navigation.base_nav)
            graph.setStartDestination(R.id.customerFragment)
            navHost.navController.graph = graph
        }
    }

    /**
     * function for show Progress Loader
     */
    private fun showProgress() {
        // The loader and the navigation area are never visible together.
        binding.loadingLayout.visibility = View.VISIBLE
        binding.navTab.visibility = View.GONE
    }

    /**
     * function for hide Progress Loader
     */
    private fun hideProgress() {
        // The navigation area reappears 1000 ms after this call.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.loadingLayout.visibility = View.GONE
            binding.navTab.visibility = View.VISIBLE
        }, 1000)
    }

    /**
     * Routes the system back action through the activity's own rules.
     */
    override fun onBackPressed() {
        handlePressBack()
    }

    /**
     * The pending result callback; it is kept until the activity is resumed.
     */
    var runnable: Runnable? = null
    internal fun handlePressBack() {
        // Throws if the nav host was not found.
        val count = navHostFragment?.childFragmentManager?.backStackEntryCount!!
        // the test panel and the web view cover the screens, so their own back comes first;
        // an international-card order has only its card screen, so back there asks to cancel
        if (count > 0 && !binding.testLayout.isVisible && !binding.webView.isVisible
            && orderResponse?.payment_modes?.international_cards != true
        ) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            if (binding.testLayout.isVisible) {
                hideTestLayout()
            } else {
                if (binding.webView.isVisible && binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    // A plain back applies only off the payment methods screen, for a
                    // non-international order, with the web view hidden; otherwise the user is
                    // asked to confirm a cancel.
                    if (singleton!!.screen != "PaymentMethods"
                        && orderResponse?.payment_modes?.international_cards != true
                        && binding.webView.visibility != View.VISIBLE
                    ) {
                        onBackPressedDispatcher.onBackPressed()
                    } else {
                        CustomAlertDialog(this).setTitle("Cancel Transaction")
                            .setMessage("Are you sure! Do you want to cancel this transaction? Please Confirm !")
                            .setCancelable(false).setPositiveButton("Yes",
                                object : CustomAlertDialog.OnDialogClickListener {
                                    override fun onClick(v: View?, dialog: CustomAlertDialog) {
                                        dialog.dismiss()
                                        // Yes on the web view discards its page and state and
                                        // returns to the screens; anywhere else it reports a
                                        // cancellation and closes.
                                        if (binding.webView.visibility == View.VISIBLE) {
                                            binding.webView.apply {
                                                stopLoading()
                                                clearHistory()
                                                clearCache(true)
                                                clearFormData()
                                            }
                                            hideWebView()
                                        } else {
                                            singleton!!.payListener?.onTransactionCancelled()
                                            finish()
                                        }
                                    }
                                }).setNegativeButton("No",
                                object : CustomAlertDialog.OnDialogClickListener {
                                    override fun onClick(v: View?, dialog: CustomAlertDialog) {
                                        dialog.dismiss()
                                    }
                                }).show()
                    }
                }
            }
        }
    }

    /**
     * Records the UPI app that the intent must target, then follows the same path.
     */
    fun makePayment(postData: Map<String, Any>, packageName: String) {
        selectedPackageName = packageName
        makePayment(postData)
    }

    fun makePayment(postData: Map<String, Any>) {
        // Test-mode orders show the test panel and do not send postData.
        if (orderResponse?.mode == "test") {
            showTestLayout()
        } else {
            viewModel.makePayment(orderData.orderId.removeNulls(), postData)
        }
    }

    /**
     * The callback runs now if the activity is resumed; otherwise onResume runs it later. In both
     * cases the activity finishes after notifying the host.
     */
    fun sendSuccessResponse(transactionId: String) {
        runnable = Runnable {
            if (singleton!!.payListener != null) {
                singleton?.payListener!!.onTransactionSuccess(transactionId)
            }
            finish()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runnable!!.run()
        }
    }

    /**
     * Same deferral as success, but reports a pending state with its message.
     */
    fun sendPendingResponse(message: String, transactionId: String) {
        runnable = Runnable {
            if (singleton!!.payListener != null) {
                singleton?.payListener!!.onTransactionPending(message, transactionId)
            }
            finish()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runnable!!.run()
        }
    }

    /**
     * Same deferral, used for every failure path in this class.
     */
    fun sendErrorResponse(message: String, transactionId: String) {
        runnable = Runnable {
            if (singleton!!.payListener != null) {
                singleton?.payListener!!.onTransactionFailure(message, transactionId)
            }
            finish()
        }
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            runnable!!.run()
        }
    }

    /**
     * Exposed to page scripts as "Android". Each call is forwarded only while the current page's
     * host is a gateway host, and null arguments go through removeNulls.
     */
    class WebAppInterface(private val ippoAct: BralaRioActivity) {
        /**
         * For Success
         */
        @JavascriptInterface
        fun onPaymentSuccess(transactionID: String?) {
            if (ippoAct.onGatewayPage) ippoAct.sendSuccessResponse(transactionID.removeNulls())
        }

        /**
         * For Pending
         */
        @JavascriptInterface
        fun onPaymentPending(message: String?, transactionId: String?) {
            if (ippoAct.onGatewayPage) ippoAct.sendPendingResponse(message.removeNulls(), transactionId.removeNulls())
        }

        /**
         * For Failure
         */
        @JavascriptInterface
        fun onPaymentFailure(message: String?, transactionId: String?) {
            if (ippoAct.onGatewayPage) ippoAct.sendErrorResponse(message.removeNulls(), transactionId.removeNulls())
        }
    }

    private fun loadWebView(redirectData: JSONObject) {
        // Resets the page counter and arms the one-time history clear for the new redirect.
        count = 0
        clearHistory = true
        binding.webView.apply {
            stopLoading()
            clearHistory()
            clearFormData()
            clearCache(true)
            // The generated HTML is loaded against the gateway's base URL.
            loadDataWithBaseURL(
                "https://pay.checkout.example/order/index.html",
                obtainWebViewData(redirectData),
                "text/html",
                "UTF-8",
                null
            )
        }
        showWebView()
    }

    /**
     * For GET the page shows a loader image and sets window.location to the url. For any other
     * method it builds a hidden form with one input per key of data and submits it with that
     * method and url; for example, {"ref":"7"} becomes one input named ref with the value 7.
     */
    private fun obtainWebViewData(redirectData: JSONObject): String {
        return if (redirectData.getString("method").equals("GET", true)) {
            "<!DOCTYPE html><html><head><style type=\"text/css\">html,body{height:100%;background:none!important;margin: 0;}" +
                    "#bralario_loading{display: table;height:100%;width:100%;}" +
                    ".bralario_loading_img{width:100%;height:100%;display: table-cell;vertical-align: middle;text-align:center" +
                    "}</style></head><body><div id=\"bralario_loading\">\n<div class=\"bralario_loading_img\">\n" +
                    "<img src=\"https://pay.checkout.example/order/static/images/loader.svg\" width=\"100\">\n" +
                    "</div>\n</div>\n<script type='text/javascript'>" +
                    "window.location.href='${redirectData.getString("url")}'" +
                    "</script></body></html>"
        } else {
            "<!DOCTYPE html><html><meta charset='utf-8'>\n" +
                    "<meta name='viewport' content='width=device-width, initial-scale=1.0'><body>" +
                    "<script type='text/javascript'>" +
                    "var form = document.createElement(\"form\");form.setAttribute(\"method\",\"" +
                    "${redirectData.getString("method")}" +
                    "\");form.setAttribute(\"action\", \"" +
                    "${redirectData.getString("url")}" + "\");\n" +
                    "var params =  ${redirectData.getJSONObject("data")}" +
                    ";for (var i in params) {if (params.hasOwnProperty(i)) {var input = document.createElement('input');" +
                    "input.type = 'hidden';\n" +
                    "input.name = i;input.value = params[i];form.appendChild(input);}}" +
                    "document.body.appendChild(form);form.submit();" +
                    "</script></body></html>"
        }
    }

    private fun showWebView() {
        // The web view takes the place of the navigation area while it is shown.
        binding.webView.visibility = View.VISIBLE
        binding.navTab.visibility = View.GONE
    }

    private fun hideWebView() {
        // Brings back the navigation screens that were under the web view.
        binding.webView.visibility = View.GONE
        binding.navTab.visibility = View.VISIBLE
    }

    /**
     * Tracks which host the page is on for the bridge, and manages the loader and the history
     * around each redirect.
     */
    class MyWebViewClient(val activity: BralaRioActivity) : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // a bank's or any other site's page may not report the payment
            activity.onGatewayPage = Uri.parse(url.removeNulls()).host in
                setOf("pay.checkout.example", Uri.parse(activity.viewModel.mainRepository.baseUrl).host)
            // The first start after loadWebView is the generated redirect page, so the loader
            // hides only once a later page begins.
            count++
            if (count > 1) {
                activity.hideProgress()
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // The first finish after loadWebView clears history, so going back cannot return to
            // the generated page.
            if (clearHistory) {
                clearHistory = false
                view?.clearHistory()
                view?.clearFormData()
            }
            super.onPageFinished(view, url)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun WebView.setWebSettings() {
        try {
            val webSettings = settings
            webSettings.allowFileAccess = false
            // JavaScript is needed both for the redirect scripts and for the bridge calls.
            webSettings.javaScriptEnabled = true
            webSettings.loadWithOverviewMode = true
            webSettings.domStorageEnabled = true
            webSettings.databaseEnabled = true
            webSettings.allowContentAccess = true
            webSettings.setSupportMultipleWindows(true)
            webSettings.javaScriptCanOpenWindowsAutomatically = true
            // Must match the name the gateway page calls, "Android", for the WebAppInterface
            // methods.
            addJavascriptInterface(WebAppInterface(this@BralaRioActivity), "Android")
            clearCache(true)
            clearHistory()
            webViewClient = MyWebViewClient(this@BralaRioActivity)
        } catch (e: Exception) {
            // A settings failure is only printed, and the activity continues.
            e.printStackTrace()
        }
    }

    private fun initializeTestApi() {
        // A message containing "Failure" is reported as an error; any other message reports
        // success with the order's transaction id.
        viewModel.testStatusResponse.observe(this) { response ->
            when (response.status) {
                Resource.Status.LOADING -> {
                    showProgress()
                }
                Resource.Status.SUCCESS -> {
                    try {
                        if (response.data != null) {
                            hideProgress()
                            if (!response.data.message.contains("Failure")) {
                                sendSuccessResponse(response.data.data.order.trans_id)
                            } else {
                                sendErrorResponse(response.data.message, "")
                            }
                        } else {
                            hideProgress()
                            sendErrorResponse("error", "")
                        }
                    } catch (e: Exception) {
                        hideProgress()
                        sendErrorResponse("error", "")
                    }
                }
                Resource.Status.NO_INTERNET -> sendErrorResponse(getString(R.string.error_no_internet), "")
                else -> sendErrorResponse(response.message.toString(), "")
            }
        }
    }

    private fun showTestLayout() {
        binding.testLayout.visibility = View.VISIBLE
        binding.navTab.visibility = View.GONE
    }

    private fun hideTestLayout() {
        binding.testLayout.visibility = View.GONE
        binding.navTab.visibility = View.VISIBLE
    }

    /**
     * Sends the order's customer details as query data and a payment mode derived from the
     * singleton's payment type.
     */
    private fun testUpdateStatus(status: String) {
        val name = singleton!!.orderData?.customer?.name
        val email = singleton!!.orderData?.customer?.email
        val phone = singleton!!.orderData?.customer?.phoneObj?.mobNumber
        // Maps cc, dc and nb to their names; anything else, including a missing type, becomes UPI.
        val paymode = singleton?.paymentType.removeNulls().let {
            when (it) {
                "cc" -> "CREDIT_CARD"
                "dc" -> "DEBIT_CARD"
                "nb" -> "NET_BANKING"
                else -> "UPI"
            }
        }
        val queryData = mapOf(
            "name" to name.removeNulls(),
            "email" to email.removeNulls(),
            "phone" to phone.removeNulls(),
            "order_id" to orderData.orderId.removeNulls()
        )
        val postData = mapOf("payment_mode" to paymode)
        viewModel.testUpdateStatus(status, queryData, postData)
    }

    override fun onPause() {
        super.onPause()
        // Clearing here means onResume runs only a result stored while the activity was not
        // resumed.
        runnable = null
    }

    override fun onResume() {
        super.onResume()
        // Delivers a result that arrived while paused, such as one from the UPI app or the bridge.
        if (runnable != null) {
            runnable!!.run()
        }
    }
}
