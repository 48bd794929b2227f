/*
 * Tries an API key against each candidate portal in turn, and at the first one whose version check
 * answers "full" saves the key, URL and a fresh db key, then writes the loaded settings. The
 * network calls block the calling thread, and only UI changes are posted to the main thread. If no
 * portal accepts the key, an alert names it as invalid.
 */
package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.cart.Utils
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun TicketsFragment.verifyApiKey(loader: Loader, key: String, self: TicketsFragment) {
    val urls = listOf(
        "https://portal-a.example",
        "https://portal-b.example",
        "https://portal-c.example",
        "https://portal-d.example",
    )
    var found = false;

    // The list order matters, because the first URL that accepts the key wins and the break stops
    // any further tries.
    for (url in urls) {
        try {
            loader.setKeys(url, key, "")

            val response = loader.checkDbVersion("0")
            if (response.getString("result") == "full") {
                // Loaded before anything is saved, so if this throws nothing is kept and the next
                // URL is tried.
                val results = loader.service.loadSettings()
                val settingRepository = SettingRepository.getInstance(self.activity!!)!!
                settingRepository.setSetting("api_key", key)
                settingRepository.setSetting("base_url", url)

                settingRepository.setSetting("db_key", System.currentTimeMillis().toString())
                GlobalScope.launch(Dispatchers.Main) {
                    setVisibility(false)
                }
                settingRepository.writeSettings(results)

                found = true;
                break
            }
        } catch (ex: Exception) {
            // A failure on one URL is only reported, and the loop moves on to the next URL.
            Sentry.capture(ex)
        }
    }

    if (!found) {
        GlobalScope.launch(Dispatchers.Main) {
            val utils = Utils()
            utils.showAlert(activity!!, "Error", "API key $key is not valid.")
        }
    }
}
