/*
 * Shows a user's uploaded images (ImageToApprove) in a RecyclerView as a grid or a list, with one
 * extra progress row at the end while loadMore is true. Binding loads each picture through
 * Universal Image Loader behind a "loading" placeholder, marks rejected uploads, and wires
 * long-click, three-dot and favourite actions. The long-click and three-dot actions open a bottom
 * sheet tinted with the theme colour, and the chosen item is routed to menuClickhandler for share,
 * wallpaper, download, delete or view. The listener passed in must also be an Activity, because it
 * is cast to Activity and Context for menus, resources and animations.
 */
package meltevel.com.hundred_in_1.Adapter;

import meltevel.com.hundred_in_1.Fragment.ItemFragment;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ImageToApprove;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Constants;
import meltevel.com.hundred_in_1.Utils.MenuColorizer;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddedNewAdapter extends RecyclerView.Adapter<AddedNewAdapter.ViewHolder> {

    /**
     * Read at view creation to pick the grid layout, and at binding to pick the one-stage
     * thumbnail load instead of the two-stage large-image load.
     */
    private  boolean mStaggeredView;
    /**
     * Backing list; getItemCount, getItemViewType, the delete action and the view action all read
     * this same reference.
     */
    private  List<ImageToApprove> mValues;
    private final ItemFragment.OnListFragmentInteractionListener mListener;
    private Context context;
    /**
     * View type ids; LOAD_VIEW is returned only for the position just past the last item, so it
     * exists only while loadMore adds that extra row.
     */
    private int LOAD_VIEW = 1, NORMAL_VIEW = 2;
    /**
     * When true, getItemCount reports one row more than mValues holds, and that last row is the
     * progress layout.
     */
    private boolean loadMore;
    private final boolean mFavResult;
    /**
     * Forwarded unchanged to the listener when an image is opened from the menu.
     */
    private final int mCategoryID;
    /**
     * Position of the most recently bound row; starting at -1 makes the first bind (position 0)
     * use the up-from-bottom animation.
     */
    private int lastPosition = -1;

    /**
     * Starts with an empty list and loadMore true, so before any data arrives the adapter shows a
     * single progress row.
     */
    public AddedNewAdapter(ItemFragment.OnListFragmentInteractionListener listener, boolean staggeredView, int categoryID, boolean fav) {
        mValues = new ArrayList<>();
        mStaggeredView = staggeredView;
        mListener = listener;
        loadMore = true;
        mFavResult = fav;
        mCategoryID = categoryID;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it affect the adapter
     * directly.
     */
    public List<ImageToApprove> getmValues() {
        return mValues;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the RecyclerView to redraw.
     */
    public void setmValues(List<ImageToApprove> mValues) {
        this.mValues = mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Keeps the parent's context for reading the theme preference later, inside the click
        // handlers.
        context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // The progress row gets its own layout whatever the grid/list mode is; the other rows
        // follow mStaggeredView.
        if (viewType == LOAD_VIEW)
            view = inflater.inflate(R.layout.progresslayout, parent, false);
        else if (mStaggeredView)
            view = inflater.inflate(R.layout.fragment_item_grid, parent, false);
        else
            view = inflater.inflate(R.layout.fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The progress row carries no data, so it is left as inflated.
        if (holder.getItemViewType() == NORMAL_VIEW) {
            // Stored on the holder so the click closures below act on the item that is bound now.
            holder.mItem = mValues.get(position);
            final ImageLoader imageLoader = ImageLoader.getInstance();

            // Disk and memory caching avoid downloading again on scroll; resetViewBeforeLoading
            // clears a recycled view so it does not briefly show the previous row's picture.
            final DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .build();

            holder.mImageTitle.setText(holder.mItem.getCreatedDate());
            holder.mImageWebsiteUrl.setText("Uploaded On");

            // Both branches are needed because holders are recycled: an approval value of -1 shows
            // the rejected marker, and any other value must hide a marker left over from an
            // earlier row.
            if (holder.mItem.getApproved() == -1)
                holder.mRejcetedImageView.setVisibility(View.VISIBLE);
            else
                holder.mRejcetedImageView.setVisibility(View.GONE);

            ParseUser.getCurrentUser();

            holder.mfavImageIcon.setVisibility(View.GONE);

            // Grid mode loads only the thumbnail URL, straight into the main image view, and swaps
            // the placeholder for the image once it arrives. If the load fails, the placeholder
            // stays with "Loading...".
            if (mStaggeredView) {
                holder.mThumbParentView.setVisibility(View.VISIBLE);
                holder.mMainImageParent.setVisibility(View.GONE);
                holder.mLoadingMsg.setText("Loading...");
                String imageURl = holder.mItem.getThumbImageURL();

                imageLoader.displayImage(imageURl, holder.mMainImageView, options, new SimpleImageLoadingListener() {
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
                // List mode loads in two stages. The large URL first goes into the thumb view
                // behind the placeholder. After that, the same URL goes into the main view, and
                // the swap happens only when that second load completes.
                holder.mThumbParentView.setVisibility(View.VISIBLE);
                holder.mMainImageParent.setVisibility(View.GONE);
                holder.mLoadingMsg.setText(R.string.loading_more_images);

                imageLoader.displayImage(holder.mItem.getLargeImageURL(), holder.mThumbImageView, options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        holder.mLoadingMsg.setText(R.string.loading_highres_image);
                        imageLoader.displayImage(holder.mItem.getLargeImageURL(), holder.mMainImageView,
                                options, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        holder.mThumbParentView.setVisibility(View.GONE);
                                        holder.mMainImageParent.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        // On a second-stage failure the reason type is logged and
                                        // the placeholder stays visible, with the high-res loading
                                        // message.
                                        Log.i("image Error", failReason.getType().name());

                                    }
                                });
                    }
                });
            }

            // Returning true consumes the long press, so the empty click listener below does not
            // fire as well.
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Menu menu;
                    BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mListener)
                            .title("By: " + holder.mItem.getUserName())
                            .sheet(R.menu.image_long_click);
                    // If the private field is missing or not accessible, the exception is printed
                    // and the sheet is still shown, just without tinting.
                    try {
                        // The builder's menu is private; reach it to tint the items with the theme colour
                        Field field = BottomSheet.Builder.class.getDeclaredField("menu");
                        field.setAccessible(true);
                        menu = (Menu) field.get(builder);

                        // Theme 2 is the default when no preference is stored; values 1 to 4 pick
                        // an accent colour, and any other value leaves the menu untinted.
                        int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);
                        switch (sTheme) {
                            case 1:
                                MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.colorAccent1), Color.WHITE, false);
                                break;
                            case 2:
                                MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.red_A400), Color.WHITE, false);
                                break;
                            case 3:
                                MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.teal_A700), Color.WHITE, false);
                                break;
                            case 4:
                                MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.amber_A700), Color.WHITE, false);
                                break;
                            default:
                                break;
                        }
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }

                    // The click value is passed as the menu item id and matched against R.id
                    // constants in menuClickhandler.
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            menuClickhandler(which, holder.mItem, position);
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Only layouts that contain the context button get it, and it opens the same tinted
            // menu as a long press.
            if (holder.threeDot != null)
                holder.threeDot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Menu menu;
                        BottomSheet.Builder builder = new BottomSheet.Builder((Activity) mListener)
                                .title("By: " + holder.mItem.getUserName())
                                .sheet(R.menu.image_long_click);
                        try {
                            Field field = BottomSheet.Builder.class.getDeclaredField("menu");
                            field.setAccessible(true);
                            menu = (Menu) field.get(builder);

                            int sTheme = Utility.getPreference(context).getInt("PREFERENCE_THEME", 2);
                            switch (sTheme) {
                                case 1:
                                    MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.colorAccent1), Color.WHITE, false);
                                    break;
                                case 2:
                                    MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.red_A400), Color.WHITE, false);
                                    break;
                                case 3:
                                    MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.teal_A700), Color.WHITE, false);
                                    break;
                                case 4:
                                    MenuColorizer.colorMenu(((Activity) mListener), menu, ((Context) mListener).getResources().getColor(R.color.amber_A700), Color.WHITE, false);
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

            // Toggles this image's object id in the current user's FavResultIDs array.
            // addAllUnique prevents a duplicate id, and removeAll drops it. The user is saved in
            // the background while the icon changes at once, without waiting for the save; nothing
            // happens when no user is logged in.
            if (holder.mFavImageParent != null)
                holder.mFavImageParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        if (currentUser != null) {
                            if (!Utility.contain(holder.mItem.getObjectId(), currentUser.getJSONArray("FavResultIDs"))) {
                                currentUser.addAllUnique("FavResultIDs", Arrays.asList(holder.mItem.getObjectId()));
                                currentUser.saveInBackground();
                                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_black_24dp);
                                holder.mfavImageIcon.setColorFilter(Color.argb(255, 233, 30, 99));
                                Utility.applyCircularRevealAnimation(holder.mfavImageIcon, false);
                            } else {
                                currentUser.removeAll("FavResultIDs", Arrays.asList(holder.mItem.getObjectId()));
                                currentUser.saveInBackground();
                                holder.mfavImageIcon.setImageResource(R.mipmap.ic_favorite_border_black_24dp);
                                holder.mfavImageIcon.setColorFilter(Color.argb(204, 255, 255, 255));
                                Utility.applyCircularRevealAnimation(holder.mfavImageIcon, false);
                            }
                        }
                    }
                });

            // The direction follows the scroll. With lastPosition 4, binding position 5 slides up
            // from the bottom, and binding position 3 slides down from the top.
            Animation animation = AnimationUtils.loadAnimation(((Context) mListener), (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.mView.startAnimation(animation);
            lastPosition = position;

        }
    }

    /**
     * Share, set-as-wallpaper and download all go through the storage-permission helper, each with
     * its own request code. Delete removes the object on the server first, and only then removes
     * it from the list. View hands a copy of the whole list to the listener.
     */
    private void menuClickhandler(int menuItemId, ImageToApprove imageToUpload, int position) {
        switch (menuItemId) {
            case R.id.share:
                Utility.doStorageActionWithPermission((Context) mListener, Constants.SHARE_IMAGE_REQUEST_CODE, imageToUpload);
                break;
            case R.id.set_as_wallpaper:
                Utility.doStorageActionWithPermission((Context) mListener, Constants.DOWNLOAD_WALLPAPER_REQUEST_CODE, imageToUpload);
                break;
            case R.id.delete:
                imageToUpload.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The row is dropped only if the server delete succeeded; remove returns
                        // false if the item is already gone, and then no refresh happens.
                        if (e == null && mValues.remove(imageToUpload)) {
                            notifyDataSetChanged();
                        }
                    }
                });
                break;
            case R.id.download:
                Utility.doStorageActionWithPermission((Context) mListener, Constants.DOWNLOAD_IMAGE_REQUEST_CODE, imageToUpload);
                break;
            case R.id.view:
                if (mListener != null) {
                    // Copied into a List<ImageResult> because that is the type the listener takes,
                    // so the listener's list is separate from mValues.
                    List<ImageResult> results = new ArrayList<>();
                    results.addAll(mValues);
                    mListener.onListFragmentInteraction(results, position, mCategoryID, Utility.searchResultType.ALL_RESULTS_TYPE, true);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // With 3 items and loadMore true this returns 4, and position 3 becomes the progress row.
        return loadMore ? mValues.size() + 1 : mValues.size();
    }

    public List<ImageToApprove> getSearchResuts() {
        return mValues;
    }

    @Override
    public int getItemViewType(int position) {
        // When loadMore is false no position reaches mValues.size(), so every row is NORMAL_VIEW.
        return (position == mValues.size()) ? LOAD_VIEW : NORMAL_VIEW;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    /**
     * Changes the row count without notifying; the caller must refresh the adapter afterwards.
     */
    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
    }

    public boolean ismStaggeredView() {
        return mStaggeredView;
    }

    /**
     * Holders that already exist keep the layout they were inflated with, while binding follows
     * the new flag right away. Those holders have to be recreated for the layouts to match.
     */
    public void setmStaggeredView(boolean val) {
        this.mStaggeredView = val;
    }

    /**
     * Looks up every child view once. On the progress layout, or a layout lacking a view,
     * findViewById returns null for that field, which is why threeDot and mFavImageParent are
     * null-checked before use.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final ImageView mRejcetedImageView, mMainImageView, mThumbImageView, mfavImageIcon;

        public final TextView mImageTitle, mImageWebsiteUrl, mLoadingMsg;
        public final View mMainImageParent, mFavImageParent, mThumbParentView;

        public ImageToApprove mItem;
        private int mShortAnimationDuration;
        public View threeDot;


        public ViewHolder(View view) {
            super(view);
            mView = view;
            mRejcetedImageView = (ImageView) view.findViewById(R.id.rejected);
            mMainImageView = (ImageView) view.findViewById(R.id.main_imageView);
            mThumbImageView = (ImageView) view.findViewById(R.id.thumb_imageView);
            mThumbParentView = view.findViewById(R.id.thumb_parent);
            mImageTitle = (TextView) view.findViewById(R.id.title);
            mImageWebsiteUrl = (TextView) view.findViewById(R.id.websiteUrl);
            mMainImageParent = view.findViewById(R.id.main_imageParent);
            mFavImageParent = view.findViewById(R.id.fav_icon_parent);
            mfavImageIcon = (ImageView) view.findViewById(R.id.fav_icon);
            mShortAnimationDuration = 200;
            mLoadingMsg = (TextView) view.findViewById(R.id.loading_msg);
            threeDot = view.findViewById(R.id.context_btn_parent);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Stops the entry animation started at binding, so a row that scrolls off mid-animation does
     * not carry it over when reattached.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.mView.clearAnimation();
    }
}
