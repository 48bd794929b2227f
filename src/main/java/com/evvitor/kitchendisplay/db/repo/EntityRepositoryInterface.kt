/*
 * Contract shared by the Category, Employee and Location repositories: CRUD through the DAO,
 * JSON-driven update and upsert, one observable list, and sync hooks.
 */
package com.evvitor.kitchendisplay.db.repo

import androidx.lifecycle.LiveData
import com.evvitor.kitchendisplay.db.entity.DbEntity
import org.json.JSONException
import org.json.JSONObject

interface EntityRepositoryInterface<T : DbEntity> {
    fun createNew():T
    fun insert(entity:T):Long
    fun delete(entity:T)
    fun update(entity:T):Int
    @Throws(JSONException::class)
    fun updateFromJson(id:Int, entity:JSONObject):Int
    @Throws(JSONException::class)
    fun upsert(entity:JSONObject):Long
    fun deleteById(entityId:Int)
    fun deleteAll()
    fun getAll():LiveData<List<T>>
    fun getPendingData():List<T>
    fun markAsSynced(entityid:Int)
}
