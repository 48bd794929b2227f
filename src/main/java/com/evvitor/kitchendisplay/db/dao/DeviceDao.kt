/*
 * Room queries that list a location's devices by type and track which device fills each output
 * slot. A flag slot is filled by its setCurrent* call, which marks one row without clearing the
 * others, so the matching resetCurrent* must run first or the selectCurrent* list holds several
 * devices. An id slot in location row 1 is simply overwritten by each set call, and its reader
 * joins that id to the device table. Each observable query returns a LiveData list that Room
 * re-runs when a table it reads changes, and an empty list means nothing is selected.
 */
package com.evvitor.kitchendisplay.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import com.evvitor.kitchendisplay.db.entity.Device

/**
 * Device queries, plus the selected devices: the receipt printer and the KDS stations are the rows
 * whose selected_print, selected_kds, selected_kds2 or selected_kds3 is 1; writing NULL clears a
 * selection. The queries for the other slots still name the current_*_id columns of location row 1.
 */
@Dao
interface DeviceDao {
    //------select devices by location and type (lan name, tcp_host) observable/non-observable----------//

    @Query("SELECT * FROM device where location_id= :locationId and type='ACP_PRINTER'")
    fun selectLocationPrintDevices(locationId: Int): List<Device>

    /**
     * Lists the location's other KDS stations, leaving out the row whose id is parentId and every
     * row whose device_id equals deviceId. A row whose device_id is NULL is also left out, because
     * != against NULL is never true in SQL.
     */
    @Query("SELECT * FROM devices where location_id= :locationId and device_type='kds_station' and id!= :parentId and device_id!= :deviceId")
    fun selectLocationKdsDevicesObservable(locationId: Int,  parentId:Int, deviceId:String): LiveData<List<Device>>

    /**
     * Returns only drawers whose parent_id is 0. The observable drawer query below has no
     * parent_id filter, so for the same location it can return more rows than this one.
     */
    @Query("SELECT * FROM device where location_id= :locationId and type='CASH_DRAWER' and parent_id=0")
    fun selectLocationDrawerDevices(locationId: Int): List<Device>

    @Query("SELECT * FROM device where location_id= :locationId and type='CASH_DRAWER'")
    fun selectLocationDrawerDevicesObservable(locationId: Int): LiveData<List<Device>>

    @Query("SELECT * FROM device where location_id= :locationId and type='ACP_PAYMENT'  ")
    fun selectLocationPaymentDevices(locationId: Int): List<Device>

    @Query("SELECT * FROM device where location_id= :locationId and type='ACP_PAYMENT' ")
    fun selectLocationPaymentDevicesObservable(locationId: Int): LiveData<List<Device>>

    @Query("SELECT * FROM device where location_id= :locationId and type='ACP_FRONTFACING'")
    fun selectLocationFrontfacingDevicesObservable(locationId: Int): LiveData<List<Device>>

    /**
     * Never the row whose id is parentId.
     */
    @Query("SELECT * FROM devices where location_id= :locationId and device_type='printer' and id!= :parentId")
    fun selectLocationPrintDevicesObservable(locationId: Int, parentId:Int): LiveData<List<Device>>

//------------receipt printer----------------------------------------------------------//
    @Query("SELECT * FROM devices where selected_print=1")
    fun selectCurrentPrintDeviceObservable(): LiveData<List<Device>>

//------------kds display ui----------------------------------------------------------//

    @Query("SELECT * FROM devices where selected_kds=1")
    fun selectCurrentKdsDeviceObservable(): LiveData<List<Device>>

    //------------kds display 2 ui----------------------------------------------------------//

    @Query("SELECT * FROM devices where selected_kds2=1")
    fun selectCurrentKds2DeviceObservable(): LiveData<List<Device>>

    //------------kds display 3 ui----------------------------------------------------------//

    @Query("SELECT * FROM devices where selected_kds3=1")
    fun selectCurrentKds3DeviceObservable(): LiveData<List<Device>>

//------------kds display 4 ui----------------------------------------------------------//

    @Query("SELECT distinct device.* FROM `location` join device on `location`.current_kds4_id = device.id  where location.id=1 ")
    fun selectCurrentKds4DeviceObservable(): LiveData<List<Device>>


    /**
     * Reads the drawer id stored in location row 1. After resetCurrentDrawer stores 0, the join
     * finds a device only if one has id 0. DISTINCT keeps duplicate joined rows out.
     */
    @Query("SELECT distinct device.* FROM `location` join device on `location`.current_drawer_id = device.id  where location.id=1")
    fun selectCurrentDrawerDeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on `location`.current_payment_id = device.id  where location.id=1")
    fun selectCurrentPaymentDeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on `location`.current_ffs_id = device.id  where location.id=1 ")
    fun selectCurrentFfsDeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on `location`.current_label_id = device.id  where location.id=1")
    fun selectCurrentLabelDeviceObservable(): LiveData<List<Device>>

    /**
     * Besides matching the join, the device must be of type ACP_PRINTER, so an id stored for a
     * drawer or payment device gives an empty list here. Printers 3 to 7 below follow the same
     * pattern, each with its own column.
     */
    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print2_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint2DeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print3_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint3DeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print4_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint4DeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print5_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint5DeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print6_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint6DeviceObservable(): LiveData<List<Device>>

    @Query("SELECT distinct device.* FROM `location` join device on (`location`.current_print7_id = device.id ) and device.type='ACP_PRINTER' where location.id=1")
    fun selectCurrentPrint7DeviceObservable(): LiveData<List<Device>>


// --------reset selections-----------//
    @Query("UPDATE location SET current_drawer_id=0 where id=1")
    fun resetCurrentDrawer()

