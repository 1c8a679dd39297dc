/*
 * Shows a paged list of Parse search results, ordered as either "latest" or "trending" and
 * optionally filtered by a category ID. It supports pull-to-refresh and load-more on scroll, and
 * falls back to the Parse local datastore when offline. onCreateView builds the views once and
 * starts the first fetchCategory call. Each query callback fills the adapter's result list,
 * re-pins fresh network rows for later offline use, and either retries or shows the error view.
 * toggleView swaps the layout manager and rebuilds the adapter around the same result list, so
 * switching between list and grid never refetches. Flags and the scroll position round-trip
 * through onSaveInstanceState and onCreate.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Adapter.TrendingAdapter;
import meltevel.com.hundred_in_1.CustomView.CustomRecycleView;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Crossfade_animate;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment representing a list of Items.
 */
public class Trending extends Basefragment
{

    /**
     * These keys serve both as fragment-argument keys and as saved-state keys, so the two sources
     * overwrite each other in onCreate.
     */
    private static final String ARG_CATEGORY = "category";
    /**
     * Kept across onCreateView calls, so a fragment whose view still exists reuses it without
     * inflating or fetching again.
     */
    View view;
    private CustomRecycleView.OnLastVisible mLoadMoreCallback;
    private static final String ARG_FAV_RESULT = "fav-result";
    private static final String ARG_FROM_LOCAL_DB = "from_local_DB";
    private static final String ARG_LAST_ITEM_COUNT = "last_item_count";
    private static final String ARG_LATEST_TAB = "latest_tab";
    /**
     * A value above 0 filters the query by CategoryID, while 0 or less means no filter and turns
     * on the toolbar spinner in onResume.
     */
    private int mCategoryID = -1;
    private boolean mFavResult = false;
    private CustomRecycleView mRecyclerView = null;
    private SwipeRefreshLayout mSwipreRefreshLayout = null;
    private View mProgressBar = null;
    private LinearLayout mErrorView = null;
    private Button mErrorViewRetryButton = null;
    private TrendingAdapter mAdapter = null;
    private int mAnimationDuration = 300;
    /**
     * When true, the next fetch reads the local datastore with a limit of mLastItemCount.
     * onCreateView clears it after the first fetch.
     */
    private boolean mfromLocalDB = false;
    private boolean mIsTablet = false;
    private int mLastItemCount = 0;
    private boolean mIsLatestTab = false;
    /**
     * Layout-manager scroll state captured in onSaveInstanceState and reapplied in onResume.
     */
    private Parcelable mListState = null;
    private boolean mStaggeredView;
    private boolean mRefreshing;
    private ItemFragment.OnListFragmentInteractionListener mListener;
    Crossfade_animate animate = new Crossfade_animate();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public Trending() {

    }

