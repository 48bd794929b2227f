package com.evvitor.kitchendisplay.db.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * An order with its lines, each with its modifiers: one ticket.
 */
class OrderFullData {
    @Embedded
    var order: Order? = null

    @Relation(entity = Orderline::class, parentColumn = "id", entityColumn = "order_id")
    var itemList: List<OrderlineAndModifiers>? = null
}
