package com.evvitor.kitchendisplay.printing

import android.content.Context
import com.evvitor.kitchendisplay.db.entity.Device
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Drives a Star printer on the network in Star line mode, through its raw port (9100 unless
 * device.int_addr names another, as "host:port").
 */
class Star(val context: Context, val operationType: TextPrinting.OPERATION_TYPE = TextPrinting.OPERATION_TYPE.OPERATION_RECEIPT) {

    /**
     * The text, then a feed and a cut.
     */
    fun print(device: Device, text: String): TextPrinting.PrintResult {
        return send(device, text.toByteArray(Charsets.ISO_8859_1) + "\n".toByteArray() + CUT)
    }

    /**
     * Kicks the drawer that hangs on the printer.
     */
    fun openDrawer(device: Device): TextPrinting.PrintResult {
        return send(device, DRAWER_KICK)
    }

    private fun send(device: Device, data: ByteArray): TextPrinting.PrintResult {
        return try {
            val host = device.int_addr.substringBefore(":")
            val port = device.int_addr.substringAfter(":", "9100").toInt()
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                socket.getOutputStream().apply {
                    write(INIT + data)
                    flush()
                }
            }
            TextPrinting.PrintResult("success")
        } catch (e: Exception) {
            TextPrinting.PrintResult("error", e.message ?: e.toString())
        }
    }

    companion object {
        private const val TIMEOUT_MS = 5000
        // ESC @: reset the printer
        private val INIT = byteArrayOf(0x1b, 0x40)
        // ESC d 3: feed to the cutter and cut
        private val CUT = byteArrayOf(0x1b, 0x64, 0x03)
        // BEL: open drawer 1
        private val DRAWER_KICK = byteArrayOf(0x07)
    }
}
