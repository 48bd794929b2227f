/*
 * Holds one Order embedded as its columns, with no relation attached.
 */
package com.evvitor.kitchendisplay.db.entity

import androidx.room.Embedded

class OrderAndPayments {
    @Embedded
    var order: Order? = null
}
