/*
 * Exposes six server calls to the UI, each writing its progress and outcome into its own
 * MutableLiveData as Resource values. Every public method follows one path: check connectivity
 * through networkHelper and post noInternet when offline; otherwise launch a coroutine in
 * viewModelScope guarded by exceptionHandler for that same LiveData, post loading, call
 * mainRepository.apiPlaceHolder, then post success or failure. The methods differ in what counts
 * as success: an HTTP 2xx alone, a true success flag in the body, or a data key in the JSON.
 * networkHelper, mainRepository and exceptionHandler are inherited from BaseViewModel.
 */
package com.bralario.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.bralario.data.api.Resource
import com.bralario.data.model.BankListResponse
import com.bralario.data.model.CardDetailResponse
import com.bralario.data.model.MerchantDetailResponse
import com.bralario.data.model.OrderDetailResponse
import com.bralario.data.model.TestStatusResponse
import com.bralario.util.Helper.formatPostData
import com.bralario.util.Helper.getMessage
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The only state held here is the six LiveData fields, one per call. A repeated call to the same
 * method posts into the same LiveData, so an observer sees the results of both calls in the order
 * they are posted.
 */
class BralaRioViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each field receives loading first, then exactly one outcome from its method. Because
     * postValue is used, values arrive on the main thread later, and if two are posted before that
     * happens, observers see only the later one.
     */
    val orderDetailResponse = MutableLiveData<Resource<OrderDetailResponse>>()
    val bankListResponse = MutableLiveData<Resource<BankListResponse>>()
    val merchantDetailResponse = MutableLiveData<Resource<MerchantDetailResponse>>()
    /**
     * Declared var, so assigning a new instance would leave observers attached to the old one
     * without further updates.
     */
    var cardDetailResponse: MutableLiveData<Resource<CardDetailResponse>> = MutableLiveData()
    var makePaymentResponse: MutableLiveData<Resource<JSONObject>> = MutableLiveData()
    var testStatusResponse: MutableLiveData<Resource<TestStatusResponse>> = MutableLiveData()

    /**
     * Fetches one order with the given public key. A 2xx response counts as success only when the
     * body's success flag is true; otherwise the body's own message becomes the failure text.
     */
    fun getOrderDetail(orderId: String, publicKey: String) {
        // Offline, noInternet is posted straight away without launching a coroutine, so no loading
        // value comes before it.
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(orderDetailResponse)) {
                orderDetailResponse.postValue(Resource.loading())

                mainRepository.apiPlaceHolder
                    .getOrderDetail(orderId, publicKey).let {
                        if (it.isSuccessful) {
                            try {
                                val body = it.body()
                                // A null body and a false flag both fail this check. For example,
                                // a 200 response whose body has success false and message "x"
                                // posts failure("x", 200, body).
                                if (body?.success == true)
                                    orderDetailResponse.postValue(
                                        Resource.success(
                                            it.body(),
                                            it.code()
                                        )
                                    )
                                else
                                    // A missing body throws here and is reported by the catch below
                                    orderDetailResponse.postValue(
                                        Resource.failure(
                                            body!!.message,
                                            it.code(),
                                            it.body()
                                        )
                                    )

                            } catch (e: Exception) {
                                // An exception with no message, such as a missing body, is
                                // reported as "error".
                                orderDetailResponse.postValue(
                                    (e.message ?: "error").let { mess ->
                                        Resource.failure(
                                            mess,
                                            it.code(),
                                            "${it.body()}"
                                        )
                                    }
                                )
                            }

                        } else {
                            // The error body is read into a string once, and that one string
                            // supplies both the message passed through getMessage and the raw data
                            // of the failure.
                            val error = it.errorBody()?.string()
                            orderDetailResponse.postValue(
                                Resource.failure(
                                    error.getMessage(),
                                    it.code(),
                                    error
                                )
                            )
                        }

                    }
            }
        else {
            orderDetailResponse.postValue(Resource.noInternet())
        }
    }

    /**
     * Takes no arguments and does not inspect the body, so any 2xx response posts success, even
     * when the body is null.
     */
    fun getBankList() {
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(bankListResponse)) {
                bankListResponse.postValue(Resource.loading())
                mainRepository.apiPlaceHolder.getBankLists().let {
                    if (it.isSuccessful) {
                        try {
                            bankListResponse.postValue(
                                Resource.success(
                                    it.body(),
                                    it.code()
                                )
                            )
                        } catch (e: Exception) {
                            bankListResponse.postValue(
                                e.message?.let { mess ->
                                    Resource.failure(
                                        mess,
                                        it.code(),
                                        "${it.body()}"
                                    )
                                }
                            )
                        }

                    } else {
                        val error = it.errorBody()?.string()
                        bankListResponse.postValue(
                            Resource.failure(
                                error.getMessage(),
                                it.code(),
                                error
                            )
                        )
                    }

                }
            }
        else {
            bankListResponse.postValue(Resource.noInternet())
        }
    }

    /**
     * Follows the same steps as getOrderDetail, keyed only by merchantId. Success likewise
     * requires the body's success flag to be true.
     */
    fun getMerchantDetail(merchantId: String) {
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(merchantDetailResponse)) {
                merchantDetailResponse.postValue(Resource.loading())

                mainRepository.apiPlaceHolder
                    .getMerchantDetail(merchantId).let {
                        if (it.isSuccessful) {
                            try {
                                // A 200 response with a false flag posts the body's message as the
                                // failure, alongside the code and the parsed body.
                                val body = it.body()
                                if (body?.success == true)
                                    merchantDetailResponse.postValue(
                                        Resource.success(
                                            it.body(),
                                            it.code()
                                        )
                                    )
                                else
                                    // A missing body throws here and is reported by the catch below
                                    merchantDetailResponse.postValue(
                                        Resource.failure(
                                            body!!.message,
                                            it.code(),
                                            it.body()
                                        )
                                    )
                            } catch (e: Exception) {
                                // An exception with no message, such as a missing body, is
                                // reported as "error".
                                merchantDetailResponse.postValue(
                                    (e.message ?: "error").let { mess ->
                                        Resource.failure(
                                            mess,
                                            it.code(),
                                            "${it.body()}"
                                        )
                                    }
                                )
                            }

                        } else {
                            val error = it.errorBody()?.string()
                            merchantDetailResponse.postValue(
                                Resource.failure(
                                    error.getMessage(),
                                    it.code(),
                                    error
                                )
                            )
                        }

                    }
            }
        else {
            merchantDetailResponse.postValue(Resource.noInternet())
        }
    }

    /**
     * Looks up card details from a BIN. This method has no try block, so an exception thrown while
     * handling the response escapes to the handler attached at launch.
     */
    fun getCardDetail(binNumber: String) {
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(cardDetailResponse)) {
                cardDetailResponse.postValue(Resource.loading())

                // The single BIN is wrapped in a one-entry map under the key "bin-number" and
                // passed through formatPostData, the same conversion makePayment and
                // testUpdateStatus apply to their post data.
                mainRepository.apiPlaceHolder
                    .getCardDetail(mapOf("bin-number" to binNumber).formatPostData()).let {
                        if (it.isSuccessful) {
                            cardDetailResponse.postValue(
                                Resource.success(
                                    it.body(),
                                    it.code()
                                )
                            )
                        } else {
                            val error = it.errorBody()?.string()
                            cardDetailResponse.postValue(
                                Resource.failure(
                                    error.getMessage(),
                                    it.code(),
                                    error
                                )
                            )
                        }

                    }
            }
        else {
            cardDetailResponse.postValue(Resource.noInternet())
        }
    }

    /**
     * Submits the caller's postData for the order together with the companion config. The decision
     * between success and failure is made on the JSON content, not on the body's model type.
     */
    fun makePayment(orderId: String, postData: Map<String, Any>) {
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(makePaymentResponse)) {
                makePaymentResponse.postValue(Resource.loading())

                mainRepository.apiPlaceHolder
                    .makePayment(orderId, config, postData.formatPostData()).let {
                        if (it.isSuccessful) {
                            try {
                                // The body is serialized back to JSON with Gson and reparsed as a
                                // JSONObject so that it can be queried by key. A null body
                                // serializes to "null", which JSONObject cannot parse, so that
                                // case lands in the catch below.
                                val body = JSONObject(Gson().toJson(it.body()))
                                // A response carrying "data" counts as a successful payment
                                if (body.has("data")) {
                                    // Success carries the parsed object and the server's "message"
                                    // text. getString throws when "message" is absent, so a
                                    // response that has "data" but no "message" ends in the catch
                                    // instead of here.
                                    makePaymentResponse.postValue(
                                        Resource.success(
                                            body,
                                            body.getString("message"),
                                            it.code()
                                        )
                                    )
                                } else
                                    makePaymentResponse.postValue(
                                        Resource.failure(
                                            body.getString("message"),
                                            it.code(),
                                            "${it.body()}"
                                        )
                                    )

                            } catch (e: Exception) {
                                // Every exception, including a missing key or an unparsable body,
                                // is reported with the fixed text "error". The exception's own
                                // message is not used, and the raw body is attached as text.
                                makePaymentResponse.postValue(
                                    Resource.failure(
                                        "error",
                                        it.code(),
                                        "${it.body()}"
                                    )
                                )

                            }

                        } else {
                            val error = it.errorBody()?.string()
                            makePaymentResponse.postValue(
                                Resource.failure(
                                    error.getMessage(),
                                    it.code(),
                                    error
                                )
                            )
                        }

                    }
            }
        else {
            makePaymentResponse.postValue(Resource.noInternet())
        }
    }


    /**
     * Sends a status update for a test order. queryMap goes to the call unchanged, while postData
     * is converted with formatPostData.
     */
    fun testUpdateStatus(status: String, queryMap: Map<String, String>, postData: Map<String, String>) {
        // The status is placed inside the path, so the full URL is passed to the call instead of a
        // relative endpoint. The system property bralario.test.url replaces its base address.
        val url = System.getProperty("bralario.test.url", "https://api.payment-gateway.example/apitest/v1/") +
            "transaction/open/order/$status/response"
        // The URL is built before the connectivity check, so it is assembled even when the call
        // then posts noInternet. For example, status "approved" yields the base address followed
        // by transaction/open/order/approved/response.
        if (networkHelper.isNetworkConnected())
            viewModelScope.launch(exceptionHandler(testStatusResponse)) {
                testStatusResponse.postValue(Resource.loading())

                mainRepository.apiPlaceHolder
                    .testStatusUpdate(url, queryMap, postData.formatPostData()).let {
                        if (it.isSuccessful) {
                            testStatusResponse.postValue(
                                Resource.success(
                                    it.body(),
                                    it.code()
                                )
                            )
                        } else {
                            val error = it.errorBody()?.string()
                            testStatusResponse.postValue(
                                Resource.failure(
                                    error.getMessage(),
                                    it.code(),
                                    error
                                )
                            )
                        }

                    }
            }
        else {
            testStatusResponse.postValue(Resource.noInternet())
        }
    }

    /**
     * Held in the companion, so config is one map shared by every instance of the view model.
     * makePayment sends it as the argument between the order id and the post data.
     */
    companion object {
        // SDK metadata sent along with payment requests
        val config = mapOf(
            "version" to "2.1.3",
            "source" to "androidsdk",
        )
    }
}
