package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.interfaces.OnClickCollapseViewListener;

/**
 * A special view, that can be filled with data.
 * If the header of the view is clicked, the collapseview expands.
 * On a second click it collapses again.
 *
 * The header text can be set with xml, which is its default value and with setter afterwards.
 * The header icon is fixed and can not be changed. It is the arrow up / down icon.
 *
 * The content container gets the id given with app:content_id, and the content
 * is put into it as a fragment with setFragment.
 */
public class CollapseView extends RelativeLayout implements View.OnClickListener, ValueAnimator.AnimatorUpdateListener {

    public static final int DURATION = 200; // the duration for expand and collapse animation in milliseconds

    private boolean mIsOpen = false; // if collapse view is opened or not
    private LinearLayout mContentContainer; // the container for the content fragment
    private int mContentId; // the id given to the content container that holds the fragment
    private boolean mShouldBeOpenOnCreate; // if collapseview should be open or closed while being created
    private String mHeaderTitle; // the header title string for the collapse view
    private View mHeaderContainer; // the clickable header view that contains the arrow icon and text
    private FragmentManager mFragmentManager; // the fragment manager to replace the fragment in the content container
    private IconView mOpenIcon; // the icon that shows its state, if collapsview is open or closed
    private String mArrowUp;
    private String mArrowDown;
    private OnClickCollapseViewListener mCollapseViewClickListener; // the listener notified when the header got clicked

    public CollapseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArrowDown = context.getString(R.string.icon_arrow_down);
        mArrowUp = context.getString(R.string.icon_arrow_up);
        // Must run before initViews, which needs mContentId and mHeaderTitle from the attributes.
        handleAttributeSet(context, attrs);
        initViews(context);
        // Must run after initViews, because the open state and the collapse animation use
        // mContentContainer and mOpenIcon.
        handleShouldOpened();
    }

    private void handleShouldOpened() {
        if(mShouldBeOpenOnCreate) {
            // No content to measure yet: the container stays at wrap_content, so the fragment
            // that setFragment adds later shows.
            setCollapseViewOpened();
        } else {
            // At construction the height is 0, so this animates 0 to 0 and hides the container
            // when the animation ends.
            animateCollapsing();
        }
    }

    private void initViews(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.collapse_view_layout, this);
        if(root != null) {
            initHeaderView(root);
            mContentContainer = (LinearLayout) root.findViewById(R.id.content_container);
            // Gives the container the app:content_id id so fragment transactions can target it.
            // Without the attribute the id becomes 0.
            mContentContainer.setId(mContentId);
        }
    }

    private void initHeaderView(View root) {
        mHeaderContainer = root.findViewById(R.id.header_container);
        initHeaderTitle();
        mOpenIcon = (IconView) mHeaderContainer.findViewById(R.id.header_open_icon);
        mHeaderContainer.setOnClickListener(this);
    }

    private void initHeaderTitle() {
        final TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setSingleLine();
        headerTitleText.setEllipsize(TextUtils.TruncateAt.END);
        headerTitleText.setMaxLines(1);
        headerTitleText.setText(mHeaderTitle);
    }

    private void replaceFragment(int contentId, Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Needs mFragmentManager, which only setFragment assigns before calling this.
        transaction.replace(contentId, fragment);
        transaction.commit();
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CollapseView, 0, 0);
        try {
            mContentId = a.getResourceId(R.styleable.CollapseView_content_id, 0);
            mShouldBeOpenOnCreate = a.getBoolean(R.styleable.CollapseView_open_on_create, false);
            mHeaderTitle = a.getString(R.styleable.CollapseView_header_title);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading an attribute
            // throws.
            a.recycle();
        }
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    private void setCollapseViewOpened() {
        mOpenIcon.setIcon(mArrowUp);
        mIsOpen = true;
    }

    private void setCollapseViewClosed() {
        mOpenIcon.setIcon(mArrowDown);
        mIsOpen = false;
    }

    /**
     * Collapse the collapseview by using animation. And set the
     * collapseview open icon to 'closed'
     */
    public void animateCollapsing() {
        // Starts from the current laid-out height, which is 0 if the view has not been laid out
        // yet.
        int origHeight = mContentContainer.getHeight();
        ValueAnimator valueAnimator = createHeightAnimator(origHeight, 0);
        valueAnimator.setDuration(DURATION);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The state flips to closed only when the animation ends, so isOpen() stays true
                // for the 200 ms of collapsing.
                mContentContainer.setVisibility(View.GONE);
                setCollapseViewClosed();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Expand the collapseview by using animation. And set the
     * collapseview open icon to 'open'
     */
    public void animateExpanding() {
        // Made visible before measuring so the content has a height to animate to.
        mContentContainer.setVisibility(View.VISIBLE);
        measureContent();
        // This animator has no end listener; the open state is set right away, unlike collapsing.
        ValueAnimator valueAnimator = createHeightAnimator(0, mContentContainer.getMeasuredHeight());
        valueAnimator.start();
        setCollapseViewOpened();
    }

    private void measureContent() {
        // The content is measured at the header's width, which the container shares, so wrapping
        // text gets its full height; UNSPECIFIED height gives its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mHeaderContainer.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContentContainer.measure(widthSpec, heightSpec);
    }

    private ValueAnimator createHeightAnimator(int start, int end) {
        ValueAnimator heightAnimator = ValueAnimator.ofInt(start, end);
        heightAnimator.setDuration(DURATION);
        heightAnimator.setInterpolator(new DecelerateInterpolator());
        heightAnimator.addUpdateListener(this);
        return heightAnimator;
    }

    public void setOnClickCollapseViewListener(OnClickCollapseViewListener onClickCollapseViewListener) {
        mCollapseViewClickListener = onClickCollapseViewListener;
    }

    @Override
    public void onClick(View view) {
        // With a listener, such as CollapseGroupView, the listener decides what opens and closes;
        // without one the view toggles itself.
        if (mCollapseViewClickListener != null) {
            mCollapseViewClickListener.onCollapseViewClicked(this);
        } else {
            if (isOpen()) {
                animateCollapsing();
            } else {
                animateExpanding();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator is built with ofInt, so the value is always an Integer.
        int val = (Integer) valueAnimator.getAnimatedValue();
        ViewGroup.LayoutParams layoutParams = mContentContainer.getLayoutParams();
        layoutParams.height = val;
        // Setting the params again requests a layout with the new height on every frame.
        mContentContainer.setLayoutParams(layoutParams);
    }

    public void setFragment(Fragment fragment, FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        replaceFragment(mContentId, fragment);
    }

    /**
     * Set the header title of the collapse view to a new text.
     * @param resourceId the string resource id of the new text
     */
    public void setHeaderTitle(int resourceId) {
        final TextView headerTitleText = (TextView) mHeaderContainer.findViewById(R.id.collapse_header_title);
        headerTitleText.setText(resourceId);
        // Keeps mHeaderTitle in step with the shown text.
        mHeaderTitle = getContext().getString(resourceId);
    }
}
