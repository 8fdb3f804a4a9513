package com.bralario

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bralario.core.BralaRioListener
import com.bralario.core.BralaRioLog
import com.bralario.core.BralaRioPay
import com.bralario.data.model.OrderData
import com.bralario.stubs.GatewayStub
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.ui.fragment.HomeFragment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Starts the gateway stand-in and drives the library the way a merchant app does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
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
        shadowOf(activity).nextStartedActivityForResult // the checkout's own start, also recorded there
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

    /** Types one character at a time, as a keyboard does, so the text watchers see each step. */
    fun type(field: EditText, text: String) = text.forEach { field.append(it.toString()) }

    fun RecyclerView.tapItem(position: Int) {
        settle()
        tap(findViewHolderForAdapterPosition(position)!!.itemView)
    }

    /** Opens the order's checkout and taps the payment mode at that position of the home list. */
    fun openPaymentMode(orderData: OrderData, position: Int): BralaRioActivity {
        val activity = openCheckout(orderData)
        waitUntil("home") { activity.screen() is HomeFragment }
        activity.view<RecyclerView>(R.id.recyclerView).tapItem(position)
        return activity
    }

    /** An app on the device that handles upi://pay. */
    fun installUpiApp(packageName: String = "com.example.upiapp", label: String = "Example UPI") {
        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.PayActivity"
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            }
            nonLocalizedLabel = label
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("upi://pay")), info)
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    /** The stand-in answers as usual, save the requests whose path holds [part]. */
    fun answer(part: String, response: MockResponse) {
        gateway.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.contains(part)) response else gateway.dispatch(request)
        }
    }
}
