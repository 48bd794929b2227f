/*
 * Starts the main screen. It sets up Sentry error reporting, warms up the network Loader and the
 * repository singletons with the application context, then clears prep-status data and loads
 * settings on an IO coroutine. Only after that does it switch to the main thread to inflate the
 * layout, show TicketsFragment and wire the settings button that toggles the filter panel. The
 * sync service is started at the end of onCreate unless SyncListener reports it running, and it is
 * stopped again in onDestroy.
 */
package com.evvitor.kitchendisplay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evvitor.kitchendisplay.db.repo.OrderlineModifierRepository
import com.evvitor.kitchendisplay.db.repo.OrderlinePrepStatusRepository
import com.evvitor.kitchendisplay.db.repo.OrderlineRepository
import com.evvitor.kitchendisplay.db.repo.SettingRepository
import com.evvitor.kitchendisplay.network.Loader
import com.evvitor.kitchendisplay.ui.main.TicketsFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var mSyncService : SyncService
    private lateinit var mSyncServiceIntent : Intent

    /**
     * Stopping the service here ties its lifetime to this activity.
     */
    override fun onDestroy() {
        this.stopService(mSyncServiceIntent)
        Log.i("MAINACT", "onDestroy")
        super.onDestroy()
    }

    /**
     * The commit can run from a coroutine after the state has been saved, where commit() would
     * throw, but the transaction may then be lost on restore.
     */
    fun loadFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.content, fragment)
            .commitAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val connectionString = "https://<public_key>:<secret_key>@sentry.example/3"

        Sentry.init(connectionString, AndroidSentryClientFactory(applicationContext))

        // eagerly start up instance
        Loader.getInstance(this)

        this.mSyncService = SyncService()
        // The SyncService object only supplies its class for the intent, because the system
        // creates the running service itself.
        this.mSyncServiceIntent = Intent(this, mSyncService.javaClass)

        // supply context
        SettingRepository.getInstance(applicationContext)
        OrderlineRepository.getInstance(applicationContext)
        OrderlineModifierRepository.getInstance(applicationContext)
        OrderlinePrepStatusRepository.getInstance(applicationContext)

        // Runs on IO so the clear and the settings load stay off the main thread; no layout is set
        // until both finish, so the screen shows nothing meanwhile.
        GlobalScope.launch(Dispatchers.IO) {
            OrderlinePrepStatusRepository.getExisting().clearData()
            SettingRepository.getExisting().loadSettings()

            // View work has to run on Main, and because setContentView happens here, the
            // findViewById calls only work inside this block.
            GlobalScope.launch(Dispatchers.Main) {
                setContentView(R.layout.activity_main)
                val fragment = TicketsFragment.newInstance()
                loadFragment(fragment)

                val settings: FloatingActionButton = findViewById(R.id.settings)
                // A tap toggles the panel, and opening it first hides both filter lists and
                // restores the button labels, so it always opens in its starting state.
                settings.setOnClickListener {
                    val ticketsSettings : View = findViewById(R.id.tickets_settings)
                    if (ticketsSettings.visibility == View.VISIBLE) {
                        ticketsSettings.visibility = View.GONE
                    } else {
                        // Reset menufills;
                        val categoriesListView : ListView = ticketsSettings.findViewById(R.id.show_categories_filter)
                        val ordertypesListView : ListView = ticketsSettings.findViewById(R.id.show_ordertypes_filter)
                        val categoriesButton : Button = ticketsSettings.findViewById(R.id.setup_category_filters)
                        val redHighlightButton : Button = ticketsSettings.findViewById(R.id.setup_red_highlight)

                        categoriesListView.visibility = View.GONE
                        ordertypesListView.visibility = View.GONE
                        categoriesButton.text = "Set category filter"
                        redHighlightButton.text = "Set red highlighting"

                        ticketsSettings.visibility = View.VISIBLE
                    }
                }
            }
        }

        // This check runs at once, before the IO coroutine finishes, so the service can start
        // before the settings are loaded.
        if (!SyncListener.isServiceRunning) {
            startService(mSyncServiceIntent)
        }
    }
}
