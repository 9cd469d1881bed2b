/*
 * Builds the pager entries for one edition and creates a fragment for each entry when the pager
 * asks. The constructor or refreshEdition turns the edition's pages into PageInfo entries and
 * appends a payment entry when the edition is a preview. In portrait each entry holds one page; in
 * landscape it holds a lone first page, then pairs. getItem reads an entry by index and
 * instantiates a PageFragment, handed the stored listener, or a ReaderPaymentFragment.
 * setPrimaryItem records the fragment on screen so that getCurrentFragment can return it by type.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ViewGroup;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.fragments.PageFragment;
import com.zaltafen.pmx_client.fragments.payment.ReaderPaymentFragment;
import com.zaltafen.pmx_client.listener.OnInteractionChangedListener;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.List;

public class ReaderPageViewAdapter extends FixedFragmentStatePagerAdapter {

	private static final String LOG_TAG = ReaderPageViewAdapter.class.getSimpleName();

	private final Context mContext;
	/**
	 * One entry per pager position, in display order; getCount and getItem read it by index, so it
	 * is rebuilt as a whole whenever the edition changes.
	 */
	private final ArrayList<PageInfo> mPageInfos;
	private Fragment mCurrentFragment;
	private boolean mIsPreview;
	private OnInteractionChangedListener mOnInteractionChangedListener;

	public ReaderPageViewAdapter(FragmentManager pFragmentManager, Context context, Edition pEdition) {
		super(pFragmentManager);
		mContext = context;
		mPageInfos = new ArrayList<>();

		// A null edition leaves the pager empty with no payment entry, since mIsPreview keeps its
		// default of false.
		if (pEdition != null) {
			mIsPreview = pEdition.mIsPreview;
			tryCreatePageInfos(pEdition);
		}
	}

	/**
	 * If the edition or a page cannot be found, entries added before the failure stay, no payment
	 * entry is added, and a short toast is shown instead of the exception propagating.
	 */
	private void tryCreatePageInfos(Edition edition) {
		try {
			createPageInfos(edition);
		} catch (EditionNotFoundException e) {
			Log.e(LOG_TAG, ":: tryCreatePageInfos ::" + e, e);
			Toaster.toastShort(R.string.toast_error_page_not_loaded);
		}
	}

	private void createPageInfos(Edition edition) throws EditionNotFoundException {
		List<Page> pages = edition.getPages();

		handleCreatePageInfos(pages);
		handlePaymentPage(edition.mId);
	}

	private void handleCreatePageInfos(List<Page> pages) throws EditionNotFoundException {
		// Orientation is read only while building, so a rotation changes the layout only once the
		// list is rebuilt.
		if (Utils.isDeviceInLandscape()) {
			createPageInfosForLandscape(pages);
		} else {
			createPageInfosForPortrait(pages);
		}
	}

	private void createPageInfosForLandscape(List<Page> pages) throws EditionNotFoundException {
		// With 6 pages, i=0 adds page 0 alone, i=1 pairs pages 1 and 2, and i=3 pairs 3 and 4; i=5
		// is the last index, so page 5 stands alone. With 5 pages the pairs end at 3 and 4.
		for (int i = 0; i < pages.size(); i += 2) {
			Page pageFirst = pages.get(i);

			if (i == 0) {
				// The first page is shown alone; pairing continues from index 1
				addPageInfo(null, pageFirst.getImagePath(), 0, pageFirst.mId);
				// Set to -1 rather than 0 because the loop step adds 2 before the next check,
				// landing on index 1.
				i = -1;
			} else if (i == pages.size() - 1) {
				addPageInfo(pageFirst.getImagePath(), null, pageFirst.mId, 0);
			} else {
				Page pageSecond = pages.get(i + 1);
				addPageInfo(pageFirst.getImagePath(), pageSecond.getImagePath(), pageFirst.mId, pageSecond.mId);
			}
		}
	}

	private void addPageInfo(String primePageImagePath, String secondPageImagePath, long primePageId, long secondPageId) {
		Bundle args = new Bundle();
		// Falling back to the second path gives the lone landscape first page, whose prime path is
		// null, a tag; getItem compares tags to tell page entries from the payment entry.
		String tag = primePageImagePath != null ? primePageImagePath : secondPageImagePath;
		args.putString("prime_path", primePageImagePath);
		args.putString("second_path", secondPageImagePath);
		args.putLong("prime_page_id", primePageId);
		args.putLong("second_page_id", secondPageId);
		mPageInfos.add(new PageInfo(tag, PageFragment.class, args));
	}

	private void createPageInfosForPortrait(List<Page> pages) throws EditionNotFoundException {
		for (Page page : pages) {
			addPageInfo(page.getImagePath(), null, page.mId, 0);
		}
	}

	private void handlePaymentPage(long pEditionId) {
		if (mIsPreview) {
			addPaymentPage(pEditionId);
		}
	}

	private void addPaymentPage(long pEditionId) {
		// Keyed by ReaderPaymentFragment.LOG_TAG, the value getItem checks, and appended after all
		// page entries, so it is the last pager position.
		mPageInfos.add(new PageInfo(ReaderPaymentFragment.LOG_TAG, ReaderPaymentFragment.class, tryCreateBundleForPaymentPage(pEditionId)));
	}

	private Bundle tryCreateBundleForPaymentPage(long pEditionId) {
		Bundle bundle;
		try {
			bundle = createBundleForCover(pEditionId);
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: tryCreateBundleForPaymentPage ::", e);
			bundle = new Bundle();
		}
		return bundle;
	}

	private Bundle createBundleForCover(long pEditionId) throws CoverNotFoundException, InvalidObjectException {
		Bundle args = new Bundle();
		Cover cover = DatabaseHelper.getCover(pEditionId);

		args.putBoolean("should_show_subscription_buttons", shouldShowSubscriptionButtons(cover));
		args.putLong("category_id_of_cover", cover.mCategoryId);
		args.putString("price_text", Utils.formatPrice(cover.mPrice, cover.mCurrency));

		return args;
	}

	private boolean shouldShowSubscriptionButtons(Cover cover) {
		// Subscription buttons appear only when the cover does not demand a single purchase and
		// branding enables subscriptions.
		return !cover.mIsSinglePurchaseRequired && Branding.getBoolean("subscription_enabled");
	}

	@Override
	public Fragment getItem(int pIndex) {
		PageInfo pageInfo = mPageInfos.get(pIndex);

		Fragment fragment;
		if (pageInfo.mTag.equals(ReaderPaymentFragment.LOG_TAG)) {
			fragment = ReaderPaymentFragment.instantiate(mContext, pageInfo.mClazz.getName(), pageInfo.mArgs);
		} else {
			// The listener is handed over only when a fragment is created here, so a later
			// setOnInteractionChangedListener reaches only fragments created after it.
			fragment = PageFragment.instantiate(mContext, pageInfo.mClazz.getName(), pageInfo.mArgs);
			((PageFragment) fragment).setOnInteractionChangedListener(mOnInteractionChangedListener);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return mPageInfos.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Page fragments get clearFragment before the superclass removes them; payment fragments
		// go straight to the superclass.
		if (object instanceof PageFragment) {
			((PageFragment) object).clearFragment();
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Kept for getCurrentFragment until the pager picks another primary item.
		mCurrentFragment = (Fragment) object;
		super.setPrimaryItem(container, position, object);
	}

	@SuppressWarnings("unchecked")
	public <T extends Fragment> T getCurrentFragment(Class<T> clazz) {
		// Returns the current fragment only when the requested class is PageFragment or
		// ReaderPaymentFragment and the fragment is an instance of it; any other request, or a
		// mismatch, gives null.
		if (clazz.equals(PageFragment.class) && mCurrentFragment instanceof PageFragment) {
			return (T) mCurrentFragment;
		} else if (clazz.equals(ReaderPaymentFragment.class) && mCurrentFragment instanceof ReaderPaymentFragment) {
			return (T) mCurrentFragment;
		} else {
			return null;
		}
	}

	public void setOnInteractionChangedListener(OnInteractionChangedListener pOnInteractionChanged) {
		mOnInteractionChangedListener = pOnInteractionChanged;
	}

	public final class PageInfo {

		private final String mTag;
		private final Class<?> mClazz;
		private final Bundle mArgs;

		PageInfo(String pTag, Class<?> pClazz, Bundle pArgs) {
			mTag = pTag;
			mClazz = pClazz;
			mArgs = pArgs;
		}

		@Override
		public String toString() {
			StringBuilder string = new StringBuilder();
			// StringBuilder writes a null path as the text null, so a one-page entry still prints
			// both sides.
			string.append(mArgs.get("prime_path")).append(mArgs.get("second_path"));
			return string.toString();
		}
	}

	public void refreshEdition(Edition pEdition) {
		// Unlike the constructor, this needs a non-null edition; entries are rebuilt in the
		// current orientation before the pager is told the data changed.
		mIsPreview = pEdition.mIsPreview;

		mPageInfos.clear();
		tryCreatePageInfos(pEdition);
		notifyDataSetChanged();
	}

	public void setPaymentPageTitle(int pStringResourceId) {
		// Writes into the last entry's arguments, which is the payment entry only for a preview
		// edition; on an empty list, get(-1) throws IndexOutOfBoundsException.
		PageInfo pageInfo = mPageInfos.get(mPageInfos.size() - 1);
		pageInfo.mArgs.putInt("page_title_id", pStringResourceId);
	}
}
