/*
 * Fragment that shows a cover description in a single TextView; the description is passed in as
 * HTML through its arguments bundle. The factory stores the text under
 * BUNDLE_KEY_EXTRA_DESCRIPTION, onCreate reads it back, and onCreateView renders it once the
 * layout is inflated.
 */
package com.zaltafen.pmx_client.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

public class CoverDescriptionFragment extends Fragment {

	public static final String BUNDLE_KEY_EXTRA_DESCRIPTION = "bundle_key_extra_cover_description";

	private String mDescription;

	private TextView mDescriptionView;

	public static CoverDescriptionFragment instantiateWithDescription(Context context, String description) {
		CoverDescriptionFragment coverDescriptionFragment = (CoverDescriptionFragment) CoverDescriptionFragment
				.instantiate(context, CoverDescriptionFragment.class.getName());
		// Retaining the instance keeps mDescription across configuration changes; the arguments
		// bundle also carries it whenever the framework recreates the fragment.
		coverDescriptionFragment.setRetainInstance(true);

		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_EXTRA_DESCRIPTION, description);

		coverDescriptionFragment.setArguments(args);

		return coverDescriptionFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initArguments();
	}

	private void initArguments() {
		Bundle arguments = getArguments();
		// Without arguments, mDescription stays null and the view keeps its layout text.
		if (arguments != null) {
			mDescription = arguments.getString(BUNDLE_KEY_EXTRA_DESCRIPTION);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.details_fragment_layout, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {
		mDescriptionView = (TextView) rootView.findViewById(R.id.description_text);

		setDescriptionText();
	}

	private void setDescriptionText() {
		// Null or empty descriptions are skipped; otherwise the string is parsed as HTML, so tags
		// such as <b> become styled text.
		if (!TextUtils.isEmpty(mDescription)) {
			mDescriptionView.setText(Html.fromHtml(mDescription));
		}
	}

}
