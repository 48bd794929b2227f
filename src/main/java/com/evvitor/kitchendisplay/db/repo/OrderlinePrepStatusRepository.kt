/*
 * Stores preparation statuses of order lines and pushes them to devices. Existing rows are found
 * by guid rather than by numeric id, and both upsert methods either insert a status or rewrite the
 * stored row that has the same guid. syncStatuses sends every unsynced status to each device
 * returned by allKds() through the Loader's network service, and flags the rows as synced only
 * when every device accepted them. clearData trims rows with old ids, and the class is kept as one
 * instance that holds the context first given to getInstance.
 */
package com.evvitor.kitchendisplay.db.repo

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.OrderlinePrepStatusDao
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.network.Loader
import org.json.JSONObject

class OrderlinePrepStatusRepository(val context: Context) : EntityRepositoryInterface<OrderlinePrepStatus> {

    private var orderlinePrepStatusDao: OrderlinePrepStatusDao = KdsDatabase.getInstance(context.applicationContext)!!.orderlinePrepStatusDao()
    private var allPrepStatuses: LiveData<List<OrderlinePrepStatus>> =orderlinePrepStatusDao.getAll()

    override fun createNew() : OrderlinePrepStatus {
        return OrderlinePrepStatus()
    }
    override fun insert(entity: OrderlinePrepStatus) : Long{
        return orderlinePrepStatusDao.insert(entity)
    }

    override fun delete(entity: OrderlinePrepStatus) {
        orderlinePrepStatusDao.delete(entity)
    }
    override fun update(entity: OrderlinePrepStatus) : Int{
        return orderlinePrepStatusDao.update(entity)
    }
    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        // Attenzione: questa versione (id-based) non è correlabile ai prepstatus perché guid non numerico
        // Usa la versione guid-based sotto
        TODO("not implemented")
    }

    /**
     * Loads the row by guid and applies the JSON to the first match; [0] throws when no row has
     * that guid. The DAO's update count is returned.
     */
    fun updateFromJson(guid: String, entity: JSONObject):Int {
        var prepstatus = orderlinePrepStatusDao.loadByGuid(guid)[0]
        prepstatus.fromJSON(entity)
        return orderlinePrepStatusDao.update(prepstatus)
    }

    override fun upsert(entity: JSONObject):Long {
        var prepstatusId = -1L
        val prepstatus = createNew().fromJSON(entity)
        prepstatusId =this.insert(prepstatus) //devono avere tutti guid diversi
        if(prepstatusId.toInt() == -1)
        {
            prepstatusId= updateFromJson(prepstatus.guid,entity).toLong() //recupero la riga con guid passato
            if(prepstatusId.toInt()==0)
            {
                prepstatusId=-1
            }
        }
        return prepstatusId
    }


    /**
     * Unlike the JSON upsert, only the status field is copied onto the existing row. The return
     * value stays -1 after that update because the update count is not used. first() throws
     * NoSuchElementException when the insert returned -1 and no row has that guid.
     */
    fun upsert(newEntity: OrderlinePrepStatus): Long {
        var prepstatusId = -1L
        prepstatusId =this.insert(newEntity)
        if(prepstatusId.toInt() == -1)
        {
            //Recupero lo status sulla db andando con il guid
            val existing = orderlinePrepStatusDao.loadByGuid(newEntity.guid).first()
            existing.status = newEntity.status
            orderlinePrepStatusDao.update(existing)
        }
        return prepstatusId

    }

    override fun deleteById(entityId: Int) {
        orderlinePrepStatusDao.deleteById(entityId)
    }

    override fun deleteAll() {

    }


    override fun getAll(): LiveData<List<OrderlinePrepStatus>> {
        return allPrepStatuses
    }

    override fun getPendingData(): List<OrderlinePrepStatus> {
        return emptyList()
    }

    override fun markAsSynced(entityid: Int) {
    }




    fun getByGuid(guid: String): OrderlinePrepStatus? {
        return orderlinePrepStatusDao.loadByGuid(guid).firstOrNull()
    }




    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: OrderlinePrepStatusRepository? = null

        fun getInstance(context: Context): OrderlinePrepStatusRepository {
            if (instance == null) {
                instance = OrderlinePrepStatusRepository(context)
            }
            return instance!!
        }

        fun getExisting(): OrderlinePrepStatusRepository {
            return instance!!
        }
    }

    var currentOrderlinePrepStatus: OrderlinePrepStatus? = null
    private var orderlinePrepStatusesCache: List<OrderlinePrepStatus>? = null
    /**
     * A non-empty list makes its first element the current status; an empty list keeps the
     * previous value, and a null list throws through the !!.
     */
    private val currentOrderlinePrepStatusObserver = Observer<List<OrderlinePrepStatus>> {
        if(it!!.isNotEmpty()) {
            currentOrderlinePrepStatus = it[0]
        }
    }
    private val orderlinePrepStatusesCacheObserver = Observer<List<OrderlinePrepStatus>> {
        orderlinePrepStatusesCache = it
    }
    private var currentOrderlinePrepStatusObservable: LiveData<List<OrderlinePrepStatus>>? = null

    fun clearData() {
        // Keep last 1000 statuses
        val maxId = orderlinePrepStatusDao.getMaxId()?:0
        // Example: a maxId of 1500 gives cutoffId 500, which is passed to deleteCutoff; with a
        // maxId of 1000 or less nothing is deleted, and a null max id counts as 0.
        if (maxId > 0 && maxId - 1000 > 0) {
            val cutoffId = maxId - 1000
            orderlinePrepStatusDao.deleteCutoff(cutoffId)
        }
    }


    fun getUnsynced(): List<OrderlinePrepStatus> = orderlinePrepStatusDao.getUnsynced()

    /**
     * The same status list goes to each device. A failed submission shows an alert and clears
     * synced, and the loop still continues with the remaining devices. Rows are marked and updated
     * one by one only if every device succeeded, so after any failure all of them keep synced
     * false, including for devices that had accepted them. With no devices, synced stays true and
     * every status is marked as synced.
     */
    fun syncStatuses() {
        val devs = DeviceRepository.getExisting().allKds()
        val statuses = getUnsynced()
        val netService = Loader.getExisting().service
        var synced = true
        for(d in devs) {
            val result = netService.submitItemStatus(d,statuses)
           if (! result.result) {
               Utils().showAlert(context, "Error", "Failed to submit: ${result.message}")
               synced = false
           }
        }
        for(r in statuses) {
            if(synced) {
                r.synced = true
                this.update(r)
            }
        }
    }
}
