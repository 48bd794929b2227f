package com.evvitor.kitchendisplay

import android.os.Looper
import android.provider.Settings
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.ui.main.TicketsFragment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app keeps its database, repositories and loader in static singletons. Robolectric gives each
 * test a new application and data folder, so they are dropped before each test; dropping them in a
 * test is a new start of the app on the same data.
 */
fun resetApp() {
    runCatching { KdsDatabase.existing.close() }
    KdsDatabase.destroyInstance()
    for (name in listOf(
        "network.Loader", "DeviceManager", "db.repo.SettingRepository", "db.repo.OrderRepository",
        "db.repo.OrderlineRepository", "db.repo.OrderlineModifierRepository", "db.repo.OrderlinePrepStatusRepository",
        "db.repo.DeviceRepository", "db.repo.LocationRepository", "db.repo.EmployeeRepository", "db.repo.CategoryRepository"
    )) {
        Class.forName("com.evvitor.kitchendisplay.$name").getDeclaredField("instance").apply {
            isAccessible = true
            set(null, null)
        }
    }
    SyncListener.isServiceRunning = false
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "station-1")
}

/** Runs the main looper, 20 ms of its clock at a time, until the condition holds. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Room refuses the main thread: runs the block on another and returns its result. */
fun <T> onIo(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start(); join() }
    return result!!.getOrThrow()
}

/** Starts MainActivity as the launcher does and waits for its TicketsFragment. */
fun startStation(): Pair<MainActivity, TicketsFragment> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil("tickets") { (activity.supportFragmentManager.findFragmentById(R.id.content) as? TicketsFragment)?.view != null }
    return activity to activity.supportFragmentManager.findFragmentById(R.id.content) as TicketsFragment
}

/** Stores settings as a paired station holds them, and waits until the repository has them. */
fun storeSettings(vararg settings: Pair<String, String>) {
    val repo = SettingRepository.getInstance(RuntimeEnvironment.getApplication())!!
    onIo { repo.writeSettings(mapOf(*settings)) }
    idleUntil("settings") { settings.all { repo.getSetting(it.first) == it.second } }
}
