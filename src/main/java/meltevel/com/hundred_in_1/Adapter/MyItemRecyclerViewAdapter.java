/*
 * Adapts a list of Parse-backed search results into a RecyclerView, either as a staggered grid or
 * as a single column, with an optional progress footer after the last result. getItemCount and
 * getItemViewType add and mark the footer slot, onCreateViewHolder inflates a layout for each slot
 * type, and onBindViewHolder loads each image through the Universal Image Loader and wires click,
 * long-click, favourite, comment and like handlers. Menu choices from the bottom sheet all go
 * through menuClickhandler. Every handler casts mListener to an Activity or Context, so the
 * listener passed in must be the hosting activity. The result list is held by reference and shared
 * with whoever supplied it.
 */
package meltevel.com.hundred_in_1.Adapter;

import meltevel.com.hundred_in_1.Activity.MainActivity;
import meltevel.com.hundred_in_1.Fragment.ItemFragment;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.MenuColorizer;
import meltevel.com.hundred_in_1.Utils.Utility;
import meltevel.com.hundred_in_1.customviews.DynamicHeightImageView;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ImageResult} and makes a call to the
 * specified {@link ItemFragment.OnListFragmentInteractionListener}.
 */
public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * View type codes: LOAD_VIEW marks the footer slot at index mValues.size(), and NORMAL_VIEW
     * marks every result row; the create and bind methods branch on them.
     */
    private int LOAD_VIEW = 1;
    private int NORMAL_VIEW = 2;

    /**
     * Position of the most recently bound row; starting at -1 makes the first bind (position 0)
     * count as moving downward when choosing the entry animation.
     */
    private int lastPosition = -1;
    /**
     * The caller's list itself, not a copy; both getters hand it out, and a successful delete
     * removes items from it.
     */
    private final List<ParseSearchResult> mValues;
    private final ItemFragment.OnListFragmentInteractionListener mListener;
    /**
     * Chooses the grid layout and the thumbnail-only loading path in onBindViewHolder.
     */
    private final boolean mStaggeredView;
    /**
     * Decides whether clicks report FAVOURITE_RESULT or ALL_RESULTS_TYPE to the listener;
     * mCategoryID is passed through to it unchanged.
     */
    private final boolean mFavResult;
    private final int mCategoryID;
    /**
     * Assigned in onCreateViewHolder, so it stays null until the first holder has been created;
     * the theme lookup and the report toasts read it.
     */
    private Context context;
    /**
     * When true, one extra footer slot is counted after the results.
     */
    private boolean showLoadMore;
    /**
     * Holds the parent fragment without keeping it reachable, so the adapter does not keep a
     * destroyed fragment in memory.
     */
    private final WeakReference<ItemFragment> mParentFragment;
    private RecyclerView mRecyclerView;

    /**
     * Returns the live list, so changes made by callers show up in the adapter after they notify
     * it.
     */
    public List<ParseSearchResult> getmValues() {
        return mValues;
    }


    public boolean isShowLoadMore() {
        return showLoadMore;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Keeps the RecyclerView this adapter is attached to.
        mRecyclerView = recyclerView;
    }

    /**
     * Only the flag changes here and no notify call is made, so the footer appears or disappears
     * once the caller notifies the adapter.
     */
    public void setShowLoadMore(boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
    }

    /**
     * items is stored as given and later mutated by deletes; listener must be an Activity (and an
     * AppCompatActivity for comments), because the handlers cast it.
     */
    public MyItemRecyclerViewAdapter(List<ParseSearchResult> items, ItemFragment.OnListFragmentInteractionListener listener,
                                     boolean staggeredView, int categoryID, boolean isFavSearchResult, ItemFragment parentFragment) {
        mValues = items;
        mListener = listener;
        mStaggeredView = staggeredView;
        mFavResult = isFavSearchResult;
        mCategoryID = categoryID;
        mParentFragment = new WeakReference<>(parentFragment);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Captures the context here because bind-time handlers and menuClickhandler need a Context
        // and the constructor receives none.
        context = parent.getContext();
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The footer uses the progress layout; result rows use the grid or list layout, depending
        // on mStaggeredView.
        if (viewType == LOAD_VIEW) {
            view = inflater.inflate(R.layout.progresslayout, parent, false);
        } else {
            if (mStaggeredView) {
                view = inflater.inflate(R.layout.fragment_item_grid, parent, false);
            } else {
                view = inflater.inflate(R.layout.fragment_item, parent, false);
            }
        }


        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Footer holders carry no item; only result rows get data and listeners, and the else
        // branch at the end handles the footer.
        if (holder.getItemViewType() == NORMAL_VIEW) {
            holder.mItem = mValues.get(position);

            // Height-to-width ratio applied to the DynamicHeightImageView before its image
            // arrives, so the row already has its final height while loading.
            final float ratio = holder.mItem.getHeightToWidthRatio();

            final ImageLoader imageLoader = ImageLoader.getInstance();
            // Caches in memory and on disk, and resetViewBeforeLoading clears a recycled ImageView
            // so it does not briefly show the previous row's picture.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .build();

            holder.mImageTitle.setText(holder.mItem.getUserName());
            // Formats the count with Locale.US so the digits stay ASCII whatever the device locale
            // is.
            holder.mLikeCount.setText(String.format(Locale.US, "%d", holder.mItem.getLikeCount()));
            ParseUser user = ParseUser.getCurrentUser();

            // Filled pink heart if the current user's FavResultIDs array holds this object id;
            // otherwise an outlined white heart at alpha 204. With no logged-in user, the outline
            // is shown.
            if (user != null && Utility.contain(holder.mItem.getObjectId(), user.getJSONArray("FavResultIDs"))) {
                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_black_24dp);
                holder.mfavImageIcon.setColorFilter(Color.argb(255, 233, 30, 99));

            } else {
                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_border_black_24dp);
                holder.mfavImageIcon.setColorFilter(Color.argb(204, 255, 255, 255));
            }

            // Grid mode shows the loading placeholder and keeps the main image INVISIBLE rather
            // than GONE, so it still takes its ratio-based space in the grid.
            if (mStaggeredView) {
                holder.mThumbParentView.setVisibility(View.VISIBLE);
                holder.mMainImageParent.setVisibility(View.INVISIBLE);
                holder.mLoadingMsg.setText("Loading...");
                holder.mMainImageView.setHeightRatio(ratio);


                // In grid mode only the thumbnail URL is loaded, and it goes straight into the
                // main image view.
                String imageURl = holder.mItem.getThumbNailImageUrl();
                /***
                 * loading optimised image for smooth experience
                 */

                imageLoader.displayImage(imageURl, holder.mMainImageView, options, new SimpleImageLoadingListener() {
                    // Nothing happens on failure, so the grid cell keeps showing its loading
                    // placeholder.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.mThumbParentView.setVisibility(View.GONE);
                        holder.mMainImageParent.setVisibility(View.VISIBLE);

                    }

                });

            } else {
                // List mode hides the main image entirely and shows a smaller thumbnail first,
                // then replaces it with higher-resolution images.
                holder.mThumbParentView.setVisibility(View.VISIBLE);
                holder.mMainImageParent.setVisibility(View.GONE);
                holder.mMainImageView.setHeightRatio(ratio);
                // While the thumbnail loads the message names the first stage; once the thumbnail
                // stage ends it switches to the high-resolution message.
                holder.mLoadingMsg.setText(R.string.loading_more_images);

                /***
                 * loading the thumbnail first and then replacing it with the full image
                 */

                imageLoader.displayImage(holder.mItem.getThumbNailImageUrl(), holder.mThumbImageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // A failed thumbnail is treated as a completed one with a null bitmap, so
                        // the full-size image is still requested.
                        onLoadingComplete(imageUri, view, null);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.mLoadingMsg.setText(R.string.loading_highres_image);
                        // Second stage: load the full image URL into the main view; the
                        // placeholder hides only after a main image has loaded.
                        imageLoader.displayImage(holder.mItem.getImageUrl(), holder.mMainImageView, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                // Unless the app is flagged as on a mobile connection, the failure
                                // is counted on the Parse object and saved in the background.
                                if(!HundredIn1Application.isMobile) {
                                    holder.mItem.incrementErrorCount();
                                    holder.mItem.saveInBackground();
                                }
                                // Third stage: fall back to the large image URL. If this also
                                // fails, no listener handles it and the placeholder stays up.
                                imageLoader.displayImage(holder.mItem.getLargeImageUrl(), holder.mMainImageView, options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                        holder.mThumbParentView.setVisibility(View.GONE);
                                        holder.mMainImageParent.setVisibility(View.VISIBLE);

                                    }
                                });

                                // Logs only the failure category name, such as a network or
                                // decoding error type.
                                Log.i("image Error", failReason.getType().name());
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                holder.mThumbParentView.setVisibility(View.GONE);
                                holder.mMainImageParent.setVisibility(View.VISIBLE);

                            }
                        });


                    }

                });


            }

            // Gallery mode is read only when the listener is a MainActivity, taking the flag from
            // the holder-creation context, which is then assumed to be that activity.
            boolean isOpenAsGallery = false;
            if (mListener instanceof MainActivity) {
                isOpenAsGallery = (((MainActivity) context).sIsOpenAsGallery);
            }

            // Normal mode attaches view and menu actions; gallery mode (else branch) replaces them
            // with a single tap-to-download action.
            if (!isOpenAsGallery) {
                holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Builds a bottom sheet titled with the uploader's name, filled from the
                        // image_long_click menu resource.
                        BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mListener).title("By: " + holder.mItem.getUserName()).sheet(R.menu.image_long_click);
                        Field f = null;
                        try {
                            // the builder keeps its menu private, read it reflectively to tint the items
                            f = BottomSheet.Builder.class.getDeclaredField("menu");
                            f.setAccessible(true);
                            Menu menu = (Menu) f.get(builder);

                            // Theme preference defaults to 2; values 1 to 4 pick the accent colour
                            // for the menu icons, and any other value leaves the menu untinted.
                            int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);

                            switch (sTheme) {
                                case 1:
                                    MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.colorAccent1), Color.WHITE, false);
                                    break;
                                case 2:
                                    MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.red_A400), Color.WHITE, false);
                                    break;
                                case 3:
                                    MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.teal_A700), Color.WHITE, false);
                                    break;
                                case 4:
                                    MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.amber_A700), Color.WHITE, false);
                                    break;
                                default:
                                    break;
                            }

                        } catch (NoSuchFieldException e) {
                            // If reflection fails, the trace is printed and the sheet is still
                            // shown, just without tinted icons.
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }

                        // Each item click passes the chosen menu item id together with the
                        // bind-time position to menuClickhandler.
                        builder.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                menuClickhandler(which, holder.mItem, position);
                            }
                        });


                        builder.show();


                        // Returning true consumes the long press, so the ordinary click listener
                        // does not also fire and open the viewer.
                        return true;
                    }
                });


                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // An interstitial is shown on each click only when timer-based
                            // interstitials are off; otherwise the timer presumably controls them
                            // elsewhere.
                            if (!Utility.enabledTimerBasedInterstitial()) {
                                Utility.showInterstitial((Activity) mListener, false);
                            }
                            // The listener gets a new ArrayList of the same result objects, so it
                            // can change that list without touching mValues.
                            ArrayList<ImageResult> results = new ArrayList<>();
                            results.addAll(mValues);
                            mListener.onListFragmentInteraction(results, position, mCategoryID, mFavResult ?  Utility.searchResultType.FAVOURITE_RESULT :  Utility.searchResultType.ALL_RESULTS_TYPE, false);
                            // The view count is incremented locally and saved in the background; a
                            // save error is only logged.
                            holder.mItem.incrementViewCount();
                            holder.mItem.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        Log.i("test inclrement", e.getMessage());
                                    }
                                }
                            });

                        }


                    }
                });


                // The grid layout may lack this overflow button; when present it opens the same
                // tinted sheet as a long press.
                if (holder.threeDot != null) {
                    holder.threeDot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mListener).title("By: " + holder.mItem.getUserName()).sheet(R.menu.image_long_click);

                            Field f = null;
                            try {
                                // the builder keeps its menu private, read it reflectively to tint the items
                                f = BottomSheet.Builder.class.getDeclaredField("menu");
                                f.setAccessible(true);
                                Menu menu = (Menu) f.get(builder);

                                int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);
                                switch (sTheme) {
                                    case 1:
                                        MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.colorAccent1), Color.WHITE, false);
                                        break;
                                    case 2:
                                        MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.red_A400), Color.WHITE, false);
                                        break;
                                    case 3:
                                        MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.teal_A700), Color.WHITE, false);
                                        break;
                                    case 4:
                                        MenuColorizer.colorMenu((Activity) mListener, menu, ((Context) mListener).getResources().getColor(R.color.amber_A700), Color.WHITE, false);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            builder.listener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    menuClickhandler(which, holder.mItem, position);
                                }
                            });
                            builder.show();


                        }
                    });
                }

            } else {
                // Gallery mode hides the overflow button, and a tap starts the download flow
                // through the storage-permission helper.
                if (holder.threeDot != null) {
                    holder.threeDot.setVisibility(View.GONE);
                }
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Utility.doStorageActionWithPermission((Context) mListener, Constants.DOWNLOAD_IMAGE_REQUEST_CODE, holder.mItem);
                    }
                });
            }

            // The favourite toggle exists only in layouts that contain it; without a logged-in
            // user, a tap does nothing.
            if (holder.mFavImageParent != null) {
                holder.mFavImageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ParseUser user = ParseUser.getCurrentUser();
                        if (user != null) {
                            // Not yet a favourite: add the id uniquely to FavResultIDs, save the
                            // user in the background, and switch the icon to its filled pink state
                            // at once.
                            if (!Utility.contain(holder.mItem.getObjectId(), user.getJSONArray("FavResultIDs"))) {
                                user.addAllUnique("FavResultIDs", Arrays.asList(holder.mItem.getObjectId()));
                                user.saveInBackground();
                                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_black_24dp);
                                holder.mfavImageIcon.setColorFilter(Color.argb(255, 233, 30, 99));
                                Utility.applyCircularRevealAnimation(holder.mfavImageIcon, false);
                            } else {

                                // Already a favourite: remove every occurrence of the id, save,
                                // and restore the outlined white icon.
                                user.removeAll("FavResultIDs", Arrays.asList(holder.mItem.getObjectId()));
                                user.saveInBackground();
                                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_border_black_24dp);
                                holder.mfavImageIcon.setColorFilter(Color.argb(204, 255, 255, 255));
                                Utility.applyCircularRevealAnimation(holder.mfavImageIcon, false);

                            }
                        }

                    }
                });
            }


            if (holder.mCommentmageParent != null) {
                holder.mCommentmageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opens the comment screen for this result; the cast requires the listener
                        // to be an AppCompatActivity.
                        Utility.openCommentFragment((AppCompatActivity) mListener, holder.mItem);

                    }
                });
            }

            if (holder.mLikeImageParent != null) {
                holder.mLikeImageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap adds one like, updates the label right away, and saves with
                        // saveEventually, which queues the save until the network is reachable.
                        holder.mItem.incrementLikeCount();
                        holder.mLikeCount.setText(String.format(Locale.US, "%d", holder.mItem.getLikeCount()));
                        holder.mItem.saveEventually();

                    }
                });
            }

            // Rows bound after a higher position slide up from the bottom, and others slide down
            // from the top. Example: binding 5 after 4 gives up_from_bottom; binding 2 after 5
            // gives down_from_top.
            Animation animation = AnimationUtils.loadAnimation((Context) mListener, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
            lastPosition = position;
        } else {
            //if it is staggered layout then make the footer span the entire width
            if (mStaggeredView) {
                // In the staggered grid the footer is set to full span, so it stretches across all
                // columns instead of sitting in one.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
        }
    }

    /**
     * Handles a bottom-sheet choice: which is the selected menu item's resource id, item and
     * position are the row's bound result and index, and unknown ids fall through and do nothing.
     */
    private void menuClickhandler(int which, ParseSearchResult item, int position) {

        switch (which) {

            case R.id.download:
                // Download, share and set-as-wallpaper all call the same permission helper and
                // differ only in the request code, which picks the storage action.
                Utility.doStorageActionWithPermission((Context) mListener, Constants.DOWNLOAD_IMAGE_REQUEST_CODE, item);
                break;
            case R.id.view:
                // Same flow as a plain row tap, apart from the interstitial: pass a copied list to
                // the listener, then count and save one view.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    ArrayList<ImageResult> results = new ArrayList<>();
                    results.addAll(mValues);
                    mListener.onListFragmentInteraction(results, position, mCategoryID, mFavResult ? Utility.searchResultType.FAVOURITE_RESULT : Utility.searchResultType.ALL_RESULTS_TYPE, false);
                    item.incrementViewCount();
                    item.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                Log.i("test inclrement", e.getMessage());

                            }
                        }
                    });

                }
                break;

            case R.id.comment_image:
                Utility.openCommentFragment((AppCompatActivity) mListener, item);
                break;


            case R.id.share:
                Utility.doStorageActionWithPermission((Context) mListener, Constants.SHARE_IMAGE_REQUEST_CODE, item);
                break;
            case R.id.set_as_wallpaper:
                Utility.doStorageActionWithPermission((Context) mListener, Constants.DOWNLOAD_WALLPAPER_REQUEST_CODE, item);
                break;
            case R.id.report_image:
                // Reports an image only once per user: the id is checked against
                // reportedResultIDs, then the report count and the user's list are both saved with
                // saveEventually.
                ParseUser user = ParseUser.getCurrentUser();
                if (!Utility.contain(item.getObjectId(), user.getJSONArray("reportedResultIDs"))) {
                    item.incrementReportCount();
                    item.saveEventually();
                    user.addUnique("reportedResultIDs", item.getObjectId());
                    user.saveEventually();
                    Toast.makeText(context, "Image Reported", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, "Already reported this image", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.delete:

                // The item leaves the list only after the server delete succeeds, and the list is
                // refreshed only if it still contained the item.
                item.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null && mValues.remove(item)) {
                            notifyDataSetChanged();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {

        // Example: 10 results with showLoadMore true give 11 slots, index 10 being the footer;
        // with it false, 10 slots.
        return showLoadMore ? mValues.size() + 1 : mValues.size();
    }

    /**
     * Returns the same live list as getmValues.
     */
    public List<ParseSearchResult> getSearchResuts() {
        return mValues;
    }

    @Override
    public int getItemViewType(int position) {

        // Only the index just past the last result is the footer; this matches getItemCount only
        // while showLoadMore is true.
        if (position == mValues.size()) {
            return LOAD_VIEW;
        } else {
            return NORMAL_VIEW;
        }
    }

    /**
     * Holds every view either layout may contain; views missing from the inflated layout are null,
     * so bind code checks the optional ones before use.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final DynamicHeightImageView mMainImageView;
        public final ImageView mThumbImageView;
        public final View mThumbParentView;

        public final TextView mImageTitle;
        public final TextView mImageWebsiteUrl;
        public final View mMainImageParent;

        public final View mFavImageParent;
        public final ImageView mfavImageIcon;

        private final View mCommentmageParent;
        private final ImageView mCommentImageIcon;
        private final View mLikeImageParent;
        private final ImageView mLikeImageIcon;
        private final TextView mLikeCount;
        public Button mLoadMoreButton;
        public TextView mLoadingText12;
        public ProgressBar mLodingPbar;


        private int mShortAnimationDuration;
        public ParseSearchResult mItem;
        public final TextView mLoadingMsg;

        public View threeDot;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // For the footer layout most of these lookups find nothing, which is fine because
            // footer holders are never given an item.
            mMainImageView = (DynamicHeightImageView) view.findViewById(R.id.main_imageView);
            mThumbImageView = (ImageView) view.findViewById(R.id.thumb_imageView);
            mThumbParentView = view.findViewById(R.id.thumb_parent);
            mImageTitle = (TextView) view.findViewById(R.id.title);
            mImageWebsiteUrl = (TextView) view.findViewById(R.id.websiteUrl);
            mMainImageParent = view.findViewById(R.id.main_imageParent);

            mFavImageParent = view.findViewById(R.id.fav_icon_parent);
            mCommentmageParent = view.findViewById(R.id.comment_icon_parent);
            mfavImageIcon = (ImageView) view.findViewById(R.id.fav_icon);
            mCommentImageIcon = (ImageView) view.findViewById(R.id.comment_icon);

            mShortAnimationDuration = 200;
            mLoadingMsg = (TextView) view.findViewById(R.id.loading_msg);
            threeDot = view.findViewById(R.id.context_btn_parent);

            mLikeImageParent = view.findViewById(R.id.like_icon_parent);
            mLikeImageIcon = (ImageView) view.findViewById(R.id.like_icon);
            mLikeCount = (TextView) view.findViewById(R.id.like_count);

            // These three views are looked up for the footer layout, but the bind code here never
            // sets them.
            mLoadMoreButton = (Button) view.findViewById(R.id.load_more);
            mLoadingText12 = (TextView) view.findViewById(R.id.loading_text_12);
            mLodingPbar = (ProgressBar) view.findViewById(R.id.bar);


        }

        @Override
        public String toString() {
            // Delegates to the default ViewHolder description with no extra fields.
            return super.toString();
        }

    }


    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops any entry animation still running when the row scrolls off screen, so a recycled
        // view does not carry it over.
        holder.mView.clearAnimation();
    }
}
