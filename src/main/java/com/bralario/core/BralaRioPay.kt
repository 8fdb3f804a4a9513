package com.bralario.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher

import com.bralario.R
import com.bralario.data.model.OrderData
import com.bralario.data.model.UpiApps
import com.bralario.ui.activity.BralaRioActivity
import com.bralario.util.Helper.getUpiApps
import com.bralario.util.IntentFlow
import com.bralario.util.NetworkHelper
import com.bralario.util.Singleton

class BralaRioPay {

    companion object {

        @SuppressLint("StaticFieldLeak")
        internal var singleton: Singleton? = null

        internal var intentFlow : IntentFlow? = null

        /**
         * This is for initialization of BralaRio SDK
         * @param publicKey merchant public key as a string
         *
         */
        @JvmStatic
        fun init(
            context : Context,
            publicKey: String
        ) {
            // A blank or whitespace-only key only logs an error and leaves singleton unchanged, so
            // a first call leaves the SDK uninitialized.
            if (publicKey.trim().isEmpty()) {
                BralaRioLog.v(context.getString(R.string.error_merchant_key))
            } else {
                singleton = Singleton.getInstance(context).apply {
                    this.publicKey = publicKey
                }
                // init sets intentFlow right after singleton, which is why the later !! on
                // intentFlow holds once singleton is non-null.
                intentFlow = IntentFlow(singleton!!.context)
            }
        }

        /**
         * This is for setup Payment listener call back
         * @param listener payment response listener
         * @see BralaRioListener
         */
        @JvmStatic
        fun setPaymentListener(listener: BralaRioListener) {
            if (singleton == null)
                BralaRioLog.needInit()
            else
                singleton?.payListener = listener
        }

        /**
         * This is for make payment by opening the in-app checkout with order data
         * @param orderData order data to make payment
         * @see OrderData
         */
        @JvmStatic
        fun makePayment(orderData : OrderData?) {
            if (singleton == null) {
                BralaRioLog.needInit()
            }else {
                // With no network the listener is never called. The only trace is a log line,
                // shown only if logging is enabled.
                if (!NetworkHelper(singleton!!.context).isNetworkConnected()) {
                    BralaRioLog.v(singleton!!.context.getString(R.string.error_no_internet))
                } else if (orderData == null) {
                    // An empty transaction id signals that no order was created.
                    singleton?.payListener?.onTransactionFailure(singleton?.context?.getString(R.string.error_empty_orderdata)!!, "")
                } else {
                    singleton?.orderData = orderData
                    val intent = Intent(singleton?.context, BralaRioActivity::class.java)
                    // Lets startActivity work even when the stored context is not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    singleton?.context?.startActivity(intent)
                }
            }
        }

        /**
         * This is for get Installed UPI app list from user device
         *
         * @return a list of Installed upi apps
         *
         * @see UpiApps
         */
        @JvmStatic
        fun getUpiApps(): ArrayList<UpiApps> = singleton?.let{
            // Without init this returns an empty list, so callers cannot tell "not initialized"
            // from "no UPI apps installed".
            singleton?.context!!.getUpiApps()
        }?: run {
            BralaRioLog.needInit()
            ArrayList()
        }


        /**
         * This is for pay from a particular upi app
         * @param orderId order id as a string
         * @param packageName particular upi app package name
         * @param resultLauncher registered activity result launcher for UPI payment
         */
        @JvmStatic
        fun makeUpiPayment(orderId : String?,
                           packageName: String?,
                           resultLauncher : ActivityResultLauncher<Intent>){
            if (singleton == null) {
                BralaRioLog.needInit()
            } else {
                intentFlow!!.makePayment(orderId,packageName,resultLauncher)
            }
        }

        /**
         * This method should be called inside ActivityResultLauncher callback to get the result from chosen app
         */
        @JvmStatic
        fun onActivityResultLauncher(result: ActivityResult){
            if (singleton == null) {
                BralaRioLog.needInit()
            } else {
                // Without init the result is dropped, leaving only a log line.
                intentFlow!!.onActivityResultLauncher(result)
            }
        }
    }
}
