/*
 * Shows the signed-in user's uploaded ImageToApprove records from Parse in a swipe-refreshable,
 * paged list, and shows a login prompt instead when there is no user or only an anonymous one.
 * onCreateView builds the view tree once and calls toggleContainers. For a real user,
 * toggleContainers calls toggleView to pick a layout manager and build a fresh adapter, then calls
 * fetchCategory for the first page. fetchCategory loads 20 rows at a time, newest first, then
 * replaces or appends the adapter's results, stops paging on a short page and re-pins the rows
 * locally under a tag. Otto bus events received while attached (a user or a new image) run
 * toggleContainers again, and mAttached gates all UI work done in async callbacks.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Activity.AddImage;
import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.AddedNewAdapter;
import meltevel.com.hundred_in_1.CustomView.CustomRecycleView;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ImageToApprove;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Crossfade_animate;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A fragment showing the images uploaded by the current user.
 * <p/>
 * Activities containing this fragment may implement the
 * {@link ItemFragment.OnListFragmentInteractionListener} interface.
 */
public class AddedImagesFragment extends Fragment {
    /**
     * Bundle keys; of these, the shown code reads only ARG_FAV_RESULT from the arguments and
     * ARG_CATEGORY from saved state.
     */
    private static final String ARG_LAST_ITEM_COUNT = "last_item_count";
    private static final String ARG_FAV_RESULT = "fav-result";
    private static final String ARG_LATEST_TAB = "latest_tab";
    private static final String ARG_FROM_LOCAL_DB = "from_local_DB";
    private static final String ARG_CATEGORY = "category";

    /**
     * Staggered-grid column count when the inflated layout contains the test_tablet view;
     * otherwise the grid uses 3 columns.
     */
    private static final int sTabletColumnCount = 6;
    /**
     * Stays -1 unless restored from saved state, and is handed to every adapter this fragment
     * builds.
     */
    private int mCategoryID = -1;
    private boolean mFavResult = false;
    private ItemFragment.OnListFragmentInteractionListener mListener;
    private CustomRecycleView mRecyclerView = null;
    private SwipeRefreshLayout mSwipreRefreshLayout = null;
    private View mProgressBar = null;
    private LinearLayout mErrorView = null;
    private Button mErrorViewRetryButton = null;
    private boolean mNoImageErrorView = false;
    private AddedNewAdapter mAdapter = null;
    private int mAnimationDuration = 300;
    private boolean mIsTablet = false;
    /**
     * Grid (true) or list (false) mode; read when toggleView picks a layout manager and passed to
     * each new adapter.
     */
    private boolean mStaggeredView;
    private boolean mRefreshing;
    /**
     * True between onAttach and onDetach; fetch callbacks skip all view work when false, so late
     * Parse replies after detach touch nothing.
     */
    private boolean mAttached;
    private CustomRecycleView.OnLastVisible mLoadMoreCallback;
    private FrameLayout dataContainer;
    private LinearLayout loginContainer;
    private Button bttnLogin;

    /**
     * Cached root view: onCreateView inflates and wires listeners only while this is null, so a
     * second call returns the same tree.
     */
    View view;
    Crossfade_animate animate = new Crossfade_animate();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AddedImagesFragment() {
    }

