/*
 * Room access to orders: the current order id kept in location row 1, order reads with line totals
 * computed in SQL, single-column edits, and stepping through orders by id or by table. Totals come
 * from a LEFT JOIN to order lines, so an order without lines still returns a row. Rows are grouped
 * by order id, with total_items summing quantities and total_price summing quantity times a unit
 * price. Some queries also add modifier prices from a subquery grouped per order. Room re-runs the
 * LiveData variants whenever a table they read changes.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.OrderAndItems
import com.evvitor.kitchendisplay.db.entity.OrderAndPayments
import com.evvitor.kitchendisplay.db.entity.OrderFullData

/**
 * The table is orders. Queries that still name `order` (an SQL keyword, hence quoted) run against
 * no table and are not used by the station.
 */
@Dao
interface OrderDao {
    /**
     * Stores the id in location row 1. resetCurrentOrder writes 0, which the join readers below
     * match to no order unless one has id 0.
     */
    @Query("UPDATE location set current_order_id=:orderId where id=1")
    fun setCurrentOrder(orderId: Int)

    @Query("UPDATE location set current_order_id=0 where id=1")
    fun resetCurrentOrder()

 /**
  * Empty unless the current order is completed or paid, even when an id is stored.
  */
 @Query("SELECT distinct `order`.* FROM `order` join location on `order`.id = location.current_order_id where `order`.`state` in ('completed','paid') and location.id=1")
  fun selectCurrentOrderObservable():LiveData<List<Order>>

 @Query("SELECT orders.* FROM  orders where orders.id = :orderId ")
  fun getOrder(orderId:Int):List<OrderFullData>

  @Query("SELECT `order`.* FROM  `order` where `order`.screen = :screenName")
  fun getOrderByScreen(screenName: String):List< OrderFullData>

    /**
     * Orders with a NULL state are left out too, since != against NULL is never true.
     */
    @Query("SELECT `order`.* FROM  `order` where `order`.screen = :screenName and `order`.state!='pending'")
    fun getOrderByScreenExclPending(screenName: String):List< OrderFullData>

    /**
     * Returns only the listed columns, for saved orders whose type column is 'pos.order'.
     */
    @Query("SELECT `order`.id, `order`.state, `order`.customer_id,`order`.customer_name,`order`.invoice_no,`order`.label,`order`.status,`order`.table_no,`order`.total,`order`.type,`order`.screen,`order`.priority FROM `order`  where `order`.state='saved' and `order`.type='pos.order'")
    fun getRegisterModeOrder():List< Order>

    @Transaction
    @Query("SELECT * FROM `order` where `order`.id = :orderId ")
     fun getOrderWithoutItems(orderId:Int):List< Order>

  @Transaction
  @Query("SELECT * FROM `order` where `order`.screen = :screenName ")
  fun getOrderWithoutItemsByScreen(screenName: String):List< Order>

