package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;

/**
 * A button with a given text and optional icons on the left and right side.
 * Dividers can be drawn at the top and the bottom.
 */
public class IconButton extends RelativeLayout {

    private String mButtonText; // the text of the button
    private String mLeftIconString; // the left icon text
    private String mRightIconString; // the right icon text
    private TextView mTextView; // the textview of the button text
    private IconView mLeftIcon; // the leftIcon of the button
    private IconView mRightIcon; // the right icon of the button
    private float mSize; // the text size of the button text and icons, in pixels
    private int mTextColor; // the text color of the button
    private int mIconColor; // the button icon color
    private boolean mIsLeftIconVisible;
    private boolean mIsRightIconVisible;
    private boolean mCenterText;
    private Paint mPaint;
    //FIXME: Should have an enum: BottomDivider, TopDivider, Both, None -> also for HelpDescriptionItem
    private boolean mShowTopDivider;
    private boolean mShowBottomDivider;

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The paint is set up before the attributes are read; it is only used by the divider
        // drawing in onDraw.
        initPaint();
        // A layout skips onDraw unless told otherwise, and the dividers are drawn there.
        setWillNotDraw(false);
        handleAttributeSet(context, attrs);
        initViews(context);
    }

    private void initPaint() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A 1 dp stroke converted to pixels. For example, density 2.0 gives a 2 px line.
        mPaint.setStrokeWidth(1 * PMXApplication.getDisplayMetrics().density);
        mPaint.setColor(getResources().getColor(R.color.kiosk_grid_background));
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
        try {
            mLeftIconString = a.getString(R.styleable.IconButton_left_icon);
            mIsLeftIconVisible = !TextUtils.isEmpty(mLeftIconString);
            mRightIconString = a.getString(R.styleable.IconButton_right_icon);
            mIsRightIconVisible = !TextUtils.isEmpty(mRightIconString);
            mButtonText = a.getString(R.styleable.IconButton_text);
            // Falls back to the default_icon_button_size integer resource, in sp, when the attribute
            // is absent.
            mSize = a.getDimension(R.styleable.IconButton_size, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    getResources().getInteger(R.integer.default_icon_button_size), getResources().getDisplayMetrics()));
            mTextColor = a.getColor(R.styleable.IconButton_text_color, getResources().getColor(R.color.text_color_light));
            mIconColor = a.getColor(R.styleable.IconButton_icon_color, getResources().getColor(R.color.text_color_light));
            mCenterText = a.getBoolean(R.styleable.IconButton_center_text, false);
            mShowTopDivider = a.getBoolean(R.styleable.IconButton_top_divider, false);
            mShowBottomDivider = a.getBoolean(R.styleable.IconButton_bottom_divider, false);
        } finally {
            a.recycle();
        }
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.icon_button_layout, this);
        if (root != null) {
            mTextView = (TextView) root.findViewById(R.id.button_text);
            mLeftIcon = (IconView) root.findViewById(R.id.left_icon);
            mRightIcon = (IconView) root.findViewById(R.id.right_icon);
        }
        initTextView();
        initLeftIcon();
        initRightIcon();
    }

    private void initLeftIcon() {
        initView(mLeftIcon, mLeftIconString, mIconColor, mSize);
        if(!mIsLeftIconVisible) {
            // INVISIBLE keeps the icon's space. Giving it the other side's glyph makes both sides
            // the same width, so the text stays centred.
            mLeftIcon.setVisibility(INVISIBLE);
            mLeftIcon.setText(mRightIconString);
        }
    }

    private void initRightIcon() {
        initView(mRightIcon, mRightIconString, mIconColor, mSize);
        if(!mIsRightIconVisible) {
            mRightIcon.setVisibility(INVISIBLE);
            mRightIcon.setText(mLeftIconString);
        }
    }

    private void initTextView() {
        initView(mTextView, mButtonText, mTextColor, mSize);
        // NO_GRAVITY when not centering, so the text keeps the view's default alignment.
        mTextView.setGravity(mCenterText ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
        mTextView.setEllipsize(TextUtils.TruncateAt.END);
        mTextView.setSingleLine();
        mTextView.setMaxLines(1);
    }

    private void initView(TextView view, String text, int textColor, float size) {
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        view.setTextColor(textColor);
    }

    public void setRightIcon(String iconText) {
        // Shows the icon but does not update mIsRightIconVisible.
        mRightIcon.setIcon(iconText);
        mRightIcon.setVisibility(VISIBLE);
    }

    public void setLeftIcon(String iconText) {
        // Shows the icon but does not update mIsLeftIconVisible.
        mLeftIcon.setIcon(iconText);
        mLeftIcon.setVisibility(VISIBLE);
    }

    public void setLeftIconVisible(boolean isVisible) {
        mIsLeftIconVisible = isVisible;
        // INVISIBLE instead of GONE, so the layout keeps the icon's width.
        mLeftIcon.setVisibility(isVisible ? VISIBLE : INVISIBLE);

    }

    public void setRightIconVisible(boolean isVisible) {
        mIsRightIconVisible = isVisible;
        mRightIcon.setVisibility(isVisible ? VISIBLE  : INVISIBLE);

    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTopDivider(canvas);
        drawBottomDivider(canvas);
    }

    private void drawBottomDivider(Canvas canvas) {
        if (mShowBottomDivider) {
            // Drawn at y = height, the bottom edge of the view.
            canvas.drawLine(0, getHeight(), getWidth(), getHeight(), mPaint);
        }
    }

    private void drawTopDivider(Canvas canvas) {
        if (mShowTopDivider) {
            canvas.drawLine(0, 0, getWidth(), 0, mPaint);
        }
    }
}
