/*
 * Shows special-interest entries as toolbar rows with a name and a network-loaded icon. Tapping a
 * row posts SpecialInterestEvent with that entry's URI. getView resolves the row's holder into the
 * shared mHolder field, and the setup helpers then write label, icon, background and click
 * listener into it. Icons load through a Volley ImageLoader built in the constructor.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.base.BaseImageAdapter;
import com.zaltafen.pmx_client.adapters.base.BaseToolbarAdapter;
import com.zaltafen.pmx_client.enums.ToolbarAdapterType;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.io.BitmapLruCache;
import com.zaltafen.pmx_client.utils.ottoevents.SpecialInterestEvent;

import java.util.List;

/**
 * Adapter for the special interest items (social media entries).
 */
public class ToolbarSpecialInterestsAdapter extends BaseToolbarAdapter<SpecialInterest> {

    private List<SpecialInterest> mSpecialInterests;
    protected Context mContext;
    /**
     * Holder of the row currently being bound, shared by the setup helpers.
     */
    private ViewHolder mHolder;

    /**
     * A single loader serves every row's NetworkImageView, so all rows share one bitmap cache.
     */
    protected ImageLoader mImageLoader;

    /**
     * The application context is used so the adapter does not hold an activity. Each instance
     * builds its own bitmap cache over the image adapters' shared Volley queue.
     */
    public ToolbarSpecialInterestsAdapter(List<SpecialInterest> specialInterests) {
        mContext = PMXApplication.getInstance();
        mSpecialInterests = specialInterests;
        mImageLoader = new ImageLoader(BaseImageAdapter.getRequestQueue(mContext), new BitmapLruCache());
    }

    @Override
    public int getCount() {
        return mSpecialInterests.size();
    }

    @Override
    public SpecialInterest getItem(int position) {
        return mSpecialInterests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mSpecialInterests.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = getViewAndInitHolder(convertView);
        setUpListItemLayout(position);

        return convertView;
    }

    private View getViewAndInitHolder(View convertView) {
        if (convertView == null) {
            convertView = inflateViewAndInitHolder();
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        return convertView;
    }

    private View inflateViewAndInitHolder() {
        View convertView;
        // Inflation goes through the application context stored in mContext, not through the
        // parent's context.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.special_interest_list_item, null);

        mHolder = new ViewHolder();
        mHolder.mContainer = (LinearLayout) convertView.findViewById(
                R.id.special_interest_container);
        mHolder.mImage = (NetworkImageView) convertView.findViewById(R.id.special_interest_image);
        mHolder.mLabel = (TextView) convertView.findViewById(R.id.special_interest_label);
        convertView.setTag(mHolder);

        return convertView;
    }

    /**
     * All three steps write through mHolder, so they only work after getViewAndInitHolder has set
     * it for this row.
     */
    private void setUpListItemLayout(int position) {
        SpecialInterest specialInterest = mSpecialInterests.get(position);
        setUpContent(specialInterest);
        setUpBackground(position);
        setOnClickListener(specialInterest);
    }

    private void setUpContent(SpecialInterest specialInterest) {
        mHolder.mLabel.setText(specialInterest.mName);
        // setImageUrl points the possibly recycled NetworkImageView at this entry's icon URL and
        // loads it through the shared loader and cache.
        mHolder.mImage.setImageUrl(specialInterest.mIconUri, mImageLoader);
    }

    private void setUpBackground(int position) {
        // Even rows get the secondary selector and odd rows the primary one, so row 0 starts on
        // the secondary background.
        if (position % 2 == 0) {
            mHolder.mContainer.setBackgroundResource(R.drawable.list_item_secondary_selector);
        } else {
            mHolder.mContainer.setBackgroundResource(R.drawable.list_item_primary_selector);
        }
    }

    private void setOnClickListener(final SpecialInterest specialInterest) {
        // A new listener is set on every bind and captures this entry, so a recycled row posts the
        // URI of the entry it currently shows.
        mHolder.mContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new SpecialInterestEvent(specialInterest.mUri));
            }
        });
    }

    @Override
    public ToolbarAdapterType getAdapterType() {
        return ToolbarAdapterType.SHARING;
    }

    @Override
    public String getTitle() {
        return mContext.getString(R.string.button_text_social_media);
    }

    @Override
    public int getToolbarIconId() {
        return R.id.toolbar_button_share;
    }

    @Override
    public void setItems(List<SpecialInterest> specialInterests) {
        // The caller's list reference is kept as is; getCount, getItem and getView read from it
        // from then on.
        mSpecialInterests = specialInterests;
    }

    /**
     * ViewHolder optimization pattern.
     */
    private class ViewHolder {
        private LinearLayout mContainer;
        private NetworkImageView mImage;
        private TextView mLabel;
    }
}
