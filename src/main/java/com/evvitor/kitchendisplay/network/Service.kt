/*
 * Sends the app's blocking HTTP calls, either to the backend at baseUrl or directly to devices on
 * the local network. Backend calls go through doJsonRequest, which builds the URL from baseUrl,
 * the API token and extra query text. It lets network and JSON errors reach the caller, and the
 * loaders wrap it to pick one field out of the reply. Device calls post forms with a fresh
 * OkHttpClient each time. Exceptions raised inside their try blocks become a failed
 * Loader.SubmitterResult.
 */
package com.evvitor.kitchendisplay.network

import android.util.Log

import com.evvitor.kitchendisplay.optString1
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.repo.OrderRepository

import io.sentry.Sentry

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONObject

// network request sender
class Service(var baseUrl: String, var apiKey: String?, var dbKey: String?) {

    // request timeouts in seconds
    val defaultTimeout: Long = 8
    /**
     * Only customAdjust and customBatchClose use this; the other device calls use defaultTimeout,
     * and submitItemStatus lowers it by 2 to 6 seconds.
     */
    val higherTimeout: Long = 40

    fun baseUrl(): String {
        return baseUrl
    }

    fun wssUrl(): String {
        return baseUrl.replace("https://", "wss://")
    }

    fun getWebsocketUrl(): String {
        return wssUrl()
    }

    /**
     * Token and is_json=1 are always the first query parameters, so any params text must start
     * with "&", e.g. "&location_id=3".
     */
    private fun buildUrl(reqUrl: String, params: String = ""): String {
        return baseUrl() + "/api/" + reqUrl + "?token=" + apiKey + "&is_json=1" + params
    }

