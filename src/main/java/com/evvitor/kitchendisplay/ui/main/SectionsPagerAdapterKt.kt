package com.evvitor.kitchendisplay.ui.main

import com.evvitor.kitchendisplay.R

/**
 * Indexed by page position in getPageTitle; keep at least getCount entries.
 */
internal val TAB_TITLES = arrayOf(
    R.string.tab_text_1,
    R.string.tab_text_2
)
