/*
 * Runs an HTTP server on port 8090 that takes order data from a sender and mirrors it into the
 * local database for the kitchen display. Every request goes to handle, which parses the body,
 * reads the first "action" parameter and dispatches it. A submit replaces a whole order with its
 * lines and modifiers, and an items request applies status changes to single lines. A customer
 * request updates customer fields on an order already stored. Submit runs under a lock on the
 * server instance so two submissions never interleave. Every answer, success or error, is a small
 * JSON body with CORS headers added by addCORSHeaders.
 */
package com.evvitor.kitchendisplay.network

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast
import com.evvitor.kitchendisplay.R
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.repo.OrderRepository
import com.evvitor.kitchendisplay.db.repo.OrderlineModifierRepository
import com.evvitor.kitchendisplay.db.repo.OrderlinePrepStatusRepository
import com.evvitor.kitchendisplay.db.repo.OrderlineRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import io.sentry.Sentry
import java.util.Calendar
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.NanoHTTPD
import org.nanohttpd.protocols.http.response.Response

/**
 * The server binds to the given ip. appContext is kept for playing the alert sound and showing
 * toasts.
 */
class Webserver(ip: String, val appContext: Context) : NanoHTTPD(ip, 8090) {
    companion object {
        private const val ALLOWED_METHODS = "GET, POST, PUT, DELETE, OPTIONS, HEAD"
        /**
         * This is a var, so a new value applies to every response built after the change.
         */
        var DEFAULT_ALLOWED_HEADERS = "origin,accept,content-type"
        /**
         * 42 * 60 * 60 = 151200 seconds is sent as Access-Control-Max-Age.
         */
        private const val MAX_AGE = 42 * 60 * 60
    }

    init {
        // NanoHTTPD's start takes a socket read timeout of 5000 ms, and false makes the listener a
        // non-daemon thread. Because this runs in init, constructing the object already opens the
        // port.
        start(5000, false)
        val tmpdir = System.getProperty("java.io.tmpdir")
        println(tmpdir)
        // Every incoming request is routed to the handle override below.
        setHTTPHandler {
            handle(it)
        }
    }

    /**
     * Headers are added to the given response in place, and the same object is returned so callers
     * can return the call directly. The origin is the wildcard "*".
     */
    protected fun addCORSHeaders(resp: Response): Response {
        resp.addHeader("Access-Control-Allow-Origin", "*")
        resp.addHeader("Access-Control-Allow-Headers", DEFAULT_ALLOWED_HEADERS)
        resp.addHeader("Access-Control-Allow-Credentials", "true")
        resp.addHeader("Access-Control-Allow-Methods", ALLOWED_METHODS)
        resp.addHeader("Access-Control-Max-Age", "" + MAX_AGE)
        return resp
    }

    fun playNewOrderSound() {
        // The safe calls cover a null player from MediaPlayer.create. The completion listener
        // releases the player, since no reference is kept after this method returns.
        val mediaPlayer = MediaPlayer.create(appContext, R.raw.alarmfrenzy)
        mediaPlayer?.setOnCompletionListener(MediaPlayer.OnCompletionListener { it.release() })
        mediaPlayer?.start()
    }

