/*
 * Lets the user enter a voucher code and submit it either with the keyboard's Done action or with
 * the send button; both routes run sendVoucherCodeRequestIfNetwork. That method checks
 * connectivity, shows a progress dialog, copies the typed text into the reused VoucherCode model
 * and sends the model's JSON to the server. The request listener toasts a success or error message
 * built from the submitted code, posts a VoucherCodeSuccessEvent on the event bus on success, and
 * dismisses the dialog in either case. The origin passed to the factories is attached to the
 * analytics event logged for each send.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.user.VoucherCode;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.NetworkHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.ottoevents.VoucherCodeSuccessEvent;
import com.zaltafen.server.communication.ServerHelper;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.RequestListener;

import java.io.BufferedReader;

public class VoucherFragment extends BaseFragment {

	private static final String ARGUMENT_FROM_WHERE = "flurry_from_where";

	/**
	 * One model per fragment instance, reused for every send.
	 */
	private VoucherCode mVoucherCode;
	private EditText mVoucherCodeEditText;
	/**
	 * Set by the two factory methods and kept in the arguments, so a fragment recreated by the
	 * system logs the same origin.
	 */
	private String mFlurryFromWhere;

	public static VoucherFragment createForKiosk() {
		return createFrom("kiosk");
	}
	
	public static VoucherFragment createForReader() {
		return createFrom("reader");
	}

	private static VoucherFragment createFrom(String fromWhere) {
		VoucherFragment fragment = new VoucherFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGUMENT_FROM_WHERE, fromWhere);
		fragment.setArguments(arguments);
		return fragment;
	}

	public VoucherFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments the origin stays null and is logged as such.
		mFlurryFromWhere = getArguments() == null ? null : getArguments().getString(ARGUMENT_FROM_WHERE);
		mVoucherCode = new VoucherCode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.voucher_fragment_layout, container, false);
		initViews(rootView);

		return rootView;
	}

	private void initViews(View rootView) {
		initEditText(rootView);
		initButton(rootView);
	}

	// *****************
	// * INIT EDIT TEXT - START
	// *****************

	private void initEditText(View rootView) {
		mVoucherCodeEditText = (EditText) rootView.findViewById(R.id.vouchercode);
		mVoucherCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only Done sends the code and reports the action as handled; any other action
				// returns false so the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					try {
						sendVoucherCodeRequestIfNetwork();
					} catch (ApiNotInitializedException e) {
						// Reports an uninitialised API as a long toast, which BaseFragment drops
						// if the fragment is no longer added.
						toastLong(e.getMessage());
						ProgressDialogHelper.dismiss();
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	private void sendVoucherCodeRequestIfNetwork() throws ApiNotInitializedException {
		if (NetworkHelper.isNetworkAvailable()) {
			sendVoucherCodeRequest();
		} else {
			// Offline, nothing is sent and no progress dialog is shown.
			toastLong(R.string.toast_no_internet_connection);
		}
	}

	private void sendVoucherCodeRequest() throws ApiNotInitializedException {
		// The dialog is shown before the request and is dismissed only by the listener callbacks
		// or the catch blocks of the Done action and the send button.
		ProgressDialogHelper.show(mContext, false);
		// The code must be stored before createRequestListener runs on the next line, because the
		// success and error texts embed mVoucherCode.mCode.
		mVoucherCode.mCode = mVoucherCodeEditText.getText().toString();
		ServerHelper.sendVoucherRequest(mVoucherCode.toJsonString(), createRequestListener());
		// Logged only after sendVoucherRequest returns; if it throws, the analytics event is
		// skipped.
		FlurryHelper.logEvent("tap_voucher_code", mFlurryFromWhere);
	}

	private RequestListener<BufferedReader> createRequestListener() {
		// Both texts are resolved now, while the fragment is attached, so the callbacks only pass
		// finished strings to toastShort, which itself drops the toast once the fragment is
		// detached.
		final String toastTextSuccess = getVoucherMessage(R.string.voucher_success);
		final String toastTextError = getVoucherMessage(R.string.voucher_error);
		return new RequestListener<BufferedReader>() {

			@Override
			public void onResponse(BufferedReader response, int responseCode) {
				// Other components learn of the redeemed voucher through this bus event; it is
				// posted before the toast and without any check that the fragment is still added.
				EventBusProvider.getInstance().post(new VoucherCodeSuccessEvent());
				toastShort(toastTextSuccess);
				ProgressDialogHelper.dismiss();
			}

			@Override
			public void onResponseFailed(Exception e) {
				toastShort(toastTextError);
				ProgressDialogHelper.dismiss();
			}
		};
	}

	private String getVoucherMessage(int resourceId) {
		String buttonLabel = getString(R.string.button_text_voucher);
		// The string resource takes two format arguments, the voucher button label followed by the
		// submitted code, for both voucher_success and voucher_error.
		return getString(resourceId, buttonLabel, mVoucherCode.mCode);
	}

	// *****************
	// * INIT EDIT TEXT - END
	// *****************

	// *****************
	// * INIT BUTTON - START
	// *****************

	private void initButton(View rootView) {
		View sendButton = rootView.findViewById(R.id.vouchercode_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					sendVoucherCodeRequestIfNetwork();
				} catch (ApiNotInitializedException e) {
					// Like the Done path, this dismisses the progress dialog, but it toasts through
					// Toaster directly, without the isAdded check.
					Toaster.toastLong(e.getMessage());
					ProgressDialogHelper.dismiss();
				}
			}
		});
	}
	// *****************
	// * INIT BUTTON - END
	// *****************
}
