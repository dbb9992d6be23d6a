/*
 * Adds fixed spacing between RecyclerView list items on both axes at once, whatever the list's
 * orientation. The edge flags decide whether the first item also gets leading spacing and whether
 * every item gets trailing spacing. Without edges, item 0 gets no offset and each later item is
 * pushed down and right by one space.
 */
package com.mellarix.slideshowmaker.new_contents.general

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ListSpacingRecyclerItemDecoration(
    val horizontalSpace:Int,
    val verticalSpace:Int
) : RecyclerView.ItemDecoration() {
    var isIncludeHorizontalEdge = false
    var isIncludeVerticalEdge = false

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State) {
            val itemPosition = parent.getChildAdapterPosition(view)
        // With the vertical edge on, top goes only to item 0 and bottom goes to every item, so the
        // gaps stay one space wide.
        if(isIncludeVerticalEdge) {
            if(itemPosition == 0)
                outRect.top = verticalSpace
            outRect.bottom = verticalSpace
        }else{
            if(itemPosition > 0)
                outRect.top = verticalSpace

        }
        // The same rule applies horizontally, with left in place of top and right in place of
        // bottom.
        if(isIncludeHorizontalEdge) {
            if(itemPosition == 0)
                outRect.left = horizontalSpace
            outRect.right = horizontalSpace
        }else{
            if(itemPosition > 0)
                outRect.left = horizontalSpace

        }
    }
}
