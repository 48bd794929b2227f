/*
 * Shows the lines of one order as rows, each with the line's name, quantity and ready state on top
 * and its note and modifiers below. Callers pass the rows with setItems and the order with
 * setOrder, and each call refreshes the whole list. When the "close_items" setting is "true",
 * tapping a name marks that line finished. A background coroutine writes the change to the
 * repositories while the row turns blue at once.
 */
package com.evvitor.kitchendisplay.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvitor.kitchendisplay.R
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineAndModifiers
import com.evvitor.kitchendisplay.db.entity.OrderlineModifier
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.repo.OrderlinePrepStatusRepository
import com.evvitor.kitchendisplay.db.repo.OrderlineRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SeatviewItemsAdapter(context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Private member variables
    private var mContext = context
    /**
     * Each entry pairs an order line with its modifiers, and onBindViewHolder needs both to be
     * non-null.
     */
    private var orderItems = ArrayList<OrderlineAndModifiers>()
    private var utils = Utils()
    private var order: Order? = null

    /**
     * Every row uses the single ticketlist_item layout, so one view type is enough.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getItemCount(): Int {
        return orderItems.size
    }

    /**
     * Uses the order line's id as the stable id. If the position is out of range or the item is
     * null, the exception is caught and 0 is returned.
     */
    override fun getItemId(position: Int): Long {
        var id: Long = 0L
        try {
            var orderlineAndModifiers = orderItems[position];
            id = orderlineAndModifiers.item!!.id.toLong()

        } catch (e: java.lang.Exception) { }
        return id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.ticketlist_item, parent, false)

        // Store the child views as tags for binding
        itemView.setTag(
            R.id.cart_product_name,
            itemView.findViewById<View>(R.id.cart_product_name)
        )
        itemView.setTag(
            R.id.cart_product_modifiers,
            itemView.findViewById<View>(R.id.cart_product_modifiers)
        )

        // Get the screen name if there is one
        var screenName = ""
        // The screen name is fixed when a holder is created, so holders built before setOrder keep
        // an empty name.
        order?.let {
            screenName = it.screen_name ?: ""
        }

        // Return a new holder instance
        return CartItemViewHolder(itemView, screenName)
    }


    fun setBackground(view: View, cartItem: Orderline) {
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // This and the next line throw a NullPointerException if the row lacks its order line or
        // its modifier list.
        val cartItem: Orderline = orderItems.get(position).item!!


        var mods = orderItems.get(position).modifierList!!

        // Set item views based on your views and data model
        val cartProductName = holder.itemView.getTag(R.id.cart_product_name) as TextView
        val cartProductMods = holder.itemView.getTag(R.id.cart_product_modifiers) as TextView

        // The setting is read on every bind, and a listener is attached only when it equals "true"
        // exactly.
        val allowItemsClosing = SettingRepository.getExisting().getSetting("close_items") == "true"
        if (allowItemsClosing) {
            cartProductName.setOnClickListener {
                // The writes run on the IO dispatcher and are not awaited. The prep status keyed
                // by the line's guid is upserted first, then the orderline's status is updated,
                // and only then is syncStatuses called.
                GlobalScope.launch(Dispatchers.IO) {
                    val orderlinePrepStatusRepo = OrderlinePrepStatusRepository.getExisting()
                    orderlinePrepStatusRepo.upsert(
                        OrderlinePrepStatus(
                            cartItem.guid,
                            "finished"
                        )
                    )
                    cartItem.status = "finished"
                    OrderlineRepository.getExisting().updateStatus(cartItem.id, cartItem.status)
                    orderlinePrepStatusRepo.syncStatuses()
                }
                // These lines run on the main thread right after the launch, so the row shows
                // ready before the writes finish.
                cartProductName.text = "MARKED READY/" + cartItem.name
                cartProductName.setTextColor(Color.BLUE)
            }
        }

        // Every entry starts with a newline. A note "no onion" plus a modifier named "Cheese" with
        // qty 2 gives "\nNote: no onion\n2 x Cheese".
        var mod_text = ""

        if(!cartItem.note.isNullOrEmpty()) {
            mod_text += "\nNote: ${cartItem.note}"
        }
        for (mod in mods) {
            if (mod.qty > 1) {
                mod_text += "\n${mod.qty} x ${mod.name}"
            } else {
                mod_text += "\n${mod.name}"
            }
        }

        cartProductName.text = cartItem.name

        if(cartItem.status == "finished") {
            cartProductName.text = "MARKED READY/" + cartItem.name
            cartProductName.setTextColor(Color.BLUE)
        } else {
            // A recycled row may still be blue from a finished line
            cartProductName.setTextColor(Color.BLACK)
        }

        // The "MARKED READY/" marker is kept. A finished line with qty 3 shows
        // "MARKED READY/3.0 x name" in blue.
        if(cartItem.qty > 1) {
            cartProductName.text = (if (cartItem.status == "finished") "MARKED READY/" else "") + cartItem.qty.toString() + " x " + cartItem.name
        }

        cartProductMods.text = mod_text

    }

    fun setOrder(order: Order) {
        this.order = order
        notifyDataSetChanged()
    }

    fun setItems(items: List<OrderlineAndModifiers>) {
        // The list must be an ArrayList because it is cast, not copied, so the adapter and the
        // caller share one list.
        orderItems = items as ArrayList<OrderlineAndModifiers>
        notifyDataSetChanged()
    }

    fun getItems(): List<OrderlineAndModifiers> {
        return orderItems
    }

    fun removeItem(position: Int) {
    }

    /**
     * Keeps the screen name taken from the order when the holder was built.
     */
    class CartItemViewHolder(v: View, val screenName: String) : RecyclerView.ViewHolder(v) {
    }

    private class gridItem(
        orderitem: OrderlineAndModifiers, modifier: OrderlineModifier? = null
    ) {
        private val orderitem: OrderlineAndModifiers = orderitem
        private val modifier: OrderlineModifier? = modifier

        fun getOrderitem() = orderitem
        fun getModifier() = modifier
    }
}
