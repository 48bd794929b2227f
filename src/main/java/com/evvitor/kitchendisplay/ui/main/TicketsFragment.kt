/*
 * Builds and runs the ticket screen: a grid of orders that refreshes from a LiveData query, plus a
 * settings panel that replaces the grid while no API key is stored. The panel's spinners pick a
 * location, a print device and three station devices, and the two filter buttons edit comma-joined
 * settings in place. Each spinner is fed by a repository LiveData through an observer that clears
 * its adapter and puts back the current choice. User picks are handed to IO coroutines, and
 * reobservePrintDevices moves the device queries to a new location. setVisibility, the observers
 * and the dialogs rely on views and adapters that onCreateView fills first.
 */
package com.evvitor.kitchendisplay.ui.main

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.evvitor.kitchendisplay.R
import com.evvitor.kitchendisplay.adapter.TicketsAdapter
import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.entity.Category
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.entity.Location
import com.evvitor.kitchendisplay.db.entity.OrderFullData
import com.evvitor.kitchendisplay.db.repo.CategoryRepository
import com.evvitor.kitchendisplay.db.repo.DeviceRepository
import com.evvitor.kitchendisplay.db.repo.LocationRepository
import com.evvitor.kitchendisplay.db.repo.OrderRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds every view and adapter in lateinit fields, so any method that touches them may only run
 * after onCreateView has assigned them.
 */
class TicketsFragment : Fragment() {

    private lateinit var ticketsAdapter: TicketsAdapter
    private lateinit var fragmentView: View
    private lateinit var locationsSpinner: Spinner
    private lateinit var locationsAdapter: ArrayAdapter<Location>
    private lateinit var kdsPrinterSpinner: Spinner
    private lateinit var kdsPrinterAdapter: ArrayAdapter<Device>
    private lateinit var kdsSyncSpinner1: Spinner
    private lateinit var kdsSyncAdapter1: ArrayAdapter<Device>
    private lateinit var kdsSyncSpinner2: Spinner
    private lateinit var kdsSyncAdapter2: ArrayAdapter<Device>
    private lateinit var kdsSyncSpinner3: Spinner
    private lateinit var kdsSyncAdapter3: ArrayAdapter<Device>
    /**
     * Kept so its observer can be detached before a query for another location is attached; it
     * stays null while no current location exists.
     */
    private var printDevicesObservable: LiveData<List<Device>>? = null
    /**
     * A single query shared by all three station spinners; it is null until a current location is
     * known.
     */
    private var kdsDevices: LiveData<List<Device>>? = null

    companion object {
        fun newInstance(): Fragment = TicketsFragment()
    }

    /**
     * Swaps the settings panel and the ticket grid so exactly one of them is visible; with no
     * argument it shows the grid.
     */
    fun setVisibility(showSettings: Boolean = false) {
        val gridView = fragmentView.findViewById<GridView>(R.id.fragment_tickets_grid)
        val settingsView = fragmentView.findViewById<LinearLayout>(R.id.tickets_settings)
        if(showSettings){
            settingsView.visibility = View.VISIBLE
            gridView.visibility = View.GONE
        } else {
            settingsView.visibility = View.GONE
            gridView.visibility = View.VISIBLE
        }
    }

    /**
     * Always returns false at once; the check itself runs in an IO coroutine through the top-level
     * verifyApiKey, which receives this fragment.
     */
    fun verifyApiKey(key: String): Boolean
    {
        val loader = Loader(this.activity!!)
        GlobalScope.launch(Dispatchers.IO) {
            verifyApiKey(loader, key, this@TicketsFragment)
        }
        return false
    }

    /**
     * A bare text field in a dark dialog; pressing Ok with empty text closes it without starting
     * any check.
     */
    fun apiKeyDialog(): AlertDialog
    {
        val builder = AlertDialog.Builder(this.activity, AlertDialog.THEME_HOLO_DARK)
        val editText = EditText(this.activity!!)
        editText.setTextColor(Color.WHITE)
        builder.setView(editText)
            .setPositiveButton("Ok") { _, _ ->
                val apiKey = editText.text.toString()
                if(apiKey.isNotEmpty()){
                    verifyApiKey(apiKey)
                }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }
        return builder.create()
    }

