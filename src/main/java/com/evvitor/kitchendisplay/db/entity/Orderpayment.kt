/*
 * Holds one payment of an order and converts it to and from JSONObject through DbEntity. fromJSON
 * fills the fields and toJSON writes them all back. additional holds a nested JSON object as text,
 * which getAdditional and setAdditional parse and change one key at a time.
 */
package com.evvitor.kitchendisplay.db.entity

import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

data class Orderpayment(
    var amount: Double = 0.0,
    var change: Double = 0.0,
    var refunded: Double = 0.0,
    var tax_refunded: Double = 0.0,
    var method_code: String = "",
    var name: String = "",
    var card_type: String = "",
    var host_code: String = "",
    var digits: String = "",
    var ref_num: String = "",
    var auth_code: String = "",
    var card_name: String = "",
    var device_id: String = "",
    var additional: String = "",
    var tip_amount: Double = 0.0,
    var adjusted: Double = 0.0,
    var total_paid: Double = 0.0,
    var order_id: Int? = null
) : DbEntity {
    /**
     * Declared outside the constructor, so the data-class equals, hashCode and copy ignore id.
     */
    override var id: Int = 0

    /**
     * id, name, amount and method_code are required: getInt, getString and getDouble throw
     * JSONException when they are absent. An absent optional amount becomes 0.0.
     */
    override fun fromJSON(obj: JSONObject): Orderpayment {
        id = obj.getInt("id")
        name = obj.getString("name")
        amount = obj.getDouble("amount")
        change = obj.optDouble("change", 0.0)
        refunded = obj.optDouble("refunded", 0.0)
        tax_refunded = obj.optDouble("tax_refunded", 0.0)
        method_code = obj.getString("method_code")
        card_type = obj.optString1("card_type", "")
        host_code = obj.optString1("host_code", "")
        digits = obj.optString1("digits", "")
        ref_num = obj.optString1("ref_num", "")
        auth_code = obj.optString1("auth_code", "")
        card_name = obj.optString1("card_name", "")
        device_id = obj.optString1("device_id", "")
        additional = obj.optString1("additional", "")
        tip_amount = obj.optDouble("tip_amount", 0.0)
        adjusted = obj.optDouble("adjusted", 0.0)
        total_paid = obj.optDouble("total_paid", 0.0)
        order_id = obj.optInt1("order_id")
        return this
    }

    override fun toJSON(): JSONObject {
        val obj = JSONObject()
        obj.put("id", id)
        obj.put("name", name)
        obj.put("amount", amount)
        obj.put("change", change)
        obj.put("refunded", refunded)
        obj.put("tax_refunded", tax_refunded)
        obj.put("method_code", method_code)
        obj.put("card_type", card_type)
        obj.put("host_code", host_code)
        obj.put("digits", digits)
        obj.put("ref_num", ref_num)
        obj.put("auth_code", auth_code)
        obj.put("card_name", card_name)
        obj.put("device_id", device_id)
        obj.put("tip_amount", tip_amount)
        obj.put("adjusted", adjusted)
        obj.put("total_paid", total_paid)
        // A null order_id makes put remove the key, so the output leaves order_id out instead of
        // holding null.
        obj.put("order_id", order_id)
        // Written as a string rather than a nested object, so readers must parse it again.
        obj.put("additional", additional)
        return obj
    }

    fun getAdditional( key : String ): String {
        // additional is a non-null String, so this only catches the empty case, which returns ""
        // without parsing.
        return if (additional.isNullOrEmpty()) ""
        else {
            // Parses additional on every call, and text that is not a JSON object throws
            // JSONException.
            JSONObject(additional).optString1( key, "" )
        }
    }

    fun setAdditional( key : String, value: String ) {
        // Seeds an empty object, so a first setAdditional("tip", "2") produces {"tip":"2"}.
        if( additional.isNullOrEmpty() ) {
            additional = "{}"
        }
        val json = JSONObject(additional)
        // put replaces any earlier value under the same key, so the last write wins.
        json.put( key, value)
        // Writes the whole object back as text so later getAdditional calls see the change.
        additional = json.toString()
    }

}
