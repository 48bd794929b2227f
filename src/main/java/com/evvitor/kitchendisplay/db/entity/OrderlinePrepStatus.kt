/*
 * Room entity for the orderline_status table, holding one prep status per guid and a synced flag.
 * The unique index on guid allows at most one row per guid.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "orderline_status", indices = [Index(value = ["guid"], unique = true)])
data class OrderlinePrepStatus(
    var guid: String = "",
    var status: String = "",
    var synced: Boolean = false
) : DbEntity {
    @PrimaryKey(autoGenerate = true)
    override var id: Int = 0

    /**
     * Reads nothing from obj and returns this unchanged, so only toJSON carries data, and it
     * leaves out id.
     */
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
