package com.evvitor.kitchendisplay.ui.main

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView

/**
 * A list of items with check marks. The checked positions come from the bundle and go back to it
 * on save(), under "mca__selection". A long press on a row toggles it; a click goes to the
 * listener given to setOnItemClickListener.
 */
class MyArrayAdapter(bundle: Bundle, context: Context, items: List<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, items) {

    private val selection = (bundle.getLongArray(SELECTION_KEY) ?: LongArray(0)).toMutableSet()
    private var adapterView: ListView? = null

    fun setAdapterView(listView: ListView) {
        adapterView = listView
        listView.adapter = this
        listView.setOnItemLongClickListener { _, _, position, _ ->
            if (!selection.remove(position.toLong())) {
                selection.add(position.toLong())
            }
            notifyDataSetChanged()
            true
        }
    }

    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        adapterView!!.onItemClickListener = listener
    }

    fun save(bundle: Bundle) {
        bundle.putLongArray(SELECTION_KEY, selection.sorted().toLongArray())
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as CheckedTextView
        view.isChecked = selection.contains(position.toLong())
        return view
    }

    companion object {
        const val SELECTION_KEY = "mca__selection"
    }
}
