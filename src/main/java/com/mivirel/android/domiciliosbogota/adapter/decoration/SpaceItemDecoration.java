/*
 * Adds one fixed gap before the first item of a LinearLayoutManager list: above it when the list
 * is vertical, and to its left otherwise. Every other item keeps its default offsets.
 */
package com.mivirel.android.domiciliosbogota.adapter.decoration;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gap size in pixels, written into outRect.
     */
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Offset only the first item, along the layout's orientation (1: vertical)
        if (parent.getChildAdapterPosition(view) == 0) {
            if (((LinearLayoutManager) parent.getLayoutManager()).getOrientation() ==
                    LinearLayoutManager.VERTICAL)
                outRect.top = space;
            else
                outRect.left = space;
        }
    }
}
