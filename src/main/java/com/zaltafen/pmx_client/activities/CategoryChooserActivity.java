package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.adapters.CategoryChooserAdapter;
import com.zaltafen.pmx_client.models.profile.Category;

/**
 * First-start dialog for choosing a category; the result carries its id and name.
 */
public class CategoryChooserActivity extends BaseDialogActivity {

    /**
     * Keys of the result extras. The receiver of the result must read the same names.
     */
    private static final String INTENT_EXTRA_CATEGORY_ID = "category_id";
    private static final String INTENT_EXTRA_CATEGORY_NAME = "category_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls super first, as the activity lifecycle requires. The result Intent is then read by
        // MainActivity as described below.
        super.onCreate(savedInstanceState);
        // MainActivity shows the first-start help only for a result with an Intent, so Back and
        // close return one too.
        setResult(RESULT_CANCELED, new Intent());
        // Only on first creation. A recreated activity keeps its restored fragment.
        if (savedInstanceState == null) {
            replaceFragment(new CategoryListFragment());
        }
    }

    /**
     * The list of categories; public and static so that the system can recreate it.
     */
    public static class CategoryListFragment extends Fragment implements AdapterView.OnItemClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflates the list from activity_category_chooser.
            ListView list = (ListView) inflater.inflate(R.layout.activity_category_chooser, container, false);
            list.setAdapter(new CategoryChooserAdapter(getActivity()));
            list.setOnItemClickListener(this);
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast relies on CategoryChooserAdapter holding Category items.
            Category category = (Category) parent.getItemAtPosition(position);
            Intent result = new Intent();
            result.putExtra(INTENT_EXTRA_CATEGORY_ID, category.getId());
            result.putExtra(INTENT_EXTRA_CATEGORY_NAME, category.mName);
            // Replaces the cancelled result set in onCreate. finish delivers it.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        }
    }
}
