/*
 * Sizes an image view from its width. Once a positive height ratio is set, the height is the width
 * times the ratio; at zero or below, normal ImageView measuring applies.
 */
package meltevel.com.hundred_in_1.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An ImageView whose height is its width times the height ratio, when a ratio is set.
 */
public class DynamicHeightImageView extends AppCompatImageView {

    private float mHeightRatio;

    public DynamicHeightImageView(Context context) {
        super(context);
    }

    public DynamicHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeightRatio(float ratio) {
        // Only a changed ratio asks for a new layout, so setting the same ratio again on a rebound
        // row does nothing.
        if (ratio != mHeightRatio) {
            mHeightRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0f) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height spec is ignored, and the cast truncates: width 100 with ratio 1.555 gives
            // height 155.
            setMeasuredDimension(width, (int) (width * mHeightRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
