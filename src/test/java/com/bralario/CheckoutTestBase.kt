package com.bralario

import android.app.Application
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.bralario.core.BralaRioListener
import com.bralario.core.BralaRioLog
import com.bralario.core.BralaRioPay
import com.bralario.data.model.OrderData
import com.bralario.stubs.GatewayStub
import com.bralario.ui.activity.BralaRioActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Starts the gateway stand-in and drives the library the way a merchant app does. */
@RunWith(RobolectricTestRunner::class)
abstract class CheckoutTestBase {
    lateinit var gateway: GatewayStub
    val app: Application get() = RuntimeEnvironment.getApplication()
    val events = mutableListOf<String>()
    val listener = object : BralaRioListener {
        override fun onTransactionSuccess(transactionId: String) { events.add("success:$transactionId") }
        override fun onTransactionFailure(error: String, transactionId: String) { events.add("failure:$error:$transactionId") }
        override fun onTransactionCancelled() { events.add("cancelled") }
        override fun onTransactionPending(error: String, transactionId: String) { events.add("pending:$error:$transactionId") }
    }

    @Before
    fun startGateway() {
        BralaRioPay.singleton = null
        BralaRioLog.setLogVisible(false)
        ShadowLog.clear()
        gateway = GatewayStub().start()
    }

    @After
    fun stopGateway() = gateway.stop()

    /** Runs the main looper, with its clock, until the condition holds. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    fun order(orderId: String, configure: OrderData.() -> Unit = {}) = OrderData().apply {
        setOrderId(orderId)
        configure()
    }

    /** init, listener and makePayment, then starts the checkout that makePayment asked for. */
    fun openCheckout(orderData: OrderData, publicKey: String = "pk_live_books"): BralaRioActivity {
        BralaRioPay.init(app, publicKey)
        BralaRioPay.setPaymentListener(listener)
        BralaRioPay.makePayment(orderData)
        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(BralaRioActivity::class.java, intent).setup().get()
        settle()
        return activity
    }

    /** The screen the checkout's navigation shows now. */
    fun BralaRioActivity.screen(): Fragment? =
        BralaRioActivity.navHostFragment?.childFragmentManager?.primaryNavigationFragment

    fun <T : View> BralaRioActivity.view(id: Int): T = screen()!!.requireView().findViewById(id)

    /** A tap, a second after any earlier one, so the safe click listener lets it through. */
    fun tap(view: View) {
        settle()
        view.performClick()
        settle()
    }
}