    /**
     * Has no state filter and uses the same SQL as selectOrderFullData. For example, lines of 2 ×
     * 3.50 and 1 × 4.00 give total_items 3 and total_price 11.00; with no lines, both sums are
     * NULL.
     */
    @Transaction
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit)) as total_price FROM `order` LEFT JOIN orderline ON `order`.id = orderline.order_id WHERE `order`.id=:orderId GROUP BY `order`.id")
    abstract fun selectPendingOrderFullData(orderId: Int): List<OrderFullData>

    @Transaction
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit)) as total_price FROM `order` LEFT JOIN orderline ON `order`.id = orderline.order_id WHERE `order`.id=:orderId GROUP BY `order`.id")
    abstract fun selectOrderFullData(orderId: Int): List<OrderFullData>

    /**
     * Looks only at the order whose id is 1, and only while it is paid or completed. Modifier
     * prices are not added.
     */
    @Transaction
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit )) as total_price FROM `order` LEFT JOIN orderline ON `order`.id = orderline.order_id WHERE `order`.id=1 and `order`.state in ('paid','completed') GROUP BY `order`.id")
    abstract fun selectCurrentOrderFullData(): List<OrderFullData>

    /**
     * Nullable arguments are written as NULL; customerName cannot be null.
     */
    @Query("UPDATE `order` SET customer_group= :customerGroup,customer_name= :customerName,customer_id= :customerId , customer_guid= :customerGuid where id= :orderId")
    abstract fun updateOrderCustomer(
            orderId: Int,
            customerName: String,
            customerGuid: String?,
            customerId: Int?,
            customerGroup: Int?
    )

    @Query("UPDATE orders SET customer_guid= :customerGuid,customer_id= :customerId where id= :orderId")
    abstract fun updateCustomerData(
            orderId: Int,
            customerId: Int?,
            customerGuid: String?
    )

    /**
     * The order must be the current order of a location row, have id 1 and be completed or paid.
     * The modifier subquery follows location row 1. total_price adds modifier price times line
     * quantity: a 5.00 line of quantity 2 with a 0.50 modifier gives 10.00 + 1.00 = 11.00, and
     * ifnull adds 0 when there are no modifiers.
     */
    @Transaction
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit) + ifnull(orders.total_modifiers,0)) as total_price FROM `order` inner join location on `order`.id=location.current_order_id LEFT JOIN orderline ON `order`.id = orderline.order_id LEFT JOIN (select orderline_modifier.order_id, sum(orderline_modifier.price*orderline.quantity) as total_modifiers from orderline_modifier join orderline on orderline_modifier.orderitem_id = orderline.id where orderline_modifier.order_id=(select current_order_id from location where id=1) group by orderline_modifier.order_id) as orders on `order`.id = orders.order_id WHERE `order`.id=1 and `order`.state in ('completed','paid') GROUP BY `order`.id")
    abstract fun selectCurrentOrderAndItems(): List<OrderAndItems>

 /**
  * Same shape as the query above, but for a saved order, with lines priced by full_price_unit
  * instead of paid_price_unit.
  */
 @Transaction
 @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.full_price_unit) + ifnull(orders.total_modifiers,0)) as total_price FROM `order` inner join location on `order`.id=location.current_order_id LEFT JOIN orderline ON `order`.id = orderline.order_id LEFT JOIN (select orderline_modifier.order_id, sum(orderline_modifier.price*orderline.quantity) as total_modifiers from orderline_modifier join orderline on orderline_modifier.orderitem_id = orderline.id where orderline_modifier.order_id=(select current_order_id from location where id=1) group by orderline_modifier.order_id) as orders on `order`.id = orders.order_id WHERE `order`.id=1 and `order`.state in ('saved') GROUP BY `order`.id")
 fun selectCurrentOrderAndItemsObservable(): LiveData<List<OrderAndItems>>

   // total price is reduced by the refunded quantities
   @Transaction
   @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit) + ifnull(orders.total_modifiers,0)-sum(orderline.refunded_qty*orderline.paid_price_unit) - ifnull(orders.refunded_total_modifiers,0)) as total_price FROM `order` inner join location on `order`.id=location.current_order_id LEFT JOIN orderline ON `order`.id = orderline.order_id LEFT JOIN (select orderline_modifier.order_id, sum(orderline_modifier.price*orderline.quantity) as total_modifiers,sum(orderline_modifier.price*orderline.refunded_qty) as refunded_total_modifiers from orderline_modifier join orderline on orderline_modifier.orderitem_id = orderline.id where orderline_modifier.order_id=(select current_order_id from location where id=1) group by orderline_modifier.order_id) as orders on `order`.id = orders.order_id WHERE `order`.id=location.current_order_id and `order`.state in ('paid','completed') GROUP BY `order`.id")
    abstract fun selectCurrentOrderAndPaymentsObservable():LiveData<List<OrderAndPayments>>

    /**
     * Every stored order is a ticket, with its lines and their modifiers.
     */
    @Query("SELECT * FROM orders")
    abstract fun getAllFullObservable(): LiveData<List<OrderFullData>>

  @Query("SELECT * FROM orders")
  abstract fun getAllObservable(): LiveData<List<Order>>

    /**
     * Replaces any row with the same key and returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(order: Order):Long

    @Query("SELECT * FROM `order`")
    abstract fun getAll():List<Order>

    @Query("SELECT * FROM orders where id= :entityId")
    abstract fun load(entityId: Int):List<Order>

    /**
     * Deletes only the order row; its lines can be removed with OrderlineDao.deleteByOrderId.
     */
    @Query("DELETE FROM orders where id= :orderId")
    abstract fun deleteById(orderId: Int)

    /**
     * Matches on the order's guid, not on id.
     */
    @Query("DELETE FROM orders where guid= :guid")
    abstract fun deleteByGuid(guid: String)

    @Query("DELETE FROM 'order'")
    abstract fun deleteAll()

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun update(order: Order):Int

    @Delete
    abstract fun delete(order: Order)

    /**
     * Applies to every saved order whose order_type is 'pos.order', not to one order;
     * assignOrderLocationAndShift below has the same scope.
     */
    @Query("update `order` set employee_id=:employeeId, employee_name=:employeeName where state='saved' and order_type='pos.order'")
    fun assignOrderEmployee(employeeId: Int,employeeName:String)

    @Query("update `order` set location_id=:locationId, location_name=:locationName, shift_id=:shiftId where state='saved' and order_type='pos.order'")
    fun assignOrderLocationAndShift(locationId: Int,locationName: String,shiftId: Int)


