package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Location

/**
 * The current location is the row whose selected column is 1; the others hold NULL.
 */
@Dao
interface LocationDao {
    @Query("DELETE FROM locations WHERE id= :entityId")
    fun deleteById(entityId: Int)

    @Query("SELECT * FROM locations")
    fun getAllLocations(): LiveData<List<Location>>

    @Query("SELECT * FROM locations where id= :locationId")
    fun getLocation(locationId: Int): List<Location>

    /**
     * Without a row of that id nothing changes.
     */
    @Query("UPDATE locations SET selected=1 where id= :locationId")
    fun setCurrentLocation(locationId: Int)

    @Query("DELETE FROM locations")
    fun deleteAllLocations()

    @Query("SELECT * FROM locations where selected=1")
    fun selectCurrentLocationObservable(): LiveData<List<Location>>

    @Query("UPDATE locations SET selected=NULL")
    fun resetCurrentLocation()

    @Query("SELECT * FROM locations WHERE id= :entityId")
    fun load(entityId: Int): List<Location>

  /**
   * Replacing a row overwrites its selected column with the value in the passed object.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(location: Location): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(location: Location): Int

    @Delete
    fun delete(location: Location)
}
