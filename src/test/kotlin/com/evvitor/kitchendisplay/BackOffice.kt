package com.evvitor.kitchendisplay

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A back office on loopback for one test: each request path is answered by the first route whose
 * prefix it starts with, and every request is kept.
 */
class BackOffice(vararg routes: Pair<String, () -> MockResponse>) {
    val server = MockWebServer()
    val requests = LinkedBlockingQueue<RecordedRequest>()
    val baseUrl: String

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes.firstOrNull { request.path!!.startsWith(it.first) }?.second?.invoke()
                    ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        baseUrl = server.url("").toString().trimEnd('/')
    }

    fun take(pathPrefix: String): RecordedRequest {
        while (true) {
            val request = requests.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("No request to $pathPrefix")
            if (request.path!!.startsWith(pathPrefix)) return request
        }
    }

    companion object {
        fun json(body: String) = { MockResponse().setBody(body) }
    }
}
