/*
 * Shows the profile's external links from the database as a list of titles; tapping a row opens
 * that link's URL in the external browser.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.profile.ExternalLink;
import com.zaltafen.pmx_client.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Imprint dialog listing the external links of the profile; a tapped link opens in the browser.
 */
public class ImprintActivity extends BaseDialogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity keeps the restored fragment instead of adding a second one.
        if (savedInstanceState == null) {
            replaceFragment(new ExternalLinksFragment());
        }
    }

    /**
     * The list of links; public and static so that the system can recreate it.
     */
    public static class ExternalLinksFragment extends Fragment implements AdapterView.OnItemClickListener {

        /**
         * Loaded again on each onCreateView, in the same order as the titles, so a row position is
         * also the link's index.
         */
        private List<ExternalLink> mLinks;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Read on every view creation, so the list shows the database as it is at that moment.
            mLinks = DatabaseHelper.getExternalLinks();
            List<String> titles = new ArrayList<String>();
            for (ExternalLink link : mLinks) {
                titles.add(link.mTitle);
            }
            ListView list = (ListView) inflater.inflate(R.layout.activity_imprint, container, false);
            // Each row shows only the title; the URL stays in mLinks.
            list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.activity_imprint_list_item, titles));
            list.setOnItemClickListener(this);
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row position indexes mLinks directly, e.g. the third row opens
            // mLinks.get(2).mUrl.
            Utils.openExternalBrowser(getActivity(), mLinks.get(position).mUrl);
        }
    }
}
