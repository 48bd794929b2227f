/*
 * Room fills order from the order's own columns and itemList with every Orderline whose order_id
 * matches its id.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Embedded
import androidx.room.Relation

class OrderAndItems {
    @Embedded
    var order: Order? = null

    @Relation(parentColumn = "id", entityColumn = "order_id")
    var itemList: List<Orderline>? = null
}
