package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.interfaces.OnClickCollapseViewListener;

/**
 * This class is needed if only one of its children should be expanded
 * at the same time. If you click on a header in the group, it
 * will expand.
 * If you click at a header of the group and the clicked header is already expanded
 * it will collapse. if you click on an other header, the other header will be
 * closed and the clicked one will be expanded.
 */
public class CollapseGroupView extends LinearLayout implements OnClickCollapseViewListener {

    private CollapseView mLastOpenedCollapseView;

    public CollapseGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // find the last opened collapsview and set the listener
        for(int i = 0; i < getChildCount(); i++) {
            // Every child must be a CollapseView. Any other child makes this cast throw
            // ClassCastException during inflation.
            CollapseView childView = (CollapseView) getChildAt(i);
            if(childView.isOpen()) {
                // If several children start open, the last one is remembered; earlier open ones
                // stay open until clicked.
                mLastOpenedCollapseView = childView;
            }
            childView.setOnClickCollapseViewListener(this);
        }
    }

    @Override
    public void onCollapseViewClicked(CollapseView clickedCollapseView) {
        // A different header first collapses the remembered one, so at most one stays open.
        // Clicking the same header only toggles it.
        if(!clickedCollapseView.equals(mLastOpenedCollapseView)) {
            closeLastOpenedCollapseView();
            mLastOpenedCollapseView = clickedCollapseView;
        }
        // Toggles rather than always opening, so a second click on the open header collapses it.
        openClickedCollapseView(clickedCollapseView);
    }

    private void openClickedCollapseView(CollapseView clickedCollapseView) {
        if(!clickedCollapseView.isOpen()) {
            clickedCollapseView.animateExpanding();
        } else {
            clickedCollapseView.animateCollapsing();
        }
    }

    private void closeLastOpenedCollapseView() {
        if(mLastOpenedCollapseView != null) {
            mLastOpenedCollapseView.animateCollapsing();
        }
    }
}
