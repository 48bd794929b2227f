/*
 * Maps a row of the categories Room table to and from org.json objects. fromJSON overwrites this
 * instance's fields and returns the same instance, and toJSON writes each field back under the
 * same key names.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evvitor.kitchendisplay.optInt1
import com.evvitor.kitchendisplay.optString1
import org.json.JSONObject

@Entity(tableName = "categories")
data class Category(
    var name: String = "",
    var description: String = "",
    var sort_order: Int? = 0,
    var parent_id: Int? = 0,
    var picture: String = "",
    var printer_ids: String = "",
    var status: String = ""
) : DbEntity {
    @PrimaryKey
    override var id: Int = 0

    override fun fromJSON(obj: JSONObject) =
        apply {
            // getInt and getString throw JSONException when id, name or description is absent, so
            // those three keys are required.
            id = obj.getInt("id")
            name = obj.getString("name")
            description = obj.getString("description")
            picture = obj.optString1("picture", "")
            printer_ids = obj.optString1("printer_ids", "")
            // A missing or non-numeric sort_order becomes 0.
            sort_order = obj.optInt("sort_order", 0)
            parent_id = obj.optInt1("parent_id")
            status = obj.optString1("status", "")
        }

    override fun toJSON() = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("description", description)
        put("sort_order", sort_order)
        // org.json removes the key when the value put is null, so a null parent_id or sort_order
        // is left out of the output.
        put("parent_id", parent_id)
        put("picture", picture)
        put("printer_ids", printer_ids)
        put("status", status)
    }
}
