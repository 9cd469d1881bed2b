/*
 * One rectangular hotzone for a widget. It keeps the rectangle in original page coordinates plus a
 * screen rectangle, mRect. mRect is rebuilt from an image matrix, a page scale and a right offset,
 * and drawing, hit tests and the getters all read it. The scale and the offset must be set before
 * setHotzonetMatrix, because the mapping reads them. Static factories pick a subclass from the
 * widget type.
 */
package com.zaltafen.pmx_client.views.hotzone;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.models.edition.WidgetControl;

public class HotzoneView {

    /**
     * Alpha on the 0–255 scale for the search fill, about 20 percent opaque.
     */
    public static final int ALPHA = 50;
    public WidgetType mWidgetType;
    public long mWidgetId;
    protected RectF mRect;
    protected RectF mOriginalRect;
    private Paint mPaint;
    private Paint mPaintSearch;
    private Paint mPaintSearchBorder;
    /**
     * Filled in place with the nine matrix values on each setHotzonetMatrix call.
     */
    private final float[] mValues = new float[9];
    /**
     * Stays 0 until setHotzoneScale runs, and a scale of 0 collapses every mapped rect onto the
     * matrix translation point.
     */
    private float mHotzoneScale;
    private float mRightOffset = 0;

    public HotzoneView(final RectF rectF, final long widgetId,  final WidgetType widgetType){
        mWidgetId = widgetId;
        mWidgetType = widgetType;
        mOriginalRect = rectF;
        // mRect starts empty, so nothing shows and isClicked is false until setHotzonetMatrix
        // runs.
        mRect = new RectF();
        iniHotzonePaint();
        initSearchPaint();
    }

    private void iniHotzonePaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(PMXApplication.getInstance().getResources().getColor(R.color.reader_widget_hotzone_highlighting));
        mPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern: 10 pixels drawn, then 5 pixels skipped.
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        mPaint.setStrokeWidth(2);
    }

    private void initSearchPaint() {
        mPaintSearch = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearch.setColor(PMXApplication.getInstance().getResources()
                .getColor(R.color.reader_search_result_hotzone_highlighting));
        mPaintSearch.setAlpha(ALPHA);
        mPaintSearch.setStyle(Paint.Style.FILL);
        mPaintSearchBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintSearchBorder.setColor(PMXApplication.getInstance().getResources()
                .getColor(R.color.reader_search_result_hotzone_border));
        mPaintSearchBorder.setStyle(Paint.Style.STROKE);
        mPaintSearchBorder.setStrokeWidth(2);
    }

    /**
     * The normal style is a translucent fill under a dashed outline; the search style below uses
     * the same fill under a solid border. Both use a corner radius of 5.
     */
    public void drawHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaint);
    }

    public void drawSearchHotzone(Canvas canvas) {
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearch);
        canvas.drawRoundRect(mRect, 5, 5, mPaintSearchBorder);
    }


    /**
     * IMAGE and TEXT controls get subclasses that draw only when the control has a non-empty icon;
     * every other type gets the base class. The rect is built from origin and size: x 10, y 20,
     * width 30 and height 40 give (10, 20, 40, 60).
     */
    public static HotzoneView createHotzoneView(WidgetControl widgetControl) {
        HotzoneView view;
        RectF rectF = new RectF(widgetControl.mX, widgetControl.mY, widgetControl.mX + widgetControl.mWidth, widgetControl.mY + widgetControl.mHeight);
        switch (widgetControl.getType()) {
            case IMAGE:
                view = new ImageHotzoneView(rectF, widgetControl.getWidgetId(), widgetControl.getType(), !TextUtils.isEmpty(widgetControl.mIcon));
                break;
            case TEXT:
                view = new TextHotzoneView(rectF, widgetControl.getWidgetId(), widgetControl.getType(), !TextUtils.isEmpty(widgetControl.mIcon));
                break;
            default:
                view = new HotzoneView(rectF, widgetControl.getWidgetId(), widgetControl.getType());
                break;
        }
        return view;
    }

    /**
     * Video hotzones are built from a Widget rather than a WidgetControl and take its id and type.
     */
    public static HotzoneView createVideoHotzoneView(Widget widget){
        RectF rectF = new RectF(widget.mX, widget.mY, widget.mX + widget.mWidth, widget.mY + widget.mHeight);
        return new VideoHotzoneView(rectF, widget.mId, widget.getType());
    }

    public void setHotzonetMatrix(Matrix matrix) {
        matrix.getValues(mValues);
        // Uses translate X and scale X; vertical bounds also use scale X,
        // assuming uniform scaling. Example: translate 10, scale 2, hotzone scale 0.5, left 100
        // gives 10 + 100*1 = 110.
        int left = (int) (mValues[Matrix.MTRANS_X] + (mOriginalRect.left + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int right = (int) (mValues[Matrix.MTRANS_X] + (mOriginalRect.right + mRightOffset) * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int top = (int) (mValues[Matrix.MTRANS_Y] + mOriginalRect.top * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        int bottom = (int) (mValues[Matrix.MTRANS_Y] + mOriginalRect.bottom * (mHotzoneScale * mValues[Matrix.MSCALE_X]));
        // The int casts above truncate each edge toward zero before it is stored.
        mRect.set(left, top, right, bottom);
    }

    public void setHotzoneScale(float scale){
        mHotzoneScale = scale;
    }

    public void setRightOffset(float width){
        mRightOffset = width;
    }

    /**
     * RectF.contains counts the left and top edges as inside and the right and bottom edges as
     * outside, and an empty rect never contains a point.
     */
    public boolean isClicked(int x, int y) {
        return mRect.contains(x, y);
    }

    public int getLeft() {
        return (int) mRect.left;
    }

    public int getTop() {
        return (int) mRect.top;
    }

    public int getRight() {
        return (int) mRect.right;
    }

    public int getBottom() {
        return (int) mRect.bottom;
    }

    public int getWidth() {
        return (int) (mRect.right - mRect.left);
    }

    public int getHeight() {
        return (int) (mRect.bottom  - mRect.top);
    }
}
