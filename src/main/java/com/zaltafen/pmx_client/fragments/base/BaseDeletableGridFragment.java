/*
 * Grid base in which a tap on an item either opens it or removes it, depending on whether the
 * adapter is in delete mode, and a long press flips that mode. Subclasses supply the adapter and
 * the two item handlers. The adapter is fetched again through getGridAdapter on each click and
 * toggle and cached in mGridAdapter for the helper methods. Each mode change is also posted on the
 * event bus so other views can follow it.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.view.View;
import android.widget.AdapterView;

import com.zaltafen.pmx_client.adapters.base.BaseDeletableImageAdapter;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.utils.ottoevents.EnableDeleteModeEvent;

public abstract class BaseDeletableGridFragment<Item> extends BaseGridFragment {

    /**
     * Cached adapter; enableDeleteMode and handleClickOnItem use it without fetching, so they rely
     * on an earlier click or toggle having set it.
     */
    private BaseDeletableImageAdapter<Item> mGridAdapter;

    public abstract BaseDeletableImageAdapter<Item> getGridAdapter();

    public abstract void onItemClick(Item item);

    public abstract void onItemClickToDelete(Item item);

    public BaseDeletableGridFragment(int layoutResourceId, int gridViewResourceId) {
        super(layoutResourceId, gridViewResourceId);
    }



    //*****************
    //* INIT GRID VIEW - START
    //*****************

	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Refetched on every click so a replaced adapter is picked up before the position is
        // resolved.
        mGridAdapter = getGridAdapter();
        handleClickOnItem(position);
    }
	//*****************
    //* INIT GRID VIEW - END
    //*****************




    //*****************
    //* INIT ON ITEM CLICK - START
    //*****************

    private void handleClickOnItem(int position) {
        Item item = mGridAdapter.getItem(position);
        handleClickRegardingDeleteMode(item);
    }
    //*****************
    //* INIT ON ITEM CLICK - END
    //*****************




    //*****************
    //* INIT ON ITEM LONG CLICK - START
    //*****************

	@Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        toggleDeleteMode();
        // Returning true consumes the long press, so the grid does not also deliver a regular
        // click for it.
        return true;
    }
	//*****************
    //* INIT ON ITEM LONG CLICK - END
    //*****************




    //*****************
    //* CLICK - START
    //*****************

    private void handleClickRegardingDeleteMode(Item item) {
        if (mGridAdapter.isInDeleteMode()) {
            onItemClickToDelete(item);
        } else {
            // Resolves to the abstract single-argument overload, not the AdapterView callback.
            onItemClick(item);
        }
    }
    //*****************
    //* CLICK - END
    //*****************




    //*****************
    //* DELETE MODE - START
    //*****************

    public void toggleDeleteMode() {
        mGridAdapter = getGridAdapter();
        if (mGridAdapter.isInDeleteMode()) {
            disableDeleteMode();
        } else {
            enableDeleteMode();
        }
    }

    public void disableDeleteMode() {
        // Public entry that may run before any click or toggle, so it fetches the adapter itself
        // when none is cached.
        if (mGridAdapter == null) {
            mGridAdapter = getGridAdapter();
        }
        mGridAdapter.disableDeleteMode();
		EventBusProvider.getInstance().post(new DisableDeleteModeEvent());
    }

    protected void enableDeleteMode() {
        mGridAdapter.enableDeleteMode();
		EventBusProvider.getInstance().post(new EnableDeleteModeEvent());
    }
    //*****************
    //* DELETE MODE - END
    //*****************
}