    /**
     * Passes every new order list to the grid adapter; it is registered last in onCreateView, once
     * ticketsAdapter exists.
     */
    private val ticketsObserver = Observer<List<OrderFullData>> { tickets ->
        ticketsAdapter.setTickets(tickets)
    }

    /**
     * Entry that always sits at position 0 of the location list, ahead of the repository's
     * locations.
     */
    val defLocation = Location()
    /**
     * Moves the spinner back to the stored location, so a rejected or cancelled change does not
     * stay on screen. The position comes from ArrayAdapter.getPosition, which matches with equals.
     */
    internal fun setLocationSpinner() {
        val currentLocation = LocationRepository.getExisting().currentLocation
        if(currentLocation != null){
            this.locationsSpinner.setSelection(this.locationsAdapter.getPosition(currentLocation))
        }
    }
    /**
     * Compares the typed text with locationPin exactly; only a match runs success, and any other
     * text, or Cancel, puts the spinner back on the current location.
     */
    fun locationPinDialog(locationPin: String, location: Location, success: (location: Location)->Unit): AlertDialog
    {
        val builder = AlertDialog.Builder(this.activity, AlertDialog.THEME_HOLO_DARK)
        val inflater = this.activity!!.layoutInflater
        val dialogview = inflater.inflate(R.layout.dialog_pin, null)
        val pin = dialogview.findViewById<EditText>(R.id.pin)
        pin.hint = "Location change pin"
        pin.setTextColor(Color.WHITE)
        pin.setHintTextColor(Color.GRAY)
        builder.setView(dialogview)
            .setPositiveButton("Ok") { _, _ ->
                if(locationPin == pin.text.toString()){
                    success(location)
                } else {
                    setLocationSpinner()
                    val utils = Utils()
                    utils.showAlert(this.context!!, "Wrong pin", "The pin you entered is incorrect")
                }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                setLocationSpinner()
                dialog.cancel()
            }
        return builder.create()
    }
    /**
     * Runs only while the view lifecycle is at least started, which is after onCreateView has set
     * locationsSpinner as well as the adapter.
     */
    private val locationsObserver = Observer<List<Location>> { list ->
        if(locationsAdapter.count > 0){
            locationsAdapter.clear()
        }
        // The default entry is added again after each clear, so the list always begins with it and
        // then the locations in query order.
        locationsAdapter.addAll(arrayListOf(defLocation))
        locationsAdapter.addAll(list)
        val currentLocation = LocationRepository.getExisting().currentLocation
        if(currentLocation != null){
            // For example, with locations A and B and B stored as current, the list is
            // [defLocation, A, B] and the spinner moves to position 2.
            val position = locationsAdapter.getPosition(currentLocation)
            locationsSpinner.setSelection(position)
        }
        locationsAdapter.notifyDataSetChanged()
    }

