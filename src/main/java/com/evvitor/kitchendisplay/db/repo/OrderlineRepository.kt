/*
 * Wraps the order-line DAO and adds a single shared instance that keeps an in-memory copy of the
 * "current" order line. getInstance builds the repository and then, on the main thread, starts a
 * permanent observer on the current-line query. That observer refreshes a cached field, which
 * getCurrentLineCache reads without a query. Most other methods pass straight through to the DAO.
 * upsert first inserts and falls back to updating the row loaded by id. getInstance has to run
 * before getExisting, which otherwise throws.
 */
package com.evvitor.kitchendisplay.db.repo

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.OrderlineDao
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineAndModifiers

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class OrderlineRepository(context: Context): EntityRepositoryInterface<Orderline> {

    private var orderlineDao: OrderlineDao
    private var allOrderline: LiveData<List<Orderline>>
    private var orderRepo: OrderRepository

    init {
        val database = KdsDatabase.getInstance(context.applicationContext)!!
        orderlineDao = database.orderlineDao()
        // The all-lines LiveData is created once here and handed out by getAll, so all callers
        // share the same observable.
        allOrderline = orderlineDao.getAll()
        orderRepo = OrderRepository.getInstance(context.applicationContext)!!
    }

   /**
    * Holds the first row of the current-line query; it stays null until the observer below
    * receives a non-empty list.
    */
   private var currentOrderLine: OrderlineAndModifiers? = null
   private lateinit var currentOrderLineObservable: LiveData<List<OrderlineAndModifiers>>

   /**
    * Only element 0 is kept; an empty emission clears the cache back to null.
    */
   private val currentOrderlineObserver = Observer<List<OrderlineAndModifiers>>
   { t ->
       currentOrderLine = if(t.isNotEmpty()) t[0] else null
   }

    companion object{
        private var instance: OrderlineRepository? = null
        fun getInstance(context: Context): OrderlineRepository? {
            if(instance==null){
                instance = OrderlineRepository(context)
                // LiveData.observeForever must be called on the main thread, so registration is
                // posted there; the instance is returned before that runs, so the cache can still
                // be null right after the first call.
                GlobalScope.launch(Dispatchers.Main) {
                    instance!!.observeCurrentOrderLine()
                }
            }
            return instance
        }

        /**
         * Throws NullPointerException if getInstance has not created the instance yet.
         */
        fun getExisting(): OrderlineRepository {
            return instance!!;
        }
    }

    fun getOrderlinesAndModifiers(orderId: Int):List<OrderlineAndModifiers> {
        return orderlineDao.getOrderItemsWithModifiers(orderId)
    }


    fun getOrderItemsObservable(order: Order): LiveData<List<Orderline>> {
        return orderlineDao.getOrderItemsObservable(order.id)
    }

    fun getOrderItems(order: Order): List<Orderline>  {
        return orderlineDao.getOrderItems(order.id)
    }


    /**
     * The observer is never removed, so it lives as long as the process; each extra call registers
     * another query.
     */
    fun observeCurrentOrderLine() {
        currentOrderLineObservable = orderlineDao.getCurrentLineObservable()
        currentOrderLineObservable.observeForever(currentOrderlineObserver)
    }

    override fun delete(orderline: Orderline) {
        orderlineDao.delete(orderline);
    }

    override fun deleteById(entityId: Int) {
        orderlineDao.deleteById(entityId)
    }

    fun deleteByOrderId(orderId: Int) {
        orderlineDao.deleteByOrderId(orderId)
    }

    /**
     * Each new line gets a random UUID string as guid, which getByGuid and setPrintResultByGuid
     * later match on.
     */
    override fun createNew(): Orderline {
        var orderline =  Orderline()
        orderline?.guid = UUID.randomUUID().toString()
        return orderline;
    }


    override fun insert(entity: Orderline): Long {
        return orderlineDao.insert(entity);
    }

    fun insertWithAbort(entity:Orderline): Long {
        return orderlineDao.insertWithAbort(entity)
    }

    override fun update(entity: Orderline): Int {
        return orderlineDao.update(entity);
    }

    /**
     * Expects load(id) to return at least one row, because get(0) throws on an empty list; returns
     * the DAO's count of updated rows.
     */
    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        var result = orderlineDao.load(id);
        var currentState = result.get(0);
        currentState?.fromJSON(entity)
        return orderlineDao.update(currentState);
    }

    /**
     * Worked cases: an insert returning row id 7 returns 7; an insert of -1 followed by an update
     * of 1 row returns 1; an insert of -1 followed by an update of 0 rows returns -1.
     */
    override fun upsert(entity: JSONObject): Long {
        var newOrderline = createNew()!!.fromJSON(entity);
        var result = insert(newOrderline);
        // a failed insert (-1) means the row exists, so update it instead
        if( result.toInt() == -1) {
            result = updateFromJson(newOrderline.id, entity).toLong();
            if( result.toInt() == 0) {
                result = -1L;
            }
        }
        return result;
    }

    override fun deleteAll() {
        orderlineDao.deleteAll();
    }

    override fun getAll(): LiveData<List<Orderline>> {
        return allOrderline;
    }

    /**
     * Does nothing, and getPendingData always returns an empty list, so this repository reports no
     * order lines as pending.
     */
    override fun markAsSynced(entityid: Int) {}

    override fun getPendingData(): List<Orderline> {
        return emptyList();
    }


    fun updateStatus(id: Int, status: String) {
       orderlineDao.setStatus(id,status)
    }

    /**
     * The reset runs before the new line is marked, so it cannot clear the mark set here; the
     * cached value follows only when the observed query emits again.
     */
    fun updateCurrentOrderline(orderline: Orderline) {
        orderlineDao.resetCurrentOrderline()
        orderlineDao.setCurrentOrderline(orderline.id)
    }

    fun resetCurrentOrderline() {
        orderlineDao.resetCurrentOrderline()
    }


    fun getCurrentLine() : List<OrderlineAndModifiers> {
        return orderlineDao.getCurrentLine();
    }

    /**
     * Reads the observer-maintained field without touching the database, so it can lag behind a
     * just-made change.
     */
    fun getCurrentLineCache(): OrderlineAndModifiers? {
       return currentOrderLine
    }

    /**
     * Each call returns a new DAO LiveData, separate from the one that feeds the cache.
     */
    fun getCurrentLiveObservable(): LiveData<List<OrderlineAndModifiers>> {
        return orderlineDao.getCurrentLineObservable();
    }

    fun getById(id: Int): List<OrderlineAndModifiers> {
        return orderlineDao.getById(id);
    }

    /**
     * Returns null when no row has this guid; matches after the first are ignored.
     */
    fun getByGuid(guid: String): Orderline? {
        return orderlineDao.getByGuid(guid).firstOrNull();
    }

    fun setShouldPrint(lineId: Int, shouldPrint: Boolean) {
      if(shouldPrint ) {
          orderlineDao.setPrint(lineId)
      } else {
          orderlineDao.setNotPrint(lineId)
      }
    }

    fun setPrinterIds(lineId: Int, printerIds: String) {
        orderlineDao.setPrinterIds(lineId, printerIds)
    }

    fun setPrintResult(lineId: Int, printResult: String) {
        orderlineDao.setPrintResult(lineId,printResult)
    }

    fun setPrintResultByGuid(lineGuid: String, printResult: String) {
        orderlineDao.setPrintResult(lineGuid,printResult)
    }

    fun setPrintNote(lineId:Int, note: String) {
        orderlineDao.setPrintNote(lineId,note)
    }

    fun getOrderLineByProductId(orderId: Int, productId: Int): List<OrderlineAndModifiers> {
        return orderlineDao.getOrderLineByProductId(orderId,productId)
    }

    fun mergeOrderLines(mergeOrderId: Int, mergeOrderIds: List<Int>) {
        orderlineDao.mergeOrderLines(mergeOrderId,mergeOrderIds)
    }


}