    override fun handle(session: IHTTPSession): Response {
        try {
            val files = HashMap<String, String>()
            // parseBody must run before session.parameters is read, so that form fields sent in a
            // POST body are included. The files map only receives upload paths and is not read
            // afterwards.
            session.parseBody(files)
            val parms = session.parameters
            val actions = parms.get("action")
            var action: String? = null;
            // Only the first "action" value counts. A request with no action skips every branch
            // and gets the success answer.
            if(actions != null && actions.size > 0) {
                action = actions[0]
            }
            if (action != null) {
                when (action) {
                    "submit" -> {
                        val orders = parms.get("order");
                        val orderRepo = OrderRepository.getExisting()
                        val settingRepo = SettingRepository.getExisting()
                        val statusRepo = OrderlinePrepStatusRepository.getExisting()
                        synchronized(this) {
                            if(orders != null && orders.size > 0) {
                                // The value must be a JSON object with "items", "order" and
                                // "modifiers". A missing key throws and ends in the error answer.
                                val strObj = parms["order"]!![0];
                                val jObj = JSONObject(strObj)
                                val jitems = jObj.getJSONArray("items")
                                val jorder = jObj.getJSONObject("order")
                                val jmodifiers = jObj.getJSONArray("modifiers")
                                val guid = jorder.optString1("guid", "")
                                // printed_at is read before the delete below, so a resubmitted
                                // order keeps its first print time. For example, a first submit at
                                // 10:00 and a resubmit at 10:05 still show 10:00.
                                val existingOrder = orderRepo.getByGuid(guid)
                                var printedAt = existingOrder?.order?.printed_at
                                orderRepo.deleteByGuid(guid)
                                val order = orderRepo.createNew().fromJSON(jorder)
                                // The sender's id becomes pos_id when pos_id is 0. The local id is
                                // then cleared, and the id returned by insert is the one used as
                                // orderId.
                                if(order.pos_id == 0) {
                                    order.pos_id = order.id
                                }
                                order.id = 0
                                if(printedAt == null) {
                                    printedAt = Calendar.getInstance().time
                                }
                                order.printed_at = printedAt!!
                                val orderId = orderRepo.insert(order)
                                var hasUnfinishedItems = false;
                                // This maps each sender line id to its newly inserted local id, so
                                // modifiers can be re-pointed below.
                                val itemIds = HashMap<Int, Int>()
                                val itemRepo = OrderlineRepository.getExisting()
                                for(i in 0 until jitems.length()) {
                                    val jItem = jitems.getJSONObject(i)
                                    // Carry over prep statuses already stored locally for this item
                                    if (settingRepo.getSetting("close_items") == "true") {
                                        val itemGuid = jItem.optString1("guid", "")
                                        val statusLine = statusRepo.getByGuid(itemGuid)
                                        if(statusLine != null) {
                                            jItem.put("status", statusLine.status)
                                        }
                                    }
                                    val itemStatus = jItem.optString1("status", "")
                                    // Any line whose status is not "finished", including an empty
                                    // status, keeps the order on display.
                                    if(itemStatus != "finished") {
                                        hasUnfinishedItems = true;
                                    }
                                    val item = itemRepo.createNew().fromJSON(jItem)
                                    item.order_id = orderId.toInt()
                                    val posId = item.id
                                    item.id = 0
                                    val itemId = itemRepo.insert(item)
                                    itemIds[posId] = itemId.toInt()
                                }
                                // Modifiers are stored and the sound is played only for orders
                                // that stay on display.
                                if(hasUnfinishedItems) {
                                    val modRepo = OrderlineModifierRepository.getExisting()
                                    for(i in 0 until jmodifiers.length()) {
                                        val jMod = jmodifiers.getJSONObject(i)
                                        val modifier = modRepo.createNew()
                                        val mod = modifier.fromJSON(jMod)
                                        // A modifier names its line by the sender's id. A modifier
                                        // naming a line not in this submit makes !! throw, giving
                                        // the error answer after the order and lines were already
                                        // inserted.
                                        mod.order_item_id = itemIds.get(mod.order_item_id)!!
                                        mod.id = 0
                                        modRepo.insert(mod)
                                    }
                                    // The sound starts on the IO dispatcher, so the request thread
                                    // does not wait for it.
                                    GlobalScope.launch(Dispatchers.IO) {
                                        playNewOrderSound()
                                    }
                                } else {
                                    // An order whose lines are all finished is deleted right after
                                    // being inserted. The toast names it by screen_name and must
                                    // be shown from the main dispatcher.
                                    orderRepo.deleteByGuid(guid)
                                    GlobalScope.launch(Dispatchers.Main) {
                                        Toast.makeText(appContext,
                                            "Skipping order ${jorder.optString1("screen_name", "")} as all items are prepared",
                                        Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        }
                    }
                    "items" -> {
                        // The "items" parameter must be a JSON array of objects with "guid" and
                        // "status". If it is missing, !! throws and the error answer is returned.
                        val jItems = JSONArray(parms["items"]!!.first())
                        val prepRepo = OrderlinePrepStatusRepository.getExisting()
                        val lineRepo = OrderlineRepository.getExisting()
                        val orderRepo = OrderRepository.getExisting()
                        val orderIdsToFake = ArrayList<Int>();
                        for(i in 0 until jItems.length()) {
                            val jLine = jItems.getJSONObject(i)
                            val guid = jLine.getString("guid")
                            val status = jLine.getString("status")
                            // The prep status table is upserted by guid even when no local line
                            // has that guid yet. Submit reads it back when "close_items" is
                            // "true".
                            val prep = prepRepo.getByGuid(guid)
                            if(prep != null) {
                                prep.status = status
                                prepRepo.update(prep)
                            } else {
                                prepRepo.insert(OrderlinePrepStatus(guid, status, true))
                            }
                            val orderItem = lineRepo.getByGuid(guid)
                            if(orderItem != null) {
                                orderItem.status = status
                                lineRepo.update(orderItem)
                                val updatedOrderId = orderItem.order_id
                                // The order is re-read after the line update, so the check below
                                // sees the new status.
                                val orderFull = orderRepo.getOrder(updatedOrderId)!!
                                var allPrepared = true;
                                for(item in orderFull.itemList!!) {
                                    if(item.item!!.status != "finished") {
                                        allPrepared = false;
                                    }
                                }
                                // For example, in an order with two lines where one is already
                                // finished, finishing the second deletes the whole order.
                                // Otherwise the order id is queued once for a refresh.
                                if(allPrepared) {
                                    orderRepo.deleteByGuid(orderFull.order!!.guid)
                                } else {
                                    // The contains check means several updated lines of one order
                                    // trigger a single refresh.
                                    if(!orderIdsToFake.contains(updatedOrderId)) {
                                        orderIdsToFake.add(updatedOrderId);
                                    }
                                }
                            }
                        }
                        // Touch the remaining orders so observers redraw them
                        for(orderId in orderIdsToFake) {
                            orderRepo.fakeUpdateForRefresh(orderId);
                        }
                    }
                    "customer" -> {
                        val orders = parms.get("order");
                        if(orders != null && orders.size > 0) {
                            val orderRepo = OrderRepository.getExisting()
                            val strObj = parms["order"]!![0];
                            val jObj = JSONObject(strObj)
                            val jOrder = jObj.getJSONObject("order")
                            val guid = jOrder.optString1("guid", "")
                            // Customer data is written only when an order with this guid is stored
                            // locally. Otherwise nothing changes, and the answer is still success.
                            val orderFull = orderRepo.getByGuid(guid)
                            Log.d("ACADIA", "Got customer update with guid: ${guid}, order ID: ${orderFull?.order?.id}")
                            if(orderFull != null) {
                                // Missing fields default to 0 and "".
                                val customerId = jOrder.optInt1("customer_id", 0)
                                val customerGuid = jOrder.optString1("customer_guid", "")
                                orderRepo.updateCustomerData(orderFull.order!!.id, customerId, customerGuid)
                            }
                        }
                    }
                    else -> {
                        // An unknown action is only printed, and the request still gets the
                        // success answer.
                        println("Wrong action")
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from parsing or the repositories is reported to Sentry and turned into
            // an error answer instead of propagating to NanoHTTPD.
            Sentry.capture(e)
            e.printStackTrace()
            // The sender reads "result" and "message", as from the success answer below
            val resp = Response.newFixedLengthResponse(JSONObject(mapOf("result" to "error", "message" to e.toString())).toString())
            // Gzip is turned off for both the error and success answers.
            resp.setUseGzip(false)
            return addCORSHeaders(resp)
        }
        // This success answer also covers requests with no action or an unknown action.
        val resp = Response.newFixedLengthResponse("{\"result\": \"success\"}")
        resp.setUseGzip(false)
        return addCORSHeaders(resp)
    }
}
