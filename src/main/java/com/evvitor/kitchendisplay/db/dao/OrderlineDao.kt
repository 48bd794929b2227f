/*
 * Room access to order lines: reads by id, guid and order, inserts and deletes, single-column
 * setters for kitchen printing, and moving lines between orders. Plain Orderline reads return an
 * order's lines sorted by id, and reads with modifiers attached sort them by product_name.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineAndModifiers

@Dao
interface OrderlineDao {
    @Query("select * from orderline where id= :id")
    fun getById(id: Int):List<OrderlineAndModifiers>

    @Query("select * from orderlines where guid= :guid")
    fun getByGuid(guid: String):List<Orderline>

    @Query("select * from orderlines")
    fun getAll():LiveData<List<Orderline>>

    @Query("select * from orderline where order_id=:orderId order by id")
    fun getOrderItems(orderId: Int):List<Orderline>

    @Query("select * from orderline where order_id=:orderId order by id")
    fun getOrderItemsObservable(orderId: Int):LiveData<List<Orderline>>

    @Query("select * from orderline where order_id=:orderId order by product_name")
    fun getOrderItemsWithModifiers(orderId: Int):List<OrderlineAndModifiers>

    /**
     * On a conflict nothing is inserted and Room returns -1 instead of a row id; insert below
     * replaces the old row instead.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertWithAbort(orderline: Orderline):Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(orderline: Orderline):Long

    @Query("SELECT * FROM orderlines WHERE id= :entityId")
    fun load(entityId: Int):List<Orderline>

    @Query("DELETE FROM orderline")
    fun deleteAll()

    @Query("DELETE FROM orderline WHERE order_id= :orderId")
    fun deleteByOrderId(orderId: Int)

    @Query("DELETE FROM orderline WHERE id= :entityId")
    fun deleteById(entityId: Int)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(orderline: Orderline):Int

    @Delete
    fun delete(orderline: Orderline)

    @Query("select * from orderline where order_id=:orderId and product_id=:productId")
    fun getOrderLineByProductId(orderId: Int, productId: Int):List<OrderlineAndModifiers>

    /**
     * Moves the listed lines to another order by rewriting order_id, while modifier rows keep
     * their own order_id column unchanged. An empty list moves nothing.
     */
    @Query("""
        UPDATE orderline SET order_id=:mergeOrderId where id in (:mergeIds)
     """)
    fun mergeOrderLines(mergeOrderId: Int, mergeIds: List<Int>)

    /**
     * Follows the id stored in location row 1. After resetCurrentOrderline stores 0, the list is
     * empty unless a line has id 0.
     */
    @Query("select * from orderline where id=(select current_orderline_id from location where id=1)")
    abstract fun getCurrentLine():List<OrderlineAndModifiers>

    /**
     * Reads a selected flag on the line rows, which setCurrentOrderline does not write, so the two
     * current-line readers can disagree.
     */
    @Query("select * from orderlines where selected=1")
    abstract fun getCurrentLineObservable():LiveData<List<OrderlineAndModifiers>>

    @Query("UPDATE location set current_orderline_id=:lineId where id=1")
    fun setCurrentOrderline(lineId: Int)

    @Query("UPDATE location set current_orderline_id=0 where id=1")
    fun resetCurrentOrderline()

    /**
     * Only setPrint stamps updated_at; the other setters here leave it unchanged.
     */
    @Query("update orderlines set status=:status where id= :id")
    fun setStatus(id: Int, status: String)

    /**
     * This overload matches by guid and writes print_result; the overload taking an id writes
     * print_require_result.
     */
    @Query("update orderline set print_result=:printResult where guid= :lineGuid")
    fun setPrintResult(lineGuid: String, printResult: String)

    @Query("update orderline set print_required=1,updated_at=datetime('now','localtime') where id= :lineId")
    fun setPrint(lineId: Int)

    @Query("update orderline set print_required=0 where id= :lineId")
    fun setNotPrint(lineId: Int)

    @Query("update orderline set print_require_result=:printResult where id= :lineId")
    fun setPrintResult(lineId: Int,printResult: String)

    @Query("update orderline set kitchen_note=:note where id= :lineId")
    fun setPrintNote(lineId: Int, note: String)

    /**
     * printerIds is stored as one string, in whatever format the caller gives it.
     */
    @Query("update orderline set print_required_ids=:printerIds where id= :lineId")
    fun setPrinterIds(lineId: Int, printerIds: String)
}
