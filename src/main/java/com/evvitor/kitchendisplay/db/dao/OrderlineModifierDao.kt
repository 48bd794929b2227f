/*
 * Room access for modifiers attached to order lines: reads and deletes by line through
 * orderitem_id, per-row insert, update and delete, and a price setter. A line's modifiers come
 * back sorted by product_name.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.OrderlineModifier

@Dao
interface OrderlineModifierDao {
    @Query("select * from orderline_modifier where orderitem_id= :orderItemId order by product_name")
    fun getItemModifiers(orderItemId: Int):List<OrderlineModifier>

    @Query("select * from orderline_modifier where orderitem_id= :orderItemId order by product_name")
    fun getItemModifiersObservable(orderItemId: Int):LiveData<List<OrderlineModifier>>

    @Query("SELECT * FROM orderlinemodifiers")
    fun getAll():LiveData<List<OrderlineModifier>>

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(modifier: OrderlineModifier):Int

    /**
     * On a conflict nothing is inserted and Room returns -1; insert below replaces the old row
     * instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertWithAbort(modifier: OrderlineModifier):Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(modifier: OrderlineModifier):Long

    @Query("select * from orderline_modifier where id= :entityId")
    fun load(entityId: Int):List<OrderlineModifier>

    @Delete
    fun delete(modifier: OrderlineModifier)

    @Query("delete from orderline_modifier")
    fun deleteAll()

    /**
     * Removes every modifier of one line; orderitem_id holds that line's id.
     */
    @Query("delete from orderline_modifier where orderitem_id= :orderItemId")
    fun deleteByOrderItemId(orderItemId: Int)

    @Query("delete from orderline_modifier where id= :entityId")
    fun deleteById(entityId: Int)

    /**
     * Writes only price; an unknown id changes nothing.
     */
    @Query("UPDATE orderline_modifier SET price=:price where id=:entityId")
    fun updatePrice(entityId: Int, price: Double)
}
