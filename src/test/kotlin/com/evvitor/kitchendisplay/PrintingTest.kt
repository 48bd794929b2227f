package com.evvitor.kitchendisplay

import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.Device
import com.evvitor.kitchendisplay.printing.TextPrinting
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrintingTest {
    /**
     * A getter, so each use builds a new TextPrinting on whatever application Robolectric holds
     * for the current test.
     */
    private val printing get() = TextPrinting(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        resetApp()
        startStation()
    }

    /** A network printer on loopback that keeps what it receives. */
    private fun printer(job: (Device) -> Unit): ByteArray {
        // Port 0 lets the system pick a free port, and the printer's address is built from it. The
        // backlog is 1 because only one job connects.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        var received = ByteArray(0)
        // readBytes blocks until the client closes its end, so the captured bytes are complete
        // only once the printing code has closed the connection.
        val reader = Thread { socket.accept().use { received = it.getInputStream().readBytes() } }.apply { start() }
        job(Device(device_model = "TSP650", int_addr = "127.0.0.1:${socket.localPort}"))
        // The wait is bounded at 10 s. If the job never connects or never closes, the helper
        // returns whatever has been read so far, possibly nothing.
        reader.join(10000)
        socket.close()
        return received
    }

    @Test
    fun aLocalStarPrinterGetsTheTextAndACutAndKicksItsDrawer() {
        val slip = printer { device -> assertEquals("success", runBlocking { printing.print(device, "ORDER COMPLETED") }.result) }
        // The expected bytes are a fixed two-byte header, the text with a newline added, and a
        // fixed three-byte trailer. Opening the drawer sends the same header and one more byte.
        assertArrayEquals(byteArrayOf(0x1b, 0x40) + "ORDER COMPLETED\n".toByteArray() + byteArrayOf(0x1b, 0x64, 0x03), slip)
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x07), printer { runBlocking { printing.openDrawer(it) } })
    }

    @Test
    fun unreachableOrUnknownLocalPrintersAnswerError() {
        // The port is bound and then released at once, so nothing is listening on it and the
        // connection attempt fails.
        val free = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val unreachable = runBlocking { printing.print(Device(device_model = "TSP100", int_addr = "127.0.0.1:$free"), "x") }
        assertEquals("error", unreachable.result)
        assertTrue(unreachable.message.isNotEmpty())
        // A model that the printing code does not handle yields this message, and no address is
        // needed.
        assertEquals("Wrong device model", runBlocking { printing.print(Device(device_model = "epson_webprnt"), "x") }.message)
    }

    // Printing runs off the main thread, as in the close-ticket dialog.
    @Test
    fun aPrinterOfAnotherStationIsReachedThroughThatStation() {
        onIo { KdsDatabase.existing.deviceDao().insert(Device(device_id = "station-2", int_addr = "127.0.0.1").apply { id = 20 }) }
        val proxy = MockWebServer()
        // Replies are consumed in order: the first print succeeds, the second print gets the
        // error, and the drawer request gets the third.
        proxy.enqueue(MockResponse().setBody("{\"result\":\"success\"}"))
        proxy.enqueue(MockResponse().setBody("{\"result\":\"error\",\"message\":\"paper out\"}"))
        proxy.enqueue(MockResponse().setBody("{\"result\":\"success\"}"))
        proxy.start(InetAddress.getByName("127.0.0.1"), 9090)
        val remote = Device(device_model = "TSP100", proxy_id = "station-2", int_addr = "USB:123")

        assertEquals("success", onIo { runBlocking { printing.print(remote, "Slip") } }.result)
        val print = proxy.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/print", print.path)
        // The text goes as a multipart field, and its Content-Length of 4 is the length of "Slip".
        assertTrue(print.body.readUtf8().contains("name=\"text\"\r\nContent-Length: 4\r\n\r\nSlip"))
        val failed = onIo { runBlocking { printing.print(remote, "Slip") } }
        assertEquals("error" to "paper out", failed.result to failed.message)
        onIo { runBlocking { printing.openDrawer(remote) } }
        // This discards the recorded request of the failed second print, so the next take returns
        // the drawer call.
        proxy.takeRequest(5, TimeUnit.SECONDS)
        assertEquals("/drawer", proxy.takeRequest(5, TimeUnit.SECONDS)!!.path)
        proxy.shutdown()
    }
}
