/*
 * Room data access for category rows: one-shot and LiveData reads of all rows, lookup and deletion
 * by id, and entity insert, update and delete. Insert replaces a row that has the same key, while
 * update skips a row on a constraint conflict and returns how many rows changed.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Category

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories")
    fun getAll(): List<Category>

    @Query("SELECT * FROM categories WHERE id= :entityId")
    fun load(entityId: Int): List<Category>

    @Query("DELETE FROM categories")
    fun deleteAllCategories()

    @Query("SELECT * FROM categories")
    fun getAllObservable(): LiveData<List<Category>>

    @Query("DELETE FROM categories WHERE id= :entityId")
    fun deleteById(entityId: Int)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(category: Category): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(category: Category): Int

    @Delete
    fun delete(category: Category)
}
