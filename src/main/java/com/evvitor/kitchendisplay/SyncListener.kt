/*
 * Receives commands from a server over an OkHttp WebSocket and answers them. Each text frame is a
 * JSON array: element 3 names the command and element 4 carries its argument. Commands run SQL on
 * the local database, write settings, trigger a screenshot, or report the version, time zone or
 * clock. Results go back through the Loader's "execresult" request. Opening the socket asks the
 * Loader to check for updates, and a close or a failure asks the service to reconnect.
 */
package com.evvitor.kitchendisplay

import android.util.Log
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.TimeZone

class SyncListener(val service: SyncService) : WebSocketListener() {
    companion object {
        var isServiceRunning: Boolean = false
        private const val NORMAL_CLOSURE_STATUS = 1000
    }
    /**
     * Wraps the result and its destination in one JSON object, so Loader.getExisting() must
     * already hold an instance.
     */
    fun logToServer(result: Any, dest: String = "console") {
        val contents =JSONObject(mapOf("result" to result, "dest" to dest))
        Loader.getExisting().doJsonRequest("execresult", "", contents)
    }

    fun logSqlRequest(query: String, dest: String = "console") {
        // Both the application context and the database instance are forced non-null, so a null
        // throws here.
        val db = KdsDatabase.getInstance(service.applicationContext!!)!!
        val cursor = db.query(query, emptyArray<Any>())
        // Every row of the query's cursor is converted to JSON and sent with the given
        // destination.
        logToServer(Utils().cursorToJson(cursor), dest)
    }

    @Throws(JSONException::class)
    fun processSettings(settings: JSONArray) {
        val settingsRepo = SettingRepository.getInstance(service.applicationContext!!)
        // The raw array is first transformed by the Loader's service, and the repository then
        // persists that result.
        settingsRepo!!.writeSettings(Loader.getExisting().service.processSettings(settings))
    }

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.e("ACADIA", "Sync service onOpen, sending checkUpdates")
        Loader.getExisting().sendCheckUpdates()
    }

    override fun onMessage(webSocket: WebSocket?, text: String?) {
        // Text that is not a JSON array throws JSONException, and index 3 needs at least four
        // elements.
        val message = JSONArray(text!!)
        Log.e("ACADIA", "Got message: $message")

        when (message[3]) { // message type
            "load_updates" -> Loader.getExisting().sendCheckUpdates()
            "exec_code" -> {
                logSqlRequest(message[4].toString())
            }
            "exec_code_file" -> {
                logSqlRequest(message[4].toString(), "file")
            }
            "update_settings" -> {
                val settingsObj = JSONArray(message[4].toString())
                processSettings(settingsObj)
            }
            "analytics_query" -> {
                // The argument is "type|sql", so "file|SELECT 1" runs SELECT 1 and reports it to
                // "file". Without a pipe, data[1] throws.
                val data = message[4].toString().split("|")
                val type = data[0]
                logSqlRequest(data[1], type)
            }
            "dump_screenshot" -> {
                SettingRepository.getExisting().triggerDumpScreenshot()
            }
            "dump_version" -> {
                val versionName = "1.36"
                logToServer(versionName)
            }
            "dump_pax_logs" -> {
                message[4].toString()
            }
            "dump_file_list" -> Unit
            "dump_time_zone" -> {
                val tz = TimeZone.getDefault()
                logToServer("Timezone: ${tz.getDisplayName(false, TimeZone.SHORT)}, tz id: ${tz.id}")
            }
            "dump_time" -> {
                logToServer("Time: " + System.currentTimeMillis())
            }
            "sync_entities", "sync_orders" -> Unit // nothing to do for these
        }
    }

    override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
        output("Receiving bytes : " + bytes!!.hex())
    }

    override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
        // Answers the server's close with status 1000 (normal closure), which completes the close
        // handshake.
        webSocket!!.close(NORMAL_CLOSURE_STATUS, null)
        output("Closing : $code / $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        output("Error : " + t.message)
        // The five-second pause runs on the listener's thread before reconnect is requested.
        Thread.sleep(5000)
        service.reconnect()
    }

    override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
        // The service reconnects after any close, whatever its code.
        service.reconnect()
    }

    private fun output(txt: String) {
        Log.v("WSS", txt);
    }


}
