package meltevel.com.hundred_in_1.CustomView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

/**
 * A RecyclerView that asks for the next page when its last item comes into view. A load runs
 * until setLoadMore(false); setReachedEnd(true) stops paging. The last-visible marker holds the
 * position that started the last load, so the same position does not start another one until
 * setLastVisibleItem(0) resets it or setReachedEnd(false) starts the list again, as a refresh that
 * replaces the list does.
 */
public class CustomRecycleView extends RecyclerView {

    public interface OnLastVisible {
        void loadMore();
    }

    private OnLastVisible mCallbacks;
    private boolean mReachedEnd = false;
    private boolean mLoadMore = false;
    private int mLastVisibleItem = 0;

    public CustomRecycleView(Context context) {
        super(context);
    }

    public CustomRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(OnLastVisible callbacks) {
        mCallbacks = callbacks;
    }

    public void setReachedEnd(boolean reachedEnd) {
        mReachedEnd = reachedEnd;
        if (!reachedEnd) {
            mLastVisibleItem = 0;
        }
    }

    public void setLastVisibleItem(int lastVisibleItem) {
        mLastVisibleItem = lastVisibleItem;
    }

    public void setLoadMore(boolean loadMore) {
        mLoadMore = loadMore;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        Adapter<?> adapter = getAdapter();
        if (mCallbacks == null || adapter == null || mLoadMore || mReachedEnd) {
            return;
        }
        int lastVisible = NO_POSITION;
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] positions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            for (int position : positions) {
                lastVisible = Math.max(lastVisible, position);
            }
        }
        if (lastVisible != NO_POSITION && lastVisible == adapter.getItemCount() - 1
                && lastVisible != mLastVisibleItem) {
            mLastVisibleItem = lastVisible;
            mLoadMore = true;
            mCallbacks.loadMore();
        }
    }
}
