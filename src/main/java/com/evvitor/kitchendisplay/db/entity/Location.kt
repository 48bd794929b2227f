package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

/**
 * The current location is the one row whose selected is 1.
 */
@Entity(tableName = "locations", indices = [Index(value = ["selected"], unique = true)])
data class Location(
    var name: String = "",
    var bio: String = "",
    var phone: String = "",
    var email: String = "",
    var location_type: Int? = null,
    var street: String = "",
    var city: String = "",
    var state: String = "",
    var postcode: String = "",
    var country: Int? = null,
    var receipt_config: String = "",
    var label_config: String = "",
    var allow_tips: Boolean = false,
    var parent_id: Int? = null,
    var category_id: Int? = null,
    var category_ids: String = "",
    var warehouse_id: Int? = null
) : DbEntity {
    // Outside the constructor, so a location equals its row whether or not it is the current one,
    // as the location spinner compares them.
    var selected: Boolean? = null

    /**
     * -1 until fromJSON sets it, so a new Location() is the "no location" entry of the spinner.
     */
    @PrimaryKey
    override var id: Int = -1

    /**
     * id and name are required; getInt and getString throw JSONException when either is missing.
     * selected is never read here.
     */
    override fun fromJSON(obj: JSONObject): Location {
        id = obj.getInt("id")
        name = obj.getString("name")
        bio = obj.optString1("bio", "")
        phone = obj.optString1("phone", "")
        email = obj.optString1("email", "")
        location_type = obj.optInt1("location_type")
        street = obj.optString1("street", "")
        city = obj.optString1("city", "")
        state = obj.optString1("state", "")
        postcode = obj.optString1("postcode", "")
        country = obj.optInt1("country")
        receipt_config = obj.optString1("receipt_config", "")
        label_config = obj.optString1("label_config", "")
        allow_tips = obj.optBoolean("allow_tips", false)
        parent_id = obj.optInt1("parent_id")
        category_id = obj.optInt1("category_id")
        category_ids = obj.optString1("category_ids", "")
        warehouse_id = obj.optInt1("warehouse_id")
        return this
    }

    override fun toJSON() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("bio", bio)
        put("phone", phone)
        put("email", email)
        put("location_type", location_type)
        put("street", street)
        put("city", city)
        put("state", state)
        put("postcode", postcode)
        put("country", country)
        put("receipt_config", receipt_config)
        put("label_config", label_config)
        put("allow_tips", allow_tips)
        put("parent_id", parent_id)
        put("category_id", category_id)
        put("category_ids", category_ids)
        put("warehouse_id", warehouse_id)
    }

    // The location spinner shows this.
    override fun toString(): String {
        return name
    }
}
