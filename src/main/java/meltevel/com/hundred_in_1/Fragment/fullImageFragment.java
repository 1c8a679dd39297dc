/*
 * Shows a swipeable full-screen pager of images and loads further Parse results in pages of 20
 * when the user moves past the last one. onCreate restores the position, category, result type and
 * own-uploads flag stored by newInstance. onCreateView fills the adapter from a copy of
 * MainActivity.sContextItems and wires the pager, the move buttons and the tap-bar actions.
 * fetchMoreImages queries either the user's uploaded images or search results, from the server or
 * the local datastore, and hands the rows to afterDone, which merges them into the adapter and
 * re-pins them locally. The fetchingMoreImages flag is set before each triggered load and cleared
 * in afterDone, so a second load is not started while one is pending.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Adapter.FullImageFragmentAdapter;
import meltevel.com.hundred_in_1.CustomView.CustomViewPager;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.Category;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ImageToApprove;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.AdManager;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.michaldrabik.tapbarmenulib.TapBarMenu;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class fullImageFragment extends Basefragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate. The result type is stored as a
     * string and restored with valueOf, so the stored text must equal a constant's name.
     */
    private static final String ARG_CURRENT_ITEM_POS = "currentItemPos";
    private static final String ARG_CATEGORY_ID = "currentCategoryID";
    private static final String ARG_FAV_RESULT = "favResult";
    private static final String ARG_IS_MY_IMAGE = "ismyimage";
    /**
     * Keeps this default only when the fragment has no arguments; otherwise onCreate overwrites it
     * with the tapped item's position.
     */
    private int mCurrentItemPos = 1;
    private int mCategoryID;
    /**
     * Picks the action bar title in onResume and the sort order and filters in fetchMoreImages.
     */
    private Utility.searchResultType mRsultType;
    /**
     * Set only when the host activity implements the listener interface. It is also cast to
     * Context for snackbars and connectivity checks, and it is null after onDetach, which makes
     * afterDone drop late results.
     */
    private ItemFragment.OnListFragmentInteractionListener mListener;
    private CustomViewPager mPagerView;
    private FullImageFragmentAdapter mFullImageFragmentAdapter;
    /**
     * Made visible when a fetch starts and hidden again in afterDone, covering the pager while a
     * query runs.
     */
    private View mOverlayLayout ;

    /**
     * True only while the user is dragging the pager, so programmatic page changes cannot trigger
     * a load.
     */
    private boolean scrollStarted = false;
    /**
     * Guards the page listener and the right button from starting a second load; afterDone resets
     * it whether the query succeeded or failed.
     */
    private boolean fetchingMoreImages = false ;
     /**
      * When true, fetchMoreImages queries ImageToApprove rows uploaded by the current user instead
      * of search results.
      */
     private boolean mIsMyImage  = false;

    public fullImageFragment() {
    }

    /**
     * Packs the arguments into a Bundle so they survive the fragment being recreated by the
     * system.
     */
    public static fullImageFragment newInstance(int position,int categoryID,Utility.searchResultType resultType,boolean isMyImage) {
        fullImageFragment fragment = new fullImageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURRENT_ITEM_POS, position);
        args.putInt(ARG_CATEGORY_ID , categoryID);
        args.putString(ARG_FAV_RESULT, resultType.toString());
        args.putBoolean(ARG_IS_MY_IMAGE , isMyImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCurrentItemPos = getArguments().getInt(ARG_CURRENT_ITEM_POS);
            mCategoryID = getArguments().getInt(ARG_CATEGORY_ID);
            // valueOf throws if the stored string does not match a constant of searchResultType.
            mRsultType = Utility.searchResultType.valueOf(getArguments().getString(ARG_FAV_RESULT));
            mIsMyImage = getArguments().getBoolean(ARG_IS_MY_IMAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.full_image_fragment_banner, container, false);
        final Context context = view.getContext();
        mPagerView = (CustomViewPager) view.findViewById(R.id.pager);
        List<ImageResult> localImageResult;
        // The adapter gets its own list copy, so clearing the static field in onDetach does not
        // empty a pager that is still showing.
        if(MainActivity.sContextItems == null){
            localImageResult = new ArrayList<>();
        }
        else {
            localImageResult = new ArrayList<>(MainActivity.sContextItems);
        }

        mFullImageFragmentAdapter = new FullImageFragmentAdapter(context,localImageResult,mCurrentItemPos,mIsMyImage);
        // The adapter only holds a weak reference to the pager, so it does not keep the view alive
        // after the fragment's view is gone.
        mFullImageFragmentAdapter.mViewPager = new WeakReference<>(mPagerView);
          mOverlayLayout = view.findViewById(R.id.overlay);

        mPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A load starts when the user drags while resting on the last page: positionOffset
                // is 0 and the current item equals size minus 1, for example item 19 of 20 loaded
                // items.
                if(scrollStarted && !fetchingMoreImages){
                    if(positionOffset == 0 && mPagerView.getCurrentItem() == mFullImageFragmentAdapter.getmResources().size() - 1){
                        if(mListener != null){
                            fetchingMoreImages = true ;
                            // The connectivity result decides whether the query goes to the server
                            // or to the local datastore.
                            fetchMoreImages(true,false,Utility.isConnectedToInternet((Context) mListener));
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Every selected page counts toward the swipe-based interstitial gap.
                swipeAds();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any state other than dragging, such as settling or idle, clears the flag.
                if(state == ViewPager.SCROLL_STATE_DRAGGING){
                    scrollStarted = true ;
                }
                else {
                    scrollStarted = false;
                }
            }
        });
        mPagerView.setAdapter(mFullImageFragmentAdapter);
        // Called after setAdapter so the requested position exists in the adapter.
        mPagerView.setCurrentItem(mCurrentItemPos,true);

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.move_left:{
                        int pos = mPagerView.getCurrentItem();
                        // Position 0 has nothing to the left, so a snackbar is shown instead of
                        // moving.
                        if(pos > 0){
                            swipeAds();
                            mPagerView.setCurrentItem(pos - 1,true);
                        }
                        else {
                            Utility.showSnackbarOnMainActivity(R.string.you_already_on_first_item,(Context) mListener);
                        }
                        break;
                    }
                    case R.id.move_right:{
                        int pos = mPagerView.getCurrentItem();
                        // On the last page the right button loads the next batch instead of
                        // moving; afterDone then advances one page.
                        if(pos != mFullImageFragmentAdapter.getCount() - 1){
                            mPagerView.setCurrentItem(pos + 1,true);
                            swipeAds();
                        }
                        else if(!fetchingMoreImages){
                            fetchingMoreImages = true ;
                            fetchMoreImages(true,false,Utility.isConnectedToInternet((Context) mListener));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        final View leftButton = view.findViewById(R.id.move_left);
        leftButton.setOnClickListener(listener);
        final View rightButton = view.findViewById(R.id.move_right);
        rightButton.setOnClickListener(listener);

        final TapBarMenu tapBarMenu = (TapBarMenu) view.findViewById(R.id.tapBarMenu);
        tapBarMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch zones apply only while the menu is closed, so an open menu's own item
                // buttons get the touches.
                if(!tapBarMenu.isOpened()){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        float x = event.getX();
                        float y = event.getY();

                        float moveButtDIP = 56;
                        // Converts the 56dp centre button width to pixels for the current screen
                        // density.
                        float moveButtonPxl = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , moveButtDIP , getResources().getDisplayMetrics());

                        // Uses the layout params width, so the zone math is only meaningful when
                        // that width is a pixel value.
                        int layWidth= tapBarMenu.getLayoutParams().width;

                        // touches left or right of the centre button act as the move buttons
                        if(x <= (layWidth / 2 - (moveButtonPxl / 2.0f + 10.0f))){
                            listener.onClick(leftButton);
                        }
                        else if(x >= (layWidth / 2 + (moveButtonPxl / 2.0f + 10.0f))){
                            listener.onClick(rightButton);
                        }
                    }
                }

                // Returning false does not consume the event, so the TapBarMenu still gets its
                // click and tapBarListener runs.
                return false;
            }
        });

        final View.OnClickListener tapBarListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int viewID = v.getId();
                switch (viewID){
                    case R.id.item_share:{
                        int currentPos = mPagerView.getCurrentItem();
                        // An empty resource list makes get throw; the catch swallows it, so the
                        // tap then does nothing.
                        try {
                            ParseObject imageResult = mFullImageFragmentAdapter.getmResources().get(currentPos);
                            // The permission helper receives a request code so the host can finish
                            // the share after a storage permission prompt.
                            Utility.doStorageActionWithPermission((Context) mListener, Constants.SHARE_IMAGE_REQUEST_CODE,imageResult);
                        }
                        catch (Exception e){

                        }
                        break;
                    }
                    case R.id.item_set_wallpaper:{
                        int currentPos = mPagerView.getCurrentItem();
                        try {
                            ParseObject imageResult = mFullImageFragmentAdapter.getmResources().get(currentPos);
                            Utility.doStorageActionWithPermission((Context) mListener,Constants.DOWNLOAD_WALLPAPER_REQUEST_CODE,imageResult);
                        }
                        catch (Exception e){

                        }
                        break;
                    }
                    case R.id.item_open_website:{
                        // This entry reports the current image rather than opening anything.
                        int currentPos = mPagerView.getCurrentItem();
                        try {
                            final ImageResult imageResult = mFullImageFragmentAdapter.getmResources().get(currentPos);
                            ParseUser user = ParseUser.getCurrentUser();
                            // The report goes ahead only when Utility.contain returns false for
                            // this objectId and the user's reportedResultIDs array.
                            if(!Utility.contain(imageResult.getObjectId(), user.getJSONArray("reportedResultIDs"))){
                                imageResult.incrementReportCount();
                                // saveEventually queues the increment and sends it when a
                                // connection is available.
                                imageResult.saveEventually();
                                // addUnique keeps the id from appearing twice in the user's
                                // reported list.
                                user.addUnique("reportedResultIDs", imageResult.getObjectId());
                                user.saveEventually();
                                Toast.makeText(context,"Image Reported",Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(context,"Already reported this image",Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e){
                            Log.e("errerous","here i am");
                        }
                        break;
                    }
                    case R.id.item_download:{
                        int currentPos = mPagerView.getCurrentItem();
                        try {
                            ParseObject imageResult = mFullImageFragmentAdapter.getmResources().get(currentPos);
                            Utility.doStorageActionWithPermission((Context) mListener,Constants.DOWNLOAD_IMAGE_REQUEST_CODE,imageResult);
                        }
                        catch (Exception e){

                        }
                        break;
                    }
                    case R.id.tapBarMenu:{
                        // A tap on the bar itself opens or closes the menu.
                        tapBarMenu.toggle();
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        };
        tapBarMenu.setOnClickListener(tapBarListener);
        View shareButt = view.findViewById(R.id.item_share);
        shareButt.setOnClickListener(tapBarListener);
        View downloadButt = view.findViewById(R.id.item_download);
        downloadButt.setOnClickListener(tapBarListener);
        View setWallButt = view.findViewById(R.id.item_set_wallpaper);
        setWallButt.setOnClickListener(tapBarListener);
        View openWebButt = view.findViewById(R.id.item_open_website);
        openWebButt.setOnClickListener(tapBarListener);

        return view ;
    }

    /**
     * Counts swipes in the shared static AdManager.swipeCount only when timer-based interstitials
     * are off. The counter resets once it passes slideAdGap; for example, with a gap of 3, an
     * interstitial appears on the fourth swipe.
     */
    private void swipeAds(){
        if(!HundredIn1Application.getAdControl().isTimerBasedInterstialAdsEnabled()) {
            AdManager.swipeCount++;
            if (AdManager.swipeCount > HundredIn1Application.getAdControl().slideAdGap) {
                AdManager.swipeCount = 0;
                Utility.showInterstitial(getActivity(),false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface leave mListener null, which disables loading
        // more results and makes afterDone discard fetched rows.
        if (context instanceof ItemFragment.OnListFragmentInteractionListener) {
            mListener = (ItemFragment.OnListFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the shared static list on detach, so a later pager without a newly set list
        // starts out empty.
        MainActivity.sContextItems = null ;
        mListener = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null){
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null){
                // Favourites get a fixed title; otherwise the category name is used, falling back
                // to a generic results title.
                if(mRsultType == Utility.searchResultType.FAVOURITE_RESULT){
                    actionBar.setTitle(R.string.favourite);
                }
                else {
                    // The analytics event is sent only when the category id is found in the map.
                    Category category = Utility.getCategoryMap(activity).get(mCategoryID);
                    if(category != null){
                        actionBar.setTitle(category.getCategoryName());
                        HundredIn1Application application = (HundredIn1Application) HundredIn1Application.getContext();
                        Tracker mTracker = application.getTracker();
                        mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(String.format("Open Fragment : %s" , fullImageFragment.class.getName()))
                        .setAction(String.format("category : %s" , category.getCategoryName()))
                        .build());
                    }
                    else {
                        actionBar.setTitle(R.string.imagesResult);
                    }
                }
            }
        }
    }

    /**
     * isLoadMore appends the next page after the loaded items and otherwise replaces the list;
     * isConnected chooses server or local datastore; isRefresh is only passed on to afterDone.
     */
    public void fetchMoreImages(final boolean isLoadMore , final boolean isRefresh , final boolean isConnected){
        mOverlayLayout.setVisibility(View.VISIBLE);
        if(mIsMyImage){
            ParseUser parseUser= ParseUser.getCurrentUser();
            ParseQuery<ImageToApprove> query = ParseQuery.getQuery(ImageToApprove.class);
            // Newest uploads first, limited to rows whose UserUploaded field points at the current
            // user.
            query.addDescendingOrder("createdAt");
            query.whereEqualTo("UserUploaded" , parseUser);
            query.setLimit(20);
            if(!isConnected){
                query.fromLocalDatastore();
            }
            if(isLoadMore){
                // Skips as many rows as the adapter already holds; with 40 loaded, the query
                // returns rows 40 to 59.
                query.setSkip(mFullImageFragmentAdapter.getCount());
            }

            query.findInBackground(new FindCallback<ImageToApprove>() {
                @Override
                public void done(List<ImageToApprove> objects, ParseException e) {
                    List<ImageResult> imageResultList = new ArrayList<>();
                    if (objects != null) {
                        // ImageToApprove rows are added to an ImageResult list, so the adapter can
                        // show both kinds of result.
                        imageResultList.addAll(objects);
                    }
                    afterDone(e,imageResultList,isLoadMore,isConnected,isRefresh);
                }
            });
        }
        else {
            ParseQuery<ParseSearchResult> query = Utility.getSearchResultParseQuery(true);
            query.addAscendingOrder("pageNumber");
            query.addDescendingOrder("createdAt");
            if(mRsultType == Utility.searchResultType.LATEST || mRsultType == Utility.searchResultType.TRENDING){
                if(mRsultType == Utility.searchResultType.LATEST){
                    // orderByAscending replaces the earlier sort keys, so LATEST sorts by
                    // viewCounts ascending, then pageNumber and createdAt descending. TRENDING
                    // sorts by viewCounts descending, then pageNumber ascending.
                    query.orderByAscending("viewCounts");
                    query.addDescendingOrder("pageNumber");
                    query.addDescendingOrder("createdAt");
                }
                else{
                    query.orderByDescending("viewCounts");
                    query.addAscendingOrder("pageNumber");
                }
            }
            // A category id of 0 or less leaves the category filter off, so results come from all
            // categories.
            if(mCategoryID > 0) {
                query.whereEqualTo("CategoryID", mCategoryID);
            }
            ParseUser currentUser = ParseUser.getCurrentUser();
            // Favourites are limited to the ids in the user's FavResultIDs; if that array is
            // missing, no id filter is added.
            if(mRsultType == Utility.searchResultType.FAVOURITE_RESULT && currentUser != null){
                JSONArray favArray = currentUser.getJSONArray("FavResultIDs");
                if(favArray != null){
                    query.whereContainedIn("objectId" ,Utility.jArrayToList(favArray,null));
                }
            }
            query.setLimit(20);

            if(!isConnected) {
                query.fromLocalDatastore();
            }
            if(isLoadMore) {
                // Same skip rule as the uploads query: the offset is the number of items already
                // in the adapter.
                query.setSkip(mFullImageFragmentAdapter.getCount());
            }
            query.findInBackground(new FindCallback<ParseSearchResult>() {
                @Override
                public void done(List<ParseSearchResult> objects, ParseException e) {
                    List<ImageResult> imageResultList = new ArrayList<>();
                    if (objects != null) {
                        imageResultList.addAll(objects);
                    }
                    afterDone(e,imageResultList,isLoadMore,isConnected,isRefresh);
                }
            });
        }

    }
    public void afterDone(ParseException e, final List<ImageResult> objects, final boolean isLoadMore,final boolean isConnected, final boolean isRefresh){
        // The flag and overlay are reset before the listener check, so a later fetch can still
        // start even if the results are discarded.
        fetchingMoreImages = false;
        mOverlayLayout.setVisibility(View.GONE);
        if(mListener !=null) {
            if (e == null) {
                // A non-append load replaces the whole list and redraws the pager.
                if (!isLoadMore) {
                    mFullImageFragmentAdapter.getmResources().clear();
                    mFullImageFragmentAdapter.getmResources().addAll(objects);
                    mFullImageFragmentAdapter.notifyDataSetChanged();
                }
                if (isLoadMore) {
                    // Appends the new rows and moves one page forward from the position before the
                    // append. With no new rows, the pager stays on the last item and a
                    // no-more-results snackbar appears.
                    int currentItem = mPagerView.getCurrentItem();
                    mFullImageFragmentAdapter.getmResources().addAll(objects);
                    mFullImageFragmentAdapter.notifyDataSetChanged();
                    mPagerView.setCurrentItem(currentItem + 1 );
                    if(objects.size() == 0) {
                        Utility.showSnackbarOnMainActivity(R.string.no_more_result, (Context) mListener);
                    }
                }
                if (isConnected) {
                    // Fresh server rows are unpinned, then pinned again under allResultTag once
                    // that unpin succeeds, so offline queries see the latest copies.
                    ParseObject.unpinAllInBackground(objects);
                    ParseObject.unpinAllInBackground("allResultTag" , objects, new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseObject.pinAllInBackground("allResultTag", objects);
                            }
                        }
                    });

                }
            } else {
                e.printStackTrace();
                // Errors other than connection failure or timeout show a snackbar only for append
                // loads; initial loads fail silently.
                if (e.getCode() != ParseException.CONNECTION_FAILED && e.getCode() != ParseException.TIMEOUT) {
                    if (isLoadMore) {
                        Utility.showSnackbarOnMainActivity(R.string.error_occured, (Context) mListener);
                    }
                }
                else {
                    // connection failed or timed out: retry from the local datastore
                    fetchMoreImages(isLoadMore,isRefresh,false);
                }
            }
        }
    }


}
