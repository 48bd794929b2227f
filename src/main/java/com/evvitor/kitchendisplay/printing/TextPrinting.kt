/*
 * Sends text to print and drawer-open commands to a Device, either through a remote proxy over the
 * network service or directly to a local Star printer. isRemote decides the route from the
 * device's proxy_id, and remoteGetAddress builds the target address for the remote calls. Local
 * calls pick a driver by device_model. print reports its outcome as a PrintResult holding
 * "success" or "error" and an optional message.
 */
package com.evvitor.kitchendisplay.printing

import android.content.Context
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import com.evvitor.kitchendisplay.network.Loader
import com.evvitor.kitchendisplay.network.NetUtils

class TextPrinting(val context: Context, val operationType: OPERATION_TYPE = OPERATION_TYPE.OPERATION_RECEIPT) {

    enum class OPERATION_TYPE { OPERATION_RECEIPT, OPERATION_ITEMS }

    class PrintResult(val result: String, val message: String = "") {}

    fun maxCharsPerLine(device: Device): Int {
        // Unlisted models fall back to 44 characters; for example "TSP100" gives 26 and "TM-T20"
        // gives 42.
        when (device.device_model) {
            "TM-T88" -> return 42
            "TM-T20" -> return 42
            "TM-U220" -> return 42
            "TSP100" -> return 26
            "MCPRINT2" -> return 27
            "MCPRINT3" -> return 35
            "SP700" -> return 35
            "A80" -> return 27
            "A60" -> return 27
            "A920" -> return 27
            "A920Pro" -> return 27
            "E500" -> return 35
            "E600" -> return 27
            "E700" -> return 35
            "E800" -> return 35
            "S80" -> return 30
            "S300" -> return 30
            "S500" -> return 30
            "D210" -> return 30
            "T1-G" -> return 32
            "D1-G" -> return 32
            "T2lite" -> return 32
            else -> return 44
        }
    }

    fun isRemote(proxyId: String): Boolean {
        // An empty proxy_id, or one equal to this device's own ID, means the printer is handled
        // locally.
        return !(proxyId.isEmpty() || (NetUtils.getDeviceId(context.applicationContext) == proxyId))
    }

    fun remoteGetAddress(device: Device): String {
        // Addresses already on port 9091 are used directly; otherwise the proxy device is reached on port 9090
        if (device.int_addr.endsWith(":9091"))
            return device.int_addr
        // The `!!` makes this throw when no stored device matches proxy_id.
        val proxyDevice = DeviceRepository.getExisting().getDeviceByDeviceId(device.proxy_id)!!
        return proxyDevice.int_addr + ":9090"
    }

    suspend fun print(device: Device, text: String): PrintResult {
        val remote = isRemote(device.proxy_id)

        if (remote) {
            val addr = remoteGetAddress(device)

            val result = Loader.getExisting().service.customPrint(addr, text)
            // On failure the remote service's message is passed on; on success the message stays
            // empty.
            if (!result.result)
                return PrintResult("error", result.message)
            return PrintResult("success")
        }

        // Star models and "star_webprnt" go to Star with this instance's operationType; any other
        // model ends at the error result below.
        when (device.device_model) {
            "TSP100", "TSP650", "TSP700", "MCPRINT2", "MCPRINT3", "SP700" -> return Star(context, operationType).print(device, text)
            "star_webprnt" -> return Star(context, operationType).print(device, text)
            "epson_webprnt" -> {}
        }

        return PrintResult("error", "Wrong device model")
    }

    suspend fun openLocalDrawer(device: Device) {
        // Models outside this list do nothing, and no result is reported.
        when (device.device_model) {
            "TSP100", "TSP650", "TSP700", "MCPRINT2", "MCPRINT3", "SP700" -> Star(context).openDrawer(device)
        }
    }

    suspend fun openDrawer(device: Device) {
        if (isRemote(device.proxy_id)) {
            val addr = remoteGetAddress(device)
            // The remote call's result is not checked.
            Loader.getExisting().service.customDrawer(addr)
            return
        }

        return openLocalDrawer(device)
    }

    companion object {
        const val separator = "-----"
        const val printItemsSeparator = "-------------"
    }
}
