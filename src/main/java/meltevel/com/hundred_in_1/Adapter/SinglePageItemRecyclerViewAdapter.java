/*
 * Binds a page of comments to rows, reading every row straight from the SavedState list it was
 * given, and appends a spinner row when the inherited footer flag is on. Each row shows the
 * comment's HTML text capped at the shared line limit, its posted time, a colour bar for its
 * nesting level, and a highlight when the highlighted username wrote it. The saved state parcels
 * the same list so the page can be restored.
 */
package meltevel.com.hundred_in_1.Adapter;

import meltevel.com.hundred_in_1.Models.Comment;
import meltevel.com.hundred_in_1.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the comments of one image on a single page, newest first, from the saved state's list, so
 * that comments the fragment adds to that list appear once it notifies the adapter.
 */
public class SinglePageItemRecyclerViewAdapter extends ItemRecyclerViewAdapter {

    /**
     * The footer type is chosen only at index list.size(), one past the last comment, and that
     * index exists only while the footer is on.
     */
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int[] LEVEL_COLORS = {R.color.comment_level_1, R.color.comment_level_2,
            R.color.comment_level_3, R.color.comment_level_4};

    /**
     * Shared with the caller: rows read this list on each bind, so changes to it show after a
     * notify call.
     */
    private final SavedState mState;
    private boolean mColorCoded = true;

    /**
     * Only the saved state's list is shown; all comments are shown expanded, so list and
     * autoExpand add nothing to it.
     */
    public SinglePageItemRecyclerViewAdapter(String articleId, List<Comment> list, SavedState state,
                                             boolean autoExpand) {
        mState = state;
    }

    public void toggleColorCode(boolean colorCoded) {
        mColorCoded = colorCoded;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra slot is the loading row: 5 comments with the footer on give 6 items, the last
        // one at index 5.
        return mFooterEnabled ? mState.list.size() + 1 : mState.list.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == mState.list.size() ? VIEW_TYPE_FOOTER : VIEW_TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            // The footer is a bare progress bar in an anonymous holder; onBindViewHolder leaves it
            // untouched.
            ProgressBar progressBar = new ProgressBar(parent.getContext());
            progressBar.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(progressBar) {
            };
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            Comment comment = mState.list.get(position);
            Context context = holder.itemView.getContext();
            String text = comment.getComment();
            // A null text shows an empty row instead of passing null to the HTML parser.
            commentHolder.mText.setText(text == null ? "" : Html.fromHtml(text));
            commentHolder.mText.setMaxLines(mMaxLines);
            commentHolder.mPosted.setText(comment.getDisplayedTime());
            if (mColorCoded) {
                // Levels below 1 are drawn as level 1, and levels past the palette cycle: level 5
                // gives (5 - 1) % 4 = 0, the first colour again.
                int level = Math.max(comment.getLevel(), 1);
                commentHolder.mLevel.setBackgroundColor(ContextCompat.getColor(context,
                        LEVEL_COLORS[(level - 1) % LEVEL_COLORS.length]));
                commentHolder.mLevel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the bar's space, so the text stays aligned whether colour coding
                // is on or off.
                commentHolder.mLevel.setVisibility(View.INVISIBLE);
            }
            // A null or empty username highlights no row.
            boolean own = !TextUtils.isEmpty(mHighlightUsername)
                    && mHighlightUsername.equals(comment.getUserName());
            // The background is set on every bind, transparent when not highlighted, because a
            // recycled row would otherwise keep an earlier highlight.
            holder.itemView.setBackgroundColor(own
                    ? ContextCompat.getColor(context, R.color.comment_highlight) : Color.TRANSPARENT);
        }
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        final View mLevel;
        final TextView mPosted;
        final TextView mText;

        CommentViewHolder(View view) {
            super(view);
            mLevel = view.findViewById(R.id.comment_level);
            mPosted = (TextView) view.findViewById(R.id.comment_posted);
            mText = (TextView) view.findViewById(R.id.comment_text);
        }
    }

    public static class SavedState implements Parcelable {
        public List<Comment> list;

        public SavedState(List<Comment> list) {
            this.list = list;
        }

        /**
         * readList rebuilds the comments with Comment's class loader into a fresh list.
         */
        protected SavedState(Parcel in) {
            list = new ArrayList<>();
            in.readList(list, Comment.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(list);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Parcelable requires this to rebuild instances from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
