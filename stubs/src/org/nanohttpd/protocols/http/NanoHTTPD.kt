// Adapter standing in for the org.nanohttpd.protocols.http API (NanoHTTPD 3.x, not served by any
// registry), with only the members the app calls. The HTTP work is handed on to NanoHTTPD 2.3.1
// (package fi.iki.elonen).
package org.nanohttpd.protocols.http

import fi.iki.elonen.NanoHTTPD as Server
import org.nanohttpd.protocols.http.response.Response

abstract class NanoHTTPD(hostname: String, port: Int) {
    private var httpHandler: ((IHTTPSession) -> Response)? = null

    private val server = object : Server(hostname, port) {
        override fun serve(session: Server.IHTTPSession): Server.Response = handle(Session(session)).response
    }

    val isAlive: Boolean
        get() = server.isAlive

    fun start(timeout: Int, daemon: Boolean) = server.start(timeout, daemon)

    fun stop() = server.stop()

    fun closeAllConnections() = server.closeAllConnections()

    fun setHTTPHandler(handler: (IHTTPSession) -> Response) {
        httpHandler = handler
    }

    open fun handle(session: IHTTPSession): Response =
        httpHandler?.invoke(session) ?: Response.newFixedLengthResponse("Not Found")

    private class Session(val session: Server.IHTTPSession) : IHTTPSession {
        override fun parseBody(files: MutableMap<String, String>) = session.parseBody(files)

        override val parameters: Map<String, List<String>>
            get() = session.parameters
    }
}