    // send changed item statuses to the device
    fun submitItemStatus(device: Device, items: List<OrderlinePrepStatus>): Loader.SubmitterResult {
        // Goes straight to the device's int_addr on port 8090 over plain HTTP, not to baseUrl.
        var requestBuilder = Request.Builder().url("http://" + device.int_addr + ":8090")
        // Each status is serialised with toJSON, and the whole array is sent as a single text
        // field named items.
        val rows = JSONArray()
        for (item in items) {
            rows.put(item.toJSON())
        }
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "items")
            .addFormDataPart("items", rows.toString())
            .build()
        var builder = OkHttpClient.Builder()
        var client = builder.readTimeout(defaultTimeout-2, TimeUnit.SECONDS)
            .connectTimeout(defaultTimeout-2, TimeUnit.SECONDS).build()
        return try {
            val response = client.newCall(requestBuilder.post(requestBody).build()).execute()
            val responseBody = response.body()!!.string()
            val responseJson = JSONObject(responseBody)
            // Any reply whose result is not exactly "success" fails with the reply's message. A
            // null or non-JSON body throws and is reported with the exception text.
            if (responseJson.optString1("result", "") != "success") {
                Loader.SubmitterResult(false, responseJson.optString1("message", ""))
            } else Loader.SubmitterResult(true)
        } catch (e: Exception) {
            Loader.SubmitterResult(false, e.toString())
        }
    }

    fun doJsonRequest(reqUrl: String, params: String = "", content: JSONObject? = null): JSONObject {

        // Both keys must be set; this exception is not caught here, so every backend loader passes
        // it on to its caller.
        if (apiKey == null || dbKey == null) {
            throw Exception("Trying a request without an API key")
        }

        // HttpUrl.parse returns null for an unparseable URL, which the !! turns into a
        // NullPointerException; params are appended only after this parse, as plain text.
        val url = HttpUrl.parse(buildUrl(reqUrl))!!.newBuilder()

        val finalUrl = url.build().toString()

        Log.d("ACADIA", "Sending request to " + reqUrl)

        var requestBuilder = Request.Builder().url(finalUrl + params)
        // A non-null content makes this a JSON POST; otherwise it is a GET carrying everything in
        // the query string.
        requestBuilder = if (content != null) {
            requestBuilder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content.toString()))
        } else {
            requestBuilder.get()
        }

        val builder = Utils().oldAndroidPatch(OkHttpClient.Builder())

        // Backend calls use fixed 60-second timeouts, independent of defaultTimeout and
        // higherTimeout.
        val client = builder.readTimeout(60, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).build()
        val response = client.newCall(requestBuilder.build()).execute()

        // the response of execresult is not parsed
        if (reqUrl == "execresult") {
            // The body is never read, so closing the response releases the connection.
            response.close()
            return JSONObject()
        }

        // A missing body fails the !!, and a non-JSON body makes JSONObject throw. The status code
        // is not checked, so only the body decides what the caller gets.
        val r = response.body()!!.string()

        Log.d("ACADIA", "Response: " + r)

        return JSONObject(r)
    }

    fun processSettings(settings: JSONArray): Map<String, String> {
        val res = HashMap<String, String>()
        // Turns an array of code/value objects into a map; when two entries share a code, the
        // later one overwrites the earlier.
        for (i in 0 until settings.length()) {
            val s = settings.getJSONObject(i)
            val code = s.optString1("code", "")
            val value = s.optString1("value", "")
            res[code] = value
        }
        return res
    }

    fun loadSettings(): Map<String, String> {
        // getJSONArray throws if the reply has no items array.
        val data = doJsonRequest("setting").getJSONArray("items")
        return processSettings(data)
    }

    fun loadReport(locationId: Int, employeeId: Int, shiftId: Int): JSONObject {
        val result =
            doJsonRequest(
                "report",
                "&location_id=" + locationId + "&shift_id=" + shiftId + "&employee_id=" +  employeeId,
            )
        // Only a result of "success" yields data; any other result gives an empty object, while a
        // success without data throws.
        return if (result.optString("result") == "success") {
            result.getJSONObject("data")
        } else {
            JSONObject()
        }
    }

    fun loadEmployeesDailyReport(locationId: Int): JSONArray {
        val result =
            doJsonRequest("employees_daily_report", "&location_id=" + locationId)
        // Same rule as loadReport, but it gives an empty array.
        return if (result.optString("result") == "success") {
            result.getJSONArray("data")
        } else {
            JSONArray()
        }
    }

    fun payoutReport(locationId: Int, employeeId: Int): JSONObject {
        // The whole reply is returned without checking result.
        return doJsonRequest(
            "payouts",
            "&employee_id=" + employeeId + "&location_id=" + locationId,
        )
    }

    fun loadInvoices(customerGuid: String): JSONArray{
        val result = doJsonRequest("invoices",  "&customer_guid=" + customerGuid)
        return if (result.optString("result") == "success") {
            result.getJSONArray("invoices")
        } else {
            JSONArray()
        }

    }

    /**
     * The apiKey parameter shadows the property: it is sent as api_key, while buildUrl still puts
     * the property's key in token.
     */
    fun startAnypayCryptoPayment(order: Order, apiKey: String, currency: String): Loader.SubmitterResult {
        return Loader.getExisting().submitterResult(
            doJsonRequest(
                "cryptopayment_start",
                "&order_id=" + order.id.toString() + "&total=" + order.total.toString() + "&method=anypay&api_key=" + apiKey + "&currency=" + currency
            )
        )
    }

    fun customStartTransaction(device: Device, order: Order, tenderType: String, customAmount: Double? = null, transactionType: String? = null): Loader.SubmitterResult {

        // The repository lookup and packOrderJson run outside the try, so their exceptions reach
        // the caller instead of becoming a failed result.
        val orderRepo = OrderRepository.getExisting()

        val jsonOrder = Utils().packOrderJson(order, orderRepo)

        return try {
            // No port is given, so this goes to the default HTTP port 80 of int_addr, unlike the
            // 8090 used by submitItemStatus.
            val requestBuilder = Request.Builder().url("http://" + device.int_addr + "/paymentstart/" + order.id.toString())

            val r = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("order", jsonOrder.toString())
                .addFormDataPart("tender_type", tenderType)

            // Optional fields are left out entirely when null, not sent empty.
            if (transactionType != null) {
                r.addFormDataPart("transaction_type", transactionType)
            }
            if (customAmount != null) {
                r.addFormDataPart("custom_amount", customAmount.toString())
            }

            val requestBody = r.build()

            val builder = OkHttpClient.Builder()
            val client = builder.readTimeout(defaultTimeout, TimeUnit.SECONDS).connectTimeout(defaultTimeout, TimeUnit.SECONDS)
                .build()
            val response = client.newCall(requestBuilder.post(requestBody).build()).execute()
            val responseBody = response.body()!!.string()
            val result = JSONObject(responseBody)
            // The parsed reply is turned into the result by the existing Loader's submitterResult.
            Loader.getExisting().submitterResult(result)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ACADIA", "Exception in submitPayment, " + e.message)
            Sentry.capture(e)
            // Unlike submitItemStatus, the failure carries only the false flag, not the exception
            // text.
            Loader.SubmitterResult(false)
        }
    }

    fun customPrint(address: String, text: String): Loader.SubmitterResult {
        return try {
            // The address is used as given, so it may carry its own port.
            val requestBuilder = Request.Builder().url("http://" + address + "/print")

            val r = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("text", text)

            val requestBody = r.build()

            val builder = OkHttpClient.Builder()
            val client = builder.readTimeout(defaultTimeout, TimeUnit.SECONDS).connectTimeout(defaultTimeout, TimeUnit.SECONDS)
                .build()
            val response = client.newCall(requestBuilder.post(requestBody).build()).execute()
            val responseBody = response.body()!!.string()
            val result = JSONObject(responseBody)
            Loader.getExisting().submitterResult(result)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ACADIA", "Exception in submitPayment, " + e.message)
            Sentry.capture(e)
            Loader.SubmitterResult(false)
        }
    }

    fun customDrawer(address: String): Loader.SubmitterResult {
        return try {
            // No body is attached, so OkHttp sends this /drawer request as a GET.
            val requestBuilder = Request.Builder().url("http://" + address + "/drawer")

            val builder = OkHttpClient.Builder()
            val client = builder.readTimeout(defaultTimeout, TimeUnit.SECONDS).connectTimeout(defaultTimeout, TimeUnit.SECONDS)
                .build()
            val response = client.newCall(requestBuilder.build()).execute()
            val responseBody = response.body()!!.string()
            val result = JSONObject(responseBody)
            Loader.getExisting().submitterResult(result)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ACADIA", "Exception in submitPayment, " + e.message)
            Sentry.capture(e)
            Loader.SubmitterResult(false)
        }
    }

    fun customAdjust(device: Device, ref_num: String, amount: Double, partNo: String): Loader.SubmitterResult {

        OrderRepository.getExisting()
        return try {

            // Fields are sent as text; amount uses Double.toString, so 5.0 is sent as "5.0".
            val requestBuilder = Request.Builder().url("http://" + device.int_addr + "/adjust")
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ref_num", ref_num)
                .addFormDataPart("amount", amount.toString())
                .addFormDataPart("part_no", partNo)
                .build()

            val builder = OkHttpClient.Builder()
            val client = builder.readTimeout(higherTimeout, TimeUnit.SECONDS).connectTimeout(higherTimeout, TimeUnit.SECONDS)
                .build()

            val response = client.newCall(requestBuilder.post(requestBody).build()).execute()
            val responseBody = response.body()!!.string()
            val result: JSONObject = JSONObject(responseBody)
            val submitterResult = Loader.getExisting().submitterResult(result)
            submitterResult
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ACADIA", "Exception in customAdjust, " + e.message)
            Sentry.capture(e)
            Loader.SubmitterResult(false)
        }
    }

    fun customBatchClose(device: Device): Loader.SubmitterResult {

        return try {

            // Posts to /closebatch on the device, with the same 40-second timeouts as
            // customAdjust.
            val requestBuilder = Request.Builder().url("http://" + device.int_addr + "/closebatch")
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .build()

            val builder = OkHttpClient.Builder()
            val client = builder.readTimeout(higherTimeout, TimeUnit.SECONDS).connectTimeout(higherTimeout, TimeUnit.SECONDS)
                .build()

            val response = client.newCall(requestBuilder.post(requestBody).build()).execute()
            val responseBody = response.body()!!.string()
            val result: JSONObject = JSONObject(responseBody)
            val submitterResult = Loader.getExisting().submitterResult(result)
            submitterResult
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("ACADIA", "Exception in customAdjust, " + e.message)
            Sentry.capture(e)
            Loader.SubmitterResult(false)
        }
    }
}
