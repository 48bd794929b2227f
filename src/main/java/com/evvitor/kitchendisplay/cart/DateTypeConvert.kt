/*
 * Room type converters that store a Date as its epoch-millisecond Long and turn it back, passing
 * null through unchanged.
 */
package com.evvitor.kitchendisplay.cart

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConvert {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return if (date == null) null else date.getTime()
    }
}
