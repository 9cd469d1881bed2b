package com.zaltafen.pmx_client.interfaces;

import com.zaltafen.pmx_client.views.CollapseView;

/**
 * Receives clicks on the header of a collapse view.
 */
public interface OnClickCollapseViewListener {

    /**
     * Called with the collapse view whose header was clicked.
     */
    public void onCollapseViewClicked(CollapseView clicked);
}
