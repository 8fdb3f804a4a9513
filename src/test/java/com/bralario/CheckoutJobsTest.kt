/*
 * Robolectric tests that drive the checkout screen by screen against the gateway stub, from
 * opening an order, through each payment mode, to the outcome the listener receives. Each test
 * opens an order through CheckoutTestBase with openCheckout or openPaymentMode, then reads the
 * current screen from the navigation host. It acts with tap, type and tapItem, which run the main
 * looper so posted work and the gateway's replies land before the next assert. The stub's recorded
 * payments show what was posted, the WebView shadow shows the page that was loaded, and the shared
 * events list shows what reached the listener, in order.
 */
package com.bralario

import android.app.Activity
import android.content.Intent
import android.text.InputFilter
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralario.core.BralaRioPay
import com.bralario.data.model.OrderData
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.fragment.BankSelectorFragment
import com.bralario.ui.fragment.CardFragment
import com.bralario.ui.fragment.CustomerFragment
import com.bralario.ui.fragment.HomeFragment
import com.bralario.ui.fragment.NetBankingFragment
import com.bralario.ui.fragment.UpiFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CheckoutJobsTest : CheckoutTestBase() {

    private fun BralaRioActivity.webView(): WebView = findViewById(R.id.webView)

    /**
     * The HTML the checkout last handed to loadDataWithBaseURL, as recorded by Robolectric's
     * WebView shadow.
     */
    private fun BralaRioActivity.loadedPage(): String = shadowOf(webView()).lastLoadDataWithBaseURL.data

    /** Back, which must ask "Cancel Transaction", answered with that button. */
    private fun BralaRioActivity.answerCancel(button: Int) {
        // Back must open the dialog at once; its title is checked before the tap, so a different
        // dialog cannot be answered by mistake.
        onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Cancel Transaction", dialog.findViewById<TextView>(R.id.titleTxt).text.toString())
        tap(dialog.findViewById(button))
    }

    /**
     * ORD_GUEST on its own opens the customer form, as the next test shows; giving the order this
     * complete customer lets the checkout go straight to home.
     */
    private fun guest() = OrderData.Customer().apply {
        setName("Ravi Kumar")
        setEmail("ravi@example.com")
        setPhoneObj(OrderData.PhoneObj().apply { setCountryCode("91"); setMobNumber("9123456789") })
    }

    @Test
    fun openCheckoutLoadsOrderAndMerchantBranding() {
        // ORD_LIVE with the default key pk_live_books; the colour, the four top banks, the
        // merchant name, the amount and the customer asserted below all come from the stub's
        // answers, since the order sets none of them.
        val activity = openCheckout(order("ORD_LIVE"))
        waitUntil("home") { activity.screen() is HomeFragment }
        // Singleton.customColor parses orderData.customColor and falls back to its own default
        // only when parsing fails, so this value shows that the merchant's colour was stored.
        assertEquals(0xFFD81B60.toInt(), activity.window.statusBarColor)
        assertEquals(4, BralaRioActivity.topBanks.size)
        assertEquals("Brala Books", activity.view<TextView>(R.id.merchantNameTxt).text.toString())
        assertEquals("₹ 499.0", activity.view<TextView>(R.id.amountTxt).text.toString())
        assertEquals("Asha Rao", activity.view<TextView>(R.id.cusNameTxt).text.toString())
        // This merchant shows both the edit button and the powered-by footer; the next test sees
        // both hidden.
        assertEquals(View.VISIBLE, activity.view<View>(R.id.editBtn).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.poweredBottom).visibility)
    }

    @Test
    fun customerFormValidatesInOrderAndSavesANewCustomer() {
        // The pk_live_travels key makes the stub answer as another merchant, and because this
        // order has no customer, the checkout opens the form first.
        val activity = openCheckout(order("ORD_GUEST"), "pk_live_travels")
        waitUntil("customer form") { activity.screen() is CustomerFragment }
        val submit = activity.view<Button>(R.id.submitBtn)
        // Each triple breaks exactly one field, and the toast is read after each submit, so every
        // field is paired with its own message; the ids in the pairs are ignored by the map and
        // only aid reading.
        val toasts = listOf(
            Triple("Al", "ravi@example.com", "9123456789") to R.string.error_name,
            Triple("Ravi Kumar", "ravi@", "9123456789") to R.string.error_email,
            Triple("Ravi Kumar", "ravi@example.com", "91234") to R.string.error_number
        ).map { (fields, _) ->
            activity.view<EditText>(R.id.nameEdt).setText(fields.first)
            activity.view<EditText>(R.id.emailEdt).setText(fields.second)
            activity.view<EditText>(R.id.mobileEdt).setText(fields.third)
            tap(submit)
            latestToast()
        }
        assertEquals(listOf(R.string.error_name, R.string.error_email, R.string.error_number).map(app::getString), toasts)
        // After the loop the fields still hold the last triple, whose only fault is the five-digit
        // number, so fixing the mobile alone makes the form valid.
        activity.view<EditText>(R.id.mobileEdt).setText("9123456789")
        tap(submit)
        waitUntil("home") { activity.screen() is HomeFragment }
        assertEquals("Ravi Kumar", activity.view<TextView>(R.id.cusNameTxt).text.toString())
        assertEquals("9123456789", activity.view<TextView>(R.id.mobileTxt).text.toString())
        // The saved customer is written into the shared order data, not just shown on screen.
        assertEquals("9123456789", BralaRioPay.singleton!!.orderData!!.customer!!.phoneObj!!.mobNumber)
    }

    @Test
    fun homeListsOnlyModesBothAllowAndOpensThem() {
        // The order's own customColor, #00897B, wins over the merchant's colour, as the status bar
        // assert shows.
        val activity = openCheckout(order("ORD_GUEST") {
            setCustomer(guest()); setCustomerEditable(false); setCustomColor("#00897B")
        }, "pk_live_travels")
        waitUntil("home") { activity.screen() is HomeFragment }
        assertEquals(0xFF00897B.toInt(), activity.window.statusBarColor)
        assertEquals("USD 75.5", activity.view<TextView>(R.id.amountTxt).text.toString())
        // A customer marked not editable hides the edit button.
        assertEquals(View.GONE, activity.view<View>(R.id.editBtn).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.poweredBottom).visibility)
        // Only card ("cc") and UPI remain for this order and merchant, so position 1 of the home
        // list is UPI.
        assertEquals(listOf("cc", "upi"), BralaRioActivity.paymentMethods.map { it.mode })
        activity.view<RecyclerView>(R.id.recyclerView).tapItem(1)
        assertTrue(activity.screen() is UpiFragment)
    }

    @Test
    fun internationalCardOrderGoesStraightToCard() {
        // An international order skips home entirely, so the card screen has no back button and
        // back goes straight to the cancel question.
        val activity = openCheckout(order("ORD_INTL"), "pk_live_travels")
        waitUntil("card") { activity.screen() is CardFragment }
        assertEquals(View.GONE, activity.view<View>(R.id.backBtn).visibility)

        // Declining keeps the card screen and sends nothing to the listener; accepting reports one
        // cancellation and finishes the activity.
        activity.answerCancel(R.id.negativeBtn)
        assertTrue(activity.screen() is CardFragment && events.isEmpty())
        activity.answerCancel(R.id.positiveBtn)
        assertEquals(listOf("cancelled"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cardPaymentGroupsNumberLooksUpBinAndPostsOnce() {
        val activity = openPaymentMode(order("ORD_LIVE"), 0)
        val card = activity.screen() as CardFragment
        // Typing one digit at a time lets the number watcher insert a space after every fourth
        // digit.
        type(card.binding.edtNumber, "5105105105105100")
        assertEquals("5105 1051 0510 5100", card.binding.edtNumber.text.toString())
        // 19 is the 16 digits CardValidator allows a Mastercard, plus the three group spaces.
        assertEquals(19, (card.binding.edtNumber.filters[0] as InputFilter.LengthFilter).max)
        // The card type comes from the stub's BIN lookup, which answers asynchronously, hence the
        // wait.
        waitUntil("BIN lookup") { card.cardType == "CREDIT" }
        assertEquals(View.VISIBLE, card.binding.imgCard.visibility)
        // Four digits typed become month and year, with a slash inserted after the month.
        type(card.binding.edtExpiry, "1230")
        assertEquals("12/30", card.binding.edtExpiry.text.toString())
        card.binding.edtCvv.setText("123")
        card.binding.edtName.setText("Asha Rao")
        settle()
        // The two clicks come at the same clock time with nothing run between them; the payment
        // count below expects only one post to reach the stub.
        card.binding.submitBtn.performClick()
        card.binding.submitBtn.performClick()
        waitUntil("redirect") { activity.webView().visibility == View.VISIBLE }
        assertEquals(1, gateway.payments.size)
        val posted = gateway.payments[0].second
        assertEquals("cc", posted["pay_mode_id"].asString)
        // The posted number carries no spaces, and the scheme agrees with CardValidator, whose
        // MASTERCARD prefix matches the leading 51.
        assertEquals("5105105105105100", posted.getAsJsonObject("card")["number"].asString)
        assertEquals("MASTERCARD", posted.getAsJsonObject("card")["scheme"].asString)
    }

    @Test
    fun netBankingMarksTappedBankSearchesAndPostsChosenCode() {
        // Position 2 of the ORD_LIVE home list is net banking.
        val activity = openPaymentMode(order("ORD_LIVE"), 2)
        val grid = activity.view<RecyclerView>(R.id.bankRecyclerView)
        settle()
        // For each of the four top banks, whether the line under it is shown; a shown line marks
        // the selected bank.
        fun marked() = (0 until 4).map { grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.btmLine).visibility }
        // The first top bank starts selected, and tapping another moves the mark instead of adding
        // a second one.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), marked())
        grid.tapItem(1)
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE), marked())

        // The bank field opens BankSelectorFragment as a child of the current screen, tagged
        // bank_list.
        tap(activity.view(R.id.edtBank))
        val sheet = activity.screen()!!.childFragmentManager.findFragmentByTag("bank_list") as BankSelectorFragment
        sheet.binding.edtBankName.setText("xyz")
        // A search that matches no bank gives a toast.
        assertEquals("No Bank Available", latestToast())
        // The lowercase search still finds Kotak Mahindra Bank as the first row.
        sheet.binding.edtBankName.setText("kotak")
        sheet.binding.recyclerView.tapItem(0)
        assertEquals("Kotak Mahindra Bank", activity.view<EditText>(R.id.edtBank).text.toString())
        // A bank picked from the full list clears the mark from every top bank.
        assertEquals(List(4) { View.INVISIBLE }, marked())

        tap(activity.view(R.id.submitBtn))
        waitUntil("redirect") { activity.webView().visibility == View.VISIBLE }
        // The posted nb_code is the chosen bank's code, and the redirect page sends the browser to
        // the stub's URL for that code.
        assertEquals("KKBK", gateway.payments.single().second["nb_code"].asString)
        assertTrue(activity.loadedPage().contains("window.location.href='${gateway.server.url("/pay/bank/KKBK")}"))
        // a rotation, say, while the bank list is open
        tap(activity.view(R.id.edtBank))
        // Recreating while the sheet is open must rebuild the checkout without finishing it or
        // reporting anything; the new activity is reached through the static navHostFragment.
        activity.recreate()
        settle()
        val restored = BralaRioActivity.navHostFragment!!.requireActivity()
        assertTrue(restored !== activity && !restored.isFinishing && events.isEmpty())
    }

    @Test
    fun upiIdIsValidatedAndPostedAsUpi() {
        // The app must be installed before the UPI screen builds its list.
        installUpiApp()
        val activity = openPaymentMode(order("ORD_LIVE"), 3)
        val upi = activity.screen() as UpiFragment
        // The list holds each installed UPI app, followed by a "UPI ID" entry for typing an
        // address.
        assertEquals(listOf("Example UPI", "UPI ID"), upi.upiApps.map { it.appName })
        // The address field stays hidden until that entry is tapped.
        assertEquals(View.GONE, activity.view<View>(R.id.upiLayout).visibility)
        activity.view<RecyclerView>(R.id.appsRecyclerView).tapItem(1)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.upiLayout).visibility)
        // "asha" fails the UPI check and is not posted, since single() below expects exactly one
        // payment.
        activity.view<EditText>(R.id.edtUpiId).setText("asha")
        tap(activity.view(R.id.submitBtn))
        assertEquals(app.getString(R.string.error_upi_id), latestToast())
        activity.view<EditText>(R.id.edtUpiId).setText("asha.rao@okbank")
        tap(activity.view(R.id.submitBtn))
        waitUntil("redirect") { activity.webView().visibility == View.VISIBLE }
        val posted = gateway.payments.single().second
        // A typed address posts as pay_mode_id "upi", with the address as vpa.
        assertEquals("upi" to "asha.rao@okbank", posted["pay_mode_id"].asString to posted["vpa"].asString)
    }

    @Test
    fun upiAppIsLaunchedWithTheIntentUriAndItsReplyParsed() {
        installUpiApp()
        val activity = openPaymentMode(order("ORD_LIVE"), 3)
        // Submitting with the list as it opened picks the installed app; the checkout posts
        // "upi-intent" and then starts that app for a result.
        tap(activity.view(R.id.submitBtn))
        waitUntil("UPI app") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals("upi-intent", gateway.payments.single().second["pay_mode_id"].asString)
        val launched = shadowOf(activity).nextStartedActivityForResult.intent
        // The intent names the app's package, and its URI carries the stub's payee and the amount
        // with two decimals, so 499.0 becomes 499.00.
        assertEquals("com.example.upiapp", launched.`package`)
        assertTrue(launched.dataString!!.startsWith("upi://pay?pa=brala.merchant@examplebank"))
        assertTrue(launched.dataString!!.contains("am=499.00"))
        // The WebView is shown while the app is open, and the FAILURE reply hides it again.
        assertEquals(View.VISIBLE, activity.webView().visibility)
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "Status=FAILURE"))
        settle()
        assertEquals(View.GONE, activity.webView().visibility)
    }

    @Test
    fun livePaymentRedirectPostsFormAndPageCallsReachListener() {
        val activity = openPaymentMode(order("ORD_LIVE"), 0)
        val card = activity.screen() as CardFragment
        type(card.binding.edtNumber, "4111111111111111")
        waitUntil("BIN lookup") { card.cardType == "CREDIT" }
        // A ready-formatted expiry is set directly instead of being typed.
        card.binding.edtExpiry.setText("11/29")
        card.binding.edtCvv.setText("321")
        card.binding.edtName.setText("Asha Rao")
        tap(card.binding.submitBtn)
        waitUntil("redirect") { activity.webView().visibility == View.VISIBLE }
        val page = activity.loadedPage()
        // The page builds a form whose action is the stub's ACS URL, fills it with the transaction
        // data as JSON and submits it itself.
        assertTrue(page.contains("form.setAttribute(\"action\", \"${gateway.server.url("/pay/acs/TXN00001")}\")"))
        assertTrue(page.contains("\"trans_id\":\"TXN00001\"") && page.contains("form.submit()"))
        // The page calls back through a JavaScript interface named Android.
        val page2Android = shadowOf(activity.webView()).getJavascriptInterface("Android") as BralaRioActivity.WebAppInterface
        val client = shadowOf(activity.webView()).webViewClient
        // While the WebView is on the bank's own page, a success call from the page is ignored:
        // nothing reaches the listener and the checkout stays open.
        client.onPageStarted(activity.webView(), "https://bank.example/acs/TXN00001", null)
        page2Android.onPaymentSuccess("TXN00001")
        assertTrue(events.isEmpty() && !activity.isFinishing)
        // Once the page is on the stub's return URL, the page's pending call reaches the listener
        // with its message and id, and the checkout finishes.
        client.onPageStarted(activity.webView(), gateway.server.url("/pay/return/TXN00001").toString(), null)
        page2Android.onPaymentPending("Awaiting bank", "TXN00001")
        assertEquals(listOf("pending:Awaiting bank:TXN00001"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun testModeOrderUsesTestPanelAndSuccessMarksItPaid() {
        // Opens ORD_TEST, pays by UPI address and taps one of the test panel's outcome buttons,
        // then waits for the listener's outcome.
        fun payInTestMode(button: Int): BralaRioActivity {
            val activity = openPaymentMode(order("ORD_TEST"), 3)
            activity.view<EditText>(R.id.edtUpiId).setText("asha.rao@okbank")
            tap(activity.view(R.id.submitBtn))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.testLayout).visibility)
            tap(activity.findViewById(button))
            waitUntil("test status") { events.isNotEmpty() }
            return activity
        }
        payInTestMode(R.id.btnTestFailure)
        // A test failure carries a fixed message and no transaction id, and leaves the order open
        // to be paid again.
        assertEquals("failure:Transaction Failure:", events.removeAt(0))
        // A test success finishes the checkout and reports the id of this second payment.
        assertTrue(payInTestMode(R.id.btnTestSuccess).isFinishing)
        assertEquals("success:TXN00002", events.removeAt(0))

        // Reopening the order once it is paid fails at once with Already Paid and the paying
        // transaction's id.
        openCheckout(order("ORD_TEST"))
        waitUntil("paid order") { events.isNotEmpty() }
        assertEquals("failure:Already Paid:TXN00002", events.single())
    }

    @Test
    fun backStepsBackAndCancelAsksFirst() {
        // Position 1 also opens the card screen for ORD_LIVE; back from a payment mode returns
        // home without asking.
        val activity = openPaymentMode(order("ORD_LIVE"), 1)
        assertTrue(activity.screen() is CardFragment)
        activity.onBackPressed()
        settle()
        assertTrue(activity.screen() is HomeFragment)

        // From home, back asks before cancelling: No leaves everything as it was, while Yes
        // reports one cancellation and finishes.
        activity.answerCancel(R.id.negativeBtn)
        assertTrue(events.isEmpty() && !activity.isFinishing)
        activity.answerCancel(R.id.positiveBtn)
        assertEquals(listOf("cancelled"), events)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cancelInWebViewLeavesThePageOnly() {
        // Net banking is submitted with the first top bank, selected by default.
        val activity = openPaymentMode(order("ORD_LIVE"), 2)
        tap(activity.view(R.id.submitBtn))
        waitUntil("redirect") { activity.webView().visibility == View.VISIBLE }
        // Back on the bank page asks the same question, but Yes only closes the page: the listener
        // hears nothing and the net banking screen is back.
        activity.onBackPressed()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.positiveBtn))
        assertEquals(View.GONE, activity.webView().visibility)
        assertTrue(events.isEmpty() && !activity.isFinishing)
        assertTrue(activity.screen() is NetBankingFragment)
    }
}
