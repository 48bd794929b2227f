/*
 * Room fills item from the line's own columns and modifierList with each modifier row whose
 * order_item_id matches that line's id.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Embedded
import androidx.room.Relation

/**
 * An order line with its modifiers.
 */
class OrderlineAndModifiers {
    @Embedded
    var item: Orderline? = null

    @Relation(parentColumn = "id", entityColumn = "order_item_id")
    var modifierList: List<OrderlineModifier>? = null
}
