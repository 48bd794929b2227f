/*
 * Robolectric tests that start MainActivity and drive its settings panel as a user would: pairing
 * state, the API key dialog, the switch and filter lists, the location, printer and station
 * spinners, and the location pin. Rows and settings are seeded before startStation, with database
 * work wrapped in onIo. After each click the test waits with idleUntil until the stored setting or
 * the repository's current value shows the change. Spinner positions count a leading entry ahead
 * of the rows, so the first real location, printer or station is at position 1.
 */
package com.evvitor.kitchendisplay

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.Category
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.entity.Location
import com.evvitor.kitchendisplay.db.entity.OrderlinePrepStatus
import com.evvitor.kitchendisplay.db.repo.CategoryRepository
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import com.evvitor.kitchendisplay.db.repo.LocationRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = resetApp()

    /**
     * A getter, so each use asks KdsDatabase.getInstance again rather than holding one instance
     * across resetApp.
     */
    private val db get() = KdsDatabase.getInstance(RuntimeEnvironment.getApplication())!!

    @Test
    fun startShowsSettingsPanelUnpairedStartsSyncServiceAndTrimsPrepStatuses() {
        // 1003 finished prep statuses go in before the start; the asserts below expect the start
        // to leave 1000, with line-3, one of the first three inserted, gone.
        onIo { for (i in 1..1003) db.orderlinePrepStatusDao().insert(OrderlinePrepStatus("line-$i", "finished", true)) }
        val (activity, _) = startStation()
        // With no api_key stored, the settings panel is open, the ticket grid hidden and the key
        // entry button shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tickets_settings).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_tickets_grid).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.enter_api_key).visibility)
        // Robolectric only records the started service; it is not created here, so no sync runs in
        // this test.
        assertEquals(SyncService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        assertNull(onIo { db.orderlinePrepStatusDao().loadByGuid("line-3").firstOrNull() })
        assertEquals(1000, onIo { db.query("SELECT count(*) FROM orderline_status", null).use { it.moveToFirst(); it.getInt(0) } })
    }

    @Test
    fun pairingStaysAcrossANewStartAndShowsTheGrid() {
        startStation()
        // Stores the three settings the second start must find; after resetApp the grid replacing
        // the panel shows they were kept.
        storeSettings("api_key" to "key-1", "db_key" to "1", "base_url" to "http://localhost:1")
        resetApp()
        val (activity, _) = startStation()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tickets_settings).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.fragment_tickets_grid).visibility)
    }

    @Test
    fun settingsButtonTogglesThePanelAndCollapsesTheFilterLists() {
        // An api_key alone is enough for the panel to start hidden, which the first click below
        // then opens.
        storeSettings("api_key" to "key-1")
        val (activity, _) = startStation()
        val panel = activity.findViewById<View>(R.id.tickets_settings)
        val categories = activity.findViewById<ListView>(R.id.show_categories_filter)
        val categoriesButton = activity.findViewById<Button>(R.id.setup_category_filters)
        // Puts the category list in its open, editing state by hand, so the click can be seen to
        // close it and restore both button labels.
        categoriesButton.text = "Save"
        categories.visibility = View.VISIBLE

        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, categories.visibility)
        assertEquals("Set category filter", categoriesButton.text.toString())
        assertEquals("Set red highlighting", activity.findViewById<Button>(R.id.setup_red_highlight).text.toString())

        activity.findViewById<View>(R.id.settings).performClick()
        assertEquals(View.GONE, panel.visibility)
    }

    private fun enterApiKey(activity: MainActivity, key: String) {
        activity.findViewById<View>(R.id.enter_api_key).performClick()
        // The dialog's whole view is the EditText, hence the cast.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(key)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun anApiKeyThatNoPortalAcceptsIsRejectedAndAnEmptyOneIgnored() {
        val (activity, _) = startStation()
        enterApiKey(activity, "")
        val keyDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The sleep and the idle give any work started by the empty key time to show a dialog; the
        // latest dialog must still be the key dialog.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === keyDialog)

        enterApiKey(activity, "wrong-key")
        idleUntil("alert") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message?.toString() == "API key wrong-key is not valid." }
        // A rejected key leaves api_key unset.
        assertNull(SettingRepository.getExisting().getSetting("api_key"))
    }

    /**
     * Two locations with fixed ids, Main being the current one; callers run this inside onIo.
     */
    private fun mainAndPatio() {
            db.locationDao().insert(Location(name = "Main").apply { id = 1 })
            db.locationDao().insert(Location(name = "Patio").apply { id = 2 })
            db.locationDao().setCurrentLocation(1)
    }

    @Test
    fun settingsPanelStoresSwitchFiltersLocationPrinterAndStation() {
        onIo {
            mainAndPatio()
            // Of the three stations, only Expo should reach the station spinner for Patio: Line
            // belongs to location 1, and This station, with device_id station-1, is expected to be
            // left out as this station itself.
            db.deviceDao().insert(Device(device_id = "p1", device_name = "Kitchen printer", device_type = "printer", location_id = 2).apply { id = 10 })
            db.deviceDao().insert(Device(device_id = "s2", device_name = "Expo", device_type = "kds_station", location_id = 2).apply { id = 11 })
            db.deviceDao().insert(Device(device_id = "s3", device_name = "Line", device_type = "kds_station", location_id = 1).apply { id = 13 })
            db.deviceDao().insert(Device(device_id = "station-1", device_name = "This station", device_type = "kds_station", location_id = 2).apply { id = 12 })
            db.categoryDao().insert(Category(name = "Grill").apply { id = 3 })
            db.categoryDao().insert(Category(name = "Bar").apply { id = 7 })
        }
        // order_types gives the rows of the highlight list, and delivery starts checked, as the
        // assert below expects.
        storeSettings("api_key" to "key-1", "order_types" to "pickup,delivery", "hightlight_order_types" to "delivery")
        val (activity, _) = startStation()
        idleUntil("current location") { LocationRepository.getExisting().currentLocation != null }

        activity.findViewById<SwitchCompat>(R.id.close_items).performClick()
        idleUntil("close_items") { SettingRepository.getExisting().getSetting("close_items") == "true" }

        val button = activity.findViewById<Button>(R.id.setup_category_filters)
        idleUntil("categories") { CategoryRepository.getExisting().getAll().value?.size == 2 }
        button.performClick()
        val list = activity.findViewById<ListView>(R.id.show_categories_filter)
        // A ListView creates its child rows only after measure and layout; without them getChildAt
        // returns null.
        list.measure(0, 0); list.layout(0, 0, 400, 400)
        // Picks row 1; the saved value below is Bar's id, 7, not a name or a position.
        list.performItemClick(list.getChildAt(1), 1, 1)
        button.performClick()
        idleUntil("category filter") { SettingRepository.getExisting().getSetting("filter_category_ids") == "7" }

        val highlight = activity.findViewById<Button>(R.id.setup_red_highlight)
        highlight.performClick()
        val types = activity.findViewById<ListView>(R.id.show_ordertypes_filter)
        types.measure(0, 0); types.layout(0, 0, 400, 400)
        assertEquals(listOf(false, true), (0..1).map { (types.getChildAt(it) as CheckedTextView).isChecked })
        // Checking pickup beside the already checked delivery saves both, in list order.
        types.performItemClick(types.getChildAt(0), 0, 0)
        highlight.performClick()
        idleUntil("highlighted types") { SettingRepository.getExisting().getSetting("hightlight_order_types") == "pickup,delivery" }

        val locations = activity.findViewById<Spinner>(R.id.locations_spinner)
        // Three entries: the leading one plus Main and Patio, so position 2 is Patio.
        idleUntil("locations") { locations.count == 3 }
        locations.setSelection(2)
        idleUntil("location") { LocationRepository.getExisting().currentLocation?.id == 2 }
        val printers = activity.findViewById<Spinner>(R.id.kds_printer)
        idleUntil("printers") { printers.count == 2 }
        // Position 1 is Kitchen printer, id 10; currentPrintDevice only changes once its observer
        // fires, hence the wait.
        printers.setSelection(1)
        idleUntil("printer") { DeviceRepository.getExisting().currentPrintDevice?.id == 10 }

        val stations = activity.findViewById<Spinner>(R.id.kds_sync1)
        // The stations follow the location, as the printers do
        idleUntil("stations") { stations.count == 2 && stations.getItemAtPosition(1).toString() == "Expo" }
        stations.setSelection(1)
        // Only the first station slot is set, so allKds holds Expo alone.
        idleUntil("station") { DeviceRepository.getExisting().allKds().map { it.id } == listOf(11) }

        // The update button hands the download to an activity viewing the apk link; only the
        // intent is checked.
        activity.findViewById<View>(R.id.update).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.data.toString().startsWith("https://updates.example/upload/kds.apk?"))
    }

    @Test
    fun aLocationPinIsAskedBeforeTheLocationChanges() {
        onIo { mainAndPatio() }
        storeSettings("api_key" to "key-1", "location_pin" to "1234")
        val (activity, _) = startStation()
        idleUntil("current location") { LocationRepository.getExisting().currentLocation != null }
        val locations = activity.findViewById<Spinner>(R.id.locations_spinner)
        idleUntil("locations") { locations.count == 3 }

        // Selects Patio, waits for the pin dialog, then confirms it with the given pin.
        fun choosePatio(pin: String) {
            locations.setSelection(2)
            idleUntil("pin dialog") { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<EditText>(R.id.pin) != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<EditText>(R.id.pin).setText(pin)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        choosePatio("0000")
        // A wrong pin shows this message and puts the spinner back on Main, position 1, with the
        // current location unchanged.
        idleUntil("wrong pin") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "The pin you entered is incorrect" }
        assertEquals(1, locations.selectedItemPosition)
        assertEquals(1, LocationRepository.getExisting().currentLocation!!.id)

        // The right pin lets the change through.
        choosePatio("1234")
        idleUntil("location") { LocationRepository.getExisting().currentLocation?.id == 2 }
    }
}
