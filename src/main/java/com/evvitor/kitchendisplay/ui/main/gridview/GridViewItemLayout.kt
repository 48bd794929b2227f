package com.evvitor.kitchendisplay.ui.main.gridview

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class GridViewItemLayout : RelativeLayout {
    /**
     * Grid index of this item, used only to find its row; set it before measuring.
     */
    private var mPosition: Int = 0

    constructor(context: Context) : super(context) {}

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    fun setPosition(position: Int) {
        mPosition = position
    }


    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Give every item in a row the height of the tallest item measured so far in that row
        if (mNumColumns > 1 && mMaxRowHeight != null) {
            // For example, with 3 columns position 7 is in row 2.
            val currentRow = mPosition / mNumColumns
            // Heights only grow, so a row keeps its tallest value until initItemLayout resets the
            // array.
            if (measuredHeight > mMaxRowHeight!![currentRow]) {
                mMaxRowHeight!![currentRow] = measuredHeight
            }
            setMeasuredDimension(measuredWidth, mMaxRowHeight!![currentRow])
        }
    }

    companion object {
        /**
         * Shared by all instances; until initItemLayout sets more than one column, items keep
         * their own height.
         */
        private var mNumColumns: Int = 0
        private var mMaxRowHeight: IntArray? = null

        fun initItemLayout(numColumns: Int, itemCount: Int) {
            mNumColumns = numColumns
            // One slot per item, which is more than the row count needs, so any position below
            // itemCount has a slot.
            mMaxRowHeight = IntArray(itemCount)
        }
    }
}
