/*
 * Hosts the stack home-screen widget through Robolectric's ShadowAppWidgetManager and checks its
 * contents and taps. addWidget creates a StackWidgetProvider instance and returns its StackView,
 * whose adapter the tests read for cover titles and free labels. In the first test, the kiosk is
 * started and four grid cells are awaited before the widget is added. tap sends the PendingIntent
 * held as the stack's tag, with the cover id as the EXTRA_EMAG_ID fill-in. It then idles the main
 * looper so the resulting activity start is recorded on the application's shadow.
 */
package com.zaltafen.pmx_client.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.StackView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.utils.GsonHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The home-screen widget, hosted and tapped the way a launcher does it through Robolectric's
 * AppWidgetManager: the provider binds the stack to StackWidgetService, whose factory fills it.
 */
@RunWith(RobolectricTestRunner.class)
public class StackWidgetTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /**
     * Key under which the fill-in intent carries the tapped cover's id; tap relies on it matching
     * the key the widget's click handling reads.
     */
    private static final String EXTRA_EMAG_ID = "com.zaltafen.client.stackwidget.EXTRA_EMAG_ID";

    @Test
    public void theWidgetStacksTheStoredCoversAndATapOpensTheEdition() throws Exception {
        MainActivity main = Kiosk.start().get();
        GridView grid = (GridView) main.findViewById(R.id.covers_grid);
        Await.until(() -> grid.getChildCount() >= 4);

        StackView stack = addWidget();
        // Four covers are expected, matching the four cells awaited in the kiosk grid.
        assertEquals(4, stack.getAdapter().getCount());
        View cover = stack.getAdapter().getView(1, null, stack);
        assertEquals("Travel Summer 2015", ((TextView) cover.findViewById(R.id.title)).getText().toString());
        // Only an edition without a price is labelled free.
        assertEquals("", ((TextView) cover.findViewById(R.id.free_view)).getText().toString());
        // The cover at position 0 is the one expected to carry the free label.
        View free = stack.getAdapter().getView(0, null, stack);
        assertEquals("free", ((TextView) free.findViewById(R.id.free_view)).getText().toString());

        // Tapping the cover at position 1 must start ReaderActivity with that cover's JSON, whose
        // edition id parses as 201.
        tap(stack, stack.getAdapter().getItemId(1));
        Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(201, GsonHelper.parseCoverFromJson(reader.getStringExtra(ReaderActivity.INTENT_KEY_COVER)).mEditionId);
    }

    @Test
    public void aTapOnACoverThatIsNoLongerStoredOpensNothing() throws Exception {
        // An id with no stored cover: the PendingIntent is still sent, but no activity may be
        // started.
        tap(addWidget(), 999);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static StackView addWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Each update is applied to a fresh AppWidgetHostView, as a launcher's host does.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The widget is created from the provider class and the stack layout, and the StackView is
        // then looked up inside the host view the shadow built for it.
        int widgetId = widgets.createWidget(StackWidgetProvider.class, R.layout.stack_widget_layout);
        return (StackView) widgets.getViewFor(widgetId).findViewById(R.id.stack_view);
    }

    /**
     * Sends the stack's click template with the cover's fill-in, as the launcher does for a tap.
     */
    private static void tap(StackView stack, long coverId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((PendingIntent) stack.getTag()).send(app, 0, new Intent().putExtra(EXTRA_EMAG_ID, coverId));
        // Idling lets whatever the PendingIntent triggers run on the main looper before the caller
        // checks for a started activity.
        ShadowLooper.idleMainLooper();
    }
}
