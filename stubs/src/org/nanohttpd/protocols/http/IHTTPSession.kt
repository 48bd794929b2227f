// Part of the org.nanohttpd adapter (see NanoHTTPD.kt): the request as the app reads it.
package org.nanohttpd.protocols.http

interface IHTTPSession {
    fun parseBody(files: MutableMap<String, String>)

    val parameters: Map<String, List<String>>
}
