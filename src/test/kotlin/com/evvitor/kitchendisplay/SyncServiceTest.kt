/*
 * Runs SyncService end to end against a fake back office. It checks that the service waits for its
 * api key and base URL, opens the device websocket, loads the full data, and serves its web
 * server. It then checks that the service reconnects after the socket closes, rebuilds the web
 * server when the network changes, and releases both when destroyed. The websocket listener stores
 * the opened socket, so the test can close it from the server side. Everything runs in one test
 * method, in the order the service goes through these states.
 */
package com.evvitor.kitchendisplay

import android.net.ConnectivityManager
import com.evvitor.kitchendisplay.BackOffice.Companion.json
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * SyncService holds port 8090, so it is started once per JVM.
 */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    /**
     * Only the app reset. The station is started inside the test, after the fake back office is in
     * place.
     */
    @Before
    fun setUp() = resetApp()

    @Test
    fun pairedStationConnectsLoadsTheBackOfficeDataReconnectsAndRebuildsItsWebServerOnNetworkChange() {
        // Set from the mock server's onOpen, so the test can later close the connection from the
        // back office's side.
        var socket: WebSocket? = null
        // Each path prefix gets a canned reply. The update check answers full with maxId 7, and
        // each entity endpoint returns one item.
        val backOffice = BackOffice(
            "/device/websocket" to { MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { socket = webSocket }
            }) },
            "/api/batch/check_updates" to json("{\"result\":\"full\",\"maxId\":7}"),
            "/api/device?" to json("{\"items\":[{\"id\":1,\"device_id\":\"p1\",\"device_name\":\"Printer\",\"device_type\":\"printer\"}]}"),
            "/api/location?" to json("{\"items\":[{\"id\":1,\"name\":\"Main\"}]}"),
            "/api/employee?" to json("{\"items\":[{\"id\":4,\"name\":\"Ann\"}]}"),
            "/api/category?" to json("{\"items\":[{\"id\":3,\"name\":\"Grill\",\"description\":\"\"}]}")
        )
        startStation()
        storeSettings("api_key" to "key-1", "db_key" to "1")
        // startCommand runs the service as if the system had started it. The key and db_key are
        // already stored, but base_url is not.
        val controller = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        // The base URL comes after the key has been polled; the service keeps polling for it.
        idleUntil("key polled") { service.apiKey != null }
        storeSettings("base_url" to backOffice.baseUrl)
        // The larger 25 s timeout covers the service's polling and the web server start-up.
        idleUntil("web server", 25000) { service.webserver != null }

        val connect = backOffice.take("/device/websocket").path!!
        // connection_id and device_id are both the ANDROID_ID that resetApp sets, station-1.
        assertTrue(connect, connect.startsWith("/device/websocket?device_type=kds_station&key=key-1&address="))
        assertTrue(connect, connect.contains("&connection_id=station-1&device_id=station-1&"))
        assertTrue(SyncListener.isServiceRunning)
        // The full load ends by storing maxId 7 as db_version.
        idleUntil("full load") { SettingRepository.getExisting().getSetting("db_version") == "7" }
        assertTrue(service.webserver!!.isAlive)

        val db = KdsDatabase.existing
        assertEquals("Printer", onIo { db.deviceDao().load(1).single().device_name })
        assertEquals("Main", onIo { db.locationDao().load(1).single().name })
        assertEquals("Ann", onIo { db.employeeDao().load(4).single().name })
        assertEquals("Grill", onIo { db.categoryDao().load(3).single().name })

        // The socket is closed from the back office with code 1000, and the service is expected to
        // open a new connection, which the next take waits for.
        socket!!.close(1000, "bye")
        backOffice.take("/device/websocket")

        // The current instance is kept so the rebuild can be detected by identity, not by state.
        val webserver = service.webserver
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is told that a network is available, which is how a
        // network change reaches the service.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idleUntil("new web server", 25000) { service.webserver !== webserver }
        assertTrue(service.webserver!!.isAlive)

        // Destroyed, the service stops its server and network callback, and no loop revives them.
        controller.destroy()
        // Destroying the service unregisters its network callback, so no callback is left
        // registered.
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        // The 12 s wait gives any loop still running time to start a new server before liveness is
        // checked.
        Thread.sleep(12000)
        assertFalse(service.webserver!!.isAlive)
    }
}
