/*
 * Checks the kiosk grid's paging: the first start shows four covers, and an idle scroll at the
 * last one adds the next four.
 */
package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.GridView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KioskBrowseTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    @Test
    public void scrollingToTheEndOfTheGridLoadsTheNextPage() {
        MainActivity activity = Kiosk.start().get();
        GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        assertEquals(4, grid.getAdapter().getCount());

        // Selecting the last item and then firing an idle scroll state acts as a user stopping at
        // the grid's end. The next page arrives on background threads, hence the wait below.
        grid.setSelection(3);
        ShadowLooper.idleMainLooper();
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Eight covers are the first page of four plus one more page of four. Index 7 is therefore
        // the last cover of the second page.
        Await.until(() -> grid.getAdapter().getCount() == 8);
        assertEquals("City News 02/2015", Kiosk.coverTitles(activity).get(7));
    }
}
