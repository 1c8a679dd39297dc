/*
 * Shows the comment thread of one article in a swipe-to-refresh list and lets a signed-in user
 * post a top-level comment or a reply. Comments come from Parse: the local datastore is read
 * first, and the server is queried when local data is missing, short or out of date. Fetched and
 * posted comments are pinned under "ALL_COMMENTS" and the article under "allResultTag".
 * mAdapterItems holds the shown list, which loadKidData, refresh and getMessage change before
 * notifying mAdapter. After a post is saved, a CommentPostData event goes on the application bus,
 * and getMessage in this fragment adds the new comment to the top of the list.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.ItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.Adapter.SinglePageItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.CustomView.CustomRecycleView;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.Comment;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Utility;
import meltevel.com.hundred_in_1.customviews.CommentItemDecoration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentFragment extends LazyLoadFragment {

    /**
     * Argument keys are prefixed with the fully qualified class name, which keeps them apart from
     * keys defined by other classes.
     */
    public static final String EXTRA_ITEM = CommentFragment.class.getName() + ".EXTRA_ITEM";
    public static final String EXTRA_CACHE_MODE = CommentFragment.class.getName() + ".EXTRA_CACHE_MODE";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. onCreate reads STATE_ITEM and
     * STATE_ADAPTER_ITEMS as parcelables, so when those keys are absent it gets null and falls
     * back to the local-datastore lookup by id.
     */
    private static final String STATE_ITEM = "state:item";
    private static final String STATE_ITEM_ID = "state:itemId";
    private static final String STATE_ADAPTER_ITEMS = "state:adapterItems";
    private static final String STATE_CACHE_MODE = "state:cacheMode";
    private static final String STATE_COLOR_CODED = "state:colorCoded";
    private static final String STATE_DISPLAY_OPTION = "state:displayOption";
    private static final String STATE_MAX_LINES = "state:maxLines";
    private static final String STATE_USERNAME = "state:username";

    private View mEmptyView;
    /**
     * Set only in bindKidData, so it stays null until the first successful bind; every user of it
     * checks for null or runs after a bind.
     */
    private ItemRecyclerViewAdapter mAdapter;

    private CustomRecycleView mRecyclerView;
    /**
     * Backing list handed to the adapter. loadKidData, refresh and getMessage change its list in
     * place and then notify mAdapter. It stays null until onItemLoaded receives a non-empty
     * result.
     */
    private SinglePageItemRecyclerViewAdapter.SavedState mAdapterItems;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mSendCommentParent;
    private ImageView mSendCommentButton;
    private AppCompatEditText mEditText;

    /**
     * Article whose comments are shown. Network results replace it, and its comment count is
     * compared with local counts to decide when to refresh.
     */
    private ParseSearchResult mSearchArticle;
    /**
     * objectId used as the Comment.ARTICLE_ID filter in every query. When it is null or empty,
     * load and swipe-refresh do nothing.
     */
    private String mArticleID;
    /**
     * Lets only one refresh query run at a time. It is cleared only in a refresh callback that
     * runs while the fragment is not detached.
     */
    private boolean mIsRefreshing = false;

    /**
     * True from the start of send until onSent, so taps on the send button in that window are
     * ignored.
     */
    private boolean mSending;
    private boolean mColorCoded = true;
    private String mDisplayOption;
    private String[] mDisplayOptionValues;
    private String[] mMaxLinesOptionValues;
    private int mMaxLines;
    private String mUsername;
    private View mSendProgress;

    /**
     * Null or empty makes send post a top-level comment. A non-empty id makes send post a reply
     * under that parent comment.
     */
    private String mParentCommentID = null;

    /**
     * Bus event posted after a comment is saved, and also after the article is re-fetched. In the
     * re-fetch case mComment is null, and getMessage ignores such events.
     */
    public static class CommentPostData {
        public ParseSearchResult mArticle;
        public Comment mComment;

        public CommentPostData(ParseSearchResult art, Comment comment) {
            mArticle = art;
            mComment = comment;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here lets getMessage receive bus events while the fragment is attached;
        // onDetach unregisters.
        HundredIn1Application.getBus().register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the home item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            mSearchArticle = savedInstanceState.getParcelable(STATE_ITEM);
            mArticleID = savedInstanceState.getString(STATE_ITEM_ID);
            mAdapterItems = savedInstanceState.getParcelable(STATE_ADAPTER_ITEMS);
            mColorCoded = savedInstanceState.getBoolean(STATE_COLOR_CODED);
            mDisplayOption = savedInstanceState.getString(STATE_DISPLAY_OPTION);
            // A missing key defaults to Integer.MAX_VALUE, which places no limit on comment lines.
            mMaxLines = savedInstanceState.getInt(STATE_MAX_LINES, Integer.MAX_VALUE);
            mUsername = savedInstanceState.getString(STATE_USERNAME);
        } else {
            // On first creation the article comes from the static last-clicked result, cast to
            // ParseSearchResult, and the display settings come from Utility.
            mSearchArticle = (ParseSearchResult) Utility.sCurrentClikedResult;
            mArticleID = mSearchArticle != null ? mSearchArticle.getObjectId() : null;
            mColorCoded = Utility.colorCodeEnabled(getActivity());
            mDisplayOption = Utility.getCommentDisplayOption(getActivity());
            mMaxLines = Utility.getCommentMaxLines(getActivity());
            mUsername = Utility.getUsername(getActivity());
        }
        // fall back to the locally stored article
        if (mSearchArticle == null) {
            ParseQuery<ParseSearchResult> articleQuery = ParseQuery.getQuery(ParseSearchResult.class);
            articleQuery.fromLocalDatastore();
            try {
                mSearchArticle = articleQuery.get(mArticleID);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getLayoutInflater(savedInstanceState).inflate(R.layout.fragment_comment, container, false);

        mEmptyView = view.findViewById(R.id.empty);
        mRecyclerView = (CustomRecycleView) view.findViewById(R.id.recycler_view);
        mSendCommentButton = (ImageView) view.findViewById(R.id.send_comment);
        mSendCommentParent = view.findViewById(R.id.send_comment_parent);
        mSendProgress = view.findViewById(R.id.progressbar);

        mSendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a post is in flight, so one comment is never saved twice.
                if (!mSending) {
                    ParseUser user = ParseUser.getCurrentUser();
                    // A missing or anonymous user cannot post. A snackbar offers a LOGIN action
                    // that opens LoginFragmentDialog, and nothing is sent.
                    if (user == null || ParseAnonymousUtils.isLinked(user)) {
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            Utility.getSnackBarForMainAcivity(R.string.login_to_continue, activity)
                                    .setAction("LOGIN", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LoginFragmentDialog loginDialog = new LoginFragmentDialog();
                                            loginDialog.show(getActivity().getSupportFragmentManager(), "login");
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        send();
                    }
                }
            }
        });
        mEditText = (AppCompatEditText) view.findViewById(R.id.edit_comment);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addItemDecoration(new CommentItemDecoration(getActivity()));
        // Paging callback from the list. It asks loadKidData for the next page and tries the local
        // datastore first.
        mRecyclerView.setCallbacks(new CustomRecycleView.OnLastVisible() {
            @Override
            public void loadMore() {
                Log.e("error", "loadMore");
                loadKidData(true, false, true);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.white);
        mSwipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.red_A200);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!TextUtils.isEmpty(mArticleID)) {
                    // The refresh flag sends this through loadKidData to refresh(false, false).
                    // That fetches only comments newer than the top one, with no toast.
                    loadKidData(false, true, false);
                }
            }
        });

        // Starts the initial local-first load as soon as the views exist.
        load();

        return view;
    }


    /**
     * Turns the typed text into the HTML stored as the comment. It escapes HTML first, so user
     * markup is shown as text, then adds its own tags. Example: "hi *there*\nyou" becomes "hi
     * <i>there</i><br>you".
     */
    private String applyFormatting() {
        String text = TextUtils.htmlEncode(mEditText.getText().toString());

        // italics
        Pattern italicPattern = Pattern.compile("\\*(.+?)\\*");
        Matcher matcher = italicPattern.matcher(text);
        while (matcher.find()) {
            String res = matcher.toMatchResult().group(1);
            // The matcher keeps scanning the string it was built on while text is rewritten.
            // replace swaps every occurrence of that literal starred span, so later hits on the
            // same span change nothing.
            text = text.replace("*" + res + "*", "<i>" + res + "</i>");
        }
        // line breaks
        Pattern nextLinePattern = Pattern.compile("\\r\\n|\\n|\\r");
        matcher = nextLinePattern.matcher(text);
        while (matcher.find()) {
            String res = matcher.toMatchResult().group(0);
            text = text.replace(res, "<br>");
        }

        // URLs are wrapped last, after the italic and <br> tags are in place. quoteReplacement
        // stops '$' or '\' inside a URL from being read as group references, and appendTail adds
        // the text after the last match.
        matcher = Patterns.WEB_URL.matcher(text);
        StringBuffer linked = new StringBuffer();
        while (matcher.find()) {
            String res = matcher.toMatchResult().group(0);
            matcher.appendReplacement(linked, Matcher.quoteReplacement("<a href='" + res + "'>" + res + "</a>"));
        }
        text = matcher.appendTail(linked).toString();
        return text;
    }

    /**
     * Validates the input, locks the editor, builds the Comment from the formatted text, the
     * current username and the user id, then saves it with either the parent comment or the
     * article. Every outcome ends in onSent.
     */
    private void send() {

        Context context = getActivity();
        if (context != null) {
            // Only an empty string is rejected; text made only of whitespace is still sent.
            if (TextUtils.isEmpty(mEditText.getText().toString())) {
                Toast.makeText(context, R.string.please_enter_comment, Toast.LENGTH_SHORT).show();
            } else {
                toggleControls(true);
                Toast.makeText(context, R.string.sending, Toast.LENGTH_SHORT).show();
                final Comment comment = ParseObject.create(Comment.class);
                comment.setArtciceID(mArticleID);
                String formatted = applyFormatting();
                comment.setComment(formatted);
                comment.setUserName(Utility.getUsername(context));
                // The click handler has already ruled out a null or anonymous user before send is
                // called.
                comment.setUserId(ParseUser.getCurrentUser().getObjectId());
                final ParseQuery<Comment> parseQuery = ParseQuery.getQuery(Comment.class);
                // The progress bar takes the place of the send button until onSent swaps them
                // back.
                if (mSendProgress != null) {
                    mSendProgress.setVisibility(View.VISIBLE);
                    mSendCommentButton.setVisibility(View.GONE);
                }
                // Reply path: the parent is fetched from the server, its kid count is bumped, and
                // the reply gets level parent+1, so a reply to a level-1 comment is level 2. The
                // reply is also added to the parent's relation under Comment.CHILD_COUNT.
                if (!TextUtils.isEmpty(mParentCommentID)) {
                    parseQuery.getInBackground(mParentCommentID, new GetCallback<Comment>() {
                        @Override
                        public void done(Comment object, ParseException e) {
                            if (e == null) {
                                object.incrementKidCount();
                                comment.setLevel(object.getLevel() + 1);
                                comment.setParentCommentID(object.getObjectId());
                                ParseRelation<Comment> relation = object.getRelation(Comment.CHILD_COUNT);
                                relation.add(comment);

                                // Saving the parent and the reply in one call keeps the kid count
                                // and the relation in step with the new comment. A failed parent
                                // fetch or a failed save both end in onSent(false).
                                ParseObject.saveAllInBackground(Arrays.asList(object, comment), new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Pins the saved comment under the same label used for
                                            // fetched comments, so local reads find it without
                                            // going to the network.
                                            comment.pinInBackground("ALL_COMMENTS");
                                            mSearchArticle.pinInBackground("allResultTag");
                                            onSent(true);
                                            // getMessage in this fragment receives the event and
                                            // puts the comment at the top of the list.
                                            HundredIn1Application.getBus().post(new CommentPostData(mSearchArticle, comment));
                                        } else {
                                            onSent(false);
                                        }
                                    }
                                });
                            } else {
                                onSent(false);
                            }
                        }
                    });
                } else {
                    // Top-level path: the article's comment count is raised and the comment gets
                    // level 1, then both are saved together so the count and the comment reach the
                    // server in one call.
                    mSearchArticle.incrementCommentCount();
                    comment.setLevel(1);
                    ParseObject.saveAllInBackground(Arrays.asList(mSearchArticle, comment), new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                comment.pinInBackground("ALL_COMMENTS");
                                mSearchArticle.pinInBackground("allResultTag");
                                onSent(true);
                                HundredIn1Application.getBus().post(new CommentPostData(mSearchArticle, comment));
                            } else {
                                onSent(false);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Swaps the progress bar back to the send button, shows a toast for the result, clears the
     * editor on success and re-enables input. A null value is treated as failure.
     */
    private void onSent(Boolean successful) {
        if (mSendProgress != null) {
            mSendProgress.setVisibility(View.GONE);
            mSendCommentButton.setVisibility(View.VISIBLE);
        }
        // Skips the toasts and view updates when the fragment is detached.
        if (!isDetached()) {
            if (successful != null && successful) {
                if (successful) {
                    Toast.makeText(getActivity(), R.string.comment_successful, Toast.LENGTH_SHORT).show();
                    mEditText.setText("");
                    toggleControls(false);
                } else {
                    toggleControls(false);
                }
            } else {
                Toast.makeText(getActivity(), R.string.comment_failed, Toast.LENGTH_SHORT).show();
                toggleControls(false);
            }
        }
    }

    /**
     * Records the send state and disables the editor while sending, so the text cannot change
     * during the save. Nothing changes if the fragment is detached.
     */
    private void toggleControls(boolean sending) {
        if (!isDetached()) {
            mSending = sending;
            mEditText.setEnabled(!sending);
        }
    }

    /**
     * Saves the article id and the display settings. A recreated fragment reads them back in
     * onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_ITEM_ID, mArticleID);
        outState.putBoolean(STATE_COLOR_CODED, mColorCoded);
        outState.putString(STATE_DISPLAY_OPTION, mDisplayOption);
        outState.putInt(STATE_MAX_LINES, mMaxLines);
        outState.putString(STATE_USERNAME, mUsername);
    }

    /**
     * Undoes the changes made in onResume: the drawer indicator is shown again and the drawer is
     * unlocked. The null check covers the case where no activity is returned after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        MainActivity appCompatActivity = (MainActivity) getActivity();
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                appCompatActivity.mDrawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
                DrawerLayout drawerLayout = appCompatActivity.mDrawerResult.getDrawerLayout();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }
        // Paired with the register call in onAttach, so no bus events reach a detached fragment.
        HundredIn1Application.getBus().unregister(this);
    }

    /**
     * Handles this fragment's own CommentPostData events. When a list is shown, the new comment is
     * put at position 0 and its insertion is announced. The pinned Comment rows for the article
     * are then counted, and refresh(true, true) reloads the whole list when that count differs
     * from the article's comment count. With no list yet, refresh(false, false) loads one from the
     * server.
     */
    @Subscribe
    public void getMessage(final CommentPostData comment) {
        if (comment.mComment != null) {
            mEmptyView.setVisibility(View.GONE);
            if (mAdapterItems != null && mAdapter != null) {
                mAdapterItems.list.add(0, comment.mComment);
                mAdapter.notifyItemRangeInserted(0, 1);

                ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
                // This count has no COMMENT_ID filter, so it counts every pinned Comment with this
                // article id.
                query.whereEqualTo(Comment.ARTICLE_ID, comment.mComment.getArtciceID());
                query.fromLocalDatastore();
                query.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        if (count != comment.mArticle.getCommentCount()) {
                            refresh(true, true);
                        }
                    }
                });
            } else {
                refresh(false, false);
            }
        }
    }

    @Override
    protected void load() {
        // Skipped when there is no article id. Otherwise the initial load starts from the local
        // datastore.
        if (!TextUtils.isEmpty(mArticleID)) {
            loadKidData(false, false, true);
        }
    }


    /**
     * Puts "comments" in the action bar, hides the drawer toggle indicator and locks the drawer
     * closed while this fragment is shown. onDetach reverses these.
     */
    @Override
    public void onResume() {
        super.onResume();

        MainActivity appCompatActivity = (MainActivity) getActivity();
        if (appCompatActivity != null) {
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.comments);
                appCompatActivity.mDrawerResult.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                appCompatActivity.mDrawerResult.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Removes the fragment found by the class-name tag, so the home item works only if
            // this fragment was added with that tag.
            case android.R.id.home:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragmentManager.findFragmentByTag(CommentFragment.class.getName()))
                        .commit();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Loads comments in one of three modes. The initial load tries the local datastore and falls
     * back to the server. refresh delegates to refresh(). loadMore appends the next page of 5.
     * Every query keeps rows for this article that have no COMMENT_ID value, newest first.
     */
    private void loadKidData(boolean loadMore, boolean refresh, boolean fromLocalDB) {
        final ParseQuery<Comment> commentQuery = ParseQuery.getQuery(Comment.class);
        commentQuery.setLimit(5);
        commentQuery.whereEqualTo(Comment.ARTICLE_ID, mArticleID);
        commentQuery.whereDoesNotExist(Comment.COMMENT_ID);
        commentQuery.addDescendingOrder("createdAt");
        if (!loadMore && !refresh) {

            // setRefreshing is posted to the layout's queue so the spinner is set on the UI thread
            // after the current pass.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });

            if (fromLocalDB) {
                commentQuery.fromLocalDatastore();
                commentQuery.findInBackground(new FindCallback<Comment>() {
                    @Override
                    public void done(List<Comment> objects, ParseException e) {
                        if (!isDetached()) {
                            // An error or an empty local result repeats the call with fromLocalDB
                            // false, which loads from the server through refresh(true, false).
                            if (e != null || objects.size() == 0) {
                                loadKidData(false, false, false);
                            } else {
                                mSwipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(false);
                                    }
                                });
                                // The local page is shown at once, and then, when online, the
                                // article is fetched from the server to check whether the local
                                // copy is stale.
                                onItemLoaded(objects);
                                if (getActivity() != null && Utility.isConnectedToInternet(getActivity())) {
                                    // The count is captured before the fetch because the callback
                                    // replaces mSearchArticle.
                                    final int localArticleCommentCount = mSearchArticle.getCommentCount();
                                    ParseQuery<ParseSearchResult> articleQuery = ParseQuery.getQuery(ParseSearchResult.class);
                                    articleQuery.getInBackground(mSearchArticle.getObjectId(), new GetCallback<ParseSearchResult>() {
                                        @Override
                                        public void done(ParseSearchResult object, ParseException e) {
                                            if (e == null && object != null) {
                                                mSearchArticle = object;
                                                mSearchArticle.pinInBackground("allResultTag");
                                                // Example: a local count of 3 against a server count
                                                // of 5 triggers an incremental refresh that adds the
                                                // newer comments and shows a toast.
                                                if (object.getCommentCount() != localArticleCommentCount) {
                                                    refresh(true, false);
                                                }
                                                // The event carries a null comment, so getMessage in
                                                // this fragment ignores it.
                                                HundredIn1Application.getBus().post(new CommentPostData(mSearchArticle, null));
                                            }

                                        }
                                    });
                                }

                            }
                        }

                    }
                });
            } else {
                // With mAdapterItems still null, refresh gets no date filter and fills the list
                // through onItemLoaded.
                refresh(true, false);
            }

        } else {
            if (refresh) {
                refresh(false, false);
            } else if (loadMore) {

                // load the next page
                commentQuery.setSkip(mAdapterItems.list.size());
                mAdapter.setFooterEnabled(true);
                if (fromLocalDB) {
                    commentQuery.fromLocalDatastore();
                    commentQuery.findInBackground(new FindCallback<Comment>() {
                        @Override
                        public void done(List<Comment> objects, ParseException e) {
                            // A short local page is appended, and then the server is asked for the
                            // rest. The recursive call recomputes the skip from the larger list:
                            // with 5 shown and 3 found locally, the list grows to 8 and the server
                            // query skips 8.
                            if (e != null || objects.size() < 5) {  // not enough local data for a full page
                                if (e == null) {
                                    mAdapterItems.list.addAll(objects);
                                    mAdapter.notifyDataSetChanged();
                                }
                                loadKidData(true, false, false);
                            } else {
                                // A full local page ends this load-more round, so the list's
                                // load-more flag and the footer are cleared.
                                mRecyclerView.setLoadMore(false);
                                mAdapter.setFooterEnabled(false);

                                if (e == null) {
                                    mAdapterItems.list.addAll(objects);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    });

                } else {
                    commentQuery.findInBackground(new FindCallback<Comment>() {
                        @Override
                        public void done(List<Comment> objects, ParseException e) {
                            // The server answer ends the round whether or not it failed. Results
                            // are appended and pinned so the next local read finds them.
                            mRecyclerView.setLoadMore(false);
                            mAdapter.setFooterEnabled(false);

                            if (e == null) {
                                mAdapterItems.list.addAll(objects);
                                mAdapter.notifyDataSetChanged();
                                ParseObject.pinAllInBackground("ALL_COMMENTS", objects);
                            }
                        }
                    });
                }

            }
        }
    }

    /**
     * Fetches up to 40 comments from the server. When a list is shown and hardRefresh is false,
     * only comments newer than the top item are fetched and put in front of it. Otherwise the
     * article is re-fetched and the list is replaced. notifyUser controls the "New comments
     * available" toast.
     */
    public void refresh(final boolean notifyUser, final boolean hardRefresh) {

        if (!mIsRefreshing) {
            mIsRefreshing = true;
            final ParseQuery<Comment> commentQuery = ParseQuery.getQuery(Comment.class);
            commentQuery.setLimit(40);
            commentQuery.whereEqualTo(Comment.ARTICLE_ID, mArticleID);
            commentQuery.whereDoesNotExist(Comment.COMMENT_ID);
            commentQuery.addDescendingOrder("createdAt");
            if (mAdapterItems != null) {
                // The list is newest first, so index 0 holds the latest createdAt. Example: if the
                // top comment was created at 10:00, only comments created after 10:00 come back.
                if (mAdapterItems.list.size() > 0 && !hardRefresh) {
                    Date date = mAdapterItems.list.get(0).getCreatedAt();
                    commentQuery.whereGreaterThan("createdAt", date);
                }
            }

            commentQuery.findInBackground(new FindCallback<Comment>() {
                @Override
                public void done(List<Comment> objects, ParseException e) {
                    // A detached fragment only pins the results so later local reads can use them;
                    // the views are left alone.
                    if (isDetached()) {
                        if (e == null)
                            ParseObject.pinAllInBackground("ALL_COMMENTS", objects);
                    } else {

                        mSwipeRefreshLayout.setRefreshing(false);
                        mIsRefreshing = false;
                        if (e == null && objects.size() > 0) {

                            // Incremental path: new comments go in front of the list, are
                            // announced as one range insertion and are pinned. After pinning, the
                            // pinned rows for the article are counted, and a mismatch with the
                            // article's comment count re-fetches the article and posts it on the
                            // bus.
                            if (mAdapterItems != null && !hardRefresh) {
                                mAdapterItems.list.addAll(0, objects);
                                mAdapter.notifyItemRangeInserted(0, objects.size());

                                if (notifyUser && getActivity() != null) {
                                    Toast.makeText(getActivity(), "New comments available ", Toast.LENGTH_SHORT).show();
                                }
                                ParseObject.pinAllInBackground("ALL_COMMENTS", objects,
                                        new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (isAttached()) {
                                                    ParseQuery<Comment> countQuery = ParseQuery.getQuery(Comment.class);
                                                    countQuery.whereEqualTo(Comment.ARTICLE_ID, mSearchArticle.getObjectId());
                                                    countQuery.fromLocalDatastore();
                                                    countQuery.countInBackground(new CountCallback() {
                                                        @Override
                                                        public void done(int count, ParseException e) {
                                                            if (e == null && isAttached()) {
                                                                if (count != mSearchArticle.getCommentCount()) {
                                                                    // local count differs: fetch the article again
                                                                    mSearchArticle.fetchInBackground(new GetCallback<ParseSearchResult>() {
                                                                        @Override
                                                                        public void done(ParseSearchResult object, ParseException e) {
                                                                            if (e == null && isAttached()) {
                                                                                HundredIn1Application.getBus().post(new CommentPostData(object, null));
                                                                            }
                                                                            if (e == null)
                                                                                object.pinInBackground("allResultTag");
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                            } else {
                                // Hard or first load: the article is re-fetched, stored both in
                                // mSearchArticle and in the static last-clicked result, and the
                                // list is replaced with the fetched comments.
                                ParseQuery<ParseSearchResult> articleQuery = ParseQuery.getQuery(ParseSearchResult.class);
                                articleQuery.getInBackground(mSearchArticle.getObjectId(), new GetCallback<ParseSearchResult>() {
                                    @Override
                                    public void done(ParseSearchResult object, ParseException e) {
                                        if (!isDetached()) {
                                            if (e == null) {
                                                mSearchArticle = object;
                                                Utility.sCurrentClikedResult = object;

                                                if (notifyUser && getActivity() != null) {
                                                    Toast.makeText(getActivity(), "New comments available ", Toast.LENGTH_SHORT).show();
                                                    HundredIn1Application.getBus().post(new CommentPostData(object, null));
                                                }
                                            }
                                            // replace the list with the loaded comments
                                            onItemLoaded(objects);
                                            if (e == null)
                                                object.pinInBackground("allResultTag");
                                            ParseObject.pinAllInBackground("ALL_COMMENTS", objects);
                                        } else if (e == null) {
                                            object.pinInBackground("allResultTag");
                                        }
                                    }
                                });

                            }
                        } else if (mAdapterItems == null) {
                            // nothing loaded yet: show the empty view
                            onItemLoaded(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops the spinner first, then either wraps the comments in a new SavedState and binds them,
     * or shows the empty view for a null or empty result.
     */
    private void onItemLoaded(List<Comment> item) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (!isDetached()) {
            if (item != null && item.size() > 0) {
                mAdapterItems = new SinglePageItemRecyclerViewAdapter.SavedState(item);
                bindKidData();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Builds a new adapter around mAdapterItems and attaches it with the stored max-lines and
     * highlighted-username settings. An article with a zero comment count shows the empty view
     * even when items are present.
     */
    private void bindKidData() {
        if (mSearchArticle != null && mSearchArticle.getCommentCount() != 0) {
            if (getActivity() != null) {

                // An adapter is built here only when the display option is single-page; otherwise
                // mAdapter keeps its current value.
                if (Utility.isSinglePage(getActivity(), mDisplayOption)) {
                    boolean autoExpand = Utility.isAutoExpand(getActivity(), mDisplayOption);
                    if (mAdapterItems == null) {
                        mAdapterItems = new SinglePageItemRecyclerViewAdapter.SavedState(new ArrayList<Comment>());
                    }
                    mAdapter = new SinglePageItemRecyclerViewAdapter(mArticleID,
                            new ArrayList<Comment>(), mAdapterItems, autoExpand);
                    ((SinglePageItemRecyclerViewAdapter) mAdapter).toggleColorCode(mColorCoded);
                }
                mAdapter.setMaxLines(mMaxLines);
                mAdapter.setHighlightUsername(mUsername);
                invalidateOptionsMenu();
                mRecyclerView.setAdapter(mAdapter);
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the single-page adapter supports color coding, so other adapter types are skipped.
     */
    private void toggleColorCode() {

        if (mAdapter != null) {
            if (mAdapter instanceof SinglePageItemRecyclerViewAdapter) {
                invalidateOptionsMenu();
                ((SinglePageItemRecyclerViewAdapter) mAdapter).toggleColorCode(mColorCoded);
            }
        }
    }

    /**
     * Applies mMaxLines to an existing adapter and refreshes the options menu.
     */
    private void setMaxLines() {
        if (mAdapter != null) {
            invalidateOptionsMenu();
            mAdapter.setMaxLines(mMaxLines);
        }
    }

    /**
     * Passes the stored username to the adapter for highlighting, if an adapter exists.
     */
    private void setHighlightUsername() {
        if (mAdapter != null) {
            mAdapter.setHighlightUsername(mUsername);
        }
    }

    /**
     * Refreshes the menu only while attached, since getActivity is used directly.
     */
    private void invalidateOptionsMenu() {
        if (isAttached()) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
