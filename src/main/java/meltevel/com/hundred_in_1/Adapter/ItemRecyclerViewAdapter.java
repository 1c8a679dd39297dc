package meltevel.com.hundred_in_1.Adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the comment adapters: the display settings they share and the loading row shown at the
 * end while more comments load.
 */
public abstract class ItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected int mMaxLines = Integer.MAX_VALUE;
    protected String mHighlightUsername;
    protected boolean mFooterEnabled = false;

    public void setMaxLines(int maxLines) {
        mMaxLines = maxLines;
        notifyDataSetChanged();
    }

    public void setHighlightUsername(String username) {
        mHighlightUsername = username;
        notifyDataSetChanged();
    }

    public void setFooterEnabled(boolean enabled) {
        if (mFooterEnabled != enabled) {
            mFooterEnabled = enabled;
            notifyDataSetChanged();
        }
    }
}
