package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * A Description item with one icon at the beginning or at the end and a textview, that can contain (almost) any text.
 * The icon position can be set with an attribute in xml. The textview text can be set to other text at runtime.
 */
public class HelpDescriptionItem extends RelativeLayout {

    /**
     * These values match the icon_position attribute. A missing attribute places the icon on the
     * right.
     */
    public static final int RIGHT = 0; // the right position of the icon
    public static final int LEFT = 1; // the left position of the icon

    private TextView mTextView;
    private String mIconString;
    private int mIconPosition;
    private String mDescriptionText;
    private IconView mLeftIcon;
    private IconView mRightIcon;

    public HelpDescriptionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttributeSet(context, attrs);
        initViews(context);
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HelpDescriptionItem, 0, 0);
        try {
            mIconString = a.getString(R.styleable.HelpDescriptionItem_icon);
            // Defaults to RIGHT when the attribute is absent.
            mIconPosition = a.getInt(R.styleable.HelpDescriptionItem_icon_position, RIGHT);
            mDescriptionText = a.getString(R.styleable.HelpDescriptionItem_text);
        } finally {
            a.recycle();
        }
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.help_description_item_layout, this);
        if(root != null) {
            mTextView = (TextView) root.findViewById(R.id.description_text);
            mLeftIcon = (IconView) root.findViewById(R.id.left_icon);
            mRightIcon = (IconView) root.findViewById(R.id.right_icon);
        }
        initTextView();
        initIcon();
    }

    private void initTextView() {
        mTextView.setText(mDescriptionText);
    }

    public void setDescriptionText(final int resourceId) {
        // Replaces only the shown text; mDescriptionText keeps the value from xml.
        mTextView.setText(resourceId);
    }

    private void initIcon() {
        // Any other value leaves both icons visible and sets the icon text on neither.
        switch (mIconPosition) {
            case RIGHT:
                setRightIcon();
                break;
            case LEFT:
                setLeftIcon();
                break;
        }
    }

    private void setLeftIcon() {
        mLeftIcon.setIcon(mIconString);
        // GONE rather than INVISIBLE, so the unused icon takes no space and the text can use it.
        mRightIcon.setVisibility(GONE);
    }

    private void setRightIcon() {
        mRightIcon.setIcon(mIconString);
        mLeftIcon.setVisibility(GONE);
    }
}
