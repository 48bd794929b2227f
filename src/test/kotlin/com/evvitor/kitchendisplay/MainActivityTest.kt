package com.evvitor.kitchendisplay

import android.view.View
import com.evvitor.kitchendisplay.ui.main.TicketsFragment
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = resetApp()

    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("tickets") { (activity.supportFragmentManager.findFragmentById(R.id.content) as? TicketsFragment)?.view != null }
        return activity
    }

    @Test
    fun startShowsTicketsFragmentAndAsksForSyncService() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tickets_settings).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fragment_tickets_grid).visibility)
        assertEquals(SyncService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }
}