    /**
     * Only the tab kind and the category go into the arguments. The other keys read in onCreate
     * are absent, so they come back as false or 0.
     */
    public static Trending newInstance(boolean isLatestTab, int category) {
        Trending fragment = new Trending();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LATEST_TAB, isLatestTab);
        args.putInt(ARG_CATEGORY,category);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Non-premium users always start with the staggered grid. Premium users get their saved
        // preference, which defaults to true. A saved state below overrides either choice.
        mStaggeredView = !Utility.isPremium() || Utility.getPreference(getContext()).getBoolean("staggeredViewTYpe", true);
        if (savedInstanceState != null) {
            mStaggeredView = savedInstanceState.getBoolean("staggeredViewTYpe", true);
            mCategoryID = savedInstanceState.getInt(ARG_CATEGORY);
            mFavResult = savedInstanceState.getBoolean(ARG_FAV_RESULT);
            mfromLocalDB = savedInstanceState.getBoolean(ARG_FROM_LOCAL_DB);
            mLastItemCount = savedInstanceState.getInt(ARG_LAST_ITEM_COUNT);
            mListState = savedInstanceState.getParcelable("RECYCLE_VIEW_STATE");
        }
        // Arguments are read after the saved state. Because getBoolean and getInt return false and
        // 0 for absent keys, a fragment made by newInstance resets the restored favourite,
        // local-DB and last-count values here.
        if (getArguments() != null) {
            mIsLatestTab = getArguments().getBoolean(ARG_LATEST_TAB);
            mFavResult = getArguments().getBoolean(ARG_FAV_RESULT);
            mfromLocalDB = getArguments().getBoolean(ARG_FROM_LOCAL_DB);
            mLastItemCount = getArguments().getInt(ARG_LAST_ITEM_COUNT);
            mCategoryID = getArguments().getInt(ARG_CATEGORY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both view items save the choice, set the app-wide isMobile flag, mark the view as
        // manually set, and rebuild the layout. Any other item goes to the superclass.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.list_view:
                mStaggeredView = false;
                Utility.setPreference(getActivity(),"staggeredViewTYpe",mStaggeredView);
                HundredIn1Application.isMobile = false;
                Utility.setPreference(getActivity(),"VIEW_MANUALLY_SET",true);
                toggleView();
                break;
            case R.id.grid_view:
                mStaggeredView = true;
                Utility.setPreference(getActivity(),"staggeredViewTYpe",mStaggeredView);
                HundredIn1Application.isMobile = true;
                Utility.setPreference(getActivity(),"VIEW_MANUALLY_SET",true);
                toggleView();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null){
            view  = inflater.inflate(R.layout.fragment_item_list, container, false);
            // mIsTablet is true only when the inflated layout contains test_tablet. It selects 4
            // staggered columns instead of 2.
            mIsTablet = view.findViewById(R.id.test_tablet) != null;
            Context context = view.getContext();
            mRecyclerView = (CustomRecycleView) view.findViewById(R.id.searchItem_rv);
            mSwipreRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
            // The list stays hidden until the first successful result crossfades it in over the
            // progress bar.
            mSwipreRefreshLayout.setVisibility(View.GONE);
            mProgressBar = view.findViewById(R.id.loading);
            mErrorView = (LinearLayout) view.findViewById(R.id.error_view);
            mErrorViewRetryButton = (Button) view.findViewById(R.id.error_view_retry);
            // Retry hides the error, shows the progress bar and reloads the first page.
            mErrorViewRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mErrorView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    fetchCategory(false, false, Utility.isConnectedToInternet(getActivity()), false);
                }
            });

            // Themes 1 to 4 pick the refresh spinner colours. With no saved value, theme 2 is
            // used, and other values keep the default colours.
            int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);

            switch (sTheme) {
                case 1:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.colorAccent1, R.color.blue_grey_800);
                    break;
                case 2:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.red_A400, R.color.orange_300);
                    break;
                case 3:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.teal_A700, R.color.red_500);
                    break;
                case 4:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.amber_A700, R.color.teal_500);
                    break;
                default:
                    break;
            }

            mSwipreRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clears the end-of-list marker so load-more can fire again after the list is
                    // reloaded.
                    mRecyclerView.setReachedEnd(false);
                    fetchCategory(false, true, Utility.isConnectedToInternet(getActivity()), false);
                }
            });

            mLoadMoreCallback = new CustomRecycleView.OnLastVisible() {
                @Override
                public void loadMore() {
                    // Posting defers the fetch to a later turn of the current thread's looper
                    // instead of running it inside the scroll callback.
                    Handler handler = new Handler();
                    final Runnable r = new Runnable() {
                        public void run() {
                            fetchCategory(true, false, Utility.isConnectedToInternet(getActivity()), false);
                        }
                    };

                    handler.post(r);
                }
            };

            mRecyclerView.setCallbacks(mLoadMoreCallback);
            // This adapter is replaced at once by toggleView, which keeps its empty result list.
            mAdapter = new TrendingAdapter(mListener, mStaggeredView, mCategoryID,
                    mIsLatestTab ? Utility.searchResultType.LATEST : Utility.searchResultType.TRENDING, this);
            mRecyclerView.setAdapter(mAdapter);
            toggleView();
            // The initial fetch is the only one that sees the restored local-DB flag and count.
            // They are reset right after, and this is enough because fetchCategory reads them
            // while building the query, before returning.
            fetchCategory(false, false, Utility.isConnectedToInternet(getActivity()), true);
            mfromLocalDB = false;
            mLastItemCount = 0;
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host activity implements the interface. The query
        // callbacks do nothing while it is null, and they cast it to Context for snackbars.
        if (context instanceof ItemFragment.OnListFragmentInteractionListener) {
            mListener = (ItemFragment.OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the check in the query callback drops any result that is still pending.
        mListener = null;
    }

    /**
     * Builds one query and handles its result asynchronously. isLoadMore appends the next page,
     * isRefresh ends the swipe spinner, and isConnected set to false forces the local datastore.
     */
    public void fetchCategory(final boolean isLoadMore, final boolean isRefresh, final boolean isConnected, boolean firstLoad) {

        // Starts false, so the first test below only depends on isConnected.
        boolean fromLocalDB = false;
        final String categoryName = "Image result";
        mErrorView.setVisibility(View.GONE);
        ParseQuery<ParseSearchResult> query = Utility.getSearchResultParseQuery(true);
        // Latest tab orders by ascending view count, then descending page number and creation
        // time. Trending orders by descending view count, then ascending page number.
        if (mIsLatestTab){
            query.addAscendingOrder("viewCounts");
            query.addDescendingOrder("pageNumber");
            query.addDescendingOrder("createdAt");
        }else{
            query.addDescendingOrder("viewCounts");
            query.addAscendingOrder("pageNumber");
        }
        if (mCategoryID > 0)
            query.whereEqualTo("CategoryID", mCategoryID);
        // Page size. The end-of-list check in the callback compares against this value.
        query.setLimit(20);

        ParseUser.getCurrentUser();

        if (!isConnected || fromLocalDB) {
            query.fromLocalDatastore();
            fromLocalDB = true;
        }
        if (mfromLocalDB) {
            query.fromLocalDatastore();
            // A restored list reloads as many rows as it showed before, or 30 when none were
            // counted: a count of 45 fetches 45 rows, and 0 fetches 30.
            query.setLimit(mLastItemCount > 0 ? mLastItemCount : 30);
            fromLocalDB = true;
        }
        if (isLoadMore) {
            // Skips the rows already shown: with 40 results present, the query returns rows 41 to
            // 60.
            query.setSkip(mAdapter.getSearchResuts().size());
        }

        // Copied to a final local so the anonymous callback can read it.
        final boolean finalFromLocalDB = fromLocalDB;
        query.findInBackground(new FindCallback<ParseSearchResult>() {
            @Override
            public void done(final List<ParseSearchResult> list, ParseException e)
            {
                if (mListener != null) {
                    if (e == null) {
                        // Only first-page network loads record the last-updated time.
                        if (!finalFromLocalDB && !isLoadMore) {
                            Date currDate = new Date();
                            Utility.setLastUpdatedPreference(HundredIn1Application.getContext(), currDate.getTime(), categoryName);
                        }
                        if (isRefresh) {

                            mSwipreRefreshLayout.setRefreshing(false);
                            if (list.size() == 0) {
                                Utility.showSnackbarOnMainActivity(R.string.no_more_result,(Context) mListener);
                            }
                        }
                        // First loads and refreshes replace the list. The clear happens here,
                        // before the addAll further down.
                        if (!isLoadMore) {
                            mAdapter.getSearchResuts().clear();
                        }
                        if (isLoadMore) {
                            // An online page shorter than 20 rows means no more data, so 13 rows
                            // stop load-more. Short offline pages never mark the end.
                            if (list.size() < 20 && list.size() >= 0 && isConnected) {
                                mRecyclerView.setReachedEnd(true);
                                mAdapter.setLoadMore(false);
                            } else {
                                mRecyclerView.setLastVisibleItem(0);
                            }
                            mRecyclerView.setLoadMore(false);
                        }

                        // Fades the progress bar out and the list in over 400 ms.
                        animate.crossfade(mProgressBar, mSwipreRefreshLayout, 400);
                        mAdapter.getSearchResuts().addAll(list);
                        mAdapter.notifyDataSetChanged();

                        // Network results are unpinned, then re-pinned under "allResultTag" inside
                        // the unpin callback, so the pin always follows the unpin. These pinned
                        // rows are what later local-datastore queries can return.
                        if (isConnected && !finalFromLocalDB) {
                            ParseObject.unpinAllInBackground(list);
                            ParseObject.unpinAllInBackground("allResultTag", list, new DeleteCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        ParseObject.pinAllInBackground("allResultTag", list);
                                    }
                                }
                            });

                        }

                        // When set, it is cleared and the options menu is rebuilt.
                        if (mRefreshing) {
                            mRefreshing = false;
                            getActivity().invalidateOptionsMenu();
                            if (list.size() == 0) {
                                Utility.showSnackbarOnMainActivity(R.string.no_more_result,(Context) mListener);
                            }
                        }

                        // An empty list shows the error view. If the empty result came from the
                        // local cache while online, the same request is retried with isConnected
                        // set to true.
                        if (mAdapter.getSearchResuts().size() == 0) {
                            mErrorView.setVisibility(View.VISIBLE);
                            if (finalFromLocalDB && isConnected) {
                                fetchCategory(isLoadMore, false, true, false);
                            }
                        }
                    } else {
                        e.printStackTrace();
                        // On a failed connection or a timeout, the same request is repeated
                        // against the local datastore.
                        if (e.getCode() == ParseException.CONNECTION_FAILED || e.getCode() == ParseException.TIMEOUT) {
                            fetchCategory(isLoadMore, isRefresh, false, false);

                        } else {
                            // Any other error hides the progress bar. It shows the error view when
                            // nothing is displayed, or a snackbar otherwise.
                            mProgressBar.setVisibility(View.GONE);
                            if (mAdapter.getSearchResuts().size() == 0) {
                                mErrorView.setVisibility(View.VISIBLE);

                            } else {
                                Utility.showSnackbarOnMainActivity(R.string.error_occured,(Context) mListener);
                            }

                            if (isRefresh){
                                mSwipreRefreshLayout.setRefreshing(false);
                            }
                            mRecyclerView.setLoadMore(false);
                        }
                    }
                }
            }
        });

        // Runs as soon as the query starts, since findInBackground returns before its callback.
        if (isLoadMore){
            Utility.showInterstitial(getActivity(), false);
        }
    }

    /**
     * If the view was set manually, mStaggeredView decides. Otherwise API 17 and lower always get
     * the grid without changing the flag. Premium users not flagged as mobile get the list, which
     * also clears the flag. All other cases follow the flag.
     */
    private void toggleView() {
        if (HundredIn1Application.sManuallySet) {
            if (mStaggeredView) {
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
            } else {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        } else {
            if (HundredIn1Application.api17AndlLower) {
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
            } else {
                if (!HundredIn1Application.isMobile && Utility.isPremium()) {

                        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        mStaggeredView = false;

                } else if (mStaggeredView) {
                    StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                    mRecyclerView.setLayoutManager(layoutManager);
                } else {
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                }

            }
        }

        // The existing result list and load-more flag move to a fresh adapter, because the adapter
        // receives the staggered flag only when it is built.
        List<ParseSearchResult> searchResults = mAdapter == null ? new ArrayList<ParseSearchResult>() : mAdapter.getSearchResuts();
        boolean isLoadMore = mAdapter.isLoadMore();
        mAdapter = new TrendingAdapter(mListener, mStaggeredView, mCategoryID,
                mIsLatestTab ? Utility.searchResultType.LATEST : Utility.searchResultType.TRENDING, this);
        mAdapter.setmValues(searchResults);
        mAdapter.setLoadMore(isLoadMore);
        mRecyclerView.setAdapter(mAdapter);


        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        // With GAP_HANDLING_NONE the staggered grid does not shuffle items between spans to fill
        // gaps. Item animations are also turned off for it.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(
                    StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            mRecyclerView.setItemAnimator(null);
        }

    }

    @Override
    public void onResume() {
        // The toolbar spinner shows only when no category filter applies. The flag is set before
        // calling super.onResume().
        showToolBarSpinner = mCategoryID <= 0 ;
        super.onResume();
        // Reapplies the saved scroll position once the recycler view exists.
        if (mListState != null && mRecyclerView != null)
            mRecyclerView.getLayoutManager().onRestoreInstanceState(mListState);
    }

    @Override
    public void onSaveInstanceState (Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CATEGORY, mCategoryID);
        outState.putInt(ARG_LAST_ITEM_COUNT, mLastItemCount);
        outState.putBoolean("fav-result", mFavResult);
        outState.putBoolean(ARG_FROM_LOCAL_DB, mfromLocalDB);
        outState.putBoolean("staggeredViewTYpe", mStaggeredView);
        // With no view, the last captured state is saved again unchanged.
        if (mRecyclerView != null)
            mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        outState.putParcelable("RECYCLE_VIEW_STATE", mListState);
    }

}
