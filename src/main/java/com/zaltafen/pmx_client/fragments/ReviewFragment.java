/*
 * Asks the user for an app rating with a star bar preloaded from the stored review value. Rate
 * reads the stars and routes them: none gives a toast, one or two with a mail client opens a
 * rating email, and anything else opens the store for rating. Both buttons then store mRating and
 * finish the hosting activity.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.utils.ActivityLauncher;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;

public class ReviewFragment extends BaseFragment{

	private static final String LOG_TAG = ReviewFragment.class.getSimpleName();
	
	private RatingBar mRatingBar;
	/**
	 * Stays 0 unless Rate has been pressed, so the Never button stores 0.
	 */
	private int mRating;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.review_fragment_layout, container, false);
		initViews(layout);
		return layout;
	}

	private void initViews(View layout) {
		initRateButton(layout);
		initRateNeverButton(layout);
		initRatingBar(layout);
	}

	private void initRateButton(View layout) {
		View button = layout.findViewById(R.id.review_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickRate();
			}
		});
	}
	
	private void initRateNeverButton(View layout) {
		View button = layout.findViewById(R.id.review_never_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				persistAppRatingAndCloseDialog();
			}
		});
	}
	
	private void initRatingBar(View layout) {
		mRatingBar = (RatingBar) layout.findViewById(R.id.rating_bar);
		final float rating = PreferencesHelper.getAppReviewValue();
		mRatingBar.setRating(rating);
	}

	private void onClickRate() {
		// The cast truncates, so 2.5 stars becomes 2 and routes to the email path.
		mRating = (int) mRatingBar.getRating();
		handleRating();
		persistAppRatingAndCloseDialog();
	}
	
	private void handleRating() {
		// A zero rating only shows the toast; the caller still stores it and closes the screen.
		if (mRating <= 0){
			toastShort(R.string.toast_error_rate_was_not_set);
		}
		else if(mRating <= 2 && Utils.isMailClientInstalled(mContext)){
			ActivityLauncher.sendRateEmail(mContext);
		}
		else {
			ActivityLauncher.tryStartMarketAppForRating(mContext);
		}
	}
	
	private void persistAppRatingAndCloseDialog() {
		PreferencesHelper.setAppReviewed(mRating);
		finishActivity();
	}
	
	private void finishActivity() {
		// getActivity is null once detached, so the finish call is guarded.
		if(isAdded()) {
			getActivity().finish();
		}
	}
	
}
