/*
 * Drives SyncListener with the messages a back office pushes over the socket, and checks their
 * effect on the database, settings and outgoing requests. Each test first pairs the station with a
 * fake BackOffice: the settings and the loader keys point at its URL. Then it feeds a message
 * through onMessage on a worker thread. Asynchronous effects are awaited with idleUntil. Request
 * paths and bodies are read back from the fake in the order they were sent.
 */
package com.evvitor.kitchendisplay

import com.evvitor.kitchendisplay.BackOffice.Companion.json
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.Category
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SyncListenerTest {
    /**
     * Built in setUp on a freshly created SyncService, after resetApp has cleared the singletons,
     * so each test has its own listener.
     */
    private lateinit var listener: SyncListener

    @Before
    fun setUp() {
        resetApp()
        startStation()
        // Only create() is run, not startCommand, so the service sets up no connection of its own
        // during these tests.
        listener = SyncListener(Robolectric.buildService(SyncService::class.java).create().get())
    }

    /** What SyncService does once paired: the loader gets the back office's address and keys. */
    private fun pair(backOffice: BackOffice) {
        storeSettings("api_key" to "key-1", "db_key" to "1", "base_url" to backOffice.baseUrl)
        Loader.getExisting().setKeys(backOffice.baseUrl, "key-1", "1")
    }

    // The socket's reader thread delivers messages; Room refuses the main thread.
    private fun message(type: String, payload: String = "") = onIo { listener.onMessage(null, org.json.JSONArray(listOf("", "", "", type, payload)).toString()) }

    @Test
    fun incrementalUpdateLoadsChangedEntitiesAndAppliesDeletes() {
        // The database is opened after resetApp, so it holds only what setUp and this test put in.
        val db = KdsDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication())!!
        onIo {
            db.deviceDao().insert(Device(device_id = "p1", device_name = "Old").apply { id = 1 })
            db.deviceDao().insert(Device(device_id = "p2", device_name = "Gone").apply { id = 2 })
            db.categoryDao().insert(Category(name = "Bar").apply { id = 5 })
        }
        // The update check reports a change to devices 1 and 2, a deletion of category 5, and
        // maxId 9. The batch load returns device 1 alone.
        val backOffice = BackOffice(
            "/api/batch/check_updates" to json("{\"result\":\"incremental\",\"info\":{\"delete\":{\"categories\":[5]},\"update\":{\"devices\":[1,2]},\"maxId\":9}}"),
            "/api/batch/load" to json("{\"result\":\"success\",\"data\":[{\"id\":1,\"device_id\":\"p1\",\"device_name\":\"New\"}]}")
        )
        pair(backOffice)
        storeSettings("db_version" to "7")
        message("load_updates")
        // The version query parameter is taken from the stored db_version, here 7.
        assertTrue(backOffice.take("/api/batch/check_updates").path!!.endsWith("&version=7"))
        // The changed ids are sent as one comma-joined list for each entity.
        assertTrue(backOffice.take("/api/batch/load").path!!.endsWith("&entity=devices&ids=1,2"))
        // db_version becomes maxId 9 only after the update has been applied, so waiting for 9
        // means the batch has been written.
        idleUntil("db_version") { SettingRepository.getExisting().getSetting("db_version") == "9" }
        // Device 1 now carries the loaded name. Device 2 was listed as changed but missing from
        // the loaded data, so no row is left for it.
        assertEquals(listOf("New"), onIo { listOf(1, 2).flatMap { db.deviceDao().load(it) }.map { it.device_name } })
        assertTrue(onIo { db.categoryDao().load(5).isEmpty() })
    }

    @Test
    fun aFailedUpdateCheckIsToastedAndKeepsTheVersion() {
        // A 500 from the check is turned into a toast, and db_version stays at 7.
        pair(BackOffice("/api/batch/check_updates" to { MockResponse().setResponseCode(500).setBody("oops") }))
        storeSettings("db_version" to "7")
        message("load_updates")
        idleUntil("toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Failed to check data updates.") == true }
        assertEquals("7", SettingRepository.getExisting().getSetting("db_version"))

        // A batch that fails to load is asked for again by the next check.
        pair(BackOffice(
            "/api/batch/check_updates" to json("{\"result\":\"incremental\",\"info\":{\"update\":{\"devices\":[1]},\"maxId\":9}}"),
            "/api/batch/load" to json("{\"result\":\"error\"}")
        ))
        // Pairing again swaps in a new fake. This time the check succeeds but the batch reports an
        // error, which is toasted, and the version stays at 7 so the next check will ask for the
        // same changes.
        message("load_updates")
        idleUntil("batch toast") { ShadowToast.getTextOfLatestToast()?.endsWith("Error loading the batch of devices") == true }
        assertEquals("7", SettingRepository.getExisting().getSetting("db_version"))
    }

    @Test
    fun queriesAndDumpsAreSentBackToTheExecResult() {
        val backOffice = BackOffice("/api/execresult" to json("{\"result\":\"success\"}"))
        pair(backOffice)
        // Takes the next request to execresult and parses its body as JSON. The api key is passed
        // as the token.
        fun result() = JSONObject(backOffice.take("/api/execresult?token=key-1").body.readUtf8())

        // The payload is plain SQL run on the app database. Rows come back as JSON objects keyed
        // by column name, and dest is console.
        message("exec_code", "SELECT code, value FROM settings WHERE code='db_key'")
        val rows = result()
        assertEquals("console", rows.getString("dest"))
        assertEquals("{\"code\":\"db_key\",\"value\":\"1\"}", rows.getJSONArray("result").getJSONObject(0).toString())

        // The text before the bar becomes dest, and the rest is the query.
        message("analytics_query", "file|SELECT 2 AS two")
        assertEquals("{\"result\":[{\"two\":2}],\"dest\":\"file\"}", result().toString())

        message("dump_version")
        assertEquals("1.36", result().getString("result"))
    }

    @Test
    fun updateSettingsAndDumpScreenshotAreStored() {
        pair(BackOffice())
        // Settings pushed as a JSON array of code and value pairs are written as given.
        // dump_screenshot is stored as the setting flag "1".
        message("update_settings", "[{\"code\":\"close_items\",\"value\":\"true\"}]")
        message("dump_screenshot")
        idleUntil("settings") {
            SettingRepository.getExisting().getSetting("close_items") == "true" &&
                SettingRepository.getExisting().getSetting("dump_screenshot") == "1"
        }
    }
}
