package com.evvitor.kitchendisplay

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.entity.Setting
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the station with Robolectric as its host, doing the host's part and no more: the device
 * gets an ANDROID_ID, MainActivity is launched, the SyncService it asks for is created and started,
 * and the main looper runs for run_seconds (default 20); then what the screen shows is printed.
 * Given -Dbase_url and -Dapi_key, api_key, db_key and base_url are first stored as a paired station
 * holds them. Not part of the test run: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartStation {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("station_id", "station-1"))
        val baseUrl = System.getProperty("base_url")
        val apiKey = System.getProperty("api_key")
        if (baseUrl != null && apiKey != null) {
            val settings = KdsDatabase.getInstance(app)!!.settingDao()
            val pairing = mapOf("api_key" to apiKey, "db_key" to System.currentTimeMillis().toString(), "base_url" to baseUrl)
            Thread { pairing.forEach { (code, value) -> settings.insert(Setting(value).apply { this.code = code }) } }
                .apply { start(); join() }
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).nextStartedService?.let {
            Robolectric.buildService(SyncService::class.java, it).create().startCommand(0, 1)
        }
        val end = System.currentTimeMillis() + System.getProperty("run_seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }

        println("==== The screen ====")
        show(activity.window.decorView, "")
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { println("Alert: " + shadowOf(it).message) }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is GridView -> {
                println("${indent}Tickets: ${view.adapter.count}")
                for (i in 0 until view.adapter.count) show(view.adapter.getView(i, null, view), "$indent  ")
            }
            is RecyclerView -> {
                val adapter = view.adapter ?: return
                for (i in 0 until adapter.itemCount) {
                    val holder = adapter.onCreateViewHolder(view, adapter.getItemViewType(i))
                    adapter.onBindViewHolder(holder, i)
                    show(holder.itemView, indent)
                }
            }
            is Spinner -> println("$indent[${view.selectedItem ?: ""}]")
            is TextView -> if (view.text.isNotBlank()) println(indent + view.text.toString().replace("\n", "\n$indent"))
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        }
    }
}