@Query("select * from `order` where state='pending'")
    fun getPendingOrders():List<Order>

  /**
   * Matches the order's guid and returns at most one row; without ORDER BY, which row comes back
   * when several match is not fixed.
   */
  @Query("select * from orders where guid=:guid limit 1")
    fun getByGuid(guid: String):List< OrderFullData>

    /**
     * Changes nothing unless the order's order_type is pos.register.mode or pos.pending.
     */
    @Query("update `order` set last_update=:lastUpdate where id=:orderId and order_type in ('pos.register.mode','pos.pending')")
    fun updateLastUpdate(orderId: Int,lastUpdate: String)

    /**
     * Returns the order with the next larger id, or an empty list at the end. With ids 3, 7 and 9,
     * getNext(7) gives 9 and getNext(9) gives nothing; getPrev mirrors this downward.
     */
    @Query("select * from `order` where id>:id order by id limit 1")
    fun getNext(id: Int):List<Order>

    @Query("select * from `order` where id<:id order by id desc  limit 1 ")
    fun getPrev(id: Int):List<Order>

    /**
     * Works like getNext but is restricted to one table and skips pending orders. A NULL state is
     * skipped as well, since <> with NULL is not true.
     */
    @Query("select * from `order` where id>:id and table_no=:tableNo and `state`<>'pending' order by id limit 1")
    fun getNextTable(id: Int,tableNo:String):List<Order>

    @Query("select * from `order` where id<:id and table_no=:tableNo and `state`<>'pending' order by id desc limit 1")
    fun getPrevTable(id: Int,tableNo:String):List<Order>

  @Query("update `order` set label=:label where id=:orderId")
  fun updateOrderLabel(orderId: Int,label:String)

  @Query("update `order` set additional=:additional where id=:orderId")
  fun updateOrderAdditional(orderId: Int,additional:String)

    @Query("update `order` set status=:status where id=:orderId")
    fun updateOrderStatus(orderId: Int,status: String)

    @Query("update `order` set type=:orderType where id=:orderId")
    fun updateOrderType(orderId: Int,orderType: String)

    /**
     * A null invoiceId writes NULL.
     */
    @Query("update `order` set invoice_no=:invoiceId where id=:orderId")
    fun updateInvoiceId(orderId: Int,invoiceId: Int?)

    @Query("update `order` set employee_id=:employeeId,employee_name=:employeeName where id=:orderId")
    fun updateOrderEmployee(orderId: Int,employeeId: Int,employeeName: String)

  @Query("select * from `order` where table_no=:tableNo")
    fun selectByTable(tableNo: String):List<Order>

 @Query("select * from `order` where screen=:screenName")
    fun selectByScreen(screenName: String):List<Order>

    /**
     * Here each modifier's price is added once, not multiplied by its line's quantity as in the
     * current-order queries. A 0.50 modifier on a line of quantity 2 adds 0.50 here and 1.00
     * there.
     */
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit) + ifnull(orders.total_modifiers,0)) as total_price FROM `order` LEFT OUTER JOIN orderline ON `order`.id = orderline.order_id LEFT JOIN (select orderline.order_id, sum(orderline_modifier.price) as total_modifiers from orderline_modifier join orderline on orderline_modifier.orderitem_id = orderline.id  group by orderline.order_id) as orders on `order`.id = orders.order_id WHERE `order`.state= 'saved' and `order`.screen=:screenName GROUP BY `order`.id")
  fun selectOrderAndItemsByScreen(screenName: String):List<OrderAndItems>

    /**
     * Room expands the list into one placeholder per entry, and only saved orders at those tables
     * are returned. GROUP BY id has nothing to merge without a join.
     */
    @Query("SELECT `order`.* FROM `order`  WHERE `order`.state= 'saved' and `order`.table_no in(:table_nos) GROUP BY `order`.id")
    abstract fun selectOrdersByTableNosObservable(table_nos: List<String>):LiveData<List< Order>>

    /**
     * Same totals as selectOrderAndItemsByScreen, filtered by table numbers instead of screen.
     */
    @Query("SELECT `order`.*, sum(orderline.quantity) as total_items, (sum(orderline.quantity*orderline.paid_price_unit) + ifnull(orders.total_modifiers,0)) as total_price FROM `order` LEFT OUTER JOIN orderline ON `order`.id = orderline.order_id LEFT JOIN (select orderline.order_id, sum(orderline_modifier.price) as total_modifiers from orderline_modifier join orderline on orderline_modifier.orderitem_id = orderline.id  group by orderline.order_id) as orders on `order`.id = orders.order_id WHERE `order`.state= 'saved' and `order`.table_no in(:table_nos) GROUP BY `order`.id")
    fun selectFullOrdersByTableNosObservable(table_nos: List<String>):LiveData<List< OrderFullData>>

    /**
     * After this call getPendingOrders includes the order, while the ExclPending and
     * table-stepping queries leave it out.
     */
    @Query("UPDATE `order` set state='pending' where id=:entityId")
    abstract fun markAsPending(entityId: Int)

    /**
     * Returns every order, with relations loaded in the same transaction. The LiveData re-emits on
     * any write to the tables it reads.
     */
    @Transaction
    @Query("select * from `order`")
    abstract fun selectOrderAndItems(): LiveData<List<OrderAndItems>>

    // touches last_update so that observers of the order are refreshed
    @Query("UPDATE orders set last_update=datetime('now','localtime') where id is :orderId")
    fun fakeUpdateForRefresh(orderId: Int)

    /**
     * This overload works by screen: it stamps the local time on every order shown on that screen,
     * which makes Room re-run LiveData queries over that table.
     */
    @Query("UPDATE `order` set last_update=datetime('now','localtime') where screen is :screenName")
    fun fakeUpdateForRefresh(screenName: String)
}
