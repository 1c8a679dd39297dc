package meltevel.com.hundred_in_1.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that takes every touch while a task is in progress, so nothing inside it can be
 * pressed.
 */
public class CustomLinearLayout extends LinearLayout {

    private boolean mInProgress = false;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInPorgress(boolean inProgress) {
        mInProgress = inProgress;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mInProgress || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mInProgress || super.onTouchEvent(event);
    }
}
