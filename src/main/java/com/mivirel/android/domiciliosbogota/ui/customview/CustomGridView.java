/*
 * A GridView that, while its expanded flag is set, measures itself at the full height of all its
 * rows and writes that height into its own layout params. Otherwise it measures like a plain
 * GridView. The flag starts false and is read only during measurement.
 */
package com.mivirel.android.domiciliosbogota.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class CustomGridView extends GridView {

    boolean expanded = false;

    public CustomGridView(Context context) {
        super (context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super ( context, attrs );
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super ( context, attrs, defStyle );
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded ()) {
            // A large AT_MOST height lets the grid measure all of its rows
            int expandSpec = MeasureSpec.makeMeasureSpec ( 0xFFFFFF, MeasureSpec.AT_MOST );
            super.onMeasure ( widthMeasureSpec, expandSpec );

            ViewGroup.LayoutParams params = getLayoutParams ();
            // Storing the measured height in the layout params makes later measurement by the
            // parent ask for exactly that height.
            params.height = getMeasuredHeight ();
        } else {
            super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
        }
    }
}