    /**
     * The stored preference sets the initial view mode, a saved state then overrides it, and the
     * arguments supply the favourites flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Indicate to system that the list fragment is participating in populating the options menu.
        // This fragment has menu items to show.
        mStaggeredView = Utility.getPreference(getContext()).getBoolean("staggeredViewTYpe", true);

        if (savedInstanceState != null) {
            mStaggeredView = savedInstanceState.getBoolean("staggeredViewTYpe", mStaggeredView);
            mCategoryID = savedInstanceState.getInt(ARG_CATEGORY);
        }
        if (getArguments() != null) {
            mFavResult = getArguments().getBoolean(ARG_FAV_RESULT);
        }
    }


    /**
     * Both layout choices store the mode, set the global isMobile flag and mark the view as
     * manually chosen before rebuilding the layout; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.list_view:
                mStaggeredView = false;
                Utility.setPreference(getActivity(), "staggeredViewTYpe", false);
                // With isMobile false, toggleView forces the list layout whenever the view is not
                // marked as manually set and the device is not in the api17AndlLower group.
                HundredIn1Application.isMobile = false;
                Utility.setPreference(getActivity(), "VIEW_MANUALLY_SET", true);
                toggleView();
                break;
            case R.id.grid_view:
                mStaggeredView = true;
                Utility.setPreference(getActivity(), "staggeredViewTYpe", true);
                HundredIn1Application.isMobile = true;
                Utility.setPreference(getActivity(), "VIEW_MANUALLY_SET", true);
                toggleView();

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_item_added, container, false);

            // Tablet detection depends only on whether the chosen layout resource variant contains
            // the test_tablet view.
            mIsTablet = view.findViewById(R.id.test_tablet) != null;

            Context context = view.getContext();
            mRecyclerView = (CustomRecycleView) view.findViewById(R.id.searchItem_rv);

            mSwipreRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
            // Hidden until the first successful fetch crossfades it in and fades out the progress
            // bar.
            mSwipreRefreshLayout.setVisibility(View.GONE);
            mProgressBar = view.findViewById(R.id.loading);
            dataContainer = (FrameLayout) view.findViewById(R.id.dataContainer);
            loginContainer = (LinearLayout) view.findViewById(R.id.loginLayout);
            bttnLogin = (Button) view.findViewById(R.id.loginbtn);
            bttnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginFragmentDialog loginDialog = new LoginFragmentDialog();
                    loginDialog.show(getActivity().getSupportFragmentManager(), "login");
                }
            });
            mErrorView = (LinearLayout) view.findViewById(R.id.error_view);
            mErrorViewRetryButton = (Button) view.findViewById(R.id.error_view_retry);
            // The retry button has two roles: after an empty result (mNoImageErrorView) it opens
            // the upload flow, otherwise it hides the error, shows progress and reloads the first
            // page.
            mErrorViewRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mNoImageErrorView) {
                        // Passing null makes handleImageUploadAction look up the activity's main
                        // layout to anchor its Snackbar.
                        handleImageUploadAction(null);
                        mNoImageErrorView = false;
                    } else {
                        mErrorView.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        fetchCategory(false, false, Utility.isConnectedToInternet(getActivity()), false);
                    }
                }
            });

            // Themes 1 to 4 pick the refresh spinner colours, with 2 as the default; any other
            // value leaves the widget's default colours.
            int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);
            switch (sTheme) {
                case 1:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.colorAccent1, R.color.blue_grey_800);
                    break;

                case 2:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.red_A400,
                            R.color.orange_300);
                    break;

                case 3:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.teal_A700, R.color.red_500);
                    break;

                case 4:
                    mSwipreRefreshLayout.setColorSchemeResources(R.color.amber_A700, R.color.teal_500);
                    break;

            }
            mSwipreRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clearing the reached-end flag lets paging resume after the refreshed first
                    // page arrives.
                    mRecyclerView.setReachedEnd(false);


                    fetchCategory(false, true,
                            Utility.isConnectedToInternet(getActivity()), false);
                }
            });

            // Load-more is posted to a Handler, so the fetch runs on a later pass of the current
            // thread's message loop rather than inside the scroll callback that triggered it.
            mLoadMoreCallback = new CustomRecycleView.OnLastVisible() {
                @Override
                public void loadMore() {
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {

                            fetchCategory(true, false,
                                    Utility.isConnectedToInternet(getActivity()), false);
                        }
                    };

                    handler.post(r);
                }
            };

            mRecyclerView.setCallbacks(mLoadMoreCallback);
            // This adapter is temporary when a user is signed in: toggleContainers calls
            // toggleView, which replaces it and carries over its list and load-more flag.
            mAdapter = new AddedNewAdapter(mListener, mStaggeredView, mCategoryID, mFavResult);

            mRecyclerView.setAdapter(mAdapter);
            toggleContainers();

        }
        return view;
    }

    /**
     * A posted ParseUser (for example after login) re-checks the containers; for a real user this
     * also reloads the first page.
     */
    @Subscribe
    public void getMessage(ParseUser user) {
        Log.e("error", "here is me");
        toggleContainers();
    }

