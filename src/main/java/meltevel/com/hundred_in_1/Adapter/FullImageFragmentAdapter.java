/*
 * Pages full-screen views over a list of ImageResult, inflating one page per position and
 * returning that view as the page key. Each page shows the thumbnail first, then loads the
 * original image, falling back to the large image if the original fails. Each page also offers
 * favourite, comment and like actions, which are hidden when showing the user's own uploads.
 * mViewPager must be assigned before the pager creates any page, because instantiateItem
 * dereferences it.
 */
package meltevel.com.hundred_in_1.Adapter;

import meltevel.com.hundred_in_1.CustomView.CustomViewPager;
import meltevel.com.hundred_in_1.CustomView.ZoomableImageView;
import meltevel.com.hundred_in_1.HundredIn1Application;
import meltevel.com.hundred_in_1.Models.ImageResult;
import meltevel.com.hundred_in_1.Models.ParseSearchResult;
import meltevel.com.hundred_in_1.R;
import meltevel.com.hundred_in_1.Utils.Crossfade_animate;
import meltevel.com.hundred_in_1.Utils.Utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FullImageFragmentAdapter extends PagerAdapter {

    Context mContext;
    /**
     * When true, pages show the upload date instead of the user name and hide the favourite,
     * comment and like controls.
     */
    boolean mIsMyImage = false;
    private List<ImageResult> mResources = new ArrayList<>();
    LayoutInflater mLayoutInflater;
    /**
     * Handed to each ZoomableImageView as its parent; the weak reference does not keep the pager
     * alive, so get() can return null once the pager is gone.
     */
    public WeakReference<CustomViewPager> mViewPager = null;
    Crossfade_animate animate = new Crossfade_animate();

    public FullImageFragmentAdapter(Context context, List<ImageResult> values, int currentposition, boolean isMyImage) {
        mContext = context;
        this.mResources = values;
        this.mIsMyImage = isMyImage;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mResources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page itself, so a page matches its key only by
        // identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Inflated without attaching; the page is added to the container explicitly at the end.
        View itemView = mLayoutInflater.inflate(R.layout.full_image_fragment_object, container, false);
        final ImageResult item = mResources.get(position);

        final ImageLoader imageLoader = ImageLoader.getInstance();
        final View thumbView = itemView.findViewById(R.id.thumb_parent);
        final ZoomableImageView mainImageView = (ZoomableImageView) itemView.findViewById(R.id.fullImage);
        mainImageView.setParent(mViewPager.get());
        final TextView progressBarText = (TextView) itemView.findViewById(R.id.loading_msg);

        mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContext == null) {
                }
            }
        });

        final ImageView thumbImageView = (ImageView) itemView.findViewById(R.id.thumb_imageView);
        final TextView titleText = (TextView) itemView.findViewById(R.id.fullImagetitle);
        final TextView websiteUrlText = (TextView) itemView.findViewById(R.id.fullImagewebsiteUrl);
        final View mFavImageParent = itemView.findViewById(R.id.fav_icon_parent);
        final ImageView mfavImageIcon = (ImageView) itemView.findViewById(R.id.fav_icon);
        final ImageView mcommentIcon = (ImageView) itemView.findViewById(R.id.comment_icon);
        final View mcommentParent = itemView.findViewById(R.id.comment_parent_full);

        final View mLikeParent = itemView.findViewById(R.id.like_parent_full);
        final ImageView mLikeIcom = (ImageView) itemView.findViewById(R.id.like_icon);
        final TextView mLikeCount = (TextView) itemView.findViewById(R.id.like_count);


        ParseUser currentUser = ParseUser.getCurrentUser();

        // Sets the initial favourite icon from whether the user's FavResultIDs already holds this
        // object id; with no logged-in user it shows as not favourited.
        if (currentUser != null && Utility.contain(item.getObjectId(), currentUser.getJSONArray("FavResultIDs"))) {
            mfavImageIcon.setImageResource(R.mipmap.ic_favorite_black_24dp);
            mfavImageIcon.setColorFilter(Color.argb(255, 233, 30, 99));
        } else {
            mfavImageIcon.setImageResource(R.mipmap.ic_favorite_border_black_24dp);
            mfavImageIcon.setColorFilter(Color.argb(204, 255, 255, 255));
        }

        // Locale.US keeps the digits formatted the same on every device locale.
        mLikeCount.setText(String.format(Locale.US, "%d", item.getLikeCount()));

        // Blocks further favourite toggles until the previous save has finished
        final boolean[] favInprogress = {false};
        // One listener is shared by the three action views and dispatches on the clicked view's
        // id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fav_icon_parent:
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        // The flag is set before saving and cleared in the save callback whether
                        // or not the save failed. The icon changes immediately, without waiting
                        // for the result.
                        if (currentUser != null && !favInprogress[0]) {
                            favInprogress[0] = true;
                            if (!Utility.contain(item.getObjectId(), currentUser.getJSONArray("FavResultIDs"))) {
                                currentUser.addAllUnique("FavResultIDs", Arrays.asList(item.getObjectId()));
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        favInprogress[0] = false;
                                    }
                                });
                                mfavImageIcon.setImageResource(R.mipmap.ic_favorite_black_24dp);
                                mfavImageIcon.setColorFilter(Color.argb(255, 233, 30, 99));
                                Utility.applyCircularRevealAnimation(mfavImageIcon, false);
                            } else {
                                currentUser.removeAll("FavResultIDs", Arrays.asList(item.getObjectId()));
                                currentUser.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        favInprogress[0] = false;
                                    }
                                });
                                mfavImageIcon.setImageResource(R.mipmap.ic_favorite_border_black_24dp);
                                mfavImageIcon.setColorFilter(Color.argb(204, 255, 255, 255));
                                Utility.applyCircularRevealAnimation(mfavImageIcon, false);
                            }
                        }
                        break;
                    case R.id.comment_parent_full:
                        // The item must be a ParseSearchResult here, or the cast throws.
                        Utility.openCommentFragment(((AppCompatActivity) mContext), (ParseSearchResult) item);
                        break;
                    case R.id.like_parent_full:
                        // Each tap adds one like locally, refreshes the count and queues the save
                        // with saveEventually, so taps made offline are still sent later.
                        item.incrementLikeCount();
                        mLikeCount.setText(String.format(Locale.US, "%d", item.getLikeCount()));
                        item.saveEventually();
                        break;
                }
            }
        };
        mFavImageParent.setOnClickListener(clickListener);
        mcommentIcon.setColorFilter(Color.argb(204, 255, 255, 255));
        mLikeIcom.setColorFilter(Color.argb(204, 255, 255, 255));
        if (mcommentParent != null)
            mcommentParent.setOnClickListener(clickListener);
        if (mLikeParent != null)
            mLikeParent.setOnClickListener(clickListener);


        // Other users' images show the uploader's name; own images show the upload date and hide
        // the social controls.
        if (!mIsMyImage) {
            titleText.setText(item.getUserName());
        } else {
            websiteUrlText.setText("Uploaded On");
            titleText.setText(item.getCreatedDate());
            mfavImageIcon.setVisibility(View.INVISIBLE);
            mcommentParent.setVisibility(View.GONE);
            mLikeParent.setVisibility(View.GONE);
        }


        // A failed thumbnail load calls onLoadingComplete with a null bitmap, so the high-res load
        // starts either way.
        imageLoader.displayImage(item.getThumbNailImageUrl(), thumbImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                onLoadingComplete(imageUri, view, null);
            }


            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                progressBarText.setText(R.string.loading_highres_image);

                imageLoader.displayImage(item.getImageUrl(), mainImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Loading errors are counted on the item only when
                        // HundredIn1Application.isMobile is false.
                        if (!HundredIn1Application.isMobile) {
                            item.incrementErrorCount();
                            item.saveInBackground();
                        }
                        // Fall back to the large image when the original fails
                        imageLoader.displayImage(item.getLargeImageUrl(), mainImageView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                thumbView.setVisibility(View.GONE);
                                mainImageView.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        thumbView.setVisibility(View.GONE);
                        mainImageView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        // The page must be added to the container here, because the pager shows only views that
        // instantiateItem attaches.
        container.addView(itemView);
        return itemView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, which is the object key.
        container.removeView((View) object);
    }

    public List<ImageResult> getmResources() {
        return mResources;
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged so the pager picks up the new
     * count.
     */
    public void setmResources(List<ImageResult> mResources) {
        this.mResources = mResources;
    }
}
