/*
 * Hands the given device to the existing device repository's updateCurrentKds2 call.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.DeviceRepository

fun TicketsFragment.setCurrentKds2(kds: Device) {
    DeviceRepository.getExisting().updateCurrentKds2(kds)
}
