/*
 * Shows an image through a Matrix that supports pinch zoom, one-finger drag while zoomed in, and
 * double-tap toggling between the fit scale and a maximum derived from it. Scale limits depend on
 * both the view size and the image size. They are recomputed lazily in onDraw after a new image or
 * a configuration change. Every gesture path edits mMatrix through the shared mMatrixValues array
 * and then calls centerImage. centerImage clamps the scale, snaps the image into the view, and
 * pushes the matrix to the hotzone container and the image-change listener.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zaltafen.pmx_client.listener.OnImageChangeListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener.ZoomMode;
import com.zaltafen.pmx_client.listener.PmxGestureListener;
import com.zaltafen.pmx_client.views.hotzone.HotzoneContainerView;

/**
 * Deprecation warnings are silenced for the listener-only GestureDetector constructor and for
 * FloatMath, both used below.
 */
@SuppressWarnings("deprecation")
public class ImageZoomView extends ImageView {
    private OnImageChangeListener mImageChangeListener;

    private OnInteractionChangedListener mOnInteractionChangedListener;

    private HotzoneContainerView mHotzoneContainer;
    /**
     * Holds the image size in pixels: right and bottom act as width and height, and for
     * setImageBitmap the rect starts at the origin. It is null until an image is set, and most
     * scale and centering steps skip their work while it is null.
     */
    private Rect mImageBounds;

    // Touch gesture fields
    private Mode mMode = Mode.NONE;
    private GestureDetector mMainGestureDetector;
    private GestureDetector mGestureDetector;
    /**
     * Last touch position of the finger driving a drag. Each move measures its delta from here and
     * then replaces it.
     */
    private float mStartX = -1, mStartY = -1;
    /**
     * Finger spacing at the previous pinch step, so each step scales by the change since that step
     * rather than since the pinch began.
     */
    private float mOldDist;
    /**
     * Snapshot of mScaleMax taken together with mOldScale by setToHighQuality, used to carry the
     * zoom fraction over to the next image.
     */
    private float mOldMaxScale;

    // Image fields
    private static final float MAX_SCALE = 50f;
    private static final float MIN_SCALE = 1f;
    /**
     * Limits for the current image. resetScale replaces them using the view and image sizes.
     */
    private float mScaleMax = MAX_SCALE;
    private float mScaleMin = MIN_SCALE;

    /**
     * Scratch copy of mMatrix's nine entries. Methods read into it, edit scale and translation,
     * then write it back, so it is only meaningful right after a getValues call.
     */
    private final float[] mMatrixValues = new float[9];
    private final Matrix mMatrix = new Matrix();

    /**
     * Float.MAX_VALUE marks a translation that has not been computed yet. checkMatrixMaxValues
     * fills it with a centered offset once image bounds are known.
     */
    private float mScale = mScaleMin,
    		mTranslateX = Float.MAX_VALUE,
    		mTranslateY = Float.MAX_VALUE;

    /**
     * Pinch focus in view coordinates. It is kept between gestures so ensureZoomLevel can clamp
     * around the same point.
     */
    private final PointF mMidPoint = new PointF();
    /**
     * Set when a new image or configuration arrives. onDraw consumes it to recompute scale limits
     * once the view has a size.
     */
    private boolean mNewBitmap = false;

    /**
     * Double-tap zooming works only while this is true; setToHighQuality turns it on.
     */
    public boolean mIsHighQuality = false;

    private float mOriginalScale;
    /**
     * -1 means no snapshot exists. resetScale restores a proportional zoom only when a snapshot
     * exists and setImageBitmap has raised mIsOldScale.
     */
    private float mOldScale = -1;
    private boolean mIsOldScale = false;
    /**
     * When false, the fit scale is capped at 1, so a small image is never enlarged beyond its
     * pixel size.
     */
    private boolean mFillParent = true;
    private int mOriginalWidth;
    private int mOriginalHeight;
	/**
	 * Records whether the user zoomed in and is consulted when a snapshot is restored. isZoomed
	 * reports mCurrentZoomMode instead.
	 */
	private boolean mIsZoomed = false;
	/**
	 * Last mode sent to the interaction listener. It starts zoomed out, so an initial zoom-out
	 * report is not sent.
	 */
	private ZoomMode mCurrentZoomMode = ZoomMode.ZOOMED_OUT;

