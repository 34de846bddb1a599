package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DineInTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void checkInByQrOpensTheTableMenu() {
        App app = loggedIn(1, 1);
        // A code of no table: told so, and the scanner again
        ScanActivity scanner = (ScanActivity) app.top();
        scan(app, "garcon-table-99-9");
        app.until(() -> app.top() instanceof ScanActivity && app.top() != scanner);
        assertEquals(ctx.getString(R.string.bad_qr), ShadowToast.getTextOfLatestToast());

        scan(app, "garcon-table-11-1");
        app.untilText("Fork and knife");
        assertEquals("1", app.text(R.id.table_number));
        long session = App.backend().sessions.keySet().iterator().next();
        assertEquals(session, SharedPrefs.getTableSession(ctx));
        assertEquals(11, SharedPrefs.getBranchID(ctx));

        // Seated at table 1, a scan of table 2 joins table 1 with the server's word
        app.start(new Intent(ctx, ScanActivity.class));
        scan(app, "garcon-table-11-2");
        app.untilText("You are already checked in at table 1.");
        app.untilText("Fork and knife");
        assertEquals("1", app.text(R.id.table_number));
        assertEquals(session, SharedPrefs.getTableSession(ctx));
        assertEquals(1, App.backend().sessions.size());
    }

    /**
     * A fresh install where user id has logged in (token known to the replacement) with that role
     * chosen: the scanner for dine-in, else the main screen.
     */
    private App loggedIn(long userId, int role) {
        App app = new App();
        App.backend().tokens.put("token" + userId, userId);
        SharedPrefs.setToken(ctx, "token" + userId);
        SharedPrefs.setUserID(ctx, userId);
        SharedPrefs.setRole(ctx, role);
        return app.start(new Intent(ctx, role == 1 ? ScanActivity.class : MainActivity.class));
    }

    /** The scanner on top reads qr, as the camera would. */
    private void scan(App app, String qr) {
        ((ScanActivity) app.top()).barcodeResult(new BarcodeResult(new Result(qr, null, null, BarcodeFormat.QR_CODE), null));
    }
}
