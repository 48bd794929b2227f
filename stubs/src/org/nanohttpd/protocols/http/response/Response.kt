// Part of the org.nanohttpd adapter (see ../NanoHTTPD.kt): wraps a NanoHTTPD 2.3.1 response.
package org.nanohttpd.protocols.http.response

import fi.iki.elonen.NanoHTTPD

class Response(val response: NanoHTTPD.Response) {
    fun addHeader(name: String, value: String) = response.addHeader(name, value)

    fun setUseGzip(useGzip: Boolean) {
        response.setGzipEncoding(useGzip)
    }

    companion object {
        fun newFixedLengthResponse(msg: String): Response = Response(NanoHTTPD.newFixedLengthResponse(msg))
    }
}
