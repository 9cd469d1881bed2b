/*
 * Checks the kiosk search. A two-letter phrase is refused with a toast, and the filter title stays
 * as it was. A longer phrase fills a list grouped under sticky edition headers and sets the title
 * to the hit and edition counts. Tapping a result opens the reader on it.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class KioskSearchTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /**
     * Types the phrase into the toolbar field and taps the search icon, then runs the main looper
     * so the work the click posted happens.
     */
    private static void search(MainActivity activity, String phrase) {
        ((EditText) activity.findViewById(R.id.kiosk_toolbar_search_input)).setText(phrase);
        activity.findViewById(R.id.kiosk_toolbar_search_icon).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSearchListsTheResultsByEditionAndOpensOne() {
        MainActivity activity = Kiosk.start().get();

        search(activity, "ab");
        assertEquals("Please enter a longer search phrase", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL EDITIONS", Kiosk.title(activity));

        search(activity, "HARBOUR");
        // The title reports three hits in two editions; the results arrive on background threads,
        // so the test waits for them.
        Await.until(() -> Kiosk.title(activity).equals("RESULTS: 3, EDITIONS: 2"));
        StickyListHeadersListView results = (StickyListHeadersListView) activity.findViewById(R.id.search_results_list);
        // Item clicks go through the plain list that the sticky-header view wraps.
        ListView list = results.getWrappedList();
        assertTrue(list.getAdapter().getCount() > 0);

        shadowOf(list).performItemClick(0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader receives the chosen result as a string extra. It contains the phrase in
        // lowercase, although the phrase was typed in capitals.
        assertTrue(reader.getStringExtra("search_result").contains("harbour"));
    }
}
