/*
 * Starts a UPI app payment for an order and reports the outcome to the listener held by
 * BralaRioPay.singleton. makePayment checks its input, shows a loading dialog and calls the
 * repository on a GlobalScope coroutine. When the reply's pay_process action is "intent", it opens
 * the returned upi_intent URI in the given package through the caller's launcher and stores
 * trans_id in transactionId. The caller must pass the launcher's result to
 * onActivityResultLauncher, which parses the app's reply and reports success, cancel or failure
 * with that stored id. Every listener call is posted to the main looper, so it runs on the UI
 * thread whichever thread raised it.
 */
package com.bralario.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.google.gson.Gson
import com.bralario.R
import com.bralario.core.BralaRioPay
import com.bralario.data.MainRepository
import com.bralario.ui.viewmodel.BralaRioViewModel
import com.bralario.util.Helper.changeColor
import com.bralario.util.Helper.formatPostData
import com.bralario.util.Helper.getMessage
import com.bralario.util.Helper.removeNulls
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import java.util.Locale

/**
 * context is used only to build and style the loading dialog; the network check uses the
 * singleton's context instead.
 */
class IntentFlow(val context: Context) {
    private val networkHelper by lazy { NetworkHelper(BralaRioPay.singleton!!.context) }
    private val mainRepository by lazy { MainRepository() }
    /**
     * Set in makePayment before the UPI app opens and read later when its result arrives; it stays
     * "" until a reply is parsed and is not cleared between payments.
     */
    var transactionId: String = ""

    /**
     * Non-null only while the loading dialog is showing, which stops a second dialog from being
     * stacked.
     */
    var dialog: Dialog? = null

    /**
     * Catches whatever escapes the inner try blocks, such as an exception from the repository
     * call, then closes the dialog and reports a generic "error".
     */
    private fun exceptionHandler() =
        CoroutineExceptionHandler { _, _ ->
            hideLoadingDialog()
            sendErrorResponse("error", "")
        }

    fun makePayment(orderId: String?, packageName: String?, resultLauncher: ActivityResultLauncher<Intent>) {
        // Blank checks use trim, so "  " fails like null; no dialog has been shown yet, so none is
        // hidden.
        if (orderId == null || orderId.trim().isEmpty()) {
            sendErrorResponse("OrderId Cannot be null", "")
            return
        }

        if (packageName == null || packageName.trim().isEmpty()) {
            sendErrorResponse("Package Name Cannot be null", "")
            return
        }

        // This pay mode and VPA are sent with every payment after formatPostData converts them.
        val postData: Map<String, Any> = mapOf(
            "pay_mode_id" to "upi-intent",
            "vpa" to "merchant@examplebank"
        )

        // Without a connection nothing is shown or called, and only the error is posted.
        if (networkHelper.isNetworkConnected()) {
            //show loading dialog
            showLoadingDialog()
            GlobalScope.launch(exceptionHandler()) {
                val apiResponse: Response<*> = mainRepository.apiPlaceHolder.makePayment(
                    orderId,
                    BralaRioViewModel.config,
                    postData.formatPostData()
                )
                if (apiResponse.isSuccessful) {
                    try {
                        val response = apiResponse.body()
                        // Gson re-serialises the body so its nested fields can be read by key with
                        // JSONObject.
                        val jObj = JSONObject(Gson().toJson(response))
                        if (jObj.has("data")) {
                            // Any exception in this block, from a missing key through the launch,
                            // is reported as "No Package Found".
                            try {
                                val payProcess =
                                    jObj.getJSONObject("data").getJSONObject("pay_process")
                                if (payProcess.getString("action").equals("intent", ignoreCase = true)) {
                                    val upiIntent =
                                        payProcess.getJSONObject("redirect_data")
                                            .getJSONObject("data")
                                            .getString("upi_intent")
                                    transactionId = payProcess.getJSONObject("redirect_data")
                                            .getJSONObject("data")
                                            .getString("trans_id").removeNulls()
                                    val intent = Intent()
                                    intent.action = Intent.ACTION_VIEW
                                    intent.setPackage(packageName)
                                    intent.data = Uri.parse(upiIntent)
                                    resultLauncher.launch(intent)
                                    hideLoadingDialog()
                                }
                            } catch (e: Exception) {
                                hideLoadingDialog()
                                sendErrorResponse("No Package Found", "")
                            }
                        } else {
                            hideLoadingDialog()
                            sendErrorResponse(jObj.getString("message").removeNulls(), "")
                        }
                    } catch (e: Exception) {
                        hideLoadingDialog()
                        sendErrorResponse("error", "")
                    }
                } else {
                    hideLoadingDialog()
                    sendErrorResponse(apiResponse.errorBody()?.string().getMessage().removeNulls(), "")
                }
            }
        } else {
            sendErrorResponse("Please check internet connection", "")
        }
    }

