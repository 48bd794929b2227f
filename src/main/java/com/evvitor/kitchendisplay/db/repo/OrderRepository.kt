/*
 * Gives the rest of the app access to orders through OrderDao, kept as one shared instance created
 * by the companion object's getInstance. Most methods forward a single call to the DAO. Observable
 * queries return the DAO's LiveData as they are, while list and single-row queries return their
 * results directly to the caller. Several lookups reduce the DAO's list to its first row or null,
 * and upsert combines an insert with a JSON-driven update of an existing row.
 */
package com.evvitor.kitchendisplay.db.repo

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.OrderDao
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.entity.OrderFullData
import org.json.JSONObject
import java.util.UUID

class OrderRepository(val context: Context) : EntityRepositoryInterface<Order> {

    /**
     * The DAO comes from the database built on the application context; the !! turns a null
     * database instance into a NullPointerException during construction.
     */
    private var orderDao: OrderDao = KdsDatabase.getInstance(context.applicationContext)!!.orderDao()
    /**
     * Assigned once in init, so every getAll call hands back this same LiveData instead of
     * starting a new query.
     */
    private var allOrder: LiveData<List<Order>>
    private var appContext: Context


    init {
        allOrder = orderDao.getAllObservable()
        appContext = context.applicationContext
    }

    fun selectCurrentOrder(): LiveData<List<Order>> {
        return orderDao.selectCurrentOrderObservable()
    }

    fun selectCurrentOrderFullData(): List<OrderFullData>? {
        return orderDao.selectCurrentOrderFullData()
    }

    fun selectOrderFullData(orderId: Int): List<OrderFullData>? {
        return orderDao.selectOrderFullData(orderId)
    }


    fun selectPendingOrderFullData(orderId: Int): List<OrderFullData>? {
        return orderDao.selectPendingOrderFullData(orderId)
    }

    fun selectOrderByScreen(screenName:String): List<Order> {
        return orderDao.selectByScreen(screenName)
    }

    fun selectOrderByTable(tableNo:String): List<Order> {
        return orderDao.selectByTable(tableNo)
    }

    /**
     * Each new order gets a fresh random UUID as guid and starts in status "new"; every other
     * field keeps the Order defaults.
     */
    override fun createNew() : Order {
        return Order().apply {
            guid = UUID.randomUUID().toString()
            status = "new"
        }
    }

    override fun insert(entity: Order): Long {
        return orderDao.insert(entity)
    }


    override fun delete(entity: Order) {
        orderDao.delete(entity)
    }

   override fun deleteById(entityId: Int) {
        orderDao.deleteById(entityId)
    }

    fun deleteByGuid(guid: String) {
        orderDao.deleteByGuid(guid)
    }

    /**
     * The DAO returns a list; only its first row is used, and an empty list maps to null.
     */
    fun getByGuid(guid: String): OrderFullData? {
        val order = orderDao.getByGuid(guid)
        if (order.isEmpty()) {
            return null
        }
        return order.first()
    }

    override fun deleteAll() {
        orderDao.deleteAll()
    }

    override fun update(entity: Order): Int {
        return orderDao.update(entity)
    }

    /**
     * Loads the row by id and applies the JSON to that loaded object before writing it back;
     * indexing [0] throws when no row has this id. The DAO's updated-row count is returned.
     */
    override fun updateFromJson(id:Int, entity: JSONObject):Int {
        var order = orderDao.load(id)[0]
        order.fromJSON(entity)
        return orderDao.update(order)
    }


    /**
     * The code reads -1 from insert as a row that was not inserted and then updates the row whose
     * id came from the JSON. The result is either the new row id or, on the update path, the
     * updated row count, with 0 mapped to -1. Example: insert gives -1, the update touches 1 row,
     * and upsert returns 1; if the update touches no row, it returns -1.
     */
    override fun upsert(entity: JSONObject):Long {
        var orderId = -1L
        // The object starts from createNew, so it carries a new guid and status "new" unless
        // fromJSON replaces them.
        val order = createNew().fromJSON(entity)
        orderId =this.insert(order)
        if(orderId.toInt() == -1)
        {
            orderId= updateFromJson(order.id,entity).toLong()
            if(orderId.toInt()==0)
            {
                orderId=-1
            }
        }
        return orderId
    }

    override fun getAll(): LiveData<List<Order>> {
        return allOrder
    }


