/*
 * Logs in to the XIO terminal from the scanned list, then checks its screen, its writes and the
 * disconnection. login scans, taps the XIO row, types into the password dialog, confirms and waits
 * one second. Each test then checks whether BLEXIO_Activity came to the top and whether
 * BLE_Gatt_XIO reports a connection. Written values are checked against StandIns.xio.
 */
package com.pelnoza.bletagtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.pelnoza.bletagtools.Blecore.BLE_Gatt_XIO;
import com.pelnoza.bletagtools.Graphics.BLEXIO_Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Jobs 12 to 14: XIO login, write and leaving. */
public class XioTest extends AppTest {

    private void login(String password) {
        scan();
        row("XIO 1").performClick();
        // Tapping the XIO row opens a password dialog instead of connecting at once.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_psw_login)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1000);
    }

    private static String field(BLEXIO_Activity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void rightPasswordOpensTheTerminalsValues() {
        login("admin");
        assertTrue(host.top() instanceof BLEXIO_Activity);
        BLEXIO_Activity screen = (BLEXIO_Activity) host.top();
        // The firmware, address and network values are read from the terminal after login.
        assertEquals("1.2.0", text(screen.getWindow().getDecorView(), R.id.tw_xio_fw_value));
        assertEquals("02:00:00:00:02:01", text(screen.getWindow().getDecorView(), R.id.tw_xio_mac_value));
        assertEquals("192.0.2.10", field(screen, R.id.et_xio_ip));
        assertEquals("17", field(screen, R.id.et_xio_id));
        assertTrue(BLE_Gatt_XIO.isXioConnected());
        screen.onBackPressed();
        host.idle(500);
        // Back from the terminal screen ends the connection.
        assertFalse(BLE_Gatt_XIO.isXioConnected());
    }

    @Test
    public void wrongPasswordOpensNothing() {
        login("guess");
        // A wrong password shows a toast, and no connection is made.
        assertEquals("Wrong password. Please retry", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof BleTagsActivity);
        assertFalse(BLE_Gatt_XIO.isXioConnected());
    }

    @Test
    public void emptyPasswordOnlyAsks() {
        login("");
        // An empty password only repeats the prompt as a toast and does not try to connect.
        assertEquals(main.getString(R.string.alert_dialog_psw_text), ShadowToast.getTextOfLatestToast());
        assertFalse(BLE_Gatt_XIO.isXioConnected());
        assertTrue(host.top() instanceof BleTagsActivity);
    }

    @Test
    public void savedAddressIsReadBackAfterTheTerminalRestarts() {
        login("admin");
        BLEXIO_Activity screen = (BLEXIO_Activity) host.top();
        ((EditText) screen.findViewById(R.id.et_xio_ip)).setText("192.0.2.20");
        screen.findViewById(R.id.xio_btn).performClick();
        // While the write runs, the window ignores touches.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        host.idle(1500);
        assertEquals("192.0.2.20", StandIns.xio.ip);
        // After the write the terminal restarts, so it is disconnected at 1.5 s and connected
        // again 5 s later. By then the new value has been read back, touches are allowed again and
        // the progress bar is gone on the same screen.
        assertFalse(BLE_Gatt_XIO.isXioConnected());
        host.idle(5000);
        assertTrue(BLE_Gatt_XIO.isXioConnected());
        assertEquals("192.0.2.20", field(screen, R.id.et_xio_ip));
        assertEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertTrue(host.top() == screen);
    }

    @Test
    public void invalidAddressWritesNothing() {
        login("admin");
        BLEXIO_Activity screen = (BLEXIO_Activity) host.top();
        ((EditText) screen.findViewById(R.id.et_xio_gw)).setText("192.0.2.256");
        screen.findViewById(R.id.xio_btn).performClick();
        host.idle(1500);
        // An octet of 256 fails the check before anything is written, so the gateway keeps its old
        // value and the connection stays up.
        assertEquals("Wrong parameters. Please retry", ShadowToast.getTextOfLatestToast());
        assertEquals("192.0.2.1", StandIns.xio.gateway);
        assertTrue(BLE_Gatt_XIO.isXioConnected());
    }
}
