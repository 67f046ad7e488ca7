/*
 * Checks the main screen: its title and empty list at start, the about box, the exit prompt, and
 * how permissions and Bluetooth are requested. It also checks that Bluetooth turned on at the
 * app's request is off again after a pause, and that the progress dialog belongs to the new
 * activity after the screen turns. Each test starts from AppTest.launch.
 */
package com.pelnoza.bletagtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnoza.bletagtools.Blecore.Ble_Gatt;
import com.pelnoza.bletagtools.Graphics.aboutActivity;
import com.pelnoza.bletagtools.Graphics.MyListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 3: start, about, exit. */
public class MainScreenTest extends AppTest {

    @Test
    public void startOpensTheDeviceListWithItsTitle() {
        assertEquals("BLE Tag Tools", main.getSupportActionBar().getTitle().toString());
        assertNotNull(list());
        assertEquals(0, list().getAdapter().getCount());
        assertNotNull(MyListFragment.getInstance());
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        shadowOf(main).clickMenuItem(R.id.MENU_2);
        host.settle();
        assertTrue(host.top() instanceof aboutActivity);
        assertEquals("4.9.134", ((TextView) host.top().findViewById(R.id.tw_about_version)).getText().toString());
    }

    /** The user opens About and comes back: the main screen pauses and resumes. */
    private void aboutAndBack() {
        shadowOf(main).clickMenuItem(R.id.MENU_2);
        host.settle();
        host.top().onBackPressed();
        host.settle();
    }

    /**
     * Bluetooth the user had on stays on across a pause. Once the user turns it off and lets the
     * app turn it on, leaving for About must turn it off again. The last intent in host.elsewhere
     * is the ACTION_REQUEST_ENABLE request that the pull made.
     */
    @Test
    public void pausingLeavesBluetoothAsTheUserHadIt() {
        BluetoothAdapter adapter = BleTagsActivity.getBTAdapter();
        aboutAndBack();
        assertTrue(adapter.isEnabled());
        // The user turns Bluetooth off; a pull asks, and the user lets the app turn it on.
        shadowOf(adapter).setEnabled(false);
        host.pullDown((android.view.ViewGroup) list().getParent());
        shadowOf(adapter).setEnabled(true);
        shadowOf(main).receiveResult(host.elsewhere.get(host.elsewhere.size() - 1), Activity.RESULT_OK, null);
        shadowOf(main).clickMenuItem(R.id.MENU_2);
        host.settle();
        assertFalse(adapter.isEnabled());
    }

    /**
     * Without a rationale, resuming shows no dialog and asks for nothing more than onStart did.
     * With one, the reason dialog appears, and dismissing it asks for the fine-location permission
     * alone.
     */
    @Test
    public void aRefusedLocationIsAskedForAgainOnlyWithItsReason() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        aboutAndBack();
        // onStart asks for the four permissions, and nothing asks again as the screen resumes.
        assertEquals(4, shadowOf(main).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        aboutAndBack();
        Dialog reason = dialog();
        assertEquals("Please grant location access so this app can detect beacons.", message(reason));
        reason.dismiss();
        host.settle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    /**
     * Polls for at most 500 × 10 ms = 5 s until the tag connects. The dialog's base context must
     * then be the activity created by the turn.
     */
    @Test
    public void theProgressDialogFollowsTheTurnedScreen() {
        scan();
        row("ZTag 266").performClick();
        host.idle(5000);
        host.top().onBackPressed();
        host.idle(500);
        host.turn();
        main = (BleTagsActivity) host.top();
        scan();
        row("ZTag 266").performClick();
        for (int i = 0; i < 500 && !Ble_Gatt.isTagConnected(); i++) host.idle(10);
        assertTrue(BleTagsActivity.getProgressDialog().isShowing());
        assertSame(main, ((ContextWrapper) BleTagsActivity.getProgressDialog().getContext()).getBaseContext());
    }

    /**
     * Exiting through OK must also unregister the scan callback that the pull registered.
     */
    @Test
    public void backAsksBeforeExitAndOkStopsTheScanAndCloses() {
        host.pullDown((android.view.ViewGroup) list().getParent());
        BluetoothLeScanner scanner = BleTagsActivity.getBTAdapter().getBluetoothLeScanner();
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
        main.onBackPressed();
        Dialog exit = dialog();
        assertEquals("Exit from application?", message(exit));
        ((AlertDialog) exit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(main.isFinishing());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    /**
     * The neutral button is the cancel choice, and it leaves the activity running.
     */
    @Test
    public void backThenCancelStays() {
        main.onBackPressed();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(main.isFinishing());
    }

    /**
     * Permission.checkPermission asks only for what is missing and returns false, so no scan
     * callback is registered.
     */
    @Test
    public void pullWithoutAPermissionAsksForItAndDoesNotScan() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        host.pullDown((android.view.ViewGroup) list().getParent());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(BleTagsActivity.getBTAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    /**
     * The pull must launch the Bluetooth enable request and must not start a scan.
     */
    @Test
    public void pullWithBluetoothOffAsksToTurnItOn() {
        BluetoothLeScanner scanner = BleTagsActivity.getBTAdapter().getBluetoothLeScanner();
        shadowOf(BleTagsActivity.getBTAdapter()).setEnabled(false);
        host.pullDown((android.view.ViewGroup) list().getParent());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.elsewhere.get(host.elsewhere.size() - 1).getAction());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
