/*
 * Room type converters that store a Date as its epoch-millisecond Long and back, with null passing
 * through unchanged.
 */
package com.evvitor.kitchendisplay

import androidx.room.TypeConverter
import java.util.Date

class DateTypeConvert {

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

}
