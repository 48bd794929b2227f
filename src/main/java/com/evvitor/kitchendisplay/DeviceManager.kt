/*
 * Keeps one shared record of attached USB peripherals and device-model flags. scanUsbDevices reads
 * the UsbManager device list and turns product names into typed entries (printer, cashdrawer,
 * pax_terminal) with a "USB:"+serial address. printers, cashDrawers and paxTerminals then filter
 * that list by type. openLocalHpDrawer finds a stored device by the same address format and sends
 * it a control transfer. initPeripherals sets flags from the build model, and initActivityContext
 * runs a scan before storing the context.
 */
package com.evvitor.kitchendisplay

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import com.evvitor.kitchendisplay.db.entity.Device

class DeviceManager
{

    companion object {
        private var instance: DeviceManager? = null
        /**
         * Created on the first call and the same object is returned after that.
         */
        fun getInstance(): DeviceManager {
            if (instance == null) {
                instance = DeviceManager()
            }
            return instance!!
        }
    }

    // Replaced by a new list on each scanUsbDevices call, and empty until the first scan.
    var usbDevices: ArrayList<UsbDeviceInfo> = ArrayList()
    private val tablets: List<String> = listOf("KFSUWI", "KFKAWI", "SM-T510", "T1-G")
    private val sunmiPrinterTablets: List<String> = listOf("T1-G")

    // Compared with Build.MODEL by exact, case-sensitive equality in initPeripherals.
    public val hasScanButton: List<String> = listOf("A920", "E800", "A60")

    var mHasSunmiPrinter = false
    var useScanButton = false
    var isTablet = false
    var context : Context? = null

    // The device list is scanned again on every call, not only the first.
    fun initActivityContext(activity: Context) {
        this.scanUsbDevices(activity)
        this.context = activity
    }

    // Each of these filters returns a new list taken from the last scan, so their type strings
    // must match the ones scanUsbDevices writes.
    fun printers(): List<UsbDeviceInfo> {
        return this.usbDevices.filter({ device ->
            device.type == "printer"
        })
    }

    fun cashDrawers(): List<UsbDeviceInfo> {
        return this.usbDevices.filter({ device ->
            device.type == "cashdrawer"
        })
    }

    fun paxTerminals(): List<UsbDeviceInfo> {
        return this.usbDevices.filter({ device ->
            device.type == "pax_terminal"
        })
    }


    class UsbDeviceInfo(
        val type: String,
        val address: String,
        val name: String,
        val model: String
    )

    // Compares dbDevice.int_addr with the same "USB:"+serial form that scanUsbDevices stores, so a
    // Device saved from a scan entry can be found again.
    fun openLocalHpDrawer(context : Context, dbDevice: Device) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager

        for (device in manager.deviceList.values) {
            if ("USB:"+device.serialNumber != dbDevice.int_addr) {
                continue;
            }

            val intf = device.getInterface(0)

            // Without permission it only requests it and returns from the whole method, so no
            // drawer opens on this call and later devices are not checked; the caller must call
            // again once permission is granted.
            if (!manager.hasPermission(device)) {
                manager.requestPermission(
                    device,
                    PendingIntent.getBroadcast(context, 0, Intent(context, DeviceManager.javaClass), 0)
                )
                return@openLocalHpDrawer
            }

            val connection = manager.openDevice(device)
            // Passing true for force lets the claim disconnect a kernel driver already bound to
            // the interface.
            connection.claimInterface(intf, true)

            // HID output report that pops the drawer open
            val data = byteArrayOf(0x03, 0x01, 0x00, 0x00)
            connection.controlTransfer(
                0x20,
                0x09,
                0x0000,
                0x0001,
                data,
                data.size,
                0
            )
            // The interface is released and the connection closed for each device, so nothing
            // stays open between calls.
            connection.releaseInterface(intf)
            connection.close()
        }
    }

    fun scanUsbDevices(context : Context) {
        val manager = (context.getSystemService(Context.USB_SERVICE) as UsbManager)
        // If the list is null the method returns before usbDevices is replaced, which keeps the
        // previous scan's entries.
        val devices = manager.deviceList ?: return
        var name: String
        this.usbDevices = ArrayList()

        // One device can match several of the checks below and be added more than once.
        for (device in devices.values) {
            name = device.productName ?: ""

            if (name.contains("hp usb cash drawer", true)) {
                usbDevices.add(
                    UsbDeviceInfo(
                        type = "cashdrawer",
                        address = "USB:"+device.serialNumber,
                        name = "HPCashdrawer",
                        model = "HP"
                    )
                )
            }

            name = device.productName ?: ""
            if (name.contains("S80", true)) {
                usbDevices.add(
                    UsbDeviceInfo(
                        type = "pax_terminal",
                        address = "USB:"+device.serialNumber,
                        name = device.deviceName,
                        model = "S80"
                    )
                )
            }

            // Keys are matched as case-insensitive substrings of the product name and map to a
            // model family; for example, a name containing "TSP654" gives the model "TSP650".
            val curUsbDevices = mapOf<String, String>(
                "QL-800" to "QL-800",

                "TSP113" to "TSP100",
                "TSP114" to "TSP100",
                "TSP143" to "TSP100",

                "TSP654" to "TSP650",
                "TSP651" to "TSP650",

                "TSP743" to "TSP700",

                "TSP847" to "TSP800",

                "mC-Print2" to "MCPRINT2",
                "mC-Print3" to "MCPRINT3",

                "SP717" to "TSP700",
                "SP742" to "TSP700",
                "SP747" to "TSP700",

                "BSC10" to "BSC10"

                )

            for (curUsbDev in curUsbDevices.keys) {
                name = device.productName ?: ""

                // Each matching key adds both a printer entry and a cashdrawer entry with the same
                // address, so a name that contains two keys adds four entries.
                if (name.contains(curUsbDev, true)) {
                    val model = curUsbDevices[curUsbDev] ?: ""
                    // productName is non-null here, because a null name became an empty string
                    // that no key matches; a null serial gives the address "USB:".
                    usbDevices.add(
                        UsbDeviceInfo(
                            type = "printer",
                            address = "USB:" + (device.serialNumber ?: ""),
                            name = device.productName,
                            model = model
                        )
                    )
                    usbDevices.add(
                        UsbDeviceInfo(
                            type = "cashdrawer",
                            address = "USB:" + (device.serialNumber ?: ""),
                            name = device.productName + " drawer",
                            model = model
                        )
                    )
                }
            }
        }
    }

    // The flags are only ever set to true here and are never cleared, and the method returns true
    // in every case.
    fun initPeripherals(appContext: Context): Boolean {
        if (hasScanButton.contains(Build.MODEL)) {
            this.useScanButton = true;
        }
        if (tablets.contains(Build.MODEL)) {
            isTablet = true
        }
        return true
    }


}
