/*
 * Adds a fixed gap below each RecyclerView item, converting it from dp to pixels once, when the
 * decoration is built.
 */
package meltevel.com.hundred_in_1.customviews;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of 8dp below each comment row.
 */
public class CommentItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpacing;

    public CommentItemDecoration(Context context) {
        // 8dp rounded to whole pixels: at density 2.0 (xhdpi) this is 16.
        mSpacing = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = mSpacing;
    }
}
