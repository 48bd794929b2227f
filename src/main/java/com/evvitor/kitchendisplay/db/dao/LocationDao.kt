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
 * Row 1 carries the current_* columns that the other DAOs read and write.
 */
@Dao
interface LocationDao {
    @Query("DELETE FROM location WHERE id= :entityId")
    fun deleteById(entityId: Int)

    @Query("SELECT * FROM location")
    fun getAllLocations(): LiveData<List<Location>>

    @Query("SELECT * FROM location where id= :locationId")
    fun getLocation(locationId: Int): List<Location>

    /**
     * Writes into row 1 only; without that row nothing changes.
     */
    @Query("UPDATE location SET current_location_id= :locationId where id=1")
    fun setCurrentLocation(locationId: Int)

    /**
     * Also removes row 1, after which every "where id=1" update in the other DAOs changes nothing
     * until a row 1 is inserted again.
     */
    @Query("DELETE FROM location")
    fun deleteAllLocations()

    /**
     * Emits row 1 itself, not the row named by current_location_id.
     */
    @Query("SELECT distinct location.* FROM 'location' where location.id=1")
    fun selectCurrentLocationObservable(): LiveData<List<Location>>

    @Query("UPDATE location SET current_location_id=0 where id=1")
    fun resetCurrentLocation()

    @Query("SELECT * FROM location WHERE id= :entityId")
    fun load(entityId: Int): List<Location>

  /**
   * Replacing row 1 overwrites all of its current_* columns with the values in the passed object.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(location: Location): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(location: Location): Int

    @Delete
    fun delete(location: Location)
}
