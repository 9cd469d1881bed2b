/*
 * Keeps a fragment for each page only while the pager holds that page, and keeps the saved state
 * of destroyed pages by position so a page built again starts from that state. instantiateItem and
 * destroyItem queue adds and removes in one shared transaction, which finishUpdate commits and
 * then executes at once. mFragments and mSavedState are both indexed by page position and padded
 * with nulls. setPrimaryItem moves menu visibility and the user visible hint to the current page.
 * saveState writes the saved states under "states" and each live fragment under "f" plus its
 * position, and restoreState rebuilds both lists from that bundle.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * FragmentStatePagerAdapter for support-v4 r7 that also sets the fragments' user visible hint
 * (only the primary item is visible) and gives restored fragment state the fragment's class
 * loader. It lives in this package to reach the fragment's package-private state.
 */
public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Opened lazily by the first add or remove of an update and set back to null by finishUpdate,
     * so all changes of one pager update go into one commit.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * Saved state of destroyed pages by position; null where a page was never destroyed.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
    /**
     * Live fragments by position; null where a page is not instantiated.
     */
    private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Holds the current page's fragment, so the next setPrimaryItem can hide it again.
     */
    private Fragment mCurrentPrimaryItem;

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page that is still live is reused, so no second fragment is added for the same
        // position.
        if (mFragments.size() > position && mFragments.get(position) != null) {
            return mFragments.get(position);
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        // Class loader of the fragment's own class, so its saved bundle can unparcel the
        // fragment's own Parcelable types.
        if (mSavedState.size() > position && mSavedState.get(position) != null) {
            fragment.setInitialSavedState(mSavedState.get(position));
            if (fragment.mSavedFragmentState != null) {
                fragment.mSavedFragmentState.setClassLoader(fragment.getClass().getClassLoader());
            }
        }
        // Pads with nulls up to the position, e.g. size 2 and position 4 adds indices 2, 3 and 4.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // New pages start hidden; only setPrimaryItem shows one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        // Expects instantiateItem to have filled this position, or set throws.
        mSavedState.set(position, mFragmentManager.saveFragmentInstanceState(fragment));
        mFragments.set(position, null);
        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Acts only when the page changes, so repeated calls for the same page do nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                if (!fragment.isAdded()) {
                    // r7 would start a fragment whose add is still pending; the add starts it.
                    fragment.mUserVisibleHint = true;
                }
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Allows state loss so a commit after the activity saved its state does not throw;
            // executing at once runs the queued adds and removes now rather than on a later pass.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // The bundle is created only when there is something to save; with no saved states and no
        // live fragments null is returned, and restoreState ignores null.
        if (mSavedState.size() > 0) {
            state = new Bundle();
            state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
        }
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (fragment != null) {
                if (state == null) {
                    state = new Bundle();
                }
                mFragmentManager.putFragment(state, "f" + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        Parcelable[] savedStates = bundle.getParcelableArray("states");
        // Both lists are rebuilt from the bundle alone; pages not found in it start from no state.
        mSavedState.clear();
        mFragments.clear();
        if (savedStates != null) {
            for (Parcelable savedState : savedStates) {
                mSavedState.add((Fragment.SavedState) savedState);
            }
        }
        for (String key : bundle.keySet()) {
            if (key.startsWith("f")) {
                // Key "f3" gives index 3; "states" does not start with "f".
                int index = Integer.parseInt(key.substring(1));
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    while (mFragments.size() <= index) {
                        mFragments.add(null);
                    }
                    // Restored pages start hidden from the menu until setPrimaryItem shows one.
                    fragment.setMenuVisibility(false);
                    mFragments.set(index, fragment);
                }
            }
        }
    }
}
