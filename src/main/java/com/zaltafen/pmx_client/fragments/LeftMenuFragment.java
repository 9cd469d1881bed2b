/*
 * Builds the side menu: one button per database category added to a container, plus bookmarks, all
 * and edit buttons from the layout. At most one button carries a check mark, tracked in
 * mSelectedButton and looked up by tag, either a category id as a string or the all-button tag. On
 * creation the selection is restored from saved state, or on first creation from the category id
 * in preferences. The host reports clicks and category changes through the public methods, and a
 * bus event refreshes the delete button text.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.interfaces.OnCategoryClickListener;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LeftMenuFragment extends Fragment {

  private static final String BUNDLE_KEY_SELECTED_BUTTON_TAG = "selected_left_menu_button_tag";
  /**
   * Must equal the tag the layout gives the all button, because the button is only found through
   * findViewWithTag.
   */
  private static final String TAG_ALL_BUTTON = "tag_all";

  private IconButton mSelectedButton;
  private IconButton mDeleteButton;
  private View mLayout;
  /**
   * Kept from onCreateView so category buttons can be inflated later, including when
   * handleInitCategoryButtons rebuilds them.
   */
  private LayoutInflater mInflater;
  /**
   * While null, category clicks are ignored.
   */
  private OnCategoryClickListener mOnCategoryClickListener;

  public void setOnCategoryClickListener(OnCategoryClickListener onCategoryClickListener){
    mOnCategoryClickListener = onCategoryClickListener;
  }
  
  /**
   * Does nothing while no button is selected; mSelectedButton is null until a button matched the
   * saved tag or was selected.
   */
  public void removeCheckMark(){
    if (mSelectedButton != null) {
      mSelectedButton.setRightIcon("");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    EventBusProvider.getInstance().register(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);
    LinearLayout categoryButtonsContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);
    // Category buttons must exist before initButtonSelection, since the selection is found by
    // searching mLayout for a tag; likewise initEditButton must precede applyBrandingSettings,
    // which uses mDeleteButton.
    initCategoryButtons(categoryButtonsContainer);
    initButtonSelection(savedInstanceState);
    initEditButton();
    applyBrandingSettings();
    return mLayout;
  }

  private void initCategoryButtons(LinearLayout buttonsContainer) {
    // Clearing first lets a rebuild replace the buttons instead of adding duplicates.
    buttonsContainer.removeAllViews();
    List<Category> categories = DatabaseHelper.getCategories();
    // With only the all category the container stays empty, because the layout's own all button
    // already covers it.
    if (!isCategoryAllOnly(categories) && isAdded()) {
      addCategoryButtonsToContainer(buttonsContainer, categories);
    }
  }
  
  private boolean isCategoryAllOnly(List<Category> categories) {
    // For a list holding just the all category this is true and no buttons are added; an empty
    // list gives false, but the loop then adds nothing anyway.
    return categories.size() == 1 && categories.get(0).getId() == Category.CATEGORY_ID_ALL;
  }

  private void addCategoryButtonsToContainer(LinearLayout buttonsContainer, List<Category> categories) {
    for (int i = 0; i < categories.size(); i++) {
      addCategoryButtonToContainer(categories, buttonsContainer, i);
    }
  }

  private void addCategoryButtonToContainer(final List<Category> categories, LinearLayout buttonsContainer, int position) {
    final Category category = categories.get(position);
    View buttonContainer = mInflater.inflate(R.layout.category_button, null);
    final IconButton categoryButton = (IconButton) buttonContainer.findViewById(R.id.left_menu_subcategory_button);        
    categoryButton.setText(category.mName);
    // The string id set as the tag is what getButtonByTag and setButtonSelectedByCategoryId look
    // up, for example "7" for category 7.
    categoryButton.setTag(String.valueOf(category.getId()));
    
    setCategoryButtonListener(category, categoryButton);

    handleFirstCategoryButton(categoryButton, position);

    buttonsContainer.addView(categoryButton);
  }

  private void setCategoryButtonListener(final Category category, final IconButton categoryButton) {
    categoryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        invokeOnCategoryClick(category, categoryButton);
      }
    });
  }

  private void handleFirstCategoryButton(IconButton categoryButton, int position) {
    // Every category button gets the icon text, but only the one at position 0 shows it.
    categoryButton.setLeftIcon(getString(R.string.icon_category));
    if (position == 0) {
      categoryButton.setLeftIconVisible(true);
    } else {
      categoryButton.setLeftIconVisible(false);
    }
  }

  private void invokeOnCategoryClick(Category category, View categoryButton) {
    if (mOnCategoryClickListener != null){
      mOnCategoryClickListener.onCategoryClick(category, categoryButton);
    }
  }

  private void initButtonSelection(Bundle savedInstanceState) {
    mSelectedButton = getLastSelectedIconButton(savedInstanceState);
    setCheckMark(mSelectedButton);
  }

  private IconButton getLastSelectedIconButton(Bundle savedInstanceState) {
    String tag = getLastSelectedButtonTag(savedInstanceState);
    return getButtonByTag(tag);
  }

  private String getLastSelectedButtonTag(Bundle savedInstanceState) {
    // A null bundle means a fresh start, so the choice comes from preferences; a restored bundle
    // without a saved tag falls back to the all button.
    return savedInstanceState == null ? getSelectedButtonTagFromPreferences() : savedInstanceState.getString(BUNDLE_KEY_SELECTED_BUTTON_TAG, TAG_ALL_BUTTON);
  }

  private String getSelectedButtonTagFromPreferences() {    
    long selectedCategoryId = PreferencesHelper.getSelectedCategoryId();
    // For example, the all category id yields "tag_all" and id 7 yields "7".
    return selectedCategoryId == Category.CATEGORY_ID_ALL ? TAG_ALL_BUTTON : String.valueOf(selectedCategoryId);
  }

  private IconButton getButtonByTag(String tag) {
    // Returns null when no view has the tag, which setCheckMark then ignores.
    return (IconButton) mLayout.findViewWithTag(tag);
  }

  private void setCheckMark(IconButton button) {
    // Does nothing when the new button is null, so the selection made before stays. The first
    // selection from initButtonSelection only takes effect if findViewWithTag found a button.
    if (button != null) {
      if (mSelectedButton != null) {
        mSelectedButton.setRightIcon("");
      }
      mSelectedButton = button;
      mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
    }
  }

  private void initEditButton() {
    mDeleteButton = (IconButton) mLayout.findViewById(R.id.left_menu_edit_button);
  }


  private void applyBrandingSettings() {
    setVisibility(mDeleteButton, Branding.getVisibilityForBoolean("deletion_mode_enabled"));
    setVisibility(mLayout.findViewById(R.id.left_menu_bookmarks_button), Branding.getVisibilityForBoolean("bookmarks_enabled"));
  }

  private void setVisibility(View view, int visibility) {
    view.setVisibility(visibility);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // With no button selected nothing is saved, and the restore falls back to the all button.
    if (mSelectedButton != null) {
      outState.putString(BUNDLE_KEY_SELECTED_BUTTON_TAG, (String) mSelectedButton.getTag());
    }
    super.onSaveInstanceState(outState);
  }

  @Subscribe
  public void onDisableDeleteMode(DisableDeleteModeEvent disableDeleteModeEvent) {
  	setDeleteButtonText();
  }

  private void setDeleteButtonText(){
  	// Only a selected bookmarks button gives the bookmarks wording; any other selection, or none,
  	// gives the editions wording.
  	if (mSelectedButton != null && mSelectedButton.getId() == R.id.left_menu_bookmarks_button){
  		mDeleteButton.setText(getString(R.string.button_text_delete_bookmarks));
  	}else {
    	mDeleteButton.setText(getString(R.string.button_text_delete_editions));
    }
  }
  
  @Override
  public void onPause(){
    super.onPause();
    // Together with onResume this limits bus event delivery to the time the fragment is resumed.
    EventBusProvider.getInstance().unregister(this);
  }
  
  @Override
  public void onResume(){
    super.onResume();
    EventBusProvider.getInstance().register(this);
  }
  
  /**
   * When the filter menu branding flag is off, clicks change neither the check mark nor the delete
   * button text.
   */
  public void handleClickOnIconButton(IconButton button){
    if (Branding.getBoolean("filter_menu_enabled")){
      handleSetCheckMark(button);
      setDeleteButtonText();
    }
  }
  
  private void handleSetCheckMark(IconButton button){
    // The edit button never takes the check mark, so the current selection survives a click on it.
    if (button.getId() != R.id.left_menu_edit_button){
      setCheckMark(button);
    }
  }
  
  public void handleInitCategoryButtons(){
    LinearLayout buttonContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);
    int buttonsCount = buttonContainer.getChildCount();
    // Rebuilds only when the child count differs from the database count; for example 3 children
    // against 4 categories triggers a rebuild, while with only the all category 0 children differs
    // from 1 and every call rebuilds an empty container.
    if (buttonsCount != DatabaseHelper.getCategoriesCount()){
      initCategoryButtons(buttonContainer);
      // Reselects from the stored category id, since the previously checked button may be one of
      // the views just removed.
      setButtonSelectedByCategoryId(PreferencesHelper.getSelectedCategoryId());
    }
  }
  
  public void setButtonSelectedByCategoryId(long id){
    IconButton button = getButtonByTag(String.valueOf(id));
    setCheckMark(button);
  }
  
  public void setAllEditionsButtonSelected(){
    IconButton button = getButtonByTag(TAG_ALL_BUTTON);
    setCheckMark(button);
  }

  public void showDeleteButton() {
    // Showing respects branding, so with deletion mode disabled the button stays hidden.
    mDeleteButton.setVisibility(Branding.getVisibilityForBoolean("deletion_mode_enabled"));
  }
  
  public void hideDeleteButton(){
    mDeleteButton.setVisibility(View.GONE);
  }
}
