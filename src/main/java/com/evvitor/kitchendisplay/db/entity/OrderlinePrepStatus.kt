package com.evvitor.kitchendisplay.db.entity

import org.json.JSONObject

/**
 * id is declared in the body, not the constructor, so equals, hashCode and copy ignore it.
 */
data class OrderlinePrepStatus(
    var guid: String = "",
    var status: String = "",
    var synced: Boolean = false
) : DbEntity {
    override var id: Int = 0

    override fun fromJSON(obj: JSONObject): OrderlinePrepStatus {
        return this
    }

    override fun toJSON(): JSONObject {
        return JSONObject().apply {
            put("guid", guid)
            put("status", status)
            put("synced", synced)
        }
    }
}
