/*
 * Room row of the settings table, keyed by code rather than id; fromJSON fills code and value in
 * place and returns the same object, while toJSON always returns an empty object.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONObject

@Entity(tableName = "settings")
data class Setting(
    @ColumnInfo(name = "value") var value:String = ""
):DbEntity{
    /**
     * Not the primary key, and fromJSON never sets it, so it stays 0 unless assigned elsewhere.
     */
    @ColumnInfo(name = "id") override var id:Int = 0

    @PrimaryKey
    @ColumnInfo(name = "code") var code:String = ""

    override fun fromJSON(obj:JSONObject):Setting{
        this.code = obj.getString("code")
        this.value = obj.getString("value")
        return this
    }

    override fun toJSON():JSONObject{
       return JSONObject()
    }
}
