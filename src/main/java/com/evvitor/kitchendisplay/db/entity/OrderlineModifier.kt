package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import org.json.JSONObject

/**
 * A modifier of one order line; it goes when its line is deleted.
 */
@Entity(
    tableName = "orderlinemodifiers",
    foreignKeys = [ForeignKey(entity = Orderline::class, parentColumns = ["id"], childColumns = ["order_item_id"], onDelete = ForeignKey.CASCADE)]
)
data class OrderlineModifier(
    var qty: Double = 0.0,
    var order_item_id: Int = 0,
    var modifier_id: Int = 0,
    var name: String = "",
    var price: Double = 0.0
) : DbEntity {
    @PrimaryKey(autoGenerate = true)
    override var id: Int = 0

    /**
     * order_item_id and name are required; the till sends order_item_id as the id of the line in
     * its own order.
     */
    override fun fromJSON(obj: JSONObject): OrderlineModifier {
        id = obj.optInt("id")
        order_item_id = obj.getInt("order_item_id")
        modifier_id = obj.optInt("modifier_id")
        qty = obj.optDouble("qty", 1.0)
        name = obj.getString("name")
        price = obj.optDouble("price", 0.0)
        return this
    }

    override fun toJSON() = JSONObject().apply {
        put("id", id)
        put("order_item_id", order_item_id)
        put("modifier_id", modifier_id)
        put("qty", qty)
        put("name", name)
        put("price", price)
    }
}
