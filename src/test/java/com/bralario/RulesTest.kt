/*
 * Tests of the rules the library applies: Helper's validators and its error-message reader, the
 * card fields' checks and length limits, and how gateway and network failures reach the listener.
 * Gateway failures come from the stub's own answers, from stopping the stub, or from answer()
 * overriding the reply for one path.
 */
package com.bralario

import android.net.ConnectivityManager
import android.text.InputFilter
import com.bralario.core.BralaRioLog
import com.bralario.core.BralaRioPay
import com.bralario.stubs.GatewayStub
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.fragment.CardFragment
import com.bralario.util.Helper.getMessage
import com.bralario.util.Helper.isValidEmail
import com.bralario.util.Helper.isValidName
import com.bralario.util.Helper.isValidUPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import okhttp3.mockwebserver.MockResponse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class RulesTest : CheckoutTestBase() {

    @Test
    fun validators() {
        // "Ann" and "12345" fail the name check, "Anna Rao" passes, and a name ending in < fails.
        assertEquals(listOf(false, false, true, false), listOf("Ann", "12345", "Anna Rao", "Anna<").map { it.isValidName() })
        assertEquals(listOf(true, false, false), listOf("a.b@mail.co", "a@mail", "@mail.com").map { it.isValidEmail() })
        // asha.rao@okbank passes, while the shorter user part of as@okbank and the shorter handle
        // of asha@ok each fail.
        assertEquals(listOf(true, false, false), listOf("asha.rao@okbank", "as@okbank", "asha@ok").map { it.isValidUPI() })
        // getMessage prefers error over message, falls back to message, and gives "Try again" for
        // text that is not JSON and for null.
        assertEquals(listOf("e", "m", "Try again", "Try again"),
            listOf("""{"message":"m","error":"e"}""", """{"message":"m"}""", "not json", null).map { it.getMessage() })
    }

    @Test
    fun cardFieldsEachGiveTheirOwnError() {
        val activity = openPaymentMode(order("ORD_LIVE"), 0)
        val card = activity.screen() as CardFragment
        // Each field is set directly, and the wait lets the stub's BIN lookup settle on the
        // expected type before submitting; an empty number has no lookup to wait for.
        fun submitWith(number: String, expiry: String, cvv: String, name: String, type: String = "CREDIT"): String? {
            card.binding.edtNumber.setText(number)
            card.binding.edtExpiry.setText(expiry)
            card.binding.edtCvv.setText(cvv)
            card.binding.edtName.setText(name)
            waitUntil("BIN lookup") { number.isEmpty() || card.cardType == type }
            tap(card.binding.submitBtn)
            return latestToast()
        }
        // Each call breaks one field: no number, month 13, an expiry in the past, a two-digit CVV,
        // a blank name, and a number the stub reports as DEBIT.
        val errors = listOf(
            submitWith("", "12/30", "123", "Asha"),
            submitWith("4111 1111 1111 1111", "13/30", "123", "Asha"),
            submitWith("4111 1111 1111 1111", "01/20", "123", "Asha"),
            submitWith("4111 1111 1111 1111", "12/30", "12", "Asha"),
            submitWith("4111 1111 1111 1111", "12/30", "123", " "),
            submitWith("4611 1111 1111 1111", "12/30", "123", "Asha", "DEBIT")
        )
        assertEquals(listOf(R.string.enter_number, R.string.error_expiry, R.string.error_expiry, R.string.error_cvv,
            R.string.enter_name, R.string.error_credit_card).map(app::getString), errors)
        // None of these rejected forms reaches the gateway.
        assertEquals(0, gateway.payments.size)
    }

    @Test
    fun cardNumberAndCvvLimitsFollowTheScheme() {
        val card = openPaymentMode(order("ORD_LIVE"), 0).screen() as CardFragment
        // The CVV limit is 3 until a scheme is known; 378… begins with 37, which CardValidator
        // maps to AMEX, and that raises the limit to 4.
        assertEquals(3, (card.binding.edtCvv.filters[0] as InputFilter.LengthFilter).max)
        type(card.binding.edtNumber, "378282246310005")
        assertEquals(4, (card.binding.edtCvv.filters[0] as InputFilter.LengthFilter).max)
        // 18 is AMEX's 15 digits in CardValidator, plus three spaces from grouping by four.
        assertEquals(18, (card.binding.edtNumber.filters[0] as InputFilter.LengthFilter).max)
        card.binding.edtNumber.setText("")
        // A 19-digit Visa number, a length CardValidator allows, is grouped into four full blocks
        // and one block of three.
        type(card.binding.edtNumber, "4111111111111111111")
        assertEquals("4111 1111 1111 1111 111", card.binding.edtNumber.text.toString())
        // 9 matches no prefix in CardValidator, and the limit then becomes 25.
        card.binding.edtNumber.setText("9")
        assertEquals(25, (card.binding.edtNumber.filters[0] as InputFilter.LengthFilter).max)
    }

    @Test
    fun gatewayErrorsReachTheListener() {
        // A missing order, a wrong key and a stopped gateway each fail the checkout; the failures
        // arrive asynchronously, so the wait is on their count.
        openCheckout(order("ORD_MISSING"))
        openCheckout(order("ORD_LIVE"), "pk_wrong")
        gateway.stop()
        openCheckout(order("ORD_LIVE"))
        waitUntil("three failures") { events.size == 3 }
        // Gateway messages are passed on as they are, while a failed connection gives the generic
        // error.
        assertEquals(listOf("failure:Order not found:", "failure:Invalid public key:", "failure:error:"), events)
        events.clear()

        // A new stub is started, because the old one was stopped above.
        gateway = GatewayStub().start()
        // An empty 204 reply on order preview or on auth info fails with the generic error, while
        // a 503 carrying a message on the bank list passes that message on.
        listOf("order/preview" to MockResponse().setResponseCode(204), "auth/info" to MockResponse().setResponseCode(204),
            "nblist" to MockResponse().setResponseCode(503).setBody("""{"message":"Bank list unavailable"}""")
        ).forEachIndexed { i, (part, response) ->
            answer(part, response)
            openCheckout(order("ORD_LIVE"))
            waitUntil("failure") { events.size == i + 1 }
        }
        assertEquals(listOf("failure:error:", "failure:error:", "failure:Bank list unavailable:"), events)
    }

    @Test
    fun noNetworkOnlyLogsBeforeTheCheckoutAndFailsItAfter() {
        // The current network is kept so it can be put back later.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        BralaRioLog.setLogVisible(true)
        BralaRioPay.init(app, "pk_live_books")
        BralaRioPay.setPaymentListener(listener)
        // Without a network, makePayment only logs the no-internet message and starts nothing; the
        // listener hears nothing at this stage.
        connectivity.setActiveNetworkInfo(null)
        BralaRioPay.makePayment(order("ORD_LIVE"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.error_no_internet), ShadowLog.getLogsForTag("BralaRio SDK ::").last().msg)

        // With the network back the checkout is started, and losing the network before the
        // activity is set up then fails through the listener.
        connectivity.setActiveNetworkInfo(network)
        BralaRioPay.makePayment(order("ORD_LIVE"))
        val intent = shadowOf(app).nextStartedActivity
        connectivity.setActiveNetworkInfo(null)
        Robolectric.buildActivity(BralaRioActivity::class.java, intent).setup()
        settle()
        assertEquals(listOf("failure:${app.getString(R.string.error_no_internet)}:"), events)
    }
}
