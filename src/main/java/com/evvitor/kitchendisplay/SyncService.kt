/*
 * Once an API key and base URL are stored in the settings, this Android service opens a websocket
 * to the backend and runs a local web server on the device's IP address. onStartCommand starts a
 * background coroutine under `jobs`. The coroutine builds the OkHttp client and polls the settings
 * every 10 s. When keys appear it hands them to Loader, starts Webserver and opens the socket,
 * using buildConnectionParams for the query string. It then loops, rebuilding the server whenever
 * it dies or a network callback sets shouldRestart. onDestroy cancels `jobs`, unregisters the
 * callback and stops the server.
 */
package com.evvitor.kitchendisplay

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import com.evvitor.kitchendisplay.network.NetUtils
import com.evvitor.kitchendisplay.network.Webserver

import io.sentry.Sentry

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.nanohttpd.protocols.http.NanoHTTPD

class SyncService : Service() {
    /**
     * Assigned only inside the coroutine in onStartCommand, so calling reconnect before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var client: OkHttpClient

    /**
     * Read from the settings on each poll. Once the keys are present, apiKey is sent as the
     * query's key parameter.
     */
    var apiKey: String? = null
    var dbKey: String? = null
    var ipAddress: String? = null
    /**
     * Stays null until keys are found; the first non-null assignment ends the outer polling loop.
     */
    var webserver: NanoHTTPD? = null
    // Set by the network callbacks and cleared by the web server loop, on different threads
    @Volatile private var shouldRestart = false
    /**
     * Kept so onDestroy can unregister it. It stays null below API 23 or when no keys were ever
     * found.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Parent of the sync coroutine. Cancelling it in onDestroy makes both loops' isActive checks
     * false.
     */
    private val jobs = Job()

    /**
     * For example, ("printer", "abc_print", "AIDL", "A920") gives "printer|abc_print|AIDL|A920".
     * Values are inserted without escaping.
     */
    fun packDeviceInfo(device_type: String, device_id: String, intaddr: String, model: String): String {
        return device_type + "|" + device_id + "|" + intaddr + "|" + model;
    }

    /**
     * Blocks the calling thread and does not return until newWebSocket is called without throwing.
     */
    fun reconnect() {
        Log.e("ACADIA","Reconnecting");
        while (true) try {
            // The URL is fetched again from Loader on each attempt.
            var connectionUrl = Loader.getExisting().service.getWebsocketUrl()
            val request = Request.Builder()
                .url(connectionUrl + "/device/websocket?" + buildConnectionParams())
                .build()
            client.newWebSocket(request, SyncListener(this))
            return
        } catch (e: Exception) {
            // Retries every 5 s until a socket request is made, reporting each error first.
            Sentry.capture(e);
            Thread.sleep(5000);
        }
    }

    /**
     * Describes the device and its attached hardware as query parameters for the websocket URL.
     */
    fun buildConnectionParams() : String {
        // This local shadows the ipAddress field, so the address and int_addr parameters below
        // carry this fresh reading, not the field.
        val ipAddress = NetUtils.getIPAddress(true);
        var deviceId: String;
        deviceId = NetUtils.getDeviceId(this.getApplicationContext());
        
        var devices = ""
        // These model lists overlap. On an E800, for example, the Ellipse block adds pay and print
        // entries over USB and the front-screen block adds a third entry.
        val paxModels = listOf("A60", "A80", "A920");
        if (paxModels.contains(Build.MODEL)) {
            devices += "&devices[]=" + packDeviceInfo("pax_terminal", deviceId+"_pay", "AIDL", Build.MODEL);
            devices += "&devices[]=" + packDeviceInfo("printer", deviceId+"_print" , "AIDL", Build.MODEL);
        }

        val ellipseModels = listOf("E500", "E600", "E700", "E800")
        if (ellipseModels.contains(Build.MODEL)) {
            devices += "&devices[]=" + packDeviceInfo("pax_terminal", deviceId+"_pay", "USB", Build.MODEL);
            devices += "&devices[]=" + packDeviceInfo("printer", deviceId+"_print",  "USB", Build.MODEL);
        }

        val frontScreenModels = listOf("E800", "Elo-PP-15")
        if (frontScreenModels.contains(Build.MODEL)) {
            devices += "&devices[]=" + packDeviceInfo("frontscreen", deviceId+"_frontscreen", "USB", Build.MODEL);
        }

        val paxCashDrawerModels = listOf("A60", "A80")
        if (paxCashDrawerModels.contains(Build.MODEL)) {
            devices += "&devices[]=" + packDeviceInfo("cashdrawer", deviceId+"_cashdrawer", "AIDL", Build.MODEL);
        }

        var deviceManager = DeviceManager.getInstance()
        // Below Lollipop, no USB scan is made before the drawer and printer lists are read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deviceManager.scanUsbDevices(this.getApplicationContext())
        }

        var cashDrawers = deviceManager.cashDrawers();
        var includeDrawerAddress:Boolean = false;
        if (cashDrawers.isNotEmpty()) {
            // With several drawers attached, the address keeps their ids apart
            if (cashDrawers.size > 1) {
                includeDrawerAddress = true
            }
            for (cd in cashDrawers) {
                // With two drawers at addresses a and b, the ids become deviceId_cashdrawer_a and
                // deviceId_cashdrawer_b. A single drawer gets plain deviceId_cashdrawer.
                val cashDrawerId:String = if (includeDrawerAddress) {deviceId+"_cashdrawer_"+cd.address} else {deviceId+"_cashdrawer"};
                devices += "&devices[]=" + packDeviceInfo(cd.type, cashDrawerId, cd.address, cd.model);
            }
        }

