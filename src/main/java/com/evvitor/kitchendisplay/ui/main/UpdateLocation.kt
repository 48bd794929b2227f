/*
 * Saves the chosen location, then on the main thread refreshes the location spinner and
 * re-observes print devices for that location.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Location
import com.evvitor.kitchendisplay.db.repo.LocationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun TicketsFragment.updateLocation(location: Location) {
    val locationRepository = LocationRepository.getExisting()
    locationRepository.updateCurrentLocation(location)
    GlobalScope.launch(Dispatchers.Main) {
        setLocationSpinner()
        reobservePrintDevices(location)
    }
}
