/*
 * Gives the rest of the app access to order-line modifiers through OrderlineModifierDao, kept as
 * one instance created by getInstance. Reads come back as LiveData or as plain lists keyed by an
 * order line's id, and writes go straight to the DAO. upsert tries an insert first and falls back
 * to a JSON update of the row with the same id.
 */
package com.evvitor.kitchendisplay.db.repo

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.OrderlineModifierDao
import com.evvitor.kitchendisplay.db.entity.Orderline
import com.evvitor.kitchendisplay.db.entity.OrderlineModifier
import org.json.JSONObject

class OrderlineModifierRepository(context: Context) : EntityRepositoryInterface<OrderlineModifier> {

    private var orderlineModifierDao: OrderlineModifierDao = KdsDatabase.getInstance(context.applicationContext)!!.orderlineModifierDao()
    /**
     * Built once at construction and returned by every getAll call.
     */
    private var allOrderlineModifier: LiveData<List<OrderlineModifier>> =orderlineModifierDao.getAll()

    /**
     * Only the order line's id reaches the DAO; the other Orderline fields play no part in the
     * query.
     */
    fun getItemModifiersObservable(orderItem: Orderline): LiveData<List<OrderlineModifier>> {
        return orderlineModifierDao.getItemModifiersObservable(orderItem.id)
    }

    fun getItemModifiers(orderItem: Orderline): List<OrderlineModifier> {
        return orderlineModifierDao.getItemModifiers(orderItem.id)
    }


    override fun createNew() : OrderlineModifier {
        return OrderlineModifier()
    }
    override fun insert(entity: OrderlineModifier) : Long{
        return orderlineModifierDao.insert(entity)
    }


    fun insertWithAbort(entity: OrderlineModifier) : Long{
        return orderlineModifierDao.insertWithAbort(entity)
    }

    override fun delete(entity: OrderlineModifier) {
        orderlineModifierDao.delete(entity)
    }
    override fun update(entity: OrderlineModifier) : Int{
        return orderlineModifierDao.update(entity)
    }
    /**
     * Indexing [0] throws when no modifier has this id; the JSON is applied to the loaded row, and
     * the DAO's updated-row count is returned.
     */
    override fun updateFromJson(id:Int, entity: JSONObject):Int {
        var orderlineModifier = orderlineModifierDao.load(id)[0]
        orderlineModifier.fromJSON(entity)
        return orderlineModifierDao.update(orderlineModifier)
    }

    fun updatePrice(entityId: Int, price: Double) {
        orderlineModifierDao.updatePrice(entityId, price)
    }

    /**
     * When insert returns -1, the code updates the row whose id was read from the JSON. It returns
     * the new row id, the updated row count, or -1 when the update changed nothing.
     */
    override fun upsert(entity: JSONObject):Long {
        var orderlineModifierId = -1L
        val orderlineModifier = createNew().fromJSON(entity)
        orderlineModifierId =this.insert(orderlineModifier)
        if(orderlineModifierId.toInt() == -1)
        {
            orderlineModifierId= updateFromJson(orderlineModifier.id,entity).toLong()
            if(orderlineModifierId.toInt()==0)
            {
                orderlineModifierId=-1
            }
        }
        return orderlineModifierId
    }

    override fun deleteById(entityId: Int) {
        orderlineModifierDao.deleteById(entityId)
    }

    override fun deleteAll() {

    }


    override fun getAll(): LiveData<List<OrderlineModifier>> {
        return allOrderlineModifier
    }

    override fun markAsSynced(entityid: Int) {
    }

    /**
     * Returns an empty list, so callers asking this repository for pending data receive no
     * modifiers.
     */
    override fun getPendingData(): List<OrderlineModifier> {
        return emptyList()
    }


    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: OrderlineModifierRepository? = null

        fun getInstance(context: Context): OrderlineModifierRepository {
            if (instance == null) {
                instance = OrderlineModifierRepository(context)
            }
            return instance!!
        }

        /**
         * Throws a NullPointerException if getInstance has not been called yet.
         */
        fun getExisting(): OrderlineModifierRepository {
            return instance!!
        }
    }

}
