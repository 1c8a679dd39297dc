/*
 * Displays one image fitted and centred in the view, with pinch and double-tap zoom from 1x to 4x
 * and one-finger panning while zoomed. All transforms go through one Matrix. fitImage resets it to
 * the fitted position, zoomTo scales it around a focus point, and fixTranslation then moves the
 * image so each side stays centred or filled. mScale tracks zoom relative to the fitted size, and
 * updateParent switches the hosting pager's paging off while it is above 1.
 */
package meltevel.com.hundred_in_1.CustomView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageView that fits its image and zooms it by pinch or double tap and pans it by drag. While
 * it is zoomed in, the parent pager does not page.
 */
public class ZoomableImageView extends AppCompatImageView {

    /**
     * Zoom limits are relative to the fitted size, not to the image's pixels.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private Matrix mMatrix;
    private float mScale = 1f;
    private float mLastX;
    private float mLastY;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private CustomViewPager mParent;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        // Each pinch step multiplies the current scale by the step's factor, and zoomTo clamps the
        // product.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: when zoomed in it returns to the fit, which also re-enables
                // paging; at the fit it zooms to 2.5x around the tap.
                if (mScale > 1f) {
                    fitImage();
                    updateParent();
                } else {
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        fitImage();
    }

    /**
     * Only this view's own gestures switch the pager's paging, as pages load in the background.
     */
    public void setParent(CustomViewPager parent) {
        mParent = parent;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // At the start of each touch, the pager's paging is set from this view's current
                // zoom.
                updateParent();
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the remaining finger carries on the drag
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed, with one finger and no pinch running, so pinch moves do
                // not also drag the image.
                if (mScale > 1f && !mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixTranslation();
                }
                // The last point is updated on every move, even unzoomed, so a later pan starts
                // from the finger's current spot without a jump.
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        // Returns true for every event so the view keeps receiving the rest of each gesture.
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // At 3x, a pinch factor of 2 asks for 6x, which is clamped to 4x, so the matrix is scaled
        // by 4 / 3 around the focus.
        scale = Math.max(1f, Math.min(scale, MAX_SCALE));
        float factor = scale / mScale;
        mScale = scale;
        mMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        updateParent();
    }

    /**
     * Shows the whole image centred, at normal scale.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // The ImageView constructor can set a drawable from attributes, and onSizeChanged can also
        // run before init creates the matrix; those calls are skipped, and the fitImage at the end
        // of init covers them.
        if (mMatrix == null) {
            return;
        }
        mMatrix.reset();
        mScale = 1f;
        // With no drawable, a drawable without an intrinsic size, or a view not yet laid out, the
        // matrix stays identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            // A 1000 x 500 image in a 500 x 500 view gets fit = min(0.5, 1) = 0.5 and shows at 500
            // x 250, moved down by (500 - 250) / 2 = 125.
            float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            mMatrix.setScale(fit, fit);
            mMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * fit) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * fit) / 2f);
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image centred along a side smaller than the view and its edges at the view's
     * edges along a larger one.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Maps the drawable's bounds through the matrix to find where the image now lies on
            // screen.
            mMatrix.mapRect(rect);
            mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
                    offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(mMatrix);
    }

    private static float offset(float start, float end, int size) {
        // For a 500-wide view, a 300-wide image at left 50 moves by 100 - 50 = 50, centring it; an
        // 800-wide one at left 20 moves by -20; an 800-wide one ending at 450 moves by 50 to meet
        // the right edge.
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void updateParent() {
        if (mParent != null) {
            // Paging is on only at the fitted size.
            mParent.setPagingEnabled(mScale <= 1f);
        }
    }
}
