package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

/**
 * A printer, station or other device of the company. Each selected_* column marks the one device
 * chosen for that slot (1), the others hold NULL; the unique indexes keep one device per slot.
 */
@Entity(
    tableName = "devices",
    indices = [
        Index(value = ["selected_payment"], unique = true),
        Index(value = ["selected_print"], unique = true),
        Index(value = ["selected_print2"], unique = true),
        Index(value = ["selected_print3"], unique = true),
        Index(value = ["selected_print4"], unique = true),
        Index(value = ["selected_print5"], unique = true),
        Index(value = ["selected_print6"], unique = true),
        Index(value = ["selected_print7"], unique = true),
        Index(value = ["selected_label"], unique = true),
        Index(value = ["selected_drawer"], unique = true),
        Index(value = ["selected_frontfacing"], unique = true),
        Index(value = ["selected_kds"], unique = true),
        Index(value = ["selected_kds2"], unique = true),
        Index(value = ["selected_kds3"], unique = true),
        Index(value = ["selected_kds4"], unique = true)
    ]
)
data class Device(
    var device_id: String = "",
    var device_name: String = "",
    var device_type: String = "",
    var device_model: String = "",
    var key: String = "",
    var ip_address: String = "",
    var int_addr: String = "",
    var connection_id: String = "",
    var proxy_id: String = "",
    var company_id: Int = 0,
    var location_id: Int = 0,
    var custom_print: String = "",
    var additional: String = ""
) : DbEntity {
    // Outside the constructor, so equals, hashCode and copy ignore it.
    @PrimaryKey
    override var id: Int = 0

    // The selected_* slots are outside the constructor too, so a device equals its row whichever
    // slots it holds, as the spinners compare them.
    var selected_payment: Boolean? = null
    var selected_print: Boolean? = null
    var selected_print2: Boolean? = null
    var selected_print3: Boolean? = null
    var selected_print4: Boolean? = null
    var selected_print5: Boolean? = null
    var selected_print6: Boolean? = null
    var selected_print7: Boolean? = null
    var selected_label: Boolean? = null
    var selected_drawer: Boolean? = null
    var selected_frontfacing: Boolean? = null
    var selected_kds: Boolean? = null
    var selected_kds2: Boolean? = null
    var selected_kds3: Boolean? = null
    var selected_kds4: Boolean? = null

    /**
     * id and device_id are required; getInt and getString throw JSONException when either is
     * missing. The selected_* columns are local choices and are never read from the server.
     */
    override fun fromJSON(obj: JSONObject): Device {
        id = obj.getInt("id")
        device_id = obj.getString("device_id")
        device_name = obj.optString1("device_name", "")
        device_type = obj.optString1("device_type", "")
        device_model = obj.optString1("device_model", "")
        key = obj.optString1("key", "")
        ip_address = obj.optString1("ip_address", "")
        int_addr = obj.optString1("int_addr", "")
        connection_id = obj.optString1("connection_id", "")
        proxy_id = obj.optString1("proxy_id", "")
        company_id = obj.optInt("company_id")
        location_id = obj.optInt("location_id")
        custom_print = obj.optString1("custom_print", "")
        additional = obj.optString1("additional", "")
        return this
    }

    override fun toJSON() = JSONObject().apply {
        put("id", id)
        put("device_id", device_id)
        put("device_name", device_name)
        put("device_type", device_type)
        put("device_model", device_model)
        put("key", key)
        put("ip_address", ip_address)
        put("int_addr", int_addr)
        put("connection_id", connection_id)
        put("proxy_id", proxy_id)
        put("company_id", company_id)
        put("location_id", location_id)
        put("custom_print", custom_print)
        put("additional", additional)
    }

    // The spinners show this.
    override fun toString(): String {
        return device_name
    }
}
