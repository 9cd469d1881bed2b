package com.zaltafen.pmx_client.activities;

import static com.zaltafen.pmx_client.activities.KioskSession.latestToast;
import static com.zaltafen.pmx_client.activities.KioskSession.startNext;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.zaltafen.pmx_client.Await;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.activities.reader.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Voucher codes from the kiosk's dialog and from the reader's payment page, against the content
 * server's stand-in (codes WELCOME102 and TRAVEL2015).
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    @Before
    public void startServer() throws Exception {
        KioskSession.server();
    }

    @After
    public void closeActivities() {
        KioskSession.closeAll();
    }

    @Test
    public void vouchersFromTheKioskAndThePaymentPageUnlockEditions() {
        ActivityController<MainActivity> kiosk = KioskSession.startKiosk();

        // Kiosk dialog: an unknown code, then a valid one, which closes the dialog.
        kiosk.get().findViewById(R.id.right_menu_voucher_button).performClick();
        // Paused by hand, as Robolectric does not pause the kiosk when the dialog starts.
        kiosk.pause();
        VoucherActivity dialog = startNext(kiosk.get(), VoucherActivity.class).get();
        redeem(dialog, "NOSUCHCODE");
        // The toast repeats the code that was entered.
        Await.until(() -> "Voucher NOSUCHCODE is not valid".equals(latestToast()));
        redeem(dialog, "TRAVEL2015");
        Await.until(dialog::isFinishing);
        assertEquals("Voucher TRAVEL2015 has been redeemed", latestToast());
        kiosk.resume();

        // The voucher's edition opens in full: four pages and no payment page.
        ActivityController<ReaderActivity> travel = KioskSession.openCover(kiosk, 201);
        ViewPager travelPager = (ViewPager) travel.get().findViewById(R.id.pager);
        // 4 pages and no payment page: the voucher unlocked the whole edition.
        Await.until(() -> travelPager.getAdapter() != null && travelPager.getAdapter().getCount() == 4);
        travel.close();

        // Reader: a preview (two pages and the payment page) reloads in full after its voucher.
        ActivityController<ReaderActivity> reader = KioskSession.openCover(kiosk, 102);
        ViewPager pager = (ViewPager) reader.get().findViewById(R.id.pager);
        // 3 = the preview's two pages plus the payment page.
        Await.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        reader.get().findViewById(R.id.reader_jump_to_payment_page_button).performClick();
        Await.until(() -> reader.get().findViewById(R.id.vouchercode) != null);
        redeem(reader.get(), "WELCOME102");
        // The same pager reloads to the full 4 pages without reopening the reader.
        Await.until(() -> pager.getAdapter().getCount() == 4);
        assertEquals("Voucher WELCOME102 has been redeemed", latestToast());

        // The kiosk's next covers update brings both editions into the PURCHASED filter.
        Kiosk.click(kiosk.get(), "tag_all");
        Kiosk.click(kiosk.get(), "tag_purchased");
        Await.until(() -> Kiosk.coverTitles(kiosk.get())
                .equals(Arrays.asList("City News 06/2015", "Travel Summer 2015", "City News 05/2015")));
    }

    /**
     * The kiosk dialog and the payment page use the same view ids, so one helper serves both.
     */
    private static void redeem(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.vouchercode)).setText(code);
        activity.findViewById(R.id.vouchercode_send_button).performClick();
    }
}
