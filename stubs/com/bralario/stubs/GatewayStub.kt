/*
 * Stand-in for the payment gateway's REST API, for tests and local runs only: the real gateway
 * can't be had here. It serves the six calls of ApiPlaceHolder on 127.0.0.1 through okhttp's
 * MockWebServer, answering from the orders, merchants, banks and BIN ranges in
 * stubs/gateway-data.json and from each request. start() points the library at it through the
 * system properties bralario.api.url and bralario.test.url.
 */
package com.bralario.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Routes each request by HTTP method and by its path with either version prefix stripped, under a
 * lock on the stub, so the paid-order map, the transaction counter and the payments list change
 * one request at a time. Payment calls that pass the pay-mode check, and test status calls for an
 * unpaid test-mode order, take the next TXN number from one shared counter. A test success call
 * records that number against the order; after that, previews report the order as paid and further
 * payment or test calls for it get a 400. A payment is logged once its order exists, is unpaid and
 * has both a source and a JSON body, before its pay mode or details are checked. start() must run
 * before any request, since it installs this dispatcher and binds a free port on loopback.
 */
class GatewayStub(dataFile: File = File("stubs/gateway-data.json")) : Dispatcher() {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val paidOrders = mutableMapOf<String, String>()
    private var transCount = 0
    val server = MockWebServer()

    /** Every payment request's order id and JSON body, in order of arrival. */
    val payments = mutableListOf<Pair<String, JsonObject>>()

    fun start(): GatewayStub {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("bralario.api.url", server.url("/api/v1/").toString())
        System.setProperty("bralario.test.url", server.url("/apitest/v1/").toString())
        return this
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/api/v1/").removePrefix("/apitest/v1/")
        val parts = path.split("/")
        return synchronized(this) {
            when {
                request.method == "GET" && path.startsWith("pg/open/order/preview/") ->
                    orderPreview(parts.last(), url.queryParameter("public_key"))
                request.method == "GET" && path.startsWith("merchant/auth/info/") -> merchant(parts.last())
                request.method == "GET" && path == "transaction/open/payment/nblist" -> bankList()
                request.method == "POST" && path == "thirdparty/bin" -> bin(body(request))
                request.method == "POST" && path.startsWith("transaction/open/payment/process/order/") ->
                    payment(parts.last(), url.queryParameter("source"), body(request), request)
                request.method == "POST" && path.matches(Regex("transaction/open/order/(success|failure)/response")) ->
                    testStatus(parts[3], url.queryParameter("order_id"))
                else -> error(404, "Route not found")
            }
        }
    }

    private fun body(request: RecordedRequest): JsonObject? = try {
        JsonParser.parseString(request.body.readUtf8()).asJsonObject
    } catch (e: Exception) {
        null
    }

    private fun order(orderId: String): JsonObject? = data.getAsJsonObject("orders").getAsJsonObject(orderId)

    private fun orderPreview(orderId: String, publicKey: String?): MockResponse {
        val order = order(orderId) ?: return error(404, "Order not found")
        if (publicKey != order["public_key"].asString) return error(401, "Invalid public key")
        val merchant = merchantOf(order["merchant"].asString)!!
        val preview = order.deepCopy().apply {
            addProperty("order_id", orderId)
            add("merchant", JsonObject().apply {
                addProperty("id", merchant["merchant_id"].asString)
                addProperty("name", merchant.getAsJsonObject("name")["full"].asString)
            })
            addProperty("source", "api")
            addProperty("status", if (orderId in paidOrders) "paid" else "created")
            add("trans_id", paidOrders[orderId]?.let { com.google.gson.JsonPrimitive(it) } ?: JsonNull.INSTANCE)
        }
        return ok("Order details", JsonObject().apply { add("order", preview) })
    }

    private fun merchant(merchantId: String): MockResponse {
        val merchant = merchantOf(merchantId) ?: return error(404, "Merchant not found")
        return ok("Merchant details", JsonObject().apply { add("merchant", merchant) })
    }

    private fun merchantOf(merchantId: String): JsonObject? = data.getAsJsonObject("merchants").getAsJsonObject(merchantId)

    private fun banks(): JsonObject = data.getAsJsonObject("banks")

    private fun allBanks(): List<JsonElement> = banks().getAsJsonArray("top") + banks().getAsJsonArray("others")

    private fun nextTransId() = "TXN%05d".format(++transCount)

    private fun bankList(): MockResponse {
        val all = JsonArray()
        allBanks().sortedBy { it.asJsonObject["label"].asString }
            .forEach { all.add(it.asJsonObject.deepCopy().apply { addProperty("_id", this["value"].asString) }) }
        val codes = JsonObject().apply {
            add("top", banks().getAsJsonArray("top"))
            add("all", all)
        }
        return ok("Bank list", JsonObject().apply { add("bank_codes", codes) })
    }

