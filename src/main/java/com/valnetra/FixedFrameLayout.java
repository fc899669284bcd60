package com.valnetra;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.widget.FrameLayout;

/**
  * Records the left, top and right system window insets and consumes them,
  * so only the bottom inset is applied to the layout.
  */

class FixedFrameLayout extends FrameLayout {

    private int[] mInsets = new int[4];

    public FixedFrameLayout(Activity activity) {
        super(activity);
    }

    public final int[] getInsets() {
        return mInsets;
    }

    /**
     * Before API 19 the insets are passed through unchanged and mInsets stays all zeros.
     */
    @Override protected final boolean fitSystemWindows(Rect insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mInsets[0] = insets.left;
            mInsets[1] = insets.top;
            mInsets[2] = insets.right;
            // Zeroing these leaves only the bottom inset for the base class to apply as padding.
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }
        return super.fitSystemWindows(insets);
    }
}