        var printers = deviceManager.printers();
        if (printers.isNotEmpty()) {
            for (printer in printers) {
                // With several printers, the address keeps their ids apart, as for the drawers
                val printerId = deviceId + "_usb_printer" + (if (printers.size > 1) "_" + printer.address else "");
                devices += "&devices[]=" + packDeviceInfo(printer.type, printerId, printer.address, printer.model);
            }
        }

        // Each device entry already starts with "&" and is appended as one block before
        // device_model.
        return "device_type=kds_station&key=" + apiKey + "&address=" + ipAddress + "&connection_id=" + deviceId + "&device_id=" + deviceId + "&int_addr=" + ipAddress + "&"+devices+"&device_model=" + Build.MODEL
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This flag is cleared again in onDestroy.
        SyncListener.isServiceRunning = true;
        Loader.getInstance(this.getApplicationContext())

        GlobalScope.launch(Dispatchers.IO + jobs) {
            Log.e("ACADIA","SyncService onStartCommand, starting from intent: "+intent+"...")
            var builder = OkHttpClient.Builder()
            builder = Utils().oldAndroidPatch(builder)
            // The 60 s ping interval keeps the websocket exercised, and reads time out after 60 s
            // without data.
            client = builder.pingInterval(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            // The !! throws inside the coroutine if the repository cannot be obtained.
            val settings = SettingRepository.getInstance(this@SyncService.getApplicationContext())!!

            // Poll the settings until an API key and base URL are configured and the server started
            while (webserver == null && isActive) {
                apiKey = settings.getSetting("api_key")
                dbKey = settings.getSetting("db_key")
                val baseUrl = settings.getSetting("base_url") ?: ""
                // db_key must also be stored once these two are, because it is asserted non-null
                // below.
                if (!apiKey.isNullOrEmpty() && baseUrl.isNotEmpty()) {
                    Loader.getExisting().setKeys(
                        baseUrl,
                        apiKey!!,
                        dbKey!!
                    )

                    ipAddress = NetUtils.getIPAddress(true)

                    // Assigning here means the outer loop will not poll again after this pass.
                    webserver = Webserver(ipAddress!!, this@SyncService.getApplicationContext())

                    var baseUrl = Loader.getExisting().service.getWebsocketUrl()
                    Log.e("ACADIA", "Connecting to URL: " + baseUrl + "/device/websocket?" + buildConnectionParams())
                    var request = Request.Builder()
                        .url(baseUrl + "/device/websocket?" + buildConnectionParams())
                        .build()


                    // If opening the socket throws, reconnect holds this coroutine until it
                    // succeeds, so the callbacks and monitoring loop below start only after that.
                    try {
                        client.newWebSocket(request, SyncListener(this@SyncService))
                    } catch(e : Exception) {
                       this@SyncService.reconnect();
                    }
                    // shouldRestart is set by the network callbacks below and cleared by the loop
                    // further down. Any callback (available, lost, capabilities or link change)
                    // forces a web server rebuild on a freshly read IP address.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        var connectivityManager = this@SyncService.getSystemService(ConnectivityManager::class.java);
                        val callback = object : ConnectivityManager.NetworkCallback() {
                            override fun onAvailable(network: Network) {
                                Sentry.capture("connectivityManager onAvailable");
                                shouldRestart = true;
                            }
                            override fun onLost(network: Network) {
                                Sentry.capture("connectivityManager onLost");
                                shouldRestart = true;
                            }
                            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                                Sentry.capture("connectivityManager onCapabilitiesChanged");
                                shouldRestart = true;
                            }
                            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                                Sentry.capture("connectivityManager onLinkPropertiesChanged");
                                shouldRestart = true;
                            }
                        }
                        val networkChangeFilter = NetworkRequest.Builder().build()
                        connectivityManager.registerNetworkCallback(networkChangeFilter, callback);
                        networkCallback = callback
                    }

                    // Runs until the service is destroyed, so the outer key-polling loop runs its
                    // body at most once. Every 10 s (5 * 2000 ms) it revives a dead web server and
                    // applies any pending network change.
                    while(isActive) {
                        // A server found dead is replaced on a freshly read address, even without
                        // a network change.
                        if(!webserver!!.isAlive) {
                            ipAddress = NetUtils.getIPAddress(true)
                            webserver = Webserver(ipAddress!!, this@SyncService.getApplicationContext())
                        }
                        if(shouldRestart) {
                            // The running server is stopped before its replacement is built, so
                            // two servers never run at once.
                            if (webserver!!.isAlive) {
                                webserver!!.stop()
                            }
                            ipAddress = NetUtils.getIPAddress(true)
                            webserver = Webserver(ipAddress!!, this@SyncService.getApplicationContext())
                            // The flag is cleared only after the rebuild. Callbacks that fire
                            // during the rebuild are absorbed by it.
                            shouldRestart = false;
                        }
                        // Thread.sleep does not react to cancellation, so the loop may notice
                        // onDestroy up to 10 s late.
                        Thread.sleep(5 * 2000)
                    }
                }
                // Runs after every unsuccessful poll, and once more after the monitoring loop ends
                // on cancellation.
                Thread.sleep(10000)
                Log.i("EXIT", "No API key or URL is defined, moving to next iteration")
            }

        }

        return START_STICKY
    }

    private val mBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * Gives clients in the same process direct access to this service instance.
     */
    inner class LocalBinder : Binder() {
        internal val service: SyncService
            get() = this@SyncService
    }

    override fun onDestroy() {
        // Cancelled first so the monitoring loop stops rebuilding servers while they are being
        // torn down.
        jobs.cancel()
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        webserver?.stop()
        super.onDestroy()
        SyncListener.isServiceRunning = false
        Log.i("EXIT", "ondestroy!")
    }
}
