/*
 * Binds kitchen tickets to cells of a grid, each showing the order header plus a nested
 * RecyclerView of its order lines, and handles closing a ticket. setTickets swaps the whole list
 * and redraws, getView inflates or reuses a cell and hands it to setupItem, and measureItems binds
 * every ticket into one scratch layout to measure it. Child views are cached as view tags when a
 * cell is inflated, and setupItem reads those tags. Confirming the close dialog runs a background
 * sequence: optional customer notification, optional marking of lines as finished, optional
 * printout, and then deletion of the order.
 */
package com.evvitor.kitchendisplay.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvitor.kitchendisplay.R
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.OrderFullData
import com.evvitor.kitchendisplay.db.entity.OrderlineAndModifiers
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import com.evvitor.kitchendisplay.db.repo.OrderRepository
import com.evvitor.kitchendisplay.db.repo.OrderlinePrepStatusRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import com.evvitor.kitchendisplay.printing.TextPrinting
import com.evvitor.kitchendisplay.ui.main.gridview.GridViewItemLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class TicketsAdapter(content: Context): BaseAdapter() {
    /**
     * Used for inflation, dialogs, printing and time formatting.
     */
    var mContext: Context = content
    /**
     * Replaced as a whole by setTickets, never edited in place.
     */
    private var tickets: List<OrderFullData> = emptyList()

    override fun getCount(): Int {
        return tickets.size
    }

    override fun getItemId(position: Int): Long {
        // The row id is the order id, so it requires every ticket to carry an order.
        return tickets[position].order!!.id.toLong()
    }

    override fun getItem(position: Int): Any {
        return tickets[position]
    }

    /**
     * Builds the confirmation dialog without showing it, and the caller shows it. Everything after
     * Ok runs on the IO dispatcher, so nothing in it may touch views.
     */
    fun closeTicketDialog(order: Order, items: List<OrderlineAndModifiers>): AlertDialog {
        val builder = MaterialAlertDialogBuilder(mContext, R.style.MaterialDialogStyle)
        val input = EditText(mContext)
        input.setTextColor(0xFFFFFFFF.toInt())

        // The prompt is placed in an editable field rather than set as a message, and that field
        // is the dialog's only content.
        val text = "Remove ticket ${order.screen_name}(${Utils().formatMoney(order.total)})?"
        input.setText(text)
        builder
            .setView(input)
            .setPositiveButton("Ok") { dialog, id ->
                GlobalScope.launch(Dispatchers.IO) {
                    val sr = SettingRepository.getExisting()

                    if (sr.getSetting("order_customer_alert") == "true") {
                        // Goes on unless both the email additional is empty and customer_guid is
                        // null or empty. For example, an order with no email but a customer guid
                        // still sends the notification.
                        if (!(order.getAdditional("email")!!.isEmpty() && order.customer_guid.isNullOrEmpty())) {
                            val orderRepo = OrderRepository.getExisting()
                            val email=order.getAdditional("email")
                            val orderData = Utils().packOrderJson(order, orderRepo)

                            val bodyJson = JSONObject(
                                mapOf(
                                    "email" to email,
                                    "status" to "ready",
                                    "orderData" to orderData
                                )
                            )

                            // A failed notification is reported, and the ticket still closes
                            try {
                                Loader.getExisting().doJsonRequest("notification","", bodyJson)
                            } catch (e: Exception) {
                                Sentry.capture(e)
                            }
                        }
                    }

                    // Every line of the ticket is upserted as finished, including lines that
                    // setupItem hid by category filter, because this receives the unfiltered
                    // itemList.
                    if (sr.getSetting("close_items") == "true") {
                        for(item in items){
                            val statusRepo = OrderlinePrepStatusRepository.getExisting()
                            statusRepo.upsert(
                                OrderlinePrepStatus(
                                    item.item!!.guid,
                                    "finished"
                                )
                            )
                        }
                        // Syncing runs in its own coroutine and is launched only after all upserts
                        // have been issued.
                        GlobalScope.launch(Dispatchers.IO) {
                            OrderlinePrepStatusRepository.getExisting().syncStatuses()
                        }
                    }

                    // Printing runs in a separate coroutine, so the delete at the end is not held
                    // up by the printer. The printout uses only the captured order and items, not
                    // the stored row.
                    if (DeviceRepository.getExisting().currentPrintDevice != null) {
                        GlobalScope.launch(Dispatchers.IO) {
                            var text = ""
                            val device = DeviceRepository.getExisting().currentPrintDevice!!
                            text += "ORDER COMPLETED\n"
                            text += (Utils().currentTime(mContext.applicationContext)).toString() + "\n"
                            // order id line is not part of the printout
                            "ORDER ID: " + order.id +"\n"
                            text += Utils().formatScreen( order.screen_name) + "\n"
                            if (order.order_type.isNotEmpty()) {
                                text += "Type: " + SettingRepository.getExisting().getOrderTypeLabel(order.order_type) + "\n"
                            }
                            if ((order.customer_name ?: "").isNotEmpty()) {
                                text += "Customer: " + order.customer_name + "\n"
                            }
                            if (order.note.isNotEmpty()) {
                                text += "Note: " + order.note + "\n"
                            }
                            if (order.label.isNotEmpty()) {
                                text += order.label + "\n"
                            }
                            text += "Employee: " + order.employee_name + "\n"

                            for (item in items) {
                                var q = " "
                                // A quantity above one is prefixed, for example "2.0 x Burger".
                                // Otherwise one space is prefixed, so modifiers with two spaces
                                // read as indented under it.
                                if (item.item!!.qty > 1.0) {
                                    q = item.item!!.qty.toString() + " x "
                                }
                                text += q + item.item!!.name + "\n"

                                for (modifier in item.modifierList?:emptyList()) {
                                    var modq = ""
                                    // Modifiers get one space of indent with a quantity, as in "
                                    // 2.0 x Cheese", and two spaces without one.
                                    if (modifier.qty > 1.0) {
                                        modq = " " + modifier.qty + " x "
                                    } else {
                                        modq = "  "
                                    }
                                    text += modq + modifier.name + "\n"
                                }
                                if (item.item!!.note.isNotEmpty()) {
                                    text += "Note: " + item.item!!.note + "\n"
                                }
                                text += "----\n"
                            }
                            text += "--------\n\n"


                            // Each line is hard-wrapped at the device width without regard to word
                            // breaks. For example, with a width of 32, a 70-character line becomes
                            // pieces of 32, 32 and 6 characters.
                            val lines = text.split("\n")
                            val wrappedLines = mutableListOf<String>()
                            for (line in lines) {
                                val width = TextPrinting(mContext).maxCharsPerLine(device)
                                if (line.length > width) {
                                    val newlines = line.chunked(width)
                                    for (newline in newlines) {
                                        wrappedLines.add(newline)
                                    }
                                } else {
                                    wrappedLines.add(line)
                                }
                            }

                            text = (wrappedLines.joinToString("\n"))

                            TextPrinting(mContext).print(device, text)
                        }
                    }
                    // Runs as soon as the print coroutine is launched, without waiting for it to
                    // finish.
                    OrderRepository.getExisting().deleteById(order.id)
                }
            }
            .setNeutralButton("Cancel") { dialog, id ->
                dialog.cancel()
            }
        return builder.create()
    }

    /**
     * Fills a cell for one ticket. Both getView and measureItems call it, so it must work on views
     * with or without cached tags.
     */
    fun setupItem(v: View, position: Int) {
        val ticket = tickets[position]
        val orderLines = ticket.itemList ?: ArrayList()
        var items: List<OrderlineAndModifiers> = orderLines
        val sr = SettingRepository.getExisting()
        val filterCategoryIds = sr.getSetting("filter_category_ids")
        if (!filterCategoryIds.isNullOrEmpty()) {
            // Entries are parsed with toInt, so the setting is a comma-separated list of integers
            // such as "3,7". Lines whose category_id is not in it are hidden from the cell.
            val ids = sr.getSetting("filter_category_ids")!!.split(",").map { it.toInt() }
            items = orderLines.filter { i ->
                ids.contains(i.item?.category_id)
            }
        }

        lateinit var seat: TextView
        lateinit var ticketId: TextView
        lateinit var ticketTotal: TextView
        lateinit var employee: TextView
        lateinit var ticketStamp: TextView
        lateinit var ticketItems: RecyclerView
        // Views inflated by getView carry the cached tags. The scratch view from measureItems has
        // none, so it falls back to findViewById.
        if (v.getTag(R.id.seat_no) == null) {
            seat = v.findViewById<TextView>(R.id.seat_no)
            ticketId = v.findViewById<TextView>(R.id.ticket_id)
            ticketTotal = v.findViewById<TextView>(R.id.ticket_total)
            employee = v.findViewById<TextView>(R.id.employee)
            ticketStamp = v.findViewById<TextView>(R.id.ticket_stamp)
            ticketItems = v.findViewById<RecyclerView>(R.id.ticket_items)
        } else {
            seat = v.getTag(R.id.seat_no) as TextView
            ticketId = v.getTag(R.id.ticket_id) as TextView
            ticketTotal = v.getTag(R.id.ticket_total) as TextView
            employee = v.getTag(R.id.employee) as TextView
            ticketStamp = v.getTag(R.id.ticket_stamp) as TextView
            ticketItems = v.getTag(R.id.ticket_items) as RecyclerView
        }

        if (ticket != null) {
            // Orders whose guid starts with "table-" are shown with the suffix, for example "Table
            // 4(all seats)".
            if (ticket.order!!.guid.startsWith("table-")) {
                seat.text = "${ticket.order!!.screen_name}(all seats)"
            } else {
                seat.text = ticket.order!!.screen_name
            }
            // A recycled cell may still be red from the ticket it showed before
            seat.setTextColor(0xff000000.toInt())
            if (!ticket.order!!.order_type.isNullOrEmpty()) {
                seat.text = seat.text.toString() + "\nType: " + ticket.order!!.order_type
                val highlightTypes = SettingRepository.getExisting().getSetting("hightlight_order_types")?:""
                // The check is a substring match on the raw setting string, so a type that appears
                // inside any listed entry also turns the header red.
                if (highlightTypes.contains(ticket.order!!.order_type)) {
                    seat.setTextColor(0xffff0000.toInt())
                }
            }
            if (ticket.order!!.label.isNotEmpty()) {
                seat.text = seat.text.toString() + "\n" + ticket.order!!.label
            }
            employee.text = "Employee: " + ticket.order!!.employee_name
            // With daily_number "12" and pos_id 345 the result is "Ticket ID: 12/345". Without a
            // daily number it is "Ticket ID: 345".
            var orderNumber = ticket.order!!.getAdditional("daily_number")
            if (!orderNumber.isNullOrEmpty()) {
                ticketId.text = "Ticket ID: ${orderNumber}/${ticket.order!!.pos_id}"
            } else {
                ticketId.text = "Ticket ID: ${ticket.order!!.pos_id}"
            }
            ticketTotal.text = "Total: ${Utils().formatMoney(ticket.order!!.total)}"
            // The format follows the device locale and its 12- or 24-hour preference.
            val timeFormat = android.text.format.DateFormat.getTimeFormat(mContext.applicationContext)
            val time = timeFormat.format(ticket.order!!.printed_at)
            val note = ticket.order!!.note

            ticketStamp.text = "Time: " + time
            // A non-empty note replaces the stamp with the time followed by the note on the next
            // line.
            if (!note.isNullOrEmpty()) {
                ticketStamp.text = "Time: ${time}\n${note}"
            }
        } else {
            ticketId.text = "No ticket"
            ticketTotal.text = ""
        }
        // Table with items
        val layoutManager = LinearLayoutManager(mContext)
        // A fresh items adapter is created on each bind, so nothing from the ticket this cell
        // showed before carries over.
        val ticketAdapter = SeatviewItemsAdapter(mContext)
        ticketAdapter.setItems(items)
        if (ticket.order !=null) {
            ticketAdapter.setOrder(ticket.order!!)
        }
        ticketAdapter.setHasStableIds(true)
        ticketItems.setHasFixedSize(false)
        ticketItems.layoutManager = layoutManager
        ticketItems.adapter = ticketAdapter
    }

    /**
     * Tags are stored only when a cell is first inflated, and recycled cells reuse them. The done
     * button is reached only through its tag, which measureItems never needs.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v = convertView
        if (v == null) {
            val inflater = LayoutInflater.from(mContext)
            v = inflater.inflate(R.layout.ticket_item,parent,false)
            v.setTag(R.id.seat_no,v.findViewById<View>(R.id.seat_no))
            v.setTag(R.id.ticket_id,v.findViewById<View>(R.id.ticket_id))
            v.setTag(R.id.employee,v.findViewById<View>(R.id.employee))
            v.setTag(R.id.ticket_stamp,v.findViewById<View>(R.id.ticket_stamp))
            v.setTag(R.id.ticket_total,v.findViewById<View>(R.id.ticket_total))
            v.setTag(R.id.ticket_items,v.findViewById<View>(R.id.ticket_items))
            v.setTag(R.id.done,v.findViewById<View>(R.id.done))
        }

        setupItem(v!!,position)
        val ticket=tickets[position]
        val closeTicketButton = v.getTag(R.id.done) as ImageButton
        closeTicketButton.visibility = View.VISIBLE
        closeTicketButton.setOnClickListener {
            // Passes the full itemList, not the category-filtered list the cell shows.
            closeTicketDialog(ticket.order!!, ticket.itemList!!).show()
        }

        return v
    }


    fun refreshView() {
        notifyDataSetChanged()
    }
    fun setTickets(tickets: List<OrderFullData>) {
        this.tickets = tickets
        refreshView()
    }
    /**
     * One scratch cell is inflated and rebound for every ticket in turn. setPosition is called
     * before binding, and each pass measures at exactly columnWidth with unbounded height, so the
     * height comes from the bound content.
     */
    fun measureItems(columnWidth: Int) {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.ticket_item, null) as GridViewItemLayout
        val itemWidthSpec = View.MeasureSpec.makeMeasureSpec(columnWidth, View.MeasureSpec.EXACTLY)
        val itemHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        for (i in tickets.indices) {
            val ticket = tickets[i]
            itemView.setPosition(i)

            setupItem(itemView,i)

            itemView.requestLayout()
            itemView.measure(itemWidthSpec, itemHeightSpec)
        }
    }
}
