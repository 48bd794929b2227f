/*
 * Room access for line preparation statuses. Rows with synced 0 are read for syncing, and
 * deleteCutoff prunes old rows by id. Inserts can either replace or skip a conflicting row.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus

@Dao
interface OrderlinePrepStatusDao {
    @Query("SELECT * FROM orderline_status")
    fun getAll(): LiveData<List<OrderlinePrepStatus>>

    /**
     * Returns null when the table is empty, since max over no rows is NULL.
     */
    @Query("SELECT max(id) FROM orderline_status")
    fun getMaxId():Int?

    @Query("SELECT * FROM orderline_status where synced==0")
    fun getUnsynced(): List<OrderlinePrepStatus>

    @Query("SELECT * FROM orderline_status where guid= :guid")
    fun loadByGuid(guid: String): List<OrderlinePrepStatus>

    @Query("SELECT * FROM orderline_status where id= :entityId")
    fun load(entityId: Int): List<OrderlinePrepStatus>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(orderline: OrderlinePrepStatus):Long

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertWithAbort(orderline: OrderlinePrepStatus):Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(orderline: OrderlinePrepStatus):Int

    @Delete
    fun delete(orderline: OrderlinePrepStatus)

    /**
     * Deletes every row with an id up to and including cutoff. With ids 5 to 9, deleteCutoff(7)
     * leaves 8 and 9.
     */
    @Query("delete from orderline_status where id <= :cutoff")
    fun deleteCutoff(cutoff:Int)

    @Query("delete from orderline_status where id= :entityId")
    fun deleteById(entityId: Int)
}
