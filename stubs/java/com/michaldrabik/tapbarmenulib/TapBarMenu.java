// Small working replacement for the tap-bar menu (not served here): a horizontal bar that starts closed,
// hiding its item views (GONE), and shows them when toggled open. The app wires clicks to toggle().
package com.michaldrabik.tapbarmenulib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TapBarMenu extends LinearLayout {
    private boolean mOpened;

    public TapBarMenu(Context context) {
        this(context, null);
    }

    public TapBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        child.setVisibility(mOpened ? VISIBLE : GONE);
        super.addView(child, index, params);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void toggle() {
        mOpened = !mOpened;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(mOpened ? VISIBLE : GONE);
        }
    }
}