    /**
     * An empty tableNo selects the query that has no table filter, and any other value selects the
     * table-filtered one; the first row of the result is returned, or null when there is none.
     */
    fun getNext(id:Int, tableNo: String = ""): Order? {
        val order = if(tableNo.isEmpty()) {
            orderDao.getNext(id)
        } else {
            orderDao.getNextTable(id,tableNo)
        }
        return order.firstOrNull()
    }

    /**
     * Mirrors getNext using the DAO's getPrev queries.
     */
    fun getPrev(id:Int, tableNo: String = ""): Order? {
        val order = if(tableNo.isEmpty()) {
            orderDao.getPrev(id)
        } else {
            orderDao.getPrevTable(id,tableNo)
        }

        return order.firstOrNull()
    }

    fun getAllFull(): LiveData<List<OrderFullData>> {
        return orderDao.getAllFullObservable()
    }

    override fun getPendingData(): List<Order> {
        return orderDao.getPendingOrders()
    }

    override fun markAsSynced(entityId: Int) {
    }

    fun updateOrderStatus(orderId: Int, status: String) {
        orderDao.updateOrderStatus(orderId, status)
    }

    fun updateCustomerData(
        orderId: Int,
        customerId: Int?,
        customerGuid: String?
    ) {
        orderDao.updateCustomerData(
            orderId,
            customerId,
            customerGuid
        )
    }

    fun markAsPending(entityId: Int) {
        orderDao.markAsPending(entityId)
    }

    fun getOrder(orderId: Int): OrderFullData? {
        val order = orderDao.getOrder(orderId)
        if (order.isEmpty()) return null
        return order.first()
    }


    fun getOrderWithoutItems(orderId: Int): Order? {
        val order = orderDao.getOrderWithoutItems(orderId)
        if (order.isEmpty()) return null
        return order.first()
    }



    /**
     * When several orders match the screen, the DAO's row order decides which one comes first and
     * is returned.
     */
    fun getOrderWithoutItemsByScreen(screenName:String): Order? {
        val order = orderDao.getOrderWithoutItemsByScreen(screenName)
        if (order.isEmpty()) return null
        return order.first()
    }

    fun getOrderByScreen(screenName:String): OrderFullData? {
        val order = orderDao.getOrderByScreen(screenName)
        if (order.isEmpty()) return null
        return order.first()
    }

    fun getOrderByScreenExclPending(screenName:String): OrderFullData? {
        val order = orderDao.getOrderByScreenExclPending(screenName)
        if (order.isEmpty()) return null
        return order.first()
    }

    fun updateOrderType(orderId: Int, orderType: String) {
        orderDao.updateOrderType(orderId, orderType)
    }

    fun getOrdersByTablesObservable(tableNos: List<String>): LiveData<List<Order>> {
        return orderDao.selectOrdersByTableNosObservable(tableNos)
    }

    fun getFullOrdersByTablesObservable(tableNos: List<String>): LiveData<List<OrderFullData>> {
        return orderDao.selectFullOrdersByTableNosObservable(tableNos)
    }

    fun setOrderEmployee(orderId: Int, employeeId: Int, employeeName: String) {
        orderDao.updateOrderEmployee(orderId,employeeId,employeeName)
    }

    fun getOrders(): List<Order> {
        return orderDao.getAll()
    }

    /**
     * Only the order's id and additional value reach the DAO; other fields changed on the object
     * are not written by this call.
     */
    fun updateOrderAdditional(order:Order) {
        orderDao.updateOrderAdditional(order.id,order.additional)

    }

    fun fakeUpdateForRefresh(screenName: String) {
        orderDao.fakeUpdateForRefresh(screenName)
    }

    fun fakeUpdateForRefresh(orderId: Int) {
        orderDao.fakeUpdateForRefresh(orderId)
    }

    /**
     * As with updateOrderAdditional, only the id and label are passed on.
     */
    fun updateOrderLabel(order:Order) {
        orderDao.updateOrderLabel(order.id,order.label)
    }

    fun updateLastUpdate(orderId: Int, lastUpdate: String) {
        orderDao.updateLastUpdate(orderId,lastUpdate)
    }

    fun updateInvoiceId(orderId: Int, invoiceId: Int?) {
        orderDao.updateInvoiceId(orderId,invoiceId)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: OrderRepository? = null

        /**
         * The first call creates the instance with the given context; later calls return that
         * instance and ignore their context argument.
         */
        fun getInstance(context: Context): OrderRepository {
            if (instance == null) {
                instance = OrderRepository(context)
            }
            return instance!!
        }

        /**
         * Precondition: getInstance must already have run, otherwise the !! throws a
         * NullPointerException.
         */
        fun getExisting(): OrderRepository {
            return instance!!
        }
    }

}
