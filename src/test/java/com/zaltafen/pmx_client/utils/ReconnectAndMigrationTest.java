/*
 * Exercises two background behaviours through Robolectric: downloads held back on mobile data, and
 * the version migration. The private setNetwork helper rewrites ShadowConnectivityManager's
 * network infos and active network. It then sends CONNECTIVITY_ACTION and idles the main looper,
 * so receivers have run before the next assertion; tests use it to switch between mobile, Wi-Fi
 * and none. NetworkEvents, registered on the app's Otto bus, counts NetworkChangedEvent posts.
 * migrate() blocks until VersionMigrator.migrateInBackground calls back, so file checks only run
 * after the migration has finished.
 */
package com.zaltafen.pmx_client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import com.squareup.otto.Subscribe;
import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.StandIn;
import com.zaltafen.pmx_client.activities.Kiosk;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.ottoevents.NetworkChangedEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Reconnection: a download held back while the device had no usable network resumes when the
 * network comes back, delivered as a connectivity broadcast. Migration: an update with a higher
 * migration number deletes the old files once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectAndMigrationTest {

    @Rule
    public final StandIn mStandIn = new StandIn();

    /**
     * Registered on the bus by the reconnection test; each NetworkChangedEvent the bus delivers
     * increments mCount, so the count shows how many events one broadcast produced.
     */
    public static class NetworkEvents {
        int mCount;

        @Subscribe
        public void onNetworkChanged(NetworkChangedEvent event) {
            mCount++;
        }
    }

    @Test
    public void aDownloadHeldBackWithoutWifiResumesWhenTheNetworkComesBackOverWifi() throws Exception {
        MainActivity main = Kiosk.start().get();
        GridView grid = (GridView) main.findViewById(R.id.covers_grid);
        Await.until(() -> grid.getChildCount() >= 4);
        // Drains the activity the start may have launched, so that the next getNextStartedActivity
        // returns the reader opened by the cover click.
        shadowOf(main).getNextStartedActivity();

        // On mobile data with downloads only via Wi-Fi, opening an edition queues its files.
        PreferencesHelper.setDownloadOnlyViaWifi(true);
        // With downloads limited to Wi-Fi and mobile as the active network, the reader's request
        // for edition 101 is queued but no page reaches disk, which pagesOnDisk confirms as 0.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Robolectric.buildActivity(ReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Await.until(() -> DownloadManager.getInstance().isDownloadInQueue(101));
        assertEquals(0, pagesOnDisk(101));

        // Dropping to no network first makes the switch to Wi-Fi a fresh connection. The
        // subscriber is registered only after this step, so it sees just the Wi-Fi broadcast,
        // hence a count of 1.
        setNetwork(-1);
        NetworkEvents events = new NetworkEvents();
        EventBusProvider.getInstance().register(events);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, events.mCount);
        // Once edition 101 leaves the queue, every page listed in the database must have its
        // resource on disk.
        Await.until(() -> !DownloadManager.getInstance().isDownloadInQueue(101));
        assertEquals(DatabaseHelper.getEdition(101).getPages().size(), pagesOnDisk(101));
    }

    @Test
    public void aDeviceWithoutWifiStartsTheKioskOverMobileData() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Context app = RuntimeEnvironment.getApplication();
        // Setting the Wi-Fi info to null models a device without Wi-Fi at all; the kiosk must
        // still load its first cover over mobile data.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity main = Kiosk.start().get();
        assertEquals("City News 06/2015", Kiosk.coverTitles(main).get(0));
    }

    @Test
    public void anUpdateWithAHigherMigrationNumberDeletesTheOldFilesOnce() throws Exception {
        // The start's own migration has run, and stored the current number.
        Await.until(() -> PreferencesHelper.getMigrationNumber() == VersionMigrator.CURRENT_MIGRATION_NUMBER);
        File oldPage = new File(FileHelper.getPagesFolderPath(7), "70");
        writeFile(oldPage);
        // Lowering the stored number by one makes the next migrate() treat the install as outdated
        // and delete old files. Afterwards the number is current again, so the second migrate()
        // leaves the rewritten file alone.
        PreferencesHelper.setMigrationNumber(VersionMigrator.CURRENT_MIGRATION_NUMBER - 1);

        migrate();
        assertFalse(oldPage.exists());
        assertEquals(VersionMigrator.CURRENT_MIGRATION_NUMBER, PreferencesHelper.getMigrationNumber());
        writeFile(oldPage);
        migrate();
        assertTrue(oldPage.exists());
    }

    /**
     * Counts the stored edition's pages whose resource is on disk; for an edition of N pages the
     * result runs from 0 to N.
     */
    private static int pagesOnDisk(long editionId) throws Exception {
        int count = 0;
        for (Page page : DatabaseHelper.getEdition(editionId).getPages()) {
            count += page.hasResourceOnDisk() ? 1 : 0;
        }
        return count;
    }

    /**
     * Makes the given network type the connected one (-1 for none) and delivers the connectivity
     * broadcast, as the device does.
     */
    private static void setNetwork(int type) {
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A type is connected only when it equals the requested type, so -1 leaves both Wi-Fi and
        // mobile disconnected and the active network null.
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, type));
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, type));
        manager.setActiveNetworkInfo(type == -1 ? null : networkInfo(type, type));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the broadcast's receivers on the main looper now, so callers can assert
        // straight after this returns.
        ShadowLooper.idleMainLooper();
    }

    private static NetworkInfo networkInfo(int type, int connectedType) {
        // For example networkInfo(TYPE_WIFI, TYPE_MOBILE) gives a disconnected Wi-Fi info, while
        // networkInfo(TYPE_MOBILE, TYPE_MOBILE) gives a connected mobile one.
        boolean connected = type == connectedType;
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
    }

    private static void migrate() {
        // A one-element array lets the callback lambda set the flag, since a captured local must
        // be effectively final.
        boolean[] done = new boolean[1];
        VersionMigrator.migrateInBackground(result -> done[0] = true);
        Await.until(() -> done[0]);
    }

    private static void writeFile(File file) throws Exception {
        // Parent folders are created first because the pages folder may not exist yet; a single
        // byte is enough for the exists() checks.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
    }
}
