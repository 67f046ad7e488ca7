package com.pelnoza.bletagtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnoza.bletagtools.Graphics.aboutActivity;
import com.pelnoza.bletagtools.Graphics.MyListFragment;

import org.junit.Test;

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

    @Test
    public void backThenCancelStays() {
        main.onBackPressed();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(main.isFinishing());
    }

    @Test
    public void pullWithoutAPermissionAsksForItAndDoesNotScan() {
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        host.pullDown((android.view.ViewGroup) list().getParent());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(BleTagsActivity.getBTAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pullWithBluetoothOffAsksToTurnItOn() {
        BluetoothLeScanner scanner = BleTagsActivity.getBTAdapter().getBluetoothLeScanner();
        shadowOf(BleTagsActivity.getBTAdapter()).setEnabled(false);
        host.pullDown((android.view.ViewGroup) list().getParent());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.elsewhere.get(host.elsewhere.size() - 1).getAction());
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
