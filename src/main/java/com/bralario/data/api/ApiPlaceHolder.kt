/*
 * Declares Retrofit calls for a payment flow: order preview, merchant info, bank and card lookups,
 * payment submission and a status post. Each suspend call returns a Response, so the caller must
 * check for non-2xx replies because they are not thrown.
 */
package com.bralario.data.api

import com.bralario.data.model.BankListResponse
import com.bralario.data.model.CardDetailResponse
import com.bralario.data.model.MerchantDetailResponse
import com.bralario.data.model.OrderDetailResponse
import com.bralario.data.model.TestStatusResponse
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiPlaceHolder {
    /**
     * Relative paths like this one resolve against the base URL of the Retrofit instance that
     * builds this interface.
     */
    @GET("pg/open/order/preview/{order_id}")
    suspend fun getOrderDetail(
        @Path("order_id") orderId: String,
        @Query("public_key") publicKey: String
    ): Response<OrderDetailResponse>

    @GET("merchant/auth/info/{merchant_id}")
    suspend fun getMerchantDetail(@Path("merchant_id") merchantId: String): Response<MerchantDetailResponse>

    @GET("transaction/open/payment/nblist")
    suspend fun getBankLists(): Response<BankListResponse>

    @POST("thirdparty/bin")
    suspend fun getCardDetail(@Body postData: RequestBody): Response<CardDetailResponse>

    /**
     * Each config entry becomes a query parameter sent with the order id in the path.
     */
    @POST("transaction/open/payment/process/order/{order_id}")
    suspend fun makePayment(
        @Path("order_id") orderId: String,
        @QueryMap config: Map<String, String>,
        @Body postData: RequestBody
    ): Response<Any>

    /**
     * With no path in the annotation, the url argument sets the target, and an absolute url
     * bypasses the base URL.
     */
    @POST
    suspend fun testStatusUpdate(
        @Url url: String,
        @QueryMap config: Map<String, String>,
        @Body postData: RequestBody
    ): Response<TestStatusResponse>

}
