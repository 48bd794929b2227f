package com.evvitor.kitchendisplay.cart

import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.evvitor.kitchendisplay.db.entity.Order
import com.evvitor.kitchendisplay.db.repo.OrderRepository
import java.util.Date
import java.util.Locale
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import org.json.JSONArray
import org.json.JSONObject

class Utils {

    /**
     * Below Lollipop, TLS 1.2 is not switched on by default, so the builder is limited to it there.
     * Elsewhere the builder is returned unchanged.
     */
    fun oldAndroidPatch(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val tls12 = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build()
            builder.connectionSpecs(listOf(tls12, ConnectionSpec.CLEARTEXT))
        }
        return builder
    }

    /**
     * The rows as a JSON array of objects keyed by column name. Blobs are sent as base64. The
     * cursor is closed.
     */
    fun cursorToJson(cursor: Cursor): JSONArray {
        val rows = JSONArray()
        cursor.use {
            while (it.moveToNext()) {
                val row = JSONObject()
                for (i in 0 until it.columnCount) {
                    val value: Any = when (it.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                        Cursor.FIELD_TYPE_INTEGER -> it.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> it.getDouble(i)
                        Cursor.FIELD_TYPE_BLOB -> Base64.encodeToString(it.getBlob(i), Base64.NO_WRAP)
                        else -> it.getString(i)
                    }
                    row.put(it.getColumnName(i), value)
                }
                rows.put(row)
            }
        }
        return rows
    }

    /**
     * Shows an alert with an Ok button. It may be called from any thread: the dialog is shown on
     * the main thread.
     */
    fun showAlert(context: Context, title: String, message: String) {
        Handler(Looper.getMainLooper()).post {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show()
        }
    }

    /**
     * The order with its lines and their modifiers, in the shape that the Webserver's submit
     * action reads: {"order": {..}, "items": [..], "modifiers": [..]}.
     */
    fun packOrderJson(order: Order, orderRepository: OrderRepository): JSONObject {
        val items = JSONArray()
        val modifiers = JSONArray()
        for (line in orderRepository.getOrder(order.id)?.itemList ?: emptyList()) {
            items.put(line.item!!.toJSON())
            for (modifier in line.modifierList ?: emptyList()) {
                modifiers.put(modifier.toJSON())
            }
        }
        return JSONObject().apply {
            put("order", order.toJSON())
            put("items", items)
            put("modifiers", modifiers)
        }
    }

    fun formatMoney(amount: Double): String {
        return String.format(Locale.US, "%.2f", amount)
    }

    /**
     * Date and time in the device's format, e.g. "12/17/2026 3:10 PM".
     */
    fun currentTime(context: Context): String {
        val now = Date()
        return android.text.format.DateFormat.getDateFormat(context).format(now) + " " +
            android.text.format.DateFormat.getTimeFormat(context).format(now)
    }

    fun formatScreen(screenName: String): String {
        return "Screen: $screenName"
    }
}
