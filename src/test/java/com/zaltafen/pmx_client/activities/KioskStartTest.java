package com.zaltafen.pmx_client.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, against the content server's stand-in: the first run, then
 * the kiosk. Prints what the kiosk shows and writes a screenshot to target/kiosk.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStartTest {

    private ContentServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = ContentServer.start(0, new File("stubs/server/data"));
        ServerUrlHolder.setBaseServerUrl(mServer.getBaseUrl());
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void firstRunCreatesTheAccountAndShowsTheCovers() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.covers_grid);
        Await.until(() -> grid.getChildCount() >= 4);

        System.out.println("title: " + ((TextView) activity.findViewById(R.id.kiosk_filter_title)).getText());
        File shot = new File("target/kiosk.png");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
