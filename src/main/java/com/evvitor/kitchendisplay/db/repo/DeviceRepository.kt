package com.evvitor.kitchendisplay.db.repo

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.dao.DeviceDao
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.network.NetUtils
import org.json.JSONException
import org.json.JSONObject

class DeviceRepository(val context: Context): EntityRepositoryInterface<Device> {
    private val deviceDao: DeviceDao
    private val allDevices: LiveData<List<Device>>

    /**
     * The receipt printer and the three stations that item statuses are sent to, as chosen in the
     * settings panel. Each is kept by an observer and stays null until its query emits a row.
     */
    var currentPrintDevice: Device? = null
    var currentKdsDevice: Device? = null
    var currentKds2Device: Device? = null
    var currentKds3Device: Device? = null

    init {
        val database = KdsDatabase.getInstance(context.applicationContext)
        deviceDao = database!!.deviceDao()
        allDevices = deviceDao.getAllDevices()
    }

    /**
     * Must run on the main thread, because LiveData.observeForever requires it. An empty list
     * leaves the previous device in place, as in LocationRepository.
     */
    fun observeCurrentDevices() {
        deviceDao.selectCurrentPrintDeviceObservable().observeForever(Observer {
            if (it!!.isNotEmpty()) currentPrintDevice = it[0]
        })
        deviceDao.selectCurrentKdsDeviceObservable().observeForever(Observer {
            if (it!!.isNotEmpty()) currentKdsDevice = it[0]
        })
        deviceDao.selectCurrentKds2DeviceObservable().observeForever(Observer {
            if (it!!.isNotEmpty()) currentKds2Device = it[0]
        })
        deviceDao.selectCurrentKds3DeviceObservable().observeForever(Observer {
            if (it!!.isNotEmpty()) currentKds3Device = it[0]
        })
    }

    override fun createNew(): Device {
        return Device()
    }

    override fun insert(entity: Device): Long = deviceDao.insert(entity)

    override fun delete(entity: Device) {
        deviceDao.delete(entity)
    }

    override fun update(entity: Device): Int = deviceDao.update(entity)

    @Throws(JSONException::class)
    override fun updateFromJson(id: Int, entity: JSONObject): Int {
        // Throws IndexOutOfBoundsException when no row has this id.
        val obj = deviceDao.load(id)[0]
        obj.fromJSON(entity)
        return deviceDao.update(obj)
    }

    @Throws(JSONException::class)
    override fun upsert(entity: JSONObject): Long {
        // Same insert-then-update rule as the other repositories.
        val obj = createNew().fromJSON(entity)
        var rslt = insert(obj)
        if (rslt.toInt() == -1) {
            rslt = updateFromJson(obj.id, entity).toLong()
            if (rslt.toInt() == 0) rslt = -1
        }
        return rslt
    }

    override fun deleteById(entityId: Int) {
        deviceDao.deleteById(entityId)
    }

    override fun deleteAll() {
        deviceDao.deleteAllDevices()
    }

    override fun getAll(): LiveData<List<Device>> = allDevices

    override fun getPendingData(): List<Device> {
        return listOf()
    }

    override fun markAsSynced(entityid: Int) {}

    fun getLocationPrintDevicesObservable(locationId: Int, parentId: Int): LiveData<List<Device>> {
        return deviceDao.selectLocationPrintDevicesObservable(locationId, parentId)
    }

    /**
     * The other stations of the location; this station itself is left out.
     */
    fun getLocationKdsDevicesObservable(locationId: Int, parentId: Int): LiveData<List<Device>> {
        return deviceDao.selectLocationKdsDevicesObservable(locationId, parentId, NetUtils.getDeviceId(context.applicationContext))
    }

    /**
     * Reset comes before set so that only one device holds the slot. The current device follows
     * when its observer fires.
     */
    fun updateCurrentReceiptPrinter(device: Device) {
        deviceDao.resetCurrentReceiptPrinter()
        deviceDao.setCurrentReceiptPrinter(device.id)
    }

    fun updateCurrentKds(device: Device) {
        deviceDao.resetCurrentKds()
        deviceDao.setCurrentKds(device.id)
    }

    fun updateCurrentKds2(device: Device) {
        deviceDao.resetCurrentKds2()
        deviceDao.setCurrentKds2(device.id)
    }

    fun updateCurrentKds3(device: Device) {
        deviceDao.resetCurrentKds3()
        deviceDao.setCurrentKds3(device.id)
    }

    /**
     * Looks a device up by the id it reports (device_id), not by the row id.
     */
    fun getDeviceByDeviceId(deviceId: String): Device? {
        return deviceDao.getByDeviceId(deviceId).firstOrNull()
    }

    /**
     * The chosen stations 1 to 3, those that are set.
     */
    fun allKds(): List<Device> {
        return listOfNotNull(currentKdsDevice, currentKds2Device, currentKds3Device)
    }

    companion object {
        private var instance: DeviceRepository? = null
        /**
         * On the first creation, starts the observers of the current devices.
         */
        fun getInstance(context: Context): DeviceRepository? {
            if (instance == null) {
                instance = DeviceRepository(context)
                instance!!.observeCurrentDevices()
            }
            return instance
        }

        fun getExisting(): DeviceRepository = instance!!
    }
}
