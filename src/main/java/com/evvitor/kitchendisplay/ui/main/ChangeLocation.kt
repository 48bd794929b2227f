package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Location
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Applies the location chosen in the spinner. With a "location_pin" setting, the pin is asked for
 * first, on the main thread, and a wrong pin or a cancel puts the spinner back.
 */
fun changeLocation(location: Location, fragment: TicketsFragment) {
    val locationPin = SettingRepository.getExisting().getSetting("location_pin") ?: ""
    if (locationPin.isEmpty()) {
        fragment.updateLocation(location)
        return
    }
    GlobalScope.launch(Dispatchers.Main) {
        fragment.locationPinDialog(locationPin, location) {
            GlobalScope.launch(Dispatchers.IO) { fragment.updateLocation(it) }
        }.show()
    }
}