    /**
     * The new object is inserted at position 0 right away; the fetch that toggleContainers starts
     * later clears the list and refills it from the server.
     */
    @Subscribe
    public void getMessage(ImageToApprove obj) {
        Log.e("error", "here is me");
        toggleContainers();

        if (mAdapter != null) {
            mAdapter.getmValues().add(0, obj);
            mAdapter.notifyItemInserted(0);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (Utility.isPremium()) {
            inflater.inflate(R.menu.fragment_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Registers on the bus for the getMessage subscribers; mListener stays null, and null goes to
     * the adapters, unless the host context implements the listener interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAttached = true;
        HundredIn1Application.getBus().register(this);
        if (context instanceof ItemFragment.OnListFragmentInteractionListener) {
            mListener = (ItemFragment.OnListFragmentInteractionListener) context;
        }


    }

    /**
     * Clearing mAttached makes any fetch still in flight drop its result without touching views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
        HundredIn1Application.getBus().unregister(this);
        mListener = null;
    }

    /**
     * Loads one page of the current user's images. isLoadMore appends, isRefresh stops the swipe
     * spinner, and isConnected chooses the network or the local datastore and controls end-of-list
     * marking and local pinning. For example, with 40 items shown, a load-more skips 40 and asks
     * for rows 41 to 60.
     */
    public void fetchCategory(final boolean isLoadMore,
                              final boolean isRefresh, final boolean isConnected, final boolean firstLoad) {

        // Used only as the key under which the last-updated time is stored.
        final String categoryName = "Image result";
        hideAllErrorView();
        final ParseQuery<ImageToApprove> query = ParseQuery.getQuery(ImageToApprove.class);

        query.setLimit(20);
        if (!isConnected) {
            query.fromLocalDatastore();
        }

        final ParseUser currentUser = ParseUser.getCurrentUser();

        if (isLoadMore) {
            query.setSkip(mAdapter.getSearchResuts().size());
        }


        query.addDescendingOrder("createdAt");
        // Matches rows whose UserUploaded pointer is the current user; toggleContainers calls this
        // only for a non-anonymous user.
        query.whereEqualTo("UserUploaded", currentUser);


        query.findInBackground(new FindCallback<ImageToApprove>() {
            @Override
            public void done(final List<ImageToApprove> list, ParseException e) {
                if (mAttached) {
                    if (e == null) {
                        if (isRefresh) {
                            mSwipreRefreshLayout
                                    .setRefreshing(false);
                        }


                        // A first-page or refresh load records the time and empties the list
                        // before the new rows are added, so the page replaces the old results.
                        if (!isLoadMore) {
                            Date currDate = new Date();
                            Utility.setLastUpdatedPreference(
                                    HundredIn1Application.getContext(),
                                    currDate.getTime(), categoryName);

                            mAdapter.getSearchResuts().clear();
                        }
                        // A short page ends paging: 13 rows is below 20, so the view is marked as
                        // at its end and the adapter stops offering more. Calls made with
                        // isConnected false never set this.
                        if (list.size() < 20 && list.size() >= 0 && isConnected) {
                            mRecyclerView.setReachedEnd(true);
                            mAdapter.setLoadMore(false);
                        } else {
                            mRecyclerView.setLastVisibleItem(0);
                        }


                        mRecyclerView.setLoadMore(false);

                        // Swaps the progress bar for the list with a 400 ms crossfade.
                        animate.crossfade(mProgressBar, mSwipreRefreshLayout, 400);

                        mAdapter.getSearchResuts().addAll(list);
                        mAdapter.notifyDataSetChanged();

                        // When online, the rows are unpinned from the default pin and from
                        // allResultTag. They are re-pinned under the tag only inside the unpin
                        // callback, and only if it succeeded, so the pin always runs after the
                        // unpin.
                        if (isConnected) {
                            ParseObject.unpinAllInBackground(list);
                            ParseObject.unpinAllInBackground("allResultTag", list,
                                    new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) {
                                                ParseObject
                                                        .pinAllInBackground(
                                                                "allResultTag",
                                                                list);
                                            }
                                        }
                                    });
                        }
                        // A pending menu refresh is done once here, after a successful load.
                        if (mRefreshing) {
                            mRefreshing = false;
                            getActivity().invalidateOptionsMenu();
                        }

                        // An empty list after the merge turns the error view into an upload
                        // prompt; mNoImageErrorView switches the retry button's action.
                        if (mAdapter.getSearchResuts().size() == 0) {
                            mErrorView.setVisibility(View.VISIBLE);
                            mNoImageErrorView = true;
                        }

                    } else {
                        e.printStackTrace();
                        // A connection failure or timeout repeats the request with isConnected
                        // false, which reads the local datastore and skips end-of-list marking
                        // and pinning.
                        if (e.getCode() == ParseException.CONNECTION_FAILED
                                || e.getCode() == ParseException.TIMEOUT) {
                            // Retry
                            fetchCategory(isLoadMore, isRefresh, false, false);
                        } else {
                            // Other errors hide the progress bar, show the error view only when
                            // nothing is listed, stop the refresh spinner and let load more ask again.
                            mProgressBar.setVisibility(View.GONE);
                            if (mAdapter.getSearchResuts().size() == 0) {
                                mErrorView.setVisibility(View.VISIBLE);
                            }
                            if (isRefresh) {
                                mSwipreRefreshLayout.setRefreshing(false);
                            }
                            mRecyclerView.setLoadMore(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the login prompt for a missing or anonymous user. Otherwise it shows the data,
     * rebuilds the layout and adapter, and starts a first-page fetch, so every call for a real
     * user reloads from the server.
     */
    private void toggleContainers() {
        if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            loginContainer.setVisibility(View.VISIBLE);
            dataContainer.setVisibility(View.GONE);
        } else {
            loginContainer.setVisibility(View.GONE);
            dataContainer.setVisibility(View.VISIBLE);
            toggleView();

            fetchCategory(false, false, Utility.isConnectedToInternet(getActivity()), true);
        }
    }


    /**
     * Checked in order: a manual choice uses mStaggeredView; otherwise api17AndlLower devices
     * always get the grid; otherwise isMobile false forces the list and records it in
     * mStaggeredView; otherwise mStaggeredView decides.
     */
    private void toggleView() {
        if (HundredIn1Application.sManuallySet) {
            if (mStaggeredView) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                        mIsTablet ? sTabletColumnCount : 3, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);


            } else {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            }
        } else {
            if (HundredIn1Application.api17AndlLower) {
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                        mIsTablet ? sTabletColumnCount : 3, StaggeredGridLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            } else if (!HundredIn1Application.isMobile) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                mStaggeredView = false;
            } else {
                if (mStaggeredView) {
                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                            mIsTablet ? sTabletColumnCount : 3, StaggeredGridLayoutManager.VERTICAL);
                    mRecyclerView.setLayoutManager(staggeredGridLayoutManager);


                } else {
                    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                }
            }
        }
        // The adapter gets its grid or list mode only when it is built, so a new one is created
        // here with the current results and load-more state carried over.
        List<ImageToApprove> list ;
        if(mAdapter == null) {
            list = new ArrayList<ImageToApprove>();
        }else{
            list = mAdapter.getSearchResuts();
        }
        boolean isLoadMore = mAdapter.isLoadMore();

        mAdapter = new AddedNewAdapter(mListener, mStaggeredView, mCategoryID, mFavResult);


        mAdapter.setmValues(list);
        mAdapter.setLoadMore(isLoadMore);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Only the error view is hidden; the progress bar and the list keep their current visibility.
     */
    private void hideAllErrorView() {

        mErrorView.setVisibility(View.GONE);

    }

    /**
     * Opens AddImage for a logged-in, non-anonymous user; otherwise it shows a "Please Login."
     * Snackbar whose LOGIN action opens the login dialog. A null parent falls back to
     * MainActivity's main_parent_layout, and if no anchor is found it returns without doing
     * anything.
     */
    public void handleImageUploadAction(View parent) {
        Activity parentActivity = getActivity();
        if (parentActivity != null) {
            if (parent == null) {
                if (parentActivity instanceof MainActivity) {
                    parent = ((MainActivity) parentActivity)
                            .findViewById(R.id.main_parent_layout);
                }
                if (parent == null) {
                    return;
                }
            }
            if (ParseUser.getCurrentUser() != null &&
                    (ParseUser.getCurrentUser() == null || !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))) {
                Intent intent = new Intent(getActivity(), AddImage.class);
                getActivity().startActivity(intent);
            } else {
                Snackbar.make(parent, "Please Login.", Snackbar.LENGTH_LONG)
                        .setAction("LOGIN", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LoginFragmentDialog loginDialog = new LoginFragmentDialog();
                                loginDialog.show(getActivity().getSupportFragmentManager(), "login");
                            }
                        })
                        .show();
            }
        }
    }
}