    private fun bin(body: JsonObject?): MockResponse {
        val bin = body?.get("bin-number")?.asString?.take(6) ?: return error(400, "bin-number is required")
        val answer = JsonObject().apply { addProperty("bin-number", bin) }
        val range = data.getAsJsonArray("bin_ranges").map { it.asJsonObject }.firstOrNull {
            bin.length == 6 && bin.all(Char::isDigit) && bin in it["from"].asString..it["to"].asString
        }
        answer.addProperty("valid", range != null)
        if (range != null) {
            answer.addProperty("card-brand", range["brand"].asString)
            answer.addProperty("card-type", range["type"].asString)
            answer.addProperty("is-prepaid", range["prepaid"].asBoolean)
        }
        return MockResponse().setBody(answer.toString())
    }

    private fun payment(orderId: String, source: String?, body: JsonObject?, request: RecordedRequest): MockResponse {
        val order = order(orderId) ?: return error(404, "Order not found")
        if (orderId in paidOrders) return error(400, "Order already paid")
        if (source == null || body == null) return error(400, "Invalid request")
        payments.add(orderId to body)
        val modes = order.getAsJsonObject("payment_modes")
        val mode = body["pay_mode_id"]?.asString
        val allowed = when (mode) {
            "cc" -> modes["credit_card"].asBoolean
            "dc" -> modes["debit_card"].asBoolean
            "nb" -> modes["net_banking"].asBoolean
            "upi", "upi-intent" -> modes["upi"].asBoolean
            else -> return error(400, "Invalid payment mode")
        }
        if (!allowed) return error(400, "Payment mode not allowed for this order")
        val base = request.requestUrl!!.newBuilder().encodedPath("/").query(null).build().toString()
        val transId = nextTransId()
        val redirect = JsonObject()
        val fields = JsonObject().apply { addProperty("trans_id", transId); addProperty("order_id", orderId) }
        when (mode) {
            "cc", "dc" -> {
                val card = body.getAsJsonObject("card") ?: return error(400, "Card details are required")
                val expiry = card.getAsJsonObject("expiry")
                if (listOf("number", "cvv", "holder_name").any { card[it]?.asString.isNullOrBlank() } ||
                    expiry?.get("month") == null || expiry.get("year") == null
                ) return error(400, "Card details are incomplete")
                redirect.addProperty("method", "POST")
                redirect.addProperty("url", "${base}pay/acs/$transId")
                fields.addProperty("amount", order["amount"].asDouble)
            }
            "nb" -> {
                val code = body["nb_code"]?.asString
                if (allBanks().none { it.asJsonObject["value"].asString == code }) return error(400, "Invalid bank code")
                redirect.addProperty("method", "GET")
                redirect.addProperty("url", "${base}pay/bank/$code?trans_id=$transId")
            }
            "upi" -> {
                val vpa = body["vpa"]?.asString.orEmpty()
                if (!vpa.matches(Regex("[\\w.\\-]{3,}@[a-zA-Z]{3,}"))) return error(400, "Invalid VPA")
                redirect.addProperty("method", "GET")
                redirect.addProperty("url", "${base}pay/upi/status/$transId?vpa=$vpa")
            }
            else -> {
                val merchant = merchantOf(order["merchant"].asString)!!
                val name = URLEncoder.encode(merchant.getAsJsonObject("name")["full"].asString, "UTF-8")
                fields.addProperty(
                    "upi_intent",
                    "upi://pay?pa=${data["upi_payee"].asString}&pn=$name&tr=$transId" +
                        "&am=%.2f&cu=%s".format(order["amount"].asDouble, order["currency"].asString)
                )
                redirect.addProperty("method", "GET")
                redirect.addProperty("url", "${base}pay/upi/status/$transId")
            }
        }
        redirect.add("data", fields)
        redirect.add("headers", JsonObject().apply { addProperty("Content-Type", "application/x-www-form-urlencoded") })
        val process = JsonObject().apply {
            addProperty("action", if (mode == "upi-intent") "intent" else "redirect")
            add("redirect_data", redirect)
        }
        return ok("Payment initiated", JsonObject().apply { add("pay_process", process) })
    }

    private fun testStatus(status: String, orderId: String?): MockResponse {
        val order = orderId?.let { order(it) } ?: return error(404, "Order not found")
        if (order["mode"].asString != "test") return error(400, "Order is not in test mode")
        if (orderId in paidOrders) return error(400, "Order already paid")
        val transId = nextTransId()
        if (status == "success") paidOrders[orderId] = transId
        val result = JsonObject().apply { add("order", JsonObject().apply { addProperty("trans_id", transId) }) }
        return ok(if (status == "success") "Transaction Success" else "Transaction Failure", result)
    }

    private fun ok(message: String, payload: JsonElement): MockResponse = MockResponse().setBody(
        JsonObject().apply {
            addProperty("success", true)
            addProperty("message", message)
            add("data", payload)
        }.toString()
    )

    private fun error(code: Int, message: String): MockResponse = MockResponse().setResponseCode(code).setBody(
        JsonObject().apply {
            addProperty("success", false)
            addProperty("message", message)
        }.toString()
    )
}
