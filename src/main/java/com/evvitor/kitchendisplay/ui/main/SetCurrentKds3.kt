/*
 * Hands the given device to the existing device repository's updateCurrentKds3 call.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.DeviceRepository

fun TicketsFragment.setCurrentKds3(kds: Device) {
    DeviceRepository.getExisting().updateCurrentKds3(kds)
}