    public enum Mode {
        ZOOM, DRAG, NONE
    }

    public ImageZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector();
    }

    public void setHotzoneContainer(HotzoneContainerView hotzoneContainer) {
        mHotzoneContainer = hotzoneContainer;
    }

    public void setOnImageChangeListener(OnImageChangeListener listener) {
        mImageChangeListener = listener;
    }

    public void setOnInteractionChangeListener(OnInteractionChangedListener listener) {
    	this.mOnInteractionChangedListener = listener;
    }

    public void setImageFillParent(boolean fillParent) {
        mFillParent = fillParent;

    }

    /**
     * Snapshots scale, max scale and translation so the next setImageBitmap can restore the same
     * relative zoom on the replacement bitmap, and enables double tap. Does nothing when no
     * image-change listener is set.
     */
    public void setToHighQuality() {
        if (mImageChangeListener != null) {
            mOldScale = mScale;
            mOldMaxScale = mScaleMax;
            mMatrix.getValues(mMatrixValues);
            mTranslateX = mMatrixValues[Matrix.MTRANS_X];
            mTranslateY = mMatrixValues[Matrix.MTRANS_Y];
            mIsHighQuality = true;
        }
    }

    private void initGestureDetector() {
        // The anonymous PmxGestureListener subclass overrides nothing; the work of this detector
        // is done by the double-tap listener set next.
        mMainGestureDetector = new GestureDetector(new PmxGestureListener() {
        });

        mMainGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Single taps that are not part of a double tap are passed to the hotzone
                // container. Returning false leaves the event unconsumed.
                if (mHotzoneContainer != null) {
                    mHotzoneContainer.checkHotzoneOnClick(e);
                }

                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mIsHighQuality) {
	                final float x = e.getX(),
	                		y = e.getY();
	
	                mMatrix.getValues(mMatrixValues);
	
	                // Anything at least 5% above the fit scale counts as zoomed in, so a double
	                // tap there returns to the fit scale, centered in the view. For example, with
	                // a minimum of 0.5, any scale from 0.525 up zooms out.
	                if (mMatrixValues[Matrix.MSCALE_X] >= mScaleMin * 1.05f) {
	                    mMatrixValues[Matrix.MTRANS_X] = getWidth() / 2
	                            - (mImageBounds.right * mScaleMin) / 2;
	                    mMatrixValues[Matrix.MTRANS_Y] = getHeight() / 2
	                            - (mImageBounds.bottom * mScaleMin) / 2;
	                    mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
	                    mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
	                    mScale = mScaleMin;
	                    setTouchMode(Mode.NONE);
	                    onZoomChanged(ZoomMode.ZOOMED_OUT);
	                } else {
	                    // Zooming in jumps straight to the maximum scale, with the translation set
	                    // to the negated tap position. centerImage then clamps the result against
	                    // the view edges.
	                    mMatrixValues[Matrix.MTRANS_X] = -x;
	                    mMatrixValues[Matrix.MTRANS_Y] = -y;
	                    mMatrixValues[Matrix.MSCALE_X] = mScaleMax;
	                    mMatrixValues[Matrix.MSCALE_Y] = mScaleMax;
	                    mScale = mScaleMax;
	                    mIsZoomed = true;
	                    setTouchMode(Mode.DRAG);
	                    onZoomChanged(ZoomMode.ZOOMED_IN);
	                }
	
	                mMatrix.setValues(mMatrixValues);
	                centerImage();
                }

                // Returns true even while double tap is disabled, so the tap is still reported as
                // handled.
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Bounds come from the bitmap's own size and a centered translation is seeded here. The
        // scale reset is deferred to onDraw, which runs after layout.
        mImageBounds = new Rect(0, 0, bm.getWidth(), bm.getHeight());

        checkMatrixMaxValues();
        mNewBitmap = true;
        // Marks this bitmap as the one allowed to restore a setToHighQuality snapshot in
        // resetScale.
        mIsOldScale = true;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable != null) {
            // Drawable bounds are used as they are. A null drawable keeps the old bounds and does
            // not trigger a rescale.
            mImageBounds = drawable.getBounds();

            checkMatrixMaxValues();
            mNewBitmap = true;
        }

        super.setImageDrawable(drawable);		
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can change the view size, so the limits are checked again and the
        // next draw resets the scale.
        checkMatrixMaxValues();
        centerImage();

        mNewBitmap = true;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mHotzoneContainer != null) {
            mHotzoneContainer.invalidate();
        }

        // The reset happens here rather than in the setters because getWidth and getHeight are
        // only meaningful after layout, which precedes drawing.
        if (mNewBitmap) {
            mNewBitmap = false;
            resetScale();
            centerImage();
        }

        super.onDraw(canvas);
    }

    /**
     * Recomputes the fit scale and sets the maximum to mScale / 50 * 100, twice the fit; for
     * example, a fit of 0.4 gives a maximum of 0.8. With a pending snapshot, the old zoom maps to
     * the same fraction of the new maximum: 1.5 of a 2.0 maximum becomes 2.25 on a 3.0 maximum.
     * The matrix is then rebuilt from scale alone, and the stored translation is written back once
     * mTranslateX has been set.
     */
    private void resetScale() {
        handleSetScaleMin();
        mScaleMax = ((mScale / MAX_SCALE) * 100);

        if (mOldScale != -1 && mIsOldScale) {
            mIsOldScale = false;
            mScale = (mOldScale / mOldMaxScale) * mScaleMax;
            // Touch mode and reported zoom state follow mIsZoomed, so a restored zoom can still be
            // dragged.
            mMode = (mIsZoomed ?  Mode.DRAG : Mode.NONE);
            onZoomChanged(mIsZoomed ? ZoomMode.ZOOMED_IN : ZoomMode.ZOOMED_OUT);
        }

        mMatrix.setScale(mScale, mScale);
        if (mTranslateX != Float.MAX_VALUE && mTranslateY != Float.MIN_VALUE) {
            mMatrix.getValues(mMatrixValues);
            mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
            mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;
            mMatrix.setValues(mMatrixValues);
        }
    }

    /**
     * The fit scale is the smaller of the width and height ratios, so the whole image shows. For
     * example, a 1080x1920 view with a 540x1280 image gives min(2.0, 1.5) = 1.5, or 1 when
     * mFillParent is false. This value also becomes the minimum scale.
     */
    private void handleSetScaleMin() {
    	if (mImageBounds != null) {
	        if (mFillParent) {
	            mScale = Math.min((float) getWidth() / (float) mImageBounds.right,
	                    (float) getHeight() / (float) mImageBounds.bottom);
	            mScaleMin = mScale;
	
	        } else {
	            mScale = Math.min(Math.min((float) getWidth() / (float) mImageBounds.right,
	                            (float) getHeight() / (float) mImageBounds.bottom), MIN_SCALE);
	            mScaleMin = mScale;
	        }
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index from multi-touch action codes, so POINTER_DOWN and
        // POINTER_UP match the cases below.
        final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

        // The double-tap detector sees every event, ahead of the mode logic.
        mMainGestureDetector.onTouchEvent(event);

        if (mMode.equals(Mode.NONE)) {
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        }

        switch (actionCode) {
        case MotionEvent.ACTION_DOWN:
            // Seeds the translation if it is still unset and records the anchor for a following
            // drag.
            checkMatrixMaxValues();
            mStartX = event.getX();
            mStartY = event.getY();
            break;

        case MotionEvent.ACTION_MOVE:
            if (mMode.equals(Mode.DRAG)) {
                handleDrag(event);
            } else if (mMode.equals(Mode.ZOOM)) {
                handleZoom(event);
            }

            // The matrix is pushed on every move, even in NONE mode where it has not changed.
            setImageMatrix(mMatrix);
            break;

        case MotionEvent.ACTION_UP:
            // On release the image is clamped and snapped. Ending within 5% of the fit scale
            // counts as zoomed out and disables dragging; otherwise one-finger drag stays enabled.
            centerImage();

            if (mScale < mScaleMin * 1.05f) {
                mIsZoomed = false;
            	setTouchMode(Mode.NONE);

                onZoomChanged(ZoomMode.ZOOMED_OUT);
            } else {
    			setTouchMode(Mode.DRAG);
            }
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            setTouchMode(Mode.ZOOM);
            mOldDist = spacing(event);

            // A spacing of 10 pixels or less keeps the previous midpoint.
            if (mOldDist > 10f) {
                midPoint(mMidPoint, event);
            }
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // When one of two fingers lifts, the remaining finger becomes the drag anchor so the
            // image does not jump. Lifting index 1 leaves pointer 0, and any other index leaves
            // pointer 1.
            setTouchMode(Mode.DRAG);
            int otherId = event.getActionIndex();
            if ((otherId > -1) && (otherId < event.getPointerCount())) {
                if(otherId == 1) {
                    mStartX = event.getX(0);
                    mStartY = event.getY(0);

                } else {
                    mStartX = event.getX(1);
                    mStartY = event.getY(1);
                }
            }
            break;
        }

        // Always consumes the event, so the rest of the gesture keeps arriving at this view.
        return true;
    }

    /**
     * Executes passed {@link ZoomMode} value to the associated {@link OnInteractionChangedListener}
     * This method ensures that the callback is triggered only when
     * the zoom mode has actually changed
     *
     * @param zoomMode The current zoom mode
     */
    private void onZoomChanged(ZoomMode zoomMode) {
    	// Listener fires only on a real change; the stored mode is updated with or without one.
    	if (mCurrentZoomMode != zoomMode) {
    		if (mOnInteractionChangedListener != null) {
    			mOnInteractionChangedListener.onZoomChanged(zoomMode);
    		}
    		mCurrentZoomMode = zoomMode;
    	}
    }

    private void setTouchMode(Mode newMode) {
        mMode = newMode;
    }

    @Override
    public Matrix getImageMatrix() {
        return mMatrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);

        // Hotzones and the listener receive only non-identity matrices, so an identity matrix is
        // never forwarded.
        if (mHotzoneContainer != null && !matrix.isIdentity()) {
            mHotzoneContainer.setHotzoneMatrix(matrix);
        }

        if (mImageChangeListener != null && !matrix.isIdentity()) {
            mImageChangeListener.onMatrixChanged(matrix);
        }
    }

    /**
     * Handles the drag operation
     * This method moves the image left, right, or down, or up
     * depending on the direction of the finger movement
     */
    private void handleDrag(MotionEvent event) {
        // Delta since the previous move event. The anchor then moves to the current point so
        // deltas do not accumulate.
        final float diffX = event.getX() - mStartX,
        		diffY = event.getY() - mStartY;

        mStartX = event.getX();
        mStartY = event.getY();

        mMatrix.getValues(mMatrixValues);

        // calculate Translate X and Y
        mTranslateX = mMatrixValues[Matrix.MTRANS_X] + diffX;
        mTranslateY = mMatrixValues[Matrix.MTRANS_Y] + diffY;

        mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
        mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;

        mMatrix.setValues(mMatrixValues);
        // Clamping after every step stops the image edges from pulling away from the view borders.
        centerImage();
    }

    /**
     * Performs the zoom operation
     * This method adjusts the image's scale depending
     * on the direction of the finger pinching
     */
    private void handleZoom(MotionEvent event) {
        final float newDist = spacing(event);

        if (newDist > 10f) {
            // Ratio of spacing between consecutive steps; for example, 200 px to 220 px scales by
            // 1.1.
            final float scale = newDist / mOldDist;
            mOldDist = newDist;

            // The step is tried on a copy first and applied only if the resulting scale is above
            // the minimum and at most the maximum. Otherwise the step is dropped, although
            // mOldDist has already advanced.
            final Matrix m = new Matrix(mMatrix);
            m.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

            final float[] values = new float[9];
            m.getValues(values);

            if (values[Matrix.MSCALE_X] <= mScaleMax && values[Matrix.MSCALE_X] > mScaleMin) {
                mIsZoomed = true;
                mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

                mMatrix.getValues(mMatrixValues);
                mScale = mMatrixValues[Matrix.MSCALE_X];

            	onZoomChanged(ZoomMode.ZOOMED_IN);
            }
        }
    }

    /**
     * Moves the image to a position where it is centered horizontally and vertically
     * on the device's screen
     */
    private void centerImage() {
        // On each axis, an image smaller than the view is centered. A larger image keeps its
        // offset unless a gap shows at an edge, in which case that edge is snapped flush. For
        // example, with a view height of 1000 and a scaled height of 1500, an offset of 100 snaps
        // to 0, and an offset of -600 (bottom at 900) snaps to -500.
        boolean isImageTooHeight, isImageTooWidth;
        boolean isTopInside, isBottomInside, isLeftInside, isRightInside;

        mMatrix.getValues(mMatrixValues);
        // The scale is clamped first so the fit checks below use the final mScale.
        ensureZoomLevel();

        // Without bounds nothing is adjusted and the matrix is not pushed to the view.
        if (mImageBounds != null) {
            isImageTooHeight = (mImageBounds.bottom * mScale) > getHeight();
            isImageTooWidth = (mImageBounds.right * mScale) > getWidth();

            isTopInside = mMatrixValues[Matrix.MTRANS_Y] >= 0;
            isBottomInside = mMatrixValues[Matrix.MTRANS_Y] + mImageBounds.bottom * mScale <= getHeight();

            isLeftInside = mMatrixValues[Matrix.MTRANS_X] >= 0;
            isRightInside = mMatrixValues[Matrix.MTRANS_X] + mImageBounds.right * mScale <= getWidth();

            // Center vertically if image fits the device's screen height
            if (!isImageTooHeight) {
                mMatrixValues[Matrix.MTRANS_Y] =
                		((getHeight() - (mImageBounds.bottom * mScale)) / 2);
            }

            // Center horizontally if image fits in the device's screen width
            if (!isImageTooWidth) {
                mMatrixValues[Matrix.MTRANS_X] =
                		((getWidth() - (mImageBounds.right * mScale)) / 2);
            }

            if (isImageTooHeight) {
                // Scroll image to top side of screen if image height exceeds the screen height
                if (isTopInside) {
                    mMatrixValues[Matrix.MTRANS_Y] = 0;

                // Scroll image to bottom of screen if image height exceeds the screen height
                } else if (isBottomInside) {
                    mMatrixValues[Matrix.MTRANS_Y] =
                    		getHeight() - (mImageBounds.bottom * mScale);
                }
            }

            if (isImageTooWidth) {
                // Scroll image to left of screen if image width exceeds screen width
                if (isLeftInside) {
                    mMatrixValues[Matrix.MTRANS_X] = 0;

                // Scroll image to right side of screen if image width exceeds screen width
                } else if (isRightInside) {
                    mMatrixValues[Matrix.MTRANS_X] =
                    		getWidth() - (mImageBounds.right * mScale);
                }
            }

            mMatrix.setValues(mMatrixValues);
            setImageMatrix(mMatrix);
        }
    }
    
    /**
     * Checks if the current image Scale exceeds the value
     * of mScaleMax
     * 
     * If the current image scale is greater than
     * the value of mScaleMax, sets the image scale to
     * mScaleMax; if it is close to mScaleMin, sets it to mScaleMin
     */
    private void ensureZoomLevel() {
        // Scaling back down about mMidPoint keeps the pinch focus fixed, so the translation stays
        // consistent with the clamped scale.
        if (mMatrixValues[Matrix.MSCALE_X] > mScaleMax) {
        	final Matrix tmpMatrix = new Matrix();
        	final float[] tmpValues = new float[9];
        	
        	tmpMatrix.setValues(mMatrixValues);
        	tmpMatrix.postScale(mScaleMax / mMatrixValues[Matrix.MSCALE_X],
        			mScaleMax / mMatrixValues[Matrix.MSCALE_X], mMidPoint.x, mMidPoint.y);
            tmpMatrix.getValues(tmpValues);
            mMatrixValues[Matrix.MTRANS_X] = tmpValues[Matrix.MTRANS_X];
            mMatrixValues[Matrix.MTRANS_Y] = tmpValues[Matrix.MTRANS_Y];
            
            mMatrixValues[Matrix.MSCALE_X] = mScaleMax;
            mMatrixValues[Matrix.MSCALE_Y] = mScaleMax;

        }
        
        // Scales below 1.05 times the minimum snap to the minimum without changing translation;
        // the caller centerImage then repositions the image.
        if (mMatrixValues[Matrix.MSCALE_X] < mScaleMin * 1.05f) {
            mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
            mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
        }
        // mScale mirrors the clamped x scale, since x and y scale are always set together here.
        mScale = mMatrixValues[Matrix.MSCALE_X];
    }

    public void zoomOut() {
        // Drops to the fit scale while keeping the current offset, which centerImage then
        // recenters or snaps, and reports zoomed out.
        mMatrix.getValues(mMatrixValues);

        mMatrixValues[Matrix.MSCALE_X] = mScaleMin;
        mMatrixValues[Matrix.MSCALE_Y] = mScaleMin;
        mScale = mMatrixValues[Matrix.MSCALE_X];

        mMatrix.setValues(mMatrixValues);
        centerImage();

        onZoomChanged(ZoomMode.ZOOMED_OUT);
    }
    
    private void checkMatrixMaxValues() {
    	// Runs only while the translation is unset and seeds an offset that centers the image at
    	// the current mScale. For example, a view 1080 wide with an image 500 wide at scale 2
    	// gives 540 - 500 = 40. resetScale later copies these values into the matrix.
    	if (mImageBounds != null
    			&& (mTranslateX == Float.MAX_VALUE
    				|| (mTranslateY == Float.MAX_VALUE && !mImageBounds.isEmpty()))) {
            mTranslateY = getHeight() / 2 - (mImageBounds.bottom * mScale) / 2;
            mTranslateX = getWidth() / 2 - (mImageBounds.right * mScale) / 2;

            mMatrix.getValues(mMatrixValues);
            mMatrixValues[Matrix.MTRANS_X] = mTranslateX;
            mMatrixValues[Matrix.MTRANS_Y] = mTranslateY;
    	}
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x, y;
        // With fewer than two pointers it returns the previous spacing, which makes the zoom ratio
        // 1.
        if (event.getPointerCount() >= 2) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
            return FloatMath.sqrt((x * x) + (y * y));
        }

        return mOldDist;
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x, y;
        // The point is left unchanged when only one pointer is down.
        if (event.getPointerCount() >= 2) {
            x = event.getX(0) + event.getX(1);
            y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }
    }

    public void setOriginalImageDimensions(float width, float height) {
        // The original size is truncated to whole pixels.
        mOriginalWidth = (int) width;
        mOriginalHeight = (int) height;
    }

    public void calcOriginalImageScale(float containerWidth) {
        // Scale from the original image width to the container; for example, 1080 / 2160 = 0.5. If
        // no dimensions were set, mOriginalWidth is 0 and the float division yields Infinity.
        mOriginalScale = containerWidth / (float) mOriginalWidth;

        if (mHotzoneContainer != null) {
            mHotzoneContainer.setOriginalImageScale(containerWidth, mOriginalWidth);
        }
    }

    public float getOriginalImageScale() {
        return mOriginalScale;
    }

    public int getOriginalWidth() {
        return mOriginalWidth;
    }

    public int getOriginalHeight() {
        return mOriginalHeight;
    }

    public boolean isZoomed() {
    	// Reports the last mode sent to the listener, not mIsZoomed.
    	return mCurrentZoomMode == ZoomMode.ZOOMED_IN;
    }


    @SuppressWarnings("unused")
	private void debugMatrix(Matrix m) {
        float[] values = new float[9];

        m.getValues(values);

        String s = "";

        s += "\t Matrix.MPERSP_0 = " + values[Matrix.MPERSP_0];
        s += "\t Matrix.MPERSP_1 = " + values[Matrix.MPERSP_1];
        s += "\t Matrix.MPERSP_2 = " + values[Matrix.MPERSP_2];

        s += "\t Matrix.MSCALE_X = " + values[Matrix.MSCALE_X];
        s += "\t Matrix.MSCALE_Y = " + values[Matrix.MSCALE_Y];

        s += "\t Matrix.MSKEW_X = " + values[Matrix.MSKEW_X];
        s += "\t Matrix.MSKEW_Y = " + values[Matrix.MSKEW_Y];

        s += "\t Matrix.MTRANS_X = " + values[Matrix.MTRANS_X];
        s += "\t Matrix.MTRANS_Y = " + values[Matrix.MTRANS_Y];

        Log.d("DEBUG", ":: debugMatrix :: " + s);
    }
}
