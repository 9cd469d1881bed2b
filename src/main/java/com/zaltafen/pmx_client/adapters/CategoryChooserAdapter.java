/*
 * Lists categories read from DatabaseHelper for a chooser, one text row per category showing its
 * name. The list is read once in the constructor and never reloaded; getView recycles rows through
 * a ViewHolder kept in each row's tag.
 */
package com.zaltafen.pmx_client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryChooserAdapter extends BaseAdapter {

	/**
	 * The initial empty list is replaced in the constructor by the database result.
	 */
	private List<Category> mCategories = new ArrayList<Category>();
	private LayoutInflater mInflater;
	private ViewHolder mHolder;

	public CategoryChooserAdapter(Context context) {
		mCategories = DatabaseHelper.getCategories();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Category getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the category's own id, so AdapterView item callbacks receive it directly.
		return mCategories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getViewAndInitHolder must run first: it points mHolder at this row's holder, which
		// setUpListItemLayout then writes into.
		View itemView = getViewAndInitHolder(convertView);
		setUpListItemLayout(position);
		return itemView;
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
		View convertView = mInflater.inflate(R.layout.category_chooser_list_item, null);
		mHolder = new ViewHolder();
		mHolder.mCategory = (TextView) convertView.findViewById(R.id.category_title);
		convertView.setTag(mHolder);
		return convertView;
	}

	private void setUpListItemLayout(int position) {
		mHolder.mCategory.setText(mCategories.get(position).mName);
	}

	class ViewHolder {
		public TextView mCategory;
	}
}
