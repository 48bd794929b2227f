/*
 * Maps one order line between a JSON object and a row of the "orderlines" table. Each row points
 * at an Order through order_id, and the cascade rule deletes a parent order's lines with it.
 * fromJSON overwrites this instance's fields in place and returns it. toJSON builds a new
 * JSONObject from the current fields.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optDouble1
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

/**
 * SQLite treats NULLs as distinct in a unique index, so any number of rows may leave selected
 * null, but at most one row can hold true and one can hold false.
 */
@Entity(
    tableName = "orderlines",
    indices = [Index(value = ["selected"], unique = true)],
    foreignKeys = [ForeignKey(entity = Order::class, parentColumns = ["id"], childColumns = ["order_id"], onDelete = ForeignKey.CASCADE)]
)
/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor,
 * which allows calls like Orderline().fromJSON(obj).
 */
data class Orderline(
    var name: String = "",
    var guid: String = "",
    var discount: Double = 0.0,
    var discount_type: Int = 0,
    var discount_value: Double = 0.0,
    var price: Double = 0.0,
    var qty: Double = 0.0,
    var sku: String = "",
    var subtotal: Double = 0.0,
    var tax: Double = 0.0,
    var tax_percentage: Double = 0.0,
    var tax_class_type: Int = 0,
    var tax_class_id: Int = 0,
    var total: Double = 0.0,
    var tax_rounding_diff: Double = 0.0,
    var product_id: Int = 0,
    var enable_custom_price: Boolean? = false,
    var category_id: Int? = 0,
    var warehouse_id: Int? = null,
    var gcno: String = "",
    var reward_gcno: String? = null,
    var reward_amount: Double? = 0.0,
    var reward_id: Int? = null,
    var note: String = "",
    var returned: Double = 0.0,
    var refunded: Double = 0.0,
    var order_id: Int = 0,
    var selected: Boolean? = null,
    var print: Boolean = true,
    var print_result: String = "",
    var printer_ids: String = "",
    var parent_id: Int? = null,
    var pricerule_id: Int? = null,
    var pricerule_discount: Double = 0.0,
    var status: String = ""

) : DbEntity {
    // Declared in the body so equals/hashCode/copy ignore it
    @PrimaryKey(autoGenerate = true)
    override var id: Int = 0

    /**
     * Every get* call throws JSONException when its key is missing or has the wrong type, so id,
     * name, price, qty, subtotal, tax, tax_percentage, tax_class_type, total, product_id and
     * order_id are required. Fields this method never reads, such as discount_value, tax_class_id,
     * enable_custom_price and selected, keep whatever values they already had.
     */
    override fun fromJSON(obj: JSONObject): Orderline {
        with(obj) {
            id = getInt("id")
            guid = optString1("guid", "")
            name = getString("name")
            status = optString1("status", "")

            discount = optDouble("discount",0.0)
            // With no fallback argument, optInt yields 0 when the key is absent or not numeric.
            discount_type = optInt("discount_type")
            price = getDouble("price")
            qty = getDouble("qty")
            sku = optString1("sku","")
            subtotal = getDouble("subtotal")

            tax = getDouble("tax")
            tax_rounding_diff = optDouble("tax_rounding_diff",0.0)
            tax_percentage = getDouble("tax_percentage")
            tax_class_type = getInt("tax_class_type")

            total = getDouble("total")
            product_id = getInt("product_id")
            category_id = optInt1("category_id")
            warehouse_id = optInt1("warehouse_id")
            gcno = optString1("gcno","")
            returned = optDouble("returned",0.0)
            refunded = optDouble("refunded",0.0)
            order_id = getInt("order_id")
            print_result = optString1("print_result","")
            // The fallback true matches the constructor default, so a missing "print" key leaves
            // the line printable.
            print = optBoolean("print",true)
            printer_ids = optString1("printer_ids","")

            parent_id = optInt1("parent_id")
            reward_id = optInt1("reward_id")
            reward_amount = optDouble1("reward_amount")
            reward_gcno = optString1("reward_gcno","")

            pricerule_id = optInt1("pricerule_id")
            pricerule_discount = optDouble("pricerule_discount",0.0)
            note = optString1("note","")
        }
        return this
    }

    /**
     * The output skips discount_value, tax_class_id, enable_custom_price and selected, so a round
     * trip through fromJSON does not carry them.
     */
    override fun toJSON(): JSONObject {
        val jo = JSONObject()
        with(jo) {
            put("id",id)
            put("guid",guid)
            put("name",name)
            put("status",status)

            put("discount",discount)
            put("discount_type",discount_type)
            put("price",price)
            put("qty",qty)
            put("sku",sku)
            put("subtotal",subtotal)

            put("tax",tax)
            put("tax_rounding_diff",tax_rounding_diff)
            put("tax_percentage",tax_percentage)
            put("tax_class_type",tax_class_type)

            put("total",total)
            put("product_id",product_id)
            // JSONObject.put with a null value removes the key, so a null category_id,
            // warehouse_id, reward or price-rule field is left out of the output rather than
            // written as null.
            put("category_id",category_id)
            put("warehouse_id", warehouse_id)
            put("gcno",gcno)
            put("reward_gcno",reward_gcno)
            put("reward_amount",reward_amount)
            put("reward_id",reward_id)

            put("returned",returned)
            put("refunded",refunded)
            put("order_id",order_id)
            put("print",print)
            put("print_result",print_result)
            put("printer_ids",printer_ids)

            put("parent_id",parent_id)
            put("pricerule_id",pricerule_id)
            put("pricerule_discount",pricerule_discount)
            put("note",note)
        }

        return jo
    }
}
