/*
 * Hands the given device to the existing device repository's updateCurrentKds call.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.DeviceRepository

fun TicketsFragment.setCurrentKds(kds: Device) {
    DeviceRepository.getExisting().updateCurrentKds(kds)
}
