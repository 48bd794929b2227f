/*
 * Room access for settings rows: full lists, a LiveData of the dump_screenshot setting, lookup by
 * id, and insert, update and delete.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Setting

@Dao
interface SettingDao {
    @Query("SELECT * FROM settings")
    fun getAllSettings():List<Setting>

    @Query("SELECT * FROM settings")
    fun getAllSettingsObservable():LiveData<List<Setting>>

    /**
     * Returns an empty list when no row has the code 'dump_screenshot'.
     */
    @Query("SELECT * FROM settings where code='dump_screenshot'")
    fun getDumpScreenshotObservable():LiveData<List<Setting>>

    @Query("SELECT * FROM settings where id= :entityId")
    fun load(entityId: Int): List<Setting>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(setting: Setting):Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(setting: Setting):Int

    /**
     * Although named deleteById, it deletes by code, removing every row with that code.
     */
    @Query("delete from setting where code= :code")
    fun deleteById(code: String)

    @Delete
    fun delete(setting: Setting)

    @Query("delete from settings")
    fun deleteAllSettings()
}
