/*
 * Holds a row of the employees Room table. fromJSON overwrites fields from a JSONObject and
 * returns the same instance, and toString yields only the name.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

/**
 * The unique index on selected lets at most one row hold true and one hold false, while any number
 * of rows may hold null.
 */
@Entity(tableName = "employees", indices = [Index(value = ["selected"], unique = true)])
data class Employee(
    var name: String = "",
    var email: String = "",
    var phone: String = "",
    var position: String = "",
    var address: String = "",
    var city: String = "",
    var state: String = "",
    var country: String = "",
    var pin: String = "",
    var sort_order: Int = 0,
    var last_name:String="",
    var selected: Boolean? = null,
    var cart_permission: String = "",
    var allow_tables: String = "",
    var drawer_id: Int? = 0

) : DbEntity {

    @PrimaryKey
    override var id: Int = 0
    override fun fromJSON(obj: JSONObject): Employee {
        // getInt and getString throw JSONException when id or name is absent, so both keys are
        // required.
        id = obj.getInt("id")
        name = obj.getString("name")
        email = obj.optString1("email", "")
        phone = obj.optString1("phone", "")
        position = obj.optString1("position", "")
        address = obj.optString1("address", "")
        city = obj.optString1("city", "")
        state = obj.optString1("state", "")
        country = obj.optString1("country", "")
        pin = obj.optString1("pin", "")
        // optInt without a fallback gives 0 when sort_order is missing or not a number.
        sort_order = obj.optInt("sort_order")
        drawer_id = obj.optInt1("drawer_id")
        last_name = obj.optString1("last_name","")
        cart_permission = obj.optString1("cart_permission", "")
        // selected is never read here, so it keeps its previous value, which is null for a new
        // instance.
        allow_tables = obj.optString1("allow_tables", "")
        return this
    }

    override fun toJSON(): JSONObject {
        return JSONObject()
    }

    override fun toString(): String {
        return name
    }
}
