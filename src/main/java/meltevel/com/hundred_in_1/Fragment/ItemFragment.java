/*
 * Shows a paged list of search results from a Parse query, either for one category or for the
 * current user's favourites. onCreate reads the arguments or saved state, onCreateView builds the
 * views once and starts the first fetch, toggleView picks the layout manager and rebuilds the
 * adapter, and fetchCategory runs queries whose results either replace or extend the adapter's
 * list. If a category name was last fetched from the network less than an hour ago, the first load
 * and pull-to-refresh read the local datastore instead. Network results are re-pinned under a tag
 * so that later offline reads can find them. Every query callback first checks the listener set in
 * onAttach, so results that arrive after detach are dropped.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Adapter.MyItemRecyclerViewAdapter;
import meltevel.com.hundred_in_1.CustomView.CustomRecycleView;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Crossfade_animate;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ItemFragment extends Basefragment
{

    /**
     * These keys are shared by the creation arguments and the saved-state bundle, so onCreate can
     * read either source the same way.
     */
    private static final String ARG_CATEGORY = "category";
    private static final String ARG_FAV_RESULT = "fav-result";
    private static final String ARG_FROM_LOCAL_DB = "from_local_DB";
    private static final String ARG_LAST_ITEM_COUNT = "last_item_count";
    public static final String LIST_STATE_KEY = "RECYCLE_VIEW_STATE";
    /**
     * The query filters on CategoryID only when this is above zero, so -1 (always used for
     * favourites) or 0 returns results from every category.
     */
    private int mCategoryID = -1;
    private boolean mFavResult = false;
    private OnListFragmentInteractionListener mListener;
    private CustomRecycleView mRecyclerView = null;
    private SwipeRefreshLayout mSwipreRefreshLayout = null;
    private View mProgressBar = null;
    private LinearLayout mErrorView = null;
    private Button mErrorViewRetryButton = null;
    private MyItemRecyclerViewAdapter mAdapter = null;
    private boolean mRefreshing;
    /**
     * Set as the recycler view's callback and triggered when the last item becomes visible; it
     * appends the next page of results.
     */
    private CustomRecycleView.OnLastVisible mLoadMoreCallback;
    private int mAnimationDuration = 300;
    /**
     * When true, the first fetch reads only the local datastore, limited to mLastItemCount rows.
     * It is reset to false once the view is built, so later fetches are not affected.
     */
    private boolean mfromLocalDB = false;
    private boolean mStaggeredView ;
    private boolean mIsTablet = false;
    private int mLastItemCount = 0;
    /**
     * Layout manager state. It is captured in onSaveInstanceState and reapplied on every onResume.
     */
    private Parcelable mListState = null;
    /**
     * Cached root view, so a later onCreateView returns the same tree without setting it up or
     * fetching again.
     */
    View view;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */

    Crossfade_animate animate = new Crossfade_animate();
    public ItemFragment()
    {
    }

    /**
     * For a favourites list the category is overwritten with -1. For example, newInstance(5, true,
     * false, 0) stores category -1, so the query has no category filter and is narrowed by the
     * user's favourite IDs instead.
     */
    public static ItemFragment newInstance(int category, boolean favouriteResult,
                                           boolean localDB, int lastItemCount) {
        ItemFragment fragment = new ItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY, category);
        args.putInt(ARG_LAST_ITEM_COUNT, lastItemCount);
        args.putBoolean(ARG_FROM_LOCAL_DB, localDB);
        if(favouriteResult) {
            args.putInt(ARG_CATEGORY, -1);
        }
        args.putBoolean(ARG_FAV_RESULT, favouriteResult);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saved state is read first and the arguments second, so when both exist the argument values
     * take effect; only mListState comes solely from saved state. Non-premium users always get the
     * staggered grid.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(savedInstanceState != null)
        {
            mStaggeredView = Utility.isPremium()?
                             savedInstanceState.getBoolean("staggeredViewTYpe",true) : true;
            mCategoryID = savedInstanceState.getInt(ARG_CATEGORY);
            mFavResult = savedInstanceState.getBoolean(ARG_FAV_RESULT);
            mfromLocalDB = savedInstanceState.getBoolean(ARG_FROM_LOCAL_DB);
            mLastItemCount = savedInstanceState.getInt(ARG_LAST_ITEM_COUNT);
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }

        if (getArguments() != null)
        {
            mStaggeredView = Utility.isPremium()?
                             Utility.getPreference(getContext()).getBoolean("staggeredViewTYpe",true) : true;
            mCategoryID = getArguments().getInt(ARG_CATEGORY);
            mFavResult = getArguments().getBoolean(ARG_FAV_RESULT);
            mfromLocalDB = getArguments().getBoolean(ARG_FROM_LOCAL_DB);
            mLastItemCount = getArguments().getInt(ARG_LAST_ITEM_COUNT);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CATEGORY, mCategoryID);
        outState.putInt(ARG_LAST_ITEM_COUNT, mLastItemCount);
        outState.putBoolean(ARG_FAV_RESULT, mFavResult);
        outState.putBoolean(ARG_FROM_LOCAL_DB,mfromLocalDB);
        outState.putBoolean("staggeredViewTYpe", mStaggeredView);
        // If the view was never created, the mListState already held is saved again, so a restored
        // position is not lost.
        if(mRecyclerView != null)
            mListState = mRecyclerView.getLayoutManager().onSaveInstanceState();

        outState.putParcelable(LIST_STATE_KEY, mListState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {




        // Everything up to the closing brace runs only on the first inflate, including the first
        // fetch.
        if(view == null)
        {
            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.fragment_item_list, container, false);


                // The layout variant for tablets contains the view test_tablet; its presence sets
                // the staggered grid to 4 columns instead of 2.
                mIsTablet = view.findViewById(R.id.test_tablet) != null;
        Context context = view.getContext();
        mRecyclerView = (CustomRecycleView) view.findViewById(R.id.searchItem_rv);
        mSwipreRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        mSwipreRefreshLayout.setVisibility(View.GONE);
        mProgressBar = view.findViewById(R.id.loading);
        mErrorView = (LinearLayout) view.findViewById(R.id.error_view);
        mErrorViewRetryButton = (Button) view.findViewById(R.id.error_view_retry);
        mErrorViewRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a full reload (not load more and not refresh), so the freshness
                // check is skipped and the list is replaced.
                mErrorView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                fetchCategory(false, false, Utility.isConnectedToInternet(getActivity()), false);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        toggleView();
            
            
        // Theme 2 is the default when no preference is stored; unknown values keep the layout's
        // default spinner colours.
        int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);
        switch (sTheme)
        {
            case 1:
                mSwipreRefreshLayout.setColorSchemeResources(R.color.colorAccent1,
                        R.color.blue_grey_800);
                break;
            case 2:
                mSwipreRefreshLayout.setColorSchemeResources(R.color.red_A400,
                                                                R.color.orange_300);
                break;
            case 3:
                mSwipreRefreshLayout.setColorSchemeResources(R.color.teal_A700,
                                                                R.color.red_500);
                break;
            case 4:
                mSwipreRefreshLayout.setColorSchemeResources(R.color.amber_A700,
                        R.color.teal_500);
                break;
            default:
                break;
        }
        mSwipreRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                        // Refresh clears the end-of-list flag so that load more can fire again
                        // after the list is replaced.
                        mRecyclerView.setReachedEnd(false);
                        fetchCategory(false,true, Utility.isConnectedToInternet(getActivity()),false);

            }
        });
        mLoadMoreCallback = new CustomRecycleView.OnLastVisible()
        {
            @Override
            public void loadMore()
            {
                // The Handler uses the current thread's looper, so the adapter change and the
                // fetch run in a later message rather than inside the scroll callback that called
                // loadMore.
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {


                        mAdapter.setShowLoadMore(true);
                        fetchCategory(true,false, Utility.isConnectedToInternet(getActivity()),false);

                    }
                };

                handler.post(r);

            }
        };
        mRecyclerView.setCallbacks(mLoadMoreCallback);

        // Only this first fetch passes firstLoad, which lets the one-hour freshness check serve
        // cached results when the fragment opens.
        fetchCategory(false,false, Utility.isConnectedToInternet(getActivity()),true);



            // The query for the first fetch has already been built with these values, so resetting
            // them here only affects later fetches such as refresh and load more.
            mfromLocalDB = false;
            mLastItemCount = 0;
        }
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // If the host does not implement the interface, mListener stays null and every fetch
        // result is ignored in its callback.
        if (context instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {

        inflater.inflate(R.menu.fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = true;
        switch (item.getItemId())
        {
            case R.id.list_view:

                // The choice is stored in preferences as well as in the field; toggleView then
                // rebuilds the adapter around the same result list so the loaded items are kept.
                mStaggeredView = false;
                Utility.setPreference(getActivity(),"staggeredViewTYpe", false);
                HundredIn1Application.isMobile = false;
                Utility.setPreference(getActivity(), "VIEW_MANUALLY_SET", true);
                toggleView();
                break;

            case R.id.grid_view:
                mStaggeredView = true;
                Utility.setPreference(getActivity(),"staggeredViewTYpe", true);
                HundredIn1Application.isMobile = true;
                Utility.setPreference(getActivity(), "VIEW_MANUALLY_SET", true);
                toggleView();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sets the action bar title from the favourites flag or the category map, and sends an
        // analytics event only when the category is found.
        AppCompatActivity myActivity = (AppCompatActivity) getActivity();
        if(myActivity !=null) {
            ActionBar actionBar = myActivity.getSupportActionBar();
            if (actionBar != null) {
                if (mFavResult) {
                    actionBar.setTitle(R.string.favourite);
                } else {
                    Category category = Utility.getCategoryMap(myActivity).get(mCategoryID);
                    if (category != null) {
                        actionBar.setTitle(category.getCategoryName());
                        Tracker t = ((HundredIn1Application) HundredIn1Application.getContext()).getTracker();
                        t.send(new HitBuilders.EventBuilder().
                                setCategory(String.format("Open Fragment : %s", ItemFragment.class.getName())).
                                setAction(String.format("category : %s", category.getCategoryName())).
                                build());
                    } else {
                        actionBar.setTitle(R.string.imagesResult);
                    }
                }
            }
            if (mListState != null) {
                // Reapplies the scroll position after the views exist; the state is kept, so each
                // resume restores the last saved position.
                mRecyclerView.getLayoutManager().onRestoreInstanceState(mListState);
            }
        }
    }

    /**
     * isLoadMore appends a page after the current items, isRefresh replaces the list from
     * pull-to-refresh, isConnected chooses network or local datastore, and firstLoad enables the
     * freshness check. mAdapter must already exist, which toggleView in onCreateView guarantees.
     */
    public void fetchCategory(final boolean isLoadMore,
                              final boolean isRefresh, final boolean isConnected, boolean firstLoad)
    {
        boolean fromLocalDB = false;
        // The category name is the key for the last-update time. This default is used when the
        // category is not in the map, so all unknown categories share one timestamp.
        String categoryName = "Image result";
        if((isRefresh || firstLoad) && mListener != null)
        {
            Date currDate = new Date();
            if(mFavResult)
            {
                categoryName = ((Activity)mListener).getString(R.string.favourite);
            }
            else {
                Category category = Utility.getCategoryMap(getActivity()).get(mCategoryID);
                if (category != null)
                    categoryName = category.getCategoryName();
            }
            long lastUpdateDate = Utility.getLastUpdatedPreference(HundredIn1Application
                    .getContext(),categoryName);
            // lastRefreshDifference is one hour, 3,600,000 ms. For example, a last update 40 minutes
            // ago gives 2,400,000, which is less, so the query reads the local datastore and the
            // refresh spinner stops at once.
            if(currDate.getTime() - lastUpdateDate< Constants.lastRefreshDifference)
            {
                mSwipreRefreshLayout.setRefreshing(false);
                fromLocalDB = true;
            }

        }

        mErrorView.setVisibility(View.GONE);
        // Pages hold 20 rows, ordered by pageNumber and then newest first within a page; load more
        // relies on this stable order together with setSkip.
        ParseQuery<ParseSearchResult> query = Utility.getSearchResultParseQuery(true);
        query.addAscendingOrder("pageNumber");
        query.addDescendingOrder("createdAt");
        query.setLimit(20);
        if (mCategoryID > 0)
            query.whereEqualTo("CategoryID", mCategoryID);

        final ParseUser currentUser = ParseUser.getCurrentUser();
        if(mFavResult && currentUser != null)
        {
            JSONArray result = currentUser.getJSONArray("FavResultIDs");
            // With no favourite IDs there is nothing to query, so the error view is shown and no
            // request is made.
            if(result != null && result.length() > 0)
            {
                query.whereContainedIn("objectId",Utility.jArrayToList(result, null));
            }
            else
            {
                mProgressBar.setVisibility(View.GONE);
                mErrorView.setVisibility(View.VISIBLE);
                mSwipreRefreshLayout.setRefreshing(false);
                return;
            }
        }

        if(!isConnected || fromLocalDB)
        {
            query.fromLocalDatastore();
            fromLocalDB = true;
        }
        // A zero item count falls back to 30 rows.
        if(mfromLocalDB)
        {
            query.fromLocalDatastore();
            query.setLimit(mLastItemCount>0?mLastItemCount:30);
            fromLocalDB = true;
        }
        // Skips the rows already shown. For example, with 40 items loaded the next query returns
        // rows 41 to 60.
        if (isLoadMore)
            query.setSkip(mAdapter.getSearchResuts().size());
        final boolean finalFromLocalDB = fromLocalDB;
        final String finalCategoryName = categoryName;
        query.findInBackground(new FindCallback<ParseSearchResult>() {
            @Override
            public void done(final List<ParseSearchResult> list, ParseException e) {
                if(mListener != null) {
                    if (e == null) {

                        // The timestamp is stored only for a network query that replaces the list,
                        // so the hour is counted from the last full network load.
                        if(!finalFromLocalDB && !isLoadMore)
                        {
                            Date currDate = new Date();
                            Utility.setLastUpdatedPreference(HundredIn1Application
                                    .getContext(),currDate.getTime(),finalCategoryName);
                        }

                        if (isRefresh)
                        {
                            mSwipreRefreshLayout.setRefreshing(false);
                            if(list.size() == 0)
                                Utility.showSnackbarOnMainActivity(R.string.no_more_result,
                                        (Context)mListener);
                        }
                        // Refresh and first load replace the adapter's list, while load more
                        // appends to it.
                        if (!isLoadMore)
                            mAdapter.getSearchResuts().clear();
                        if (isLoadMore) {
                            // When online, a short page (for example 13 rows against the limit of
                            // 20) marks the end of the list and hides the load-more footer; a full
                            // page resets the last-visible marker so scrolling can trigger the
                            // next page.
                            if (list.size()  < 20 && list.size() >= 0 && isConnected) {
                                mRecyclerView.setReachedEnd(true);
                                mAdapter.setShowLoadMore(false);
                            }
                            else
                            {
                               mRecyclerView.setLastVisibleItem(0);
                            }
                            mRecyclerView.setLoadMore(false);
                        }
                        animate.crossfade(mProgressBar,mSwipreRefreshLayout,
                                400);
                        mAdapter.getSearchResuts().addAll(list);

                        mAdapter.notifyDataSetChanged();

                        // Network results are unpinned both without a tag and from allResultTag,
                        // then pinned under allResultTag only after the unpin succeeds, so the
                        // local datastore holds the latest copy for offline and fresh-cache reads.
                        if(isConnected && !finalFromLocalDB) {
                            ParseObject.unpinAllInBackground(list);
                            ParseObject.unpinAllInBackground("allResultTag", list, new DeleteCallback()
                            {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null)
                                        ParseObject.pinAllInBackground("allResultTag", list);
                                }
                            });
                        }

                        if (mRefreshing)
                        {
                            mRefreshing = false;
                            getActivity().invalidateOptionsMenu();
                            if(list.size() == 0)
                                Utility.showSnackbarOnMainActivity(R.string.no_more_result,
                                        (Context)mListener);
                        }

                        // An empty local read while online is retried once over the network:
                        // isConnected is true, and firstLoad and mfromLocalDB are false by then,
                        // so the query goes to the server.
                        if(mAdapter.getSearchResuts().size() == 0)
                        {
                            mErrorView.setVisibility(View.VISIBLE);
                            if(finalFromLocalDB && isConnected)
                                fetchCategory(isLoadMore,false,true,false);
                        }
                    }

                    else
                    {
                        e.printStackTrace();
                        // After a connection failure or timeout the same fetch is repeated with
                        // isConnected false, which reads the local datastore. Because isConnected
                        // is false, an empty local result does not trigger the network retry
                        // again.
                        if(e.getCode() == ParseException.CONNECTION_FAILED
                                || e.getCode() == ParseException.TIMEOUT)
                        {
                            fetchCategory(isLoadMore,isRefresh,false,false);
                        }
                        else
                        {
                            // show error message here
                            mProgressBar.setVisibility(View.GONE);
                            // With nothing on screen the full error view is shown; otherwise the
                            // existing items stay and only a snackbar reports the error.
                            if(mAdapter.getSearchResuts().size() == 0)
                                mErrorView.setVisibility(View.VISIBLE);
                            else
                                Utility.showSnackbarOnMainActivity(R.string.error_occured,
                                       (Context) mListener);
                            if (isRefresh)
                                mSwipreRefreshLayout.setRefreshing(false);
                            mRecyclerView.setLoadMore(false);
                        }

                    }
                }
            }
        });

        // Runs right after the query starts, without waiting for its result, and only for load
        // more.
        if(isLoadMore)
            Utility.showInterstitial(getActivity(),false);
    }

    private void toggleView()
    {
        // A manual choice uses mStaggeredView directly. Otherwise devices flagged api17AndlLower
        // always get the grid, non-mobile premium users are forced to the list (which also clears
        // mStaggeredView), and all others follow mStaggeredView.
        if(HundredIn1Application.sManuallySet) {
            if (mStaggeredView)
            {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            } else {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        }
        else {
            if (HundredIn1Application.api17AndlLower) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            } else {
                if (!HundredIn1Application.isMobile && Utility.isPremium()) {
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    mStaggeredView = false;
                } else {
                    if (mStaggeredView) {
                        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(mIsTablet ? 4 : 2, StaggeredGridLayoutManager.VERTICAL);
                        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
                    } else {
                        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    }
                }
            }
        }


        // The new adapter reuses the existing list object, so switching layouts keeps the loaded
        // results without a new fetch.
        List<ParseSearchResult> list;
        if(mAdapter == null)
        {
            list = new ArrayList<>();
        }
        else
        {
            list = mAdapter.getSearchResuts();
        }
        // The adapter is rebuilt rather than updated because it receives mStaggeredView only when
        // it is constructed.
        mAdapter  = new MyItemRecyclerViewAdapter(list, mListener,mStaggeredView, mCategoryID,mFavResult, this);
        mRecyclerView.setAdapter(mAdapter);
        RecyclerView.LayoutManager layout =  mRecyclerView.getLayoutManager();
        // Staggered grids get no gap handling and no item animator, so items do not move or
        // animate after the list is replaced or extended.
        if(layout instanceof  StaggeredGridLayoutManager)
        {
            ((StaggeredGridLayoutManager)layout).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            mRecyclerView.setItemAnimator(null);

        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onListFragmentInteraction(List<ImageResult> result, int position,
                                       int itemCount, Utility.searchResultType type, boolean mShowFavAction);

        void onOpenRateDialog();
    }

}
