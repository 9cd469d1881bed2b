/*
 * Base fragment that keeps the attaching Activity as mContext and wraps the Toaster calls so that
 * toasts are dropped while the fragment is not added.
 */
package com.zaltafen.pmx_client.fragments.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.zaltafen.pmx_client.utils.Toaster;

public class BaseFragment extends Fragment {

	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	// **********
	// * TOAST
	// **********

	protected void toastLong(String text) {
		// Callbacks that arrive after the fragment is detached fall through silently here.
		if (isAdded()) {
			Toaster.toastLong(text);
		}
	}

	protected void toastLong(int resourceId, Object... args) {
		if (isAdded()) {
			Toaster.toastLong(resourceId, args);
		}
	}

	protected void toastShort(String text) {
		if (isAdded()) {
			Toaster.toastShort(text);
		}
	}

	protected void toastShort(int resourceId, Object... args) {
		if (isAdded()) {
			Toaster.toastShort(resourceId, args);
		}
	}
}
