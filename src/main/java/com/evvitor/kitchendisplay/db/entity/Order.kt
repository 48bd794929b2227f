/*
 * Holds one order as a Room row in the "orders" table and converts it to and from JSON. fromJSON
 * overwrites most fields in place and returns the same instance, and toJSON builds a new object
 * from them. The `additional` field stores a JSON object as text, which getAdditional and
 * setAdditional parse on every call.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * SQLite allows any number of NULLs in a unique index, so many rows may have `selected` null, but
 * at most one row can hold true and at most one can hold false.
 */
@Entity(tableName = "orders", indices = [Index(value = ["selected"], unique = true)])
data class Order(
    var all_tax_rates:String = "",

    var discount:Double = 0.0,
    var discount_qty:Double = 0.0,
    var subtotal:Double = 0.0,
    var tax:Double = 0.0,
    var tax_rounding_diff:Double = 0.0,
    var total:Double = 0.0,
    var modifiers_total:Double = 0.0,
    var reward_total:Double = 0.0,

    var status:String = "",
    var customer_name:String? = null,
    var customer_id: Int? = null,
    var customer_guid:String? = null,
    var customer_group: Int? = null,
    var location_name:String="",
    var location_id:Int = 0,
    var employee_name:String = "",
    var employee_id:Int = 0,
    var shift_id:Int = 0,
    var reservation_id: Int? = null,
    var pos_id:Int = 0,
    var screen_name:String = "",
    var table_no:String = "",
    var label:String = "",
    var note:String = "",
    var guid:String = "",
    var selected:Boolean? = null,
    var sync:Boolean = false,

    var dbkey:String = "",
    var order_type:String = "",
    var invoice_id:Int? = null,
    var additional: String = "",
    var last_update:String = "",
    var printed_at:Date = Date(0),
    var pricerule_ids:String="",
    var pricerule_discount:Double=0.0,

    ): DbEntity {
    /**
     * With autoGenerate, Room gives a new row its own id on insert when the id is 0.
     */
    @PrimaryKey(autoGenerate = true)
    override var id: Int = 0

    @Throws(JSONException::class)
    override fun fromJSON(obj: JSONObject): Order {
        // getInt throws JSONException when "id" is absent, so the input must carry an id. The same
        // holds for "guid" below.
        id = obj.getInt("id")
        all_tax_rates = obj.optString1("all_tax_rates","")

        discount = obj.optDouble("discount",0.0)
        discount_qty = obj.optDouble("discount_qty",0.0)
        reward_total = obj.optDouble("reward_total",0.0)
        subtotal = obj.optDouble("subtotal",0.0)
        tax = obj.optDouble("tax",0.0)
        tax_rounding_diff = obj.optDouble("tax_rounding_diff",0.0)
        total = obj.optDouble("total",0.0)

        // Unlike the other text fields, a missing status becomes "new" rather than empty.
        status = obj.optString1("status","new")
        customer_name = obj.optString1("customer_name","")
        customer_id = obj.optInt1("customer_id")
        // A customer id of 0 is treated as no customer. For example, {"customer_id":0} leaves
        // customer_id null.
        if(customer_id!=null && customer_id==0) customer_id = null
        customer_guid = obj.optString1("customer_guid","")
        customer_group = obj.optInt1("customer_group", null)

        location_name = obj.optString1("location_name","")
        // optInt yields 0 when the key is absent or not numeric.
        location_id = obj.optInt("location_id")

        employee_name = obj.optString1("employee_name","")
        employee_id = obj.optInt("employee_id")

        pos_id = obj.optInt("pos_id")
        screen_name = obj.optString1("screen_name","")
        table_no = obj.optString1("table_no","")

        reservation_id = obj.optInt1("reservation_id")
        guid = obj.getString("guid")
        shift_id = obj.optInt("shift_id")
        dbkey = obj.optString1("dbkey","")
        order_type = obj.optString1("order_type","")
        invoice_id = obj.optInt1("invoice_id")
        label = obj.optString1("label","")

        pricerule_ids = obj.optString1("pricerule_ids","")
        pricerule_discount = obj.optDouble("pricerule_discount",0.0)

        additional = obj.optString1("additional","")
        note = obj.optString1("note","")
        // An absent or empty last_update keeps the value the instance already had instead of
        // clearing it.
        if(obj.optString1("last_update","").isNotEmpty()) {
            last_update = obj.optString1("last_update", "")
        }
        // modifiers_total, selected, sync and printed_at are not read here, so they keep their
        // current values.
        return this
    }

    /**
     * toJSON writes neither modifiers_total, selected, sync nor printed_at.
     */
    override fun toJSON(): JSONObject {
        val obj = JSONObject()

        obj.put("id",id)
        obj.put("guid",guid)
        obj.put("all_tax_rates",all_tax_rates)

        obj.put("discount",discount)
        obj.put("discount_qty",discount_qty)
        obj.put("reward_total",reward_total)
        obj.put("subtotal",subtotal)
        obj.put("tax",tax)
        obj.put("tax_rounding_diff",tax_rounding_diff)
        obj.put("total",total)

        obj.put("status", status)
        obj.put("customer_name", customer_name)
        // org.json removes the key when put is given null, so a null customer_id, customer_group,
        // reservation_id or invoice_id is left out of the output.
        obj.put("customer_id", customer_id)
        obj.put("customer_guid", customer_guid)
        obj.put("customer_group", customer_group)

        obj.put("location_name",location_name)
        obj.put("location_id",location_id)

        obj.put("employee_name",employee_name)
        obj.put("employee_id",employee_id)

        obj.put("pos_id",pos_id)
        obj.put("screen_name",screen_name)
        obj.put("table_no",table_no)
        obj.put("reservation_id",reservation_id)
        obj.put("shift_id",shift_id)
        obj.put("dbkey",dbkey)
        obj.put("order_type",order_type)
        obj.put("invoice_id",invoice_id)
        obj.put("label",label)

        obj.put("pricerule_ids",pricerule_ids)
        obj.put("pricerule_discount",pricerule_discount)

        obj.put("note",note)
        // `additional` is written as a nested object. Non-empty text that is not a valid JSON
        // object makes this throw JSONException.
        if(additional.isNotEmpty())
            obj.put("additional",JSONObject(additional))

        obj.put("last_update",last_update)

        return obj
    }

    /**
     * Parses `additional` again on each call and returns "" when it is empty.
     */
    fun getAdditional(key:String):String{
        if(additional.isEmpty()) return ""
        val obj = JSONObject(additional)
        return obj.optString1(key,"")
    }

    @Throws(JSONException::class)
    fun setAdditional(key:String,value:String){
        // Starting from "{}" lets the first key be added to an empty field. A repeated key
        // replaces its old value.
        if(additional.isEmpty()) additional = "{}"
        val obj = JSONObject(additional)
        obj.put(key,value)
        additional = obj.toString()
    }

}
