/*
 * Tests of BralaRioPay's public calls made as a merchant app makes them, outside the checkout
 * screens: init with and without a key, the listener, the SDK log, the UPI app list, and direct
 * UPI payment with its reply parsing. Outcomes are read from the shared events list, from the
 * verbose logs under the SDK's tag and from the activity starts Robolectric records.
 */
package com.bralario

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.bralario.core.BralaRioLog
import com.bralario.core.BralaRioPay
import com.bralario.data.MainRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

class LibraryJobsTest : CheckoutTestBase() {

    /**
     * Only verbose entries under the SDK tag count as the library's messages.
     */
    private fun sdkLogs() = ShadowLog.getLogsForTag("BralaRio SDK ::").filter { it.type == Log.VERBOSE }.map { it.msg }

    @Test
    fun initialiseNeedsAKey() {
        // Logging is turned on so the key error can be seen; a blank key leaves the singleton
        // unset, and makePayment then starts nothing and only logs.
        BralaRioLog.setLogVisible(true)
        BralaRioPay.init(app, "   ")
        BralaRioPay.makePayment(order("ORD_LIVE"))
        assertNull(BralaRioPay.singleton)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.error_merchant_key), sdkLogs().first())
        assertTrue(sdkLogs().last().contains("not initialized"))

        // A real key lets the same call start the checkout, even with no listener set.
        BralaRioPay.init(app, "pk_live_books")
        BralaRioPay.makePayment(order("ORD_LIVE"))
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun listenerReceivesTheOutcome() {
        BralaRioPay.init(app, "pk_live_books")
        BralaRioPay.setPaymentListener(listener)
        // A null order goes straight to the listener as a failure with an empty transaction id.
        BralaRioPay.makePayment(null)
        assertEquals(listOf("failure:${app.getString(R.string.error_empty_orderdata)}:"), events)
    }

    @Test
    fun logIsOffByDefaultAndShowsMessagesAndHttpBodies() {
        // The base class turns logging off, so this init with no key writes nothing; once logging
        // is on, the same error appears and the body of a bank list call is logged as well.
        BralaRioPay.init(app, "")
        assertTrue(sdkLogs().isEmpty())
        BralaRioLog.setLogVisible(true)
        BralaRioPay.init(app, "")
        runBlocking { MainRepository().apiPlaceHolder.getBankLists() }
        assertEquals(app.getString(R.string.error_merchant_key), sdkLogs().first())
        assertTrue(sdkLogs().any { it.contains("\"bank_codes\"") })
    }

    @Test
    fun upiAppsAreListedOnlyAfterInit() {
        installUpiApp()
        // Before init no UPI apps are listed, even though one is installed.
        assertTrue(BralaRioPay.getUpiApps().isEmpty())
        BralaRioPay.init(app, "pk_live_books")
        val apps = BralaRioPay.getUpiApps()
        assertEquals(listOf("Example UPI" to "com.example.upiapp"), apps.map { it.appName to it.packageName })
        assertNotNull(apps[0].appIcon)
    }

    @Test
    fun directUpiPaymentLaunchesTheAppAndItsReplyReachesListener() {
        val merchant = Robolectric.buildActivity(ComponentActivity::class.java).create()
        // The launcher is registered before the activity starts, as the activity result API
        // requires, and it hands each result to BralaRioPay.
        val launcher = merchant.get().registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            BralaRioPay.onActivityResultLauncher(it)
        }
        merchant.start().resume()
        BralaRioPay.init(merchant.get(), "pk_live_books")
        BralaRioPay.setPaymentListener(listener)

        // A blank order id and a null package each fail through the listener, in the order they
        // were called.
        BralaRioPay.makeUpiPayment(" ", "com.example.upiapp", launcher)
        BralaRioPay.makeUpiPayment("ORD_LIVE", null, launcher)
        settle()
        assertEquals(listOf("failure:OrderId Cannot be null:", "failure:Package Name Cannot be null:"), events)
        events.clear()

        BralaRioPay.makeUpiPayment("ORD_LIVE", "com.example.upiapp", launcher)
        // A loading dialog shows while the payment is posted, and it closes once the app has been
        // started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitUntil("UPI app") { shadowOf(merchant.get()).peekNextStartedActivityForResult() != null }
        assertEquals("upi-intent", gateway.payments.single().second["pay_mode_id"].asString)
        val launched = shadowOf(merchant.get()).nextStartedActivityForResult.intent
        assertEquals("com.example.upiapp", launched.`package`)
        assertTrue(launched.dataString!!.startsWith("upi://pay?pa=brala.merchant@examplebank"))
        waitUntil("loading dialog gone") { !ShadowDialog.getLatestDialog().isShowing }

        // A SUCCESS reply reports the gateway's transaction id, not the txnId the app sent back.
        shadowOf(merchant.get()).receiveResult(launched, Activity.RESULT_OK, Intent().putExtra("response", "txnId=U1&Status=SUCCESS"))
        settle()
        assertEquals(listOf("success:TXN00001"), events)
        events.clear()

        // a reply with no redirect data, then a connection that drops
        listOf(MockResponse().setBody("""{"success":true,"message":"ok","data":{"pay_process":{"action":"intent"}}}"""),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        ).forEach {
            // answer changes only the payment/process reply: first one with no redirect data,
            // which fails as No Package Found, then a dropped connection, which fails with the
            // generic error.
            answer("payment/process", it)
            BralaRioPay.makeUpiPayment("ORD_LIVE", "com.example.upiapp", launcher)
            waitUntil("loading dialog gone") { !ShadowDialog.getLatestDialog().isShowing }
        }
        settle()
        assertEquals(listOf("failure:No Package Found:", "failure:error:"), events)
    }

    @Test
    fun upiAppRepliesAreParsed() {
        BralaRioPay.init(app, "pk_live_books")
        BralaRioPay.setPaymentListener(listener)
        // Replies in order: Failure counts as a cancel, as does a cancelled result with no data;
        // SUBMITTED fails with the word status; status=success in lowercase, even with result code
        // 11, succeeds with no id.
        listOf(
            ActivityResult(Activity.RESULT_OK, Intent().putExtra("response", "Status=Failure&txnRef=1")),
            ActivityResult(Activity.RESULT_CANCELED, null),
            ActivityResult(Activity.RESULT_OK, Intent().putExtra("response", "Status=SUBMITTED")),
            ActivityResult(11, Intent().putExtra("response", "status=success"))
        ).forEach(BralaRioPay::onActivityResultLauncher)
        settle()
        assertEquals(listOf("cancelled", "cancelled", "failure:status:", "success:"), events)
    }
}
