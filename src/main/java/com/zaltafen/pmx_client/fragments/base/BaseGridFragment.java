package com.zaltafen.pmx_client.fragments.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Fragment that inflates a layout holding a grid and receives the grid's clicks and long clicks.
 */
public abstract class BaseGridFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private final int mLayoutResourceId;
    private final int mGridViewResourceId;

    /**
     * Set in onCreateView, so subclasses can build their adapters in onActivityCreated.
     */
    protected GridView mGridView;

    public BaseGridFragment(int layoutResourceId, int gridViewResourceId) {
        mLayoutResourceId = layoutResourceId;
        mGridViewResourceId = gridViewResourceId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // attaching it here would add it twice.
        View view = inflater.inflate(mLayoutResourceId, container, false);
        initViews(view);
        return view;
    }

    /**
     * Overrides must call super, or mGridView stays null and the grid gets no click listeners.
     */
    protected void initViews(View view) {
        initGridView(view);
    }

    protected void initGridView(View view) {
        // The grid id must exist in the inflated layout, or the listener calls below fail.
        mGridView = (GridView) view.findViewById(mGridViewResourceId);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
    }
}
