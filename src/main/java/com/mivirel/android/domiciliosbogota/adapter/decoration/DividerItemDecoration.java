/*
 * Draws a drawable as a line between the items of a RecyclerView that uses a LinearLayoutManager.
 * getItemOffsets opens a gap the size of the drawable before every item except adapter position 0.
 * onDraw then paints the drawable into those gaps, right after each visible child but the last.
 * The orientation field is written only in getItemOffsets and read in onDraw, so drawing follows
 * the orientation seen in the latest offset pass.
 */
package com.mivirel.android.domiciliosbogota.adapter.decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Gives both the gap size, through its intrinsic width or height, and the image painted into
     * that gap.
     */
    private Drawable divider;
    // 0: horizontal, 1: vertical
    private int orientation;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    // Draws a divider after every child but the last
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // A horizontal list gets vertical bars between its columns, and a vertical list gets
        // horizontal bars between its rows.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVerticalDividers(c, parent);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (parent.getChildAdapterPosition(view) != 0) {
            // The layout manager must be a LinearLayoutManager, or this cast throws. The
            // orientation is cached here so that onDraw can use it.
            orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
            if (orientation == LinearLayoutManager.HORIZONTAL)
                outRect.left = divider.getIntrinsicWidth();
            else if (orientation == LinearLayoutManager.VERTICAL)
                outRect.top = divider.getIntrinsicHeight();
        }
    }

    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        // The loop stops before the last visible child, which matches the missing gap before
        // position 0. For example, 4 visible children get 3 dividers, drawn after indices 0 to 2.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bar starts at the child's outer right edge, margin included, so it fills the gap
            // opened on the left of the next item.
            int left = child.getRight() + params.rightMargin;
            int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
