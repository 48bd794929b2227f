/*
 * Stateless helpers that format bytes as hex, encode text as UTF-8, read the Android device ID and
 * find this device's own IP address. None of them calls another, so each can be used on its own.
 */
package com.evvitor.kitchendisplay.network

import android.content.Context
import android.provider.Settings

import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Collections

object NetUtils {

    /**
     * Masks each byte to 0..255 and writes it as two uppercase hex digits, padding values below
     * 0x10 with a zero; for example, bytes 0x0A, 0xFF give "0AFF".
     */
    fun bytesToHex(bytes: ByteArray): String {
        val sbuf = StringBuilder()
        for (idx in bytes.indices) {
            val intVal = bytes[idx].toInt() and 0xff
            if (intVal < 0x10) sbuf.append("0")
            sbuf.append(Integer.toHexString(intVal).uppercase())
        }
        return sbuf.toString()
    }

    /**
     * Returns null instead of throwing if encoding fails.
     */
    fun getUTF8Bytes(str: String): ByteArray? {
        return try {
            val charset: Charset = Charset.forName("UTF-8")
            str.toByteArray(charset)
        } catch (ex: Exception) {
            null
        }
    }

    fun getDeviceId(appContext: Context) : String {
        return Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Walks the interfaces that are up, in the order the system lists them, and returns the first
     * non-loopback address that matches; it returns an empty string if none matches or any step
     * throws.
     */
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                if (intf.isUp) {
                    val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress
                            val isIPv4 = sAddr.indexOf(':') < 0
                            // With useIPv4 set, this one address falls into the else branch, where
                            // an IPv4 address is never returned, so it is skipped.
                            val isValidIPv4 = sAddr != "192.168.44.1"
                            if (useIPv4 && isValidIPv4) {
                                if (isIPv4) return sAddr
                            } else {
                                // With useIPv4 false, the first IPv6 address is returned in
                                // uppercase with its %zone suffix removed, e.g. fe80::1%wlan0
                                // becomes FE80::1.
                                if (!isIPv4) {
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0) sAddr.uppercase() else sAddr.substring(
                                        0,
                                        delim
                                    ).uppercase()
                                }
                            }
                        }
                    }
                }
            }
        } catch (ex: Exception) {
        } // eat exceptions
        return ""
    }
}
