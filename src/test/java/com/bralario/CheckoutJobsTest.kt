package com.bralario

import android.view.View
import android.widget.TextView
import com.bralario.ui.fragment.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckoutJobsTest : CheckoutTestBase() {

    @Test
    fun openCheckoutShowsHomeThemedByMerchant() {
        val activity = openCheckout(order("ORD_LIVE"))
        waitUntil("home") { activity.screen() is HomeFragment }
        assertEquals(0xFFD81B60.toInt(), activity.window.statusBarColor)
        assertEquals("Brala Books", activity.view<TextView>(R.id.merchantNameTxt).text.toString())
        assertEquals("₹ 499.0", activity.view<TextView>(R.id.amountTxt).text.toString())
        assertEquals(View.VISIBLE, activity.view<View>(R.id.editBtn).visibility)
    }
}
