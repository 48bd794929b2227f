/*
 * Contract for id-keyed records that convert to and from JSONObject.
 */
package com.evvitor.kitchendisplay.db.entity

import org.json.JSONObject

interface DbEntity {
    var id: Int
    fun fromJSON(obj: JSONObject): DbEntity
    fun toJSON(): JSONObject
}
