package com.evvitor.kitchendisplay

import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.evvitor.kitchendisplay.db.KdsDatabase
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import org.robolectric.Shadows.shadowOf

/**
 * The app keeps its database, repositories and loader in static singletons. Robolectric gives each
 * test a new application and data folder, so they are dropped before each test.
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
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
        Settings.Secure.ANDROID_ID, "station-1")
}

/** Runs the main looper until the condition holds, for up to ten seconds. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Stores settings as a paired station holds them, and waits until the repository has them. */
fun storeSettings(vararg settings: Pair<String, String>) {
    val repo = SettingRepository.getExisting()
    Thread { repo.writeSettings(mapOf(*settings)) }.apply { start(); join() }
    idleUntil("settings") { settings.all { repo.getSetting(it.first) == it.second } }
}