    /**
     * Detaches the old observers before new queries are made, so spinners only show devices for
     * this location; a null parent_id is sent as 0. It must be called after onCreateView, since it
     * uses viewLifecycleOwner and the observers fill adapters set up there.
     */
    fun reobservePrintDevices(location: Location) {
        if(printDevicesObservable != null) {
            printDevicesObservable!!.removeObserver(kdsPrinterObserver)
        }
        printDevicesObservable = DeviceRepository.getExisting().getLocationPrintDevicesObservable(
            location.id, location.parent_id ?: 0
        )
        printDevicesObservable!!.observe(viewLifecycleOwner, kdsPrinterObserver)
        // The station spinners follow the location too, from one query as in onCreateView
        kdsDevices?.removeObservers(viewLifecycleOwner)
        kdsDevices = DeviceRepository.getExisting().getLocationKdsDevicesObservable(
            location.id, location.parent_id ?: 0
        )
        // All three observers share the one query, and removeObservers above detaches all three at
        // once.
        kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner1Observer)
        kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner2Observer)
        kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner3Observer)
    }

    /**
     * Rebuilds the printer list as the placeholder plus the location's devices and selects the
     * stored print device, or position 0 when none is stored.
     */
    private val kdsPrinterObserver = Observer<List<Device>> { devices ->
        if(kdsPrinterAdapter.count > 0){
            kdsPrinterAdapter.clear()
        }
        // placeholder entry with id -1 stands for "no device selected"
        val noDevice = Device()
        noDevice.device_name = "None"
        noDevice.id = -1
        kdsPrinterAdapter.addAll(noDevice)
        kdsPrinterAdapter.addAll(devices)
        val currentPrinter = DeviceRepository.getExisting().currentPrintDevice
        if(currentPrinter != null){
            // With devices P1 and P2 and P2 stored, the list is [None, P1, P2] and the spinner
            // goes to 2.
            val position = kdsPrinterAdapter.getPosition(currentPrinter)
            kdsPrinterSpinner.setSelection(position)
        } else {
            kdsPrinterSpinner.setSelection(0)
        }
        kdsPrinterAdapter.notifyDataSetChanged()
    }

    /**
     * Same rebuild as the printer observer, using the first stored station device.
     */
    private val kdsSyncSpinner1Observer = Observer<List<Device>> { devices ->
        if(kdsSyncAdapter1.count > 0){
            kdsSyncAdapter1.clear()
        }
        val noDevice = Device()
        noDevice.device_name = "None"
        noDevice.id = -1
        kdsSyncAdapter1.addAll(noDevice)
        kdsSyncAdapter1.addAll(devices)
        val currentKds = DeviceRepository.getExisting().currentKdsDevice
        if(currentKds != null){
            val position = kdsSyncAdapter1.getPosition(currentKds)
            kdsSyncSpinner1.setSelection(position)
        } else {
            kdsSyncSpinner1.setSelection(0)
        }
        kdsSyncAdapter1.notifyDataSetChanged()
    }

    /**
     * Same rebuild, selecting the second stored station device.
     */
    private val kdsSyncSpinner2Observer = Observer<List<Device>> { devices ->
        if(kdsSyncAdapter2.count > 0){
            kdsSyncAdapter2.clear()
        }
        val noDevice = Device()
        noDevice.device_name = "None"
        noDevice.id = -1
        kdsSyncAdapter2.addAll(noDevice)
        kdsSyncAdapter2.addAll(devices)
        val currentKds2 = DeviceRepository.getExisting().currentKds2Device
        if(currentKds2 != null){
            val position = kdsSyncAdapter2.getPosition(currentKds2)
            kdsSyncSpinner2.setSelection(position)
        } else {
            kdsSyncSpinner2.setSelection(0)
        }
        kdsSyncAdapter2.notifyDataSetChanged()
    }

    /**
     * Same rebuild, selecting the third stored station device.
     */
    private val kdsSyncSpinner3Observer = Observer<List<Device>> { devices ->
        if(kdsSyncAdapter3.count > 0){
            kdsSyncAdapter3.clear()
        }
        val noDevice = Device()
        noDevice.device_name = "None"
        noDevice.id = -1
        kdsSyncAdapter3.addAll(noDevice)
        kdsSyncAdapter3.addAll(devices)
        val currentKds3 = DeviceRepository.getExisting().currentKds3Device
        if(currentKds3 != null){
            val position = kdsSyncAdapter3.getPosition(currentKds3)
            kdsSyncSpinner3.setSelection(position)
        } else {
            kdsSyncSpinner3.setSelection(0)
        }
        kdsSyncAdapter3.notifyDataSetChanged()
    }

    @SuppressLint("SetTextI18n")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Stored in a field because setVisibility and the filter buttons look up views in it
        // later.
        fragmentView = inflater.inflate(R.layout.fragment_tickets, null)
        val gridView = fragmentView.findViewById<GridView>(R.id.fragment_tickets_grid)
        val settingsView = fragmentView.findViewById<LinearLayout>(R.id.tickets_settings)
        val updateButton = fragmentView.findViewById<Button>(R.id.update)
        val setupCategories = fragmentView.findViewById<Button>(R.id.setup_category_filters)
        val setupRedHighlight = fragmentView.findViewById<Button>(R.id.setup_red_highlight)
        val allowItemsClosing = fragmentView.findViewById<SwitchCompat>(R.id.close_items)

        val repo = SettingRepository.getExisting()
        val apiKey = repo.getSetting("api_key")
        // A missing or empty key opens the settings panel and wires the button that asks for one;
        // once a key exists the grid shows first.
        if(apiKey == null || apiKey.isEmpty()) {
            setVisibility(true)
            settingsView.findViewById<Button>(R.id.enter_api_key).setOnClickListener {
                apiKeyDialog().show()
            }
        }
        // The setting is the string "true" or "false"; any other value, or none, shows the switch
        // off.
        allowItemsClosing.isChecked = repo.getSetting("close_items") == "true";
        allowItemsClosing.setOnCheckedChangeListener { _, _ ->
            GlobalScope.launch(Dispatchers.IO) {
                repo.setSetting("close_items", if(allowItemsClosing.isChecked) "true" else "false");
            }
        }
        var allCategories: List<Category> = emptyList();
        // allCategories stays empty until this observer first delivers, and the category filter
        // maps saved positions through whatever list it holds at that moment.
        CategoryRepository.getExisting().getAll().observe(this.viewLifecycleOwner, Observer<List<Category>>{ categories -> allCategories = categories })

        // The adapter starts with only the default entry, so the spinner has something to show
        // before the query first delivers.
        this.locationsAdapter = ArrayAdapter(
            this.context!!, android.R.layout.simple_spinner_item,
            arrayListOf(this.defLocation)
        )
        this.locationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        LocationRepository.getExisting().getAll().observe(
            this.viewLifecycleOwner, this.locationsObserver
        )
        this.locationsSpinner = settingsView.findViewById<Spinner>(R.id.locations_spinner)
        this.locationsSpinner.adapter = this.locationsAdapter
        // Read once here; the printer and station queries below are only made when a location is
        // already stored.
        val location = LocationRepository.getExisting().currentLocation

        this.kdsPrinterAdapter = ArrayAdapter(
                this.context!!, android.R.layout.simple_spinner_item,
                arrayListOf<Device>()
        )
        kdsPrinterSpinner = settingsView.findViewById<Spinner>(R.id.kds_printer)
        kdsPrinterSpinner.adapter = kdsPrinterAdapter
        // Without a stored location the printer list stays empty until reobservePrintDevices
        // attaches a query.
        if(location != null){
            printDevicesObservable = DeviceRepository.getExisting()
                    .getLocationPrintDevicesObservable(location.id, location.parent_id ?: 0)
            printDevicesObservable!!.observe(viewLifecycleOwner, kdsPrinterObserver)
        }

        this.kdsSyncAdapter1 = ArrayAdapter(
                this.context!!, android.R.layout.simple_spinner_item,
                arrayListOf<Device>()
        )
        kdsSyncSpinner1 = settingsView.findViewById<Spinner>(R.id.kds_sync1)
        kdsSyncSpinner1.adapter = kdsSyncAdapter1
        // The query is created here only; the second and third spinners below reuse it under the
        // same null check.
        if(location != null){
            this.kdsDevices = DeviceRepository.getExisting()
                .getLocationKdsDevicesObservable(location.id, location.parent_id ?: 0)
            kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner1Observer)
        }

        kdsSyncAdapter2 = ArrayAdapter(
            this.context!!, android.R.layout.simple_spinner_item,
            arrayListOf<Device>()
        )
        kdsSyncSpinner2 = settingsView.findViewById<Spinner>(R.id.kds_sync2)
        kdsSyncSpinner2.adapter = kdsSyncAdapter2
        if(location != null){
            kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner2Observer)
        }

        kdsSyncAdapter3 = ArrayAdapter(
            this.context!!, android.R.layout.simple_spinner_item,
            arrayListOf<Device>()
        )
        kdsSyncSpinner3 = settingsView.findViewById<Spinner>(R.id.kds_sync3)
        kdsSyncSpinner3.adapter = kdsSyncAdapter3
        if(location != null){
            kdsDevices!!.observe(viewLifecycleOwner, kdsSyncSpinner3Observer)
        }

        updateButton.setOnClickListener {
            // timestamp query keeps the download from being served from a cache
            val time = System.currentTimeMillis()
            val updateUrl = "https://updates.example/upload/kds.apk?"+time
            val uri = Uri.parse(updateUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // A Spinner also reports selections made through setSelection, including those the
        // observers make.
        kdsPrinterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val printer = kdsPrinterSpinner.selectedItem as Device
                val currentPrinter = DeviceRepository.getExisting().currentPrintDevice
                // Skips the placeholder and a re-pick of the printer already stored, so
                // repopulating the list does not write the same device again.
                if(printer.id != -1 && (currentPrinter == null || currentPrinter.id != printer.id)) {
                    GlobalScope.launch(Dispatchers.IO) { setCurrentReceiptPrinter(printer) }
                }
            }
        }

        kdsSyncSpinner1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val kds1 = kdsSyncSpinner1.selectedItem as Device
                val currentKds = DeviceRepository.getExisting().currentKdsDevice
                // Same guard as the printer: only a real device that differs from the first stored
                // station device is saved.
                if(kds1.id != -1 && (currentKds == null || currentKds.id != kds1.id)) {
                    GlobalScope.launch(Dispatchers.IO) { setCurrentKds(kds1) }
                }
            }
        }

        kdsSyncSpinner2.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val kds2 = kdsSyncSpinner2.selectedItem as Device
                val currentKds = DeviceRepository.getExisting().currentKds2Device
                // Compares with the second stored station device before saving.
                if(kds2.id != -1 && (currentKds == null || currentKds.id != kds2.id)) {
                    GlobalScope.launch(Dispatchers.IO) { setCurrentKds2(kds2) }
                }
            }
        }

        kdsSyncSpinner3.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val kds3 = kdsSyncSpinner3.selectedItem as Device
                val currentKds = DeviceRepository.getExisting().currentKds3Device
                // Compares with the third stored station device before saving.
                if(kds3.id != -1 && (currentKds == null || currentKds.id != kds3.id)) {
                    GlobalScope.launch(Dispatchers.IO) { setCurrentKds3(kds3) }
                }
            }
        }

        // Runs the location change off the main thread and passes this fragment along to
        // changeLocation.
        val locationSet = { it: Location ->
            GlobalScope.launch(Dispatchers.IO) {
                changeLocation(it, this@TicketsFragment)
            }
        }
        // Picks whose id is -1 or equal to the stored location are ignored; any other pick is
        // applied straight away through locationSet.
        this.locationsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // When the selection is cleared, the spinner goes back to the stored location.
                setLocationSpinner()
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                val loc = locationsSpinner.selectedItem as Location
                val currentLocation = LocationRepository.getExisting().currentLocation
                if(loc.id != -1 && (currentLocation == null || currentLocation.id != loc.id)) {
                    locationSet(loc)
                }
            }
        }

        // The bundle holds the selected positions across the two clicks; MyArrayAdapter is built
        // from it on open and reads back into it on Save.
        val bundleCat = Bundle()
        var adapterCat: MyArrayAdapter? = null

        val bundleRed = Bundle()
        var adapterRed: MyArrayAdapter? = null

        // One button in two modes: while its text is "Save" the list is open and the click stores
        // the picks, otherwise the click opens the list.
        setupRedHighlight.setOnClickListener {
            val bundleKey = MyArrayAdapter.SELECTION_KEY
            val ordertypesFilter = fragmentView.findViewById<ListView>(R.id.show_ordertypes_filter)
            val settingRepo = SettingRepository.getExisting()
            // Order types come from a comma-joined setting; a missing setting becomes a list
            // holding one empty string.
            val orderTypes = (settingRepo.getSetting("order_types") ?: "").split(",")

            // Saving converts checked positions back to names: with order types "Dine,Take,Drive"
            // and positions [0, 2], the stored value is "Dine,Drive".
            if(setupRedHighlight.text == "Save") {
                setupRedHighlight.text = "Set Red Hightlight"
                adapterRed!!.save(bundleRed)
                val selected = bundleRed.getLongArray(bundleKey) ?: LongArray(0)
                val oSelected: MutableList<String> = mutableListOf()
                // Positions index into orderTypes as read during this click, so they line up only
                // while the order_types setting keeps the same order.
                for(index in selected) {
                    oSelected.add(orderTypes[index.toInt()])
                }
                ordertypesFilter.visibility = View.GONE
                GlobalScope.launch(Dispatchers.IO) {
                    settingRepo.setSetting("hightlight_order_types", oSelected.joinToString(","))
                }
            } else {
                setupRedHighlight.text = "Save"
                ordertypesFilter.visibility = View.VISIBLE
                val items = orderTypes
                // Stored names are turned into positions: with "Dine,Take,Drive" and a saved
                // "Drive", the indexes are [2].
                val oSelected = settingRepo.getSetting("hightlight_order_types")?.split(",") ?: listOf()
                val indexes: MutableList<Int> = arrayListOf()
                var index = 0
                for(orderType in orderTypes) {
                    if(oSelected.contains(orderType)) {
                        indexes.add(index)
                    }
                    index++;
                }
                // The starting selection is passed in through the bundle under SELECTION_KEY, as
                // the adapter expects.
                bundleRed.putLongArray(bundleKey, indexes.map { it.toLong() }.toLongArray())
                adapterRed = MyArrayAdapter(bundleRed, this.context!!, items)
                adapterRed!!.setAdapterView(ordertypesFilter)
                // A plain tap is forwarded as a long click on the row.
                adapterRed!!.setOnItemClickListener { _, view, _, _ -> view.performLongClick() }
            }
        }

        setupCategories.setOnClickListener {
            val bundleKey = MyArrayAdapter.SELECTION_KEY
            val categoriesFilter = fragmentView.findViewById<ListView>(R.id.show_categories_filter)
            val settingRepo = SettingRepository.getExisting()
            // Same two-mode toggle as the highlight button, but ids are saved instead of names.
            if(setupCategories.text == "Save") {
                setupCategories.text = "Set category filter"
                adapterCat!!.save(bundleCat)
                val selected = bundleCat.getLongArray(bundleKey) ?: LongArray(0)
                val oSelected: MutableList<Int> = mutableListOf()
                // Positions map to category ids: with categories of ids [7, 9, 12] and positions
                // [1, 2], the stored value is "9,12".
                for(index in selected) {
                    oSelected.add(allCategories[index.toInt()].id)
                }
                categoriesFilter.visibility = View.GONE
                GlobalScope.launch(Dispatchers.IO) {
                    settingRepo.setSetting("filter_category_ids", oSelected.joinToString(","))
                }
            } else {
                setupCategories.text = "Save"
                categoriesFilter.visibility = View.VISIBLE
                val items = allCategories.map { it.name }
                // An empty string gives no ids instead of a failing toInt on "", and a missing
                // setting also gives none.
                val oSelected = settingRepo.getSetting("filter_category_ids")?.let {
                    if(it.isEmpty()) listOf() else it.split(",").map { it.toInt() }
                } ?: listOf()
                val indexes: MutableList<Int> = arrayListOf()
                // Marks each position whose category id was saved, so "9,12" over ids [7, 9, 12]
                // gives indexes [1, 2].
                for((index, category) in allCategories.withIndex()) {
                    if(oSelected.contains(category.id)) {
                        indexes.add(index)
                    }
                }
                bundleCat.putLongArray(bundleKey, indexes.map { it.toLong() }.toLongArray())
                adapterCat = MyArrayAdapter(bundleCat, this.context!!, items)
                adapterCat!!.setAdapterView(categoriesFilter)
                adapterCat!!.setOnItemClickListener { _, view, _, _ -> view.performLongClick() }
            }
        }

        // Built before the orders query is observed, because ticketsObserver writes into this
        // adapter.
        ticketsAdapter = TicketsAdapter(gridView.context)

        // The orders query is bound to the view lifecycle, so the grid stops getting updates once
        // the view is destroyed.
        OrderRepository
                .getInstance(this.context!!.applicationContext)!!
                .getAllFull().observe(this.viewLifecycleOwner, ticketsObserver)
        gridView.adapter = ticketsAdapter
        return fragmentView
    }

}
