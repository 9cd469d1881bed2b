/*
 * Callback for a category click, receiving the category and a view.
 */
package com.zaltafen.pmx_client.interfaces;

import android.view.View;

import com.zaltafen.pmx_client.models.profile.Category;

public interface OnCategoryClickListener {

    public void onCategoryClick(Category category, View subcategory);

}
