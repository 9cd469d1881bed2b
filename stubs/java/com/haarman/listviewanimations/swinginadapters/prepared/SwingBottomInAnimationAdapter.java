/*
 * Stand-in for the ListViewAnimations library (old com.haarman package), which cannot be had
 * here. Written from the app's calls only.
 */
package com.haarman.listviewanimations.swinginadapters.prepared;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Decorates an adapter and lets each item swing in from the bottom of the list the first time
 * it is shown. Everything else, data set observers included, goes to the decorated adapter.
 */
public class SwingBottomInAnimationAdapter extends BaseAdapter {

    private static final long ANIMATION_DURATION = 300;

    private final BaseAdapter decoratedAdapter;
    private AbsListView absListView;
    private int lastAnimatedPosition = -1;

    public SwingBottomInAnimationAdapter(BaseAdapter decoratedAdapter) {
        this.decoratedAdapter = decoratedAdapter;
    }

    public void setAbsListView(AbsListView absListView) {
        this.absListView = absListView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = decoratedAdapter.getView(position, convertView, parent);
        if (absListView != null && position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            // Each item's animation starts at once, with no delay between items shown together,
            // unlike the library, which staggers them.
            TranslateAnimation animation = new TranslateAnimation(0, 0, absListView.getHeight(), 0);
            animation.setDuration(ANIMATION_DURATION);
            view.startAnimation(animation);
        }
        return view;
    }

    @Override
    public int getCount() {
        return decoratedAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return decoratedAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return decoratedAdapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return decoratedAdapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return decoratedAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return decoratedAdapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return decoratedAdapter.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return decoratedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return decoratedAdapter.isEnabled(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return decoratedAdapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        decoratedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        decoratedAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        decoratedAdapter.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        decoratedAdapter.notifyDataSetInvalidated();
    }
}
