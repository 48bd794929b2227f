/*
 * Checks the ticket grid that MainActivity shows, and the actions taken from a ticket. setUp
 * stores one order with two lines, a Burger with two modifiers and a Beer, plus another station,
 * s2, chosen as the KDS to sync with. Each test starts the activity and renders the single ticket
 * through the grid adapter. It binds the ticket's lines by hand, because the views are not laid
 * out on screen. Line taps send prep statuses to s2, played by a MockWebServer on port 8090.
 * Closing a ticket notifies the customer, syncs the statuses, prints a slip and deletes the order.
 */
package com.evvitor.kitchendisplay

import android.graphics.Color
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineModifier
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    private val station = MockWebServer()

    /**
     * Runs before the activity starts, so the first load of tickets already sees this data.
     */
    @Before
    fun setUp() {
        resetApp()
        val db = KdsDatabase.getInstance(RuntimeEnvironment.getApplication())!!
        onIo {
            // The inserted row id is used as the order_id of the lines.
            val orderId = db.orderDao().insert(Order(
                guid = "table-4", screen_name = "Table 4", order_type = "delivery", label = "VIP", employee_name = "Ann",
                pos_id = 345, total = 25.5, note = "Allergy", customer_guid = "c-1", printed_at = Date(),
                additional = "{\"daily_number\":\"12\",\"email\":\"ann@example.com\"}"
            )).toInt()
            // The Burger is in category 3 and the Beer in category 7, so a category filter can
            // keep one and drop the other.
            val burger = db.orderlineDao().insert(Orderline(name = "Burger", guid = "l-1", qty = 2.0, category_id = 3, order_id = orderId)).toInt()
            db.orderlineDao().insert(Orderline(name = "Beer", guid = "l-2", qty = 1.0, category_id = 7, order_id = orderId))
            db.orderlineModifierDao().insert(OrderlineModifier(qty = 1.0, order_item_id = burger, name = "Cheese"))
            db.orderlineModifierDao().insert(OrderlineModifier(qty = 2.0, order_item_id = burger, name = "Bacon"))
            db.deviceDao().insert(Device(device_id = "s2", device_name = "Expo", device_type = "kds_station", int_addr = "127.0.0.1").apply { id = 11 })
            // Makes device 11 the station that line statuses are sent to.
            db.deviceDao().setCurrentKds(11)
        }
    }

    @After
    fun tearDown() = station.shutdown()

    /**
     * Set by ticketView and reused when a test rebinds a recycled ticket view.
     */
    private lateinit var grid: GridView

    /**
     * Waits until the adapter holds exactly the one ticket, then asks it for a fresh view of
     * position 0.
     */
    private fun ticketView(): android.view.View {
        val (_, fragment) = startStation()
        grid = fragment.view!!.findViewById<GridView>(R.id.fragment_tickets_grid)
        idleUntil("ticket") { grid.adapter.count == 1 }
        return grid.adapter.getView(0, null, grid)
    }

    /**
     * Binds every position into a new holder of its own, since a RecyclerView with no layout pass
     * creates no item views.
     */
    private fun lines(ticket: android.view.View): List<Pair<TextView, TextView>> {
        val recycler = ticket.findViewById<RecyclerView>(R.id.ticket_items)
        val adapter = recycler.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.onCreateViewHolder(recycler, 0)
            adapter.onBindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(R.id.cart_product_name) to holder.itemView.findViewById<TextView>(R.id.cart_product_modifiers)
        }
    }

    /**
     * filter_category_ids 3 keeps only the Burger, which is why a single line is expected.
     */
    @Test
    fun ticketShowsTheOrderAndItsFilteredLines() {
        storeSettings("api_key" to "key-1", "hightlight_order_types" to "delivery", "filter_category_ids" to "3")
        val ticket = ticketView()
        val seat = ticket.findViewById<TextView>(R.id.seat_no)
        // The seat title joins the screen name with "(all seats)", the order type and the label.
        assertEquals("Table 4(all seats)\nType: delivery\nVIP", seat.text.toString())
        // Opaque red, because the order's type, delivery, is one of the highlighted types.
        assertEquals(0xffff0000.toInt(), seat.currentTextColor)
        // 12 comes from daily_number in the additional JSON, and 345 is pos_id.
        assertEquals("Ticket ID: 12/345", ticket.findViewById<TextView>(R.id.ticket_id).text.toString())
        // The total is shown with two decimals, so 25.5 becomes 25.50.
        assertEquals("Total: 25.50", ticket.findViewById<TextView>(R.id.ticket_total).text.toString())
        assertEquals("Employee: Ann", ticket.findViewById<TextView>(R.id.employee).text.toString())
        assertTrue(ticket.findViewById<TextView>(R.id.ticket_stamp).text.endsWith("\nAllergy"))
        val (name, modifiers) = lines(ticket).single()
        assertEquals("2.0 x Burger", name.text.toString())
        // Each modifier starts on a new line. Cheese has a quantity of 1 and shows its name alone,
        // while Bacon, with 2, gets the "2.0 x" prefix.
        assertEquals("\nCheese\n2.0 x Bacon", modifiers.text.toString())
    }

    @Test
    fun aRecycledTicketOrLineKeepsNoColourOfWhatItShowedBefore() {
        storeSettings("api_key" to "key-1", "hightlight_order_types" to "delivery")
        // The Beer's status is set to finished before the ticket is drawn.
        onIo { KdsDatabase.existing.orderlineDao().setStatus(KdsDatabase.existing.orderlineDao().getByGuid("l-2").single().id, "finished") }
        val ticket = ticketView()
        val seat = ticket.findViewById<TextView>(R.id.seat_no)
        assertEquals(0xffff0000.toInt(), seat.currentTextColor)
        // Once highlighting moves to pickup, rebinding the same view has to reset the seat to
        // opaque black, not keep the red.
        storeSettings("hightlight_order_types" to "pickup")
        grid.adapter.getView(0, ticket, grid)
        assertEquals(0xff000000.toInt(), seat.currentTextColor)

        val recycler = ticket.findViewById<RecyclerView>(R.id.ticket_items)
        val holder = recycler.adapter!!.onCreateViewHolder(recycler, 0)
        val name = holder.itemView.findViewById<TextView>(R.id.cart_product_name)
        // Position 1 is the finished Beer, shown with the ready prefix in blue.
        recycler.adapter!!.onBindViewHolder(holder, 1)
        assertEquals("MARKED READY/Beer", name.text.toString())
        assertEquals(Color.BLUE, name.currentTextColor)
        // Rebinding the same holder to the Burger turns the text black again.
        recycler.adapter!!.onBindViewHolder(holder, 0)
        assertEquals(Color.BLACK, name.currentTextColor)
    }

    /**
     * Reads the next request to the station. The action field must be "items", five bytes long.
     * The items JSON is taken from between the field's header gap and the next boundary line.
     */
    private fun statuses(): JSONArray {
        val body = station.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        assertTrue(body.contains("name=\"action\"\r\nContent-Length: 5\r\n\r\nitems"))
        return JSONArray(body.substringAfter("name=\"items\"").substringAfter("\r\n\r\n").substringBefore("\r\n--"))
    }

    @Test
    fun tappingALineMarksItReadyAndSyncsItToTheChosenStation() {
        // A single success reply for the single status post.
        station.enqueue(MockResponse().setBody("{\"result\": \"success\"}"))
        station.start(InetAddress.getByName("127.0.0.1"), 8090)
        storeSettings("api_key" to "key-1", "close_items" to "true")
        val ticket = ticketView()
        // Waits until the KDS list is loaded, so the tap has a station to send to.
        idleUntil("station") { DeviceRepository.getExisting().allKds().isNotEmpty() }
        // With no category filter both lines are shown, and index 1 is the Beer.
        val (name, _) = lines(ticket)[1]
        name.performClick()
        assertEquals("MARKED READY/Beer", name.text.toString())
        assertEquals(Color.BLUE, name.currentTextColor)

        val sent = statuses().getJSONObject(0)
        assertEquals("l-2", sent.getString("guid"))
        assertEquals("finished", sent.getString("status"))
        val db = KdsDatabase.existing
        // The prep status counts as synced only once the station has answered with success.
        idleUntil("synced") { onIo { db.orderlinePrepStatusDao().getUnsynced().isEmpty() } }
        assertEquals("finished", onIo { db.orderlineDao().getByGuid("l-2").single().status })
    }

    @Test
    fun aStationThatCannotBeReachedGivesAnAlertAndTheStatusStaysUnsynced() {
        // The station is not started in this test, so nothing answers on 8090. The tap's status
        // stays unsynced and an alert is shown.
        storeSettings("api_key" to "key-1", "close_items" to "true")
        val ticket = ticketView()
        idleUntil("station") { DeviceRepository.getExisting().allKds().isNotEmpty() }
        lines(ticket)[0].first.performClick()
        idleUntil("alert") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.startsWith("Failed to submit") } == true }
        assertEquals(listOf("l-1"), onIo { KdsDatabase.existing.orderlinePrepStatusDao().getUnsynced().map { it.guid } })
    }

    /**
     * Presses done, confirms the dialog, then runs the main looper so that the close work starts.
     */
    private fun closeTicket(ticket: android.view.View) {
        ticket.findViewById<ImageButton>(R.id.done).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun aTicketStillClosesWhenTheCustomerCannotBeNotified() {
        // Port 1 on loopback refuses the connection, so the customer notification fails.
        storeSettings("api_key" to "key-1", "db_key" to "1", "base_url" to "http://127.0.0.1:1", "order_customer_alert" to "true")
        val ticket = ticketView()
        // Sets the loader keys the way a paired SyncService would, since no service runs in this
        // test.
        com.evvitor.kitchendisplay.network.Loader.getExisting().setKeys("http://127.0.0.1:1", "key-1", "1")
        closeTicket(ticket)
        // Even though the notification failed, the order is still deleted.
        idleUntil("order deleted") { onIo { KdsDatabase.existing.orderDao().getByGuid("table-4").isEmpty() } }
    }

    @Test
    fun closingATicketNotifiesFinishesSyncsPrintsTheSlipAndDeletesTheOrder() {
        // Plays the back office, which receives the customer notification.
        val backOffice = MockWebServer()
        backOffice.enqueue(MockResponse().setBody("{\"result\": \"success\"}"))
        station.enqueue(MockResponse().setBody("{\"result\": \"success\"}"))
        station.start(InetAddress.getByName("127.0.0.1"), 8090)
        val printer = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var printed = ""
        // ISO_8859_1 maps each byte to one character, so the printer's control bytes cannot break
        // the decoding.
        val printing = Thread { printer.accept().use { printed = String(it.getInputStream().readBytes(), Charsets.ISO_8859_1) } }.apply { start() }
        onIo {
            KdsDatabase.existing.deviceDao().insert(Device(device_id = "p1", device_name = "Printer", device_type = "printer",
                device_model = "TSP100", int_addr = "127.0.0.1:${printer.localPort}").apply { id = 10 })
            // Device 10 becomes the current receipt printer, which the slip is sent to.
            KdsDatabase.existing.deviceDao().setCurrentReceiptPrinter(10)
        }
        // The URL ends with a slash, which is trimmed so that joined API paths do not get a double
        // slash.
        val baseUrl = backOffice.url("").toString().trimEnd('/')
        // order_types and order_type_labels pair up by position, so delivery is printed as
        // Delivery on the slip.
        storeSettings("api_key" to "key-1", "db_key" to "1", "base_url" to baseUrl, "close_items" to "true",
            "order_customer_alert" to "true", "order_types" to "pickup,delivery", "order_type_labels" to "Pickup,Delivery")
        val ticket = ticketView()
        // What SyncService does once the station is paired.
        com.evvitor.kitchendisplay.network.Loader.getExisting().setKeys(baseUrl, "key-1", "1")
        // Closing has to wait until the repository knows the current printer.
        idleUntil("printer") { DeviceRepository.getExisting().currentPrintDevice != null }

        closeTicket(ticket)

        // The notification is the only request the back office receives, so it is taken first.
        val notification = backOffice.takeRequest(10, TimeUnit.SECONDS)!!
        assertTrue(notification.path!!.startsWith("/api/notification?token=key-1"))
        val body = JSONObject(notification.body.readUtf8())
        assertEquals("ready", body.getString("status"))
        assertEquals(2, body.getJSONObject("orderData").getJSONArray("items").length())
        // Closing marks both lines, so both guids appear in the one status post.
        assertEquals(setOf("l-1", "l-2"), statuses().let { s -> (0 until s.length()).map { s.getJSONObject(it).getString("guid") }.toSet() })
        printing.join(10000)
        assertTrue(printed, printed.contains("ORDER COMPLETED\n"))
        assertTrue(printed, printed.contains("Screen: Table 4\nType: Delivery\nNote: Allergy\nVIP\nEmployee: Ann\n"))
        // Modifiers are indented under their line, and "----" separates the lines. The Beer, with
        // a quantity of 1, is printed without a quantity.
        assertTrue(printed, printed.contains("2.0 x Burger\n  Cheese\n 2.0 x Bacon\n----\n Beer\n"))
        idleUntil("order deleted") { onIo { KdsDatabase.existing.orderDao().getByGuid("table-4").isEmpty() } }
        backOffice.shutdown()
    }
}