    /**
     * Id slots are cleared by writing 0 into location row 1, not NULL, and the joined readers then
     * find no device.
     */
    @Query("UPDATE location SET current_payment_id=0 where id=1")
    fun resetCurrentPayment()

    @Query("UPDATE location SET current_ffs_id=0 where id=1")
    fun resetCurrentFrontfacing()

    /**
     * Clears the flag on every device row, so this is the call to make before setCurrentKds when
     * changing stations. The KDS 2 and 3 resets below do the same for their own columns.
     */
    @Query("UPDATE devices SET selected_kds=NULL")
    fun resetCurrentKds()

    @Query("UPDATE devices SET selected_kds2=NULL")
    fun resetCurrentKds2()

    @Query("UPDATE devices SET selected_kds3=NULL")
    fun resetCurrentKds3()

    @Query("UPDATE location SET current_label_id=0 where id=1")
    fun resetCurrentLabel()

    @Query("UPDATE devices SET selected_print=NULL")
    fun resetCurrentReceiptPrinter()

    @Query("UPDATE location SET current_print2_id=0 where id=1")
    fun resetCurrentPrinter2()
    @Query("UPDATE location SET current_print3_id=0 where id=1")
    fun resetCurrentPrinter3()
    @Query("UPDATE location SET current_print4_id=0 where id=1")
    fun resetCurrentPrinter4()
    @Query("UPDATE location SET current_print5_id=0 where id=1")
    fun resetCurrentPrinter5()
    @Query("UPDATE location SET current_print6_id=0 where id=1")
    fun resetCurrentPrinter6()
    @Query("UPDATE location SET current_print7_id=0 where id=1")
    fun resetCurrentPrinter7()

// ----set current ----//
    @Query("UPDATE location SET current_label_id= :deviceId where id=1")
    fun setCurrentLabel(deviceId:Int)

    /**
     * An unknown id changes nothing, so the current-device query then returns an empty list.
     */
    @Query("UPDATE devices SET selected_print=1 where id= :deviceId")
    fun setCurrentReceiptPrinter(deviceId:Int)
    /**
     * Overwrites the stored id, so unlike the flag slots no reset is needed first. The id is not
     * checked here, and an id with no ACP_PRINTER device makes the reader return an empty list.
     */
    @Query("UPDATE location SET current_print2_id= :deviceId where id=1")
    fun setCurrentPrint2(deviceId:Int)
    @Query("UPDATE location SET current_print3_id= :deviceId where id=1")
    fun setCurrentPrint3(deviceId:Int)
    @Query("UPDATE location SET current_print4_id= :deviceId where id=1")
    fun setCurrentPrint4(deviceId:Int)
    @Query("UPDATE location SET current_print5_id= :deviceId where id=1")
    fun setCurrentPrint5(deviceId:Int)
    @Query("UPDATE location SET current_print6_id= :deviceId where id=1")
    fun setCurrentPrint6(deviceId:Int)
    @Query("UPDATE location SET current_print7_id= :deviceId where id=1")
    fun setCurrentPrint7(deviceId:Int)

    /**
     * Sets the flag on the given row only and leaves any earlier selection set. Call
     * resetCurrentKds first, or selectCurrentKdsDeviceObservable returns both rows. An unknown id
     * changes nothing.
     */
    @Query("UPDATE devices SET selected_kds=1 where id= :deviceId")
    fun setCurrentKds(deviceId:Int)

    @Query("UPDATE devices SET selected_kds2=1 where id= :deviceId")
    fun setCurrentKds2(deviceId:Int)

    @Query("UPDATE devices SET selected_kds3=1 where id= :deviceId")
    fun setCurrentKds3(deviceId:Int)

    @Query("UPDATE location SET current_payment_id= :deviceId where id=1")
    fun setCurrentPayment(deviceId:Int)

    @Query("UPDATE location SET current_drawer_id= :deviceId where id=1")
    fun setCurrentDrawer(deviceId:Int)
     @Query("UPDATE location SET current_ffs_id= :deviceId where id=1")
    fun setCurrentFrontfacing(deviceId:Int)

// --------------------------------------------------//

    @Query("SELECT * FROM devices")
    fun getAllDevices(): LiveData<List<Device>>

    @Query("SELECT * FROM devices  where id= :entityId")
    fun load(entityId: Int): List<Device>

    /**
     * The selections go with the rows, so the current-device queries return empty lists until a
     * device is selected again.
     */
    @Query("DELETE FROM devices")
    fun deleteAllDevices()

    /**
     * Removing a device also removes any selected_* flag it held. An id slot in location row 1
     * keeps pointing at the removed device, and its join then returns an empty list.
     */
    @Query("DELETE FROM devices where id= :entityId")
    fun deleteById(entityId: Int)

    /**
     * Matches the device_id text column, not the numeric id, and the list holds every row with
     * that value.
     */
    @Query("SELECT * FROM devices where device_id= :deviceId")
    fun getByDeviceId(deviceId: String): List<Device>

    /**
     * On a key conflict the old row is replaced by the passed object, selected_* columns included,
     * so inserting a copy without the flag clears that device's selection. Returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: Device): Long

    /**
     * Returns how many rows changed: 0 when no row has the device's key or when a constraint
     * conflict makes SQLite skip the row.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    fun update(device: Device): Int

    @Delete
    fun delete(device: Device)
}
