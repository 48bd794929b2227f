/*
 * JSONObject readers that return the fallback when the value is missing, the text "null", or the
 * sentinel -1 or -1.0.
 */
package com.evvitor.kitchendisplay

import org.json.JSONObject

fun JSONObject.optString1(name: String, fallback: String): String {
    return this.optString(name, fallback).let {
        if (it == "null") {
            fallback
        } else it
    }
}

fun JSONObject.optInt1(name: String, fallback: Int? = null): Int? {
    return this.optInt(name, -1).let {
        // A real -1 in the JSON is therefore also read as missing.
        if (it == -1) fallback else it
    }
}

fun JSONObject.optDouble1(name: String, fallback: Double? = null): Double? {
    return this.optDouble(name, -1.0).let {
        if (it == -1.0) fallback else it
    }
}
