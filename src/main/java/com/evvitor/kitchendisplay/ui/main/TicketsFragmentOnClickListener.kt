package com.evvitor.kitchendisplay.ui.main

import android.os.Bundle
import android.view.View
import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * Forwards every click to fragment.handleClick along with the captured button, ref, bundle and
 * second fragment.
 */
class TicketsFragmentOnClickListener(private val fragment: TicketsFragment, private val button: Button, private val ref: Ref.ObjectRef<*>, private val bundle: Bundle, private val otherFragment: TicketsFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.handleClick(button, ref, bundle, otherFragment, v)
    }
}
