/*
 * Records the chosen receipt printer through the existing device repository, from the tickets
 * screen.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.db.repo.DeviceRepository

fun TicketsFragment.setCurrentReceiptPrinter(printer: Device) {
    DeviceRepository.getExisting().updateCurrentReceiptPrinter(printer)
}