    fun onActivityResultLauncher(result: ActivityResult) {
        // Only RESULT_OK or code 11 with attached data is parsed as the app's reply. A null
        // "response" extra becomes the string "null", which parses as a cancel.
        if (result.data != null && (result.resultCode == Activity.RESULT_OK || result.resultCode == 11)) {
            val upiResponse = result.data!!.getStringExtra("response").toString()
            upiPaymentDataOperation(arrayListOf(upiResponse))
        } else {
            // "nothing" has no "=", so upiPaymentDataOperation treats it as a user cancel.
            upiPaymentDataOperation(arrayListOf("nothing"))
        }
    }

    /**
     * If no listener is registered when the post runs, the result is dropped.
     */
    private fun sendSuccessResponse(transId: String) {
        Handler(Looper.getMainLooper()).post {
            if (BralaRioPay.singleton!!.payListener != null) {
                BralaRioPay.singleton!!.payListener!!.onTransactionSuccess(transId)
            }
        }
    }

    private fun sendCancelledResponse() {
        Handler(Looper.getMainLooper()).post {
            if (BralaRioPay.singleton!!.payListener != null) {
                BralaRioPay.singleton!!.payListener!!.onTransactionCancelled()
            }
        }
    }

    private fun sendErrorResponse(errorMsg: String, txnId: String) {
        Handler(Looper.getMainLooper()).post {
            if (BralaRioPay.singleton!!.payListener != null) {
                BralaRioPay.singleton!!.payListener!!.onTransactionFailure(errorMsg, txnId)
            }
        }
    }

    private fun upiPaymentDataOperation(data: ArrayList<String>) {
        var paymentCancel = ""
        var status = ""

        // For "txnId=7&Status=SUCCESS", the key "Status" matches case-insensitively and status
        // becomes "success". Any segment without "=" marks a cancel.
        for (item in data[0].split("&")) {
            val equalStr = item.split("=")
            if (equalStr.size >= 2) {
                if (equalStr[0].lowercase(Locale.getDefault()) == "status") {
                    status = equalStr[1].lowercase(Locale.getDefault())
                }
            } else {
                paymentCancel = "Payment cancelled by user."
            }
        }

        // Success is checked first, so status "success" wins even if a segment lacked "=". A
        // status such as "submitted" falls through to an error with the message "status".
        if (status == "success") {
            sendSuccessResponse(transactionId)
        } else if ("Payment cancelled by user." == paymentCancel || status.contains("failure")) {
            sendCancelledResponse()
        } else {
            sendErrorResponse("status", transactionId)
        }
    }

    /**
     * Built only when no dialog exists, so repeated calls show a single one. It cannot be
     * cancelled, so the user cannot dismiss it while the request runs.
     */
    private fun showLoadingDialog() {
        if (dialog == null) {
            dialog = Dialog(context)
            dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.setContentView(R.layout.custom_loading_dialog)
            val progressBar: ProgressBar = dialog!!.findViewById(R.id.progressBar)
            progressBar.changeColor(BralaRioPay.singleton!!.customColor)
            val progressTxt1: TextView = dialog!!.findViewById(R.id.progressTxt1)
            val progressTxt2: TextView = dialog!!.findViewById(R.id.progressTxt2)
            progressTxt1.setTypeface(BralaRioPay.singleton!!.getFontFamily(context), Typeface.BOLD)
            progressTxt2.typeface = BralaRioPay.singleton!!.getFontFamily(context)
            dialog!!.setCancelable(false)
            dialog!!.show()
        }
    }

    /**
     * Does nothing when no dialog is showing, so the error paths can call it unconditionally.
     */
    private fun hideLoadingDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
    }
}
