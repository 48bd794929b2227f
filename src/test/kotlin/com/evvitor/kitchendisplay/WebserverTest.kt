/*
 * Checks the app's HTTP server end to end: each test posts form fields to the loopback address on
 * port 8090 and reads the JSON reply's "result" field, then inspects the stored order through the
 * DAOs. The order sent by submit, with guid g-1, is the fixture most tests build on. setUp must
 * reset the app and start the station before the server is built, and tearDown stops the server so
 * the next test can start a new one.
 */
package com.evvitor.kitchendisplay

import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.network.Webserver
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebserverTest {
    private lateinit var server: Webserver
    /**
     * A getter rather than a stored value, so each access reads whatever KdsDatabase.existing is
     * after resetApp.
     */
    private val db get() = KdsDatabase.existing

    @Before
    fun setUp() {
        resetApp()
        startStation()
        server = Webserver("127.0.0.1", RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Fails the test unless the reply's "result" equals the expected value, which defaults to
     * "success".
     */
    private fun post(vararg fields: Pair<String, String>, result: String = "success") {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val response = onIo { OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:8090/").post(form).build()).execute().body()!!.string() }
        assertEquals(result, JSONObject(response).getString("result"))
    }

    private fun line(id: Int, guid: String, name: String) = JSONObject(mapOf(
        "id" to id, "guid" to guid, "name" to name, "discount" to 0.0, "price" to 5.0, "qty" to 1.0, "subtotal" to 5.0, "tax" to 0.0,
        "tax_percentage" to 0.0, "tax_class_type" to 0, "total" to 5.0, "product_id" to 100 + id, "order_id" to 55))

    /**
     * The modifier's order_item_id is 2, which ties "Rare" to the Steak line, the second item
     * checked in the first test.
     */
    private fun submit() = post("action" to "submit", "order" to JSONObject(mapOf(
        "order" to JSONObject(mapOf("id" to 55, "guid" to "g-1", "screen_name" to "Table 9", "total" to 10.0)),
        "items" to JSONArray(listOf(line(1, "l-1", "Soup"), line(2, "l-2", "Steak"))),
        "modifiers" to JSONArray(listOf(JSONObject(mapOf("order_item_id" to 2, "modifier_id" to 8, "name" to "Rare", "qty" to 1.0, "price" to 0.0))))
    )).toString())

    /**
     * Yields null once the g-1 order has been removed.
     */
    private fun stored() = onIo { db.orderDao().getByGuid("g-1").firstOrNull() }

    @Test
    fun submittedOrderIsStoredWithItsLinesAndModifiersAndKeepsItsPrintTimeWhenSentAgain() {
        submit()
        val first = stored()!!
        assertEquals(55, first.order!!.pos_id)
        assertEquals(listOf("Soup", "Steak"), first.itemList!!.map { it.item!!.name })
        assertEquals(listOf("Rare"), first.itemList!![1].modifierList!!.map { it.name })

        // Sending the same guid again must leave printed_at unchanged and still give two lines,
        // not four.
        submit()
        val second = stored()!!
        assertEquals(first.order!!.printed_at, second.order!!.printed_at)
        assertEquals(2, second.itemList!!.size)
    }

    @Test
    fun anOrderWhoseLinesAreAllFinishedHereIsDroppedWithAToast() {
        storeSettings("close_items" to "true")
        // Both lines are marked finished before the order arrives, so with close_items on it is
        // not stored.
        onIo { listOf("l-1", "l-2").forEach { db.orderlinePrepStatusDao().insert(OrderlinePrepStatus(it, "finished", true)) } }
        submit()
        assertNull(stored())
        idleUntil("toast") { ShadowToast.getTextOfLatestToast() == "Skipping order Table 9 as all items are prepared" }
    }

    @Test
    fun aLineWithoutDiscountIsStoredAndAnOrderThatCannotBeStoredIsAnsweredWithAnError() {
        post("action" to "submit", "order" to JSONObject(mapOf(
            "order" to JSONObject(mapOf("id" to 55, "guid" to "g-1", "screen_name" to "Table 9", "total" to 5.0)),
            "items" to JSONArray(listOf(line(1, "l-1", "Soup").apply { remove("discount") })),
            "modifiers" to JSONArray()
        )).toString())
        assertEquals(0.0, stored()!!.itemList!!.single().item!!.discount, 0.0)
        // An order with only a guid, no id and no items, must be answered with "error".
        post("action" to "submit", "order" to "{\"order\":{\"guid\":\"g-2\"}}", result = "error")
    }

    private fun items(guid: String) = post("action" to "items", "items" to "[{\"guid\":\"$guid\",\"status\":\"finished\",\"synced\":true}]")

    @Test
    fun itemStatusesFromOtherStationsUpdateLinesAndDropFinishedOrders() {
        submit()
        items("l-1")
        assertEquals("finished", onIo { db.orderlinePrepStatusDao().loadByGuid("l-1").single().status })
        // Only l-1 changes; l-2 keeps an empty status.
        assertEquals(listOf("finished", ""), stored()!!.itemList!!.map { it.item!!.status })
        items("l-2")
        // Once the last line is finished, the order is removed.
        assertNull(stored())
    }

    @Test
    fun customerUpdateSetsTheOrdersCustomer() {
        submit()
        post("action" to "customer", "order" to "{\"order\":{\"guid\":\"g-1\",\"customer_id\":9,\"customer_guid\":\"c-9\"}}")
        val order = stored()!!.order!!
        assertEquals(9, order.customer_id)
        assertEquals("c-9", order.customer_guid)
    }
}
