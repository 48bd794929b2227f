package com.evvitor.kitchendisplay.ui.main

import android.content.Context
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.evvitor.kitchendisplay.R

/**
 * Indexed by page position in getPageTitle; keep at least getCount entries.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2
)

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
class SectionsPagerAdapter(private val context: Context, fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

    /**
     * The position is ignored; every page gets a new TicketsFragment.
     */
    override fun getItem(position: Int): Fragment {
        Log.e("ACADIA", "getItem for position $position")
        // getItem is called to instantiate the fragment for the given page.
        return TicketsFragment.newInstance()
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // The position indexes TAB_TITLES, so it must stay below that array's size.
        return context.resources.getString(TAB_TITLES[position])
    }

    override fun getCount(): Int {
        return 1
    }
}
