/*
 * Converts between Date and millisecond timestamps; null passes through unchanged.
 */
package com.evvitor.kitchendisplay.db.entity

import java.util.Date

class DateTypeConvert {
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
