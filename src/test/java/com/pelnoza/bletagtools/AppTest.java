/*
 * The base class of the Robolectric tests. It starts the app through Host with the test devices in
 * range and drives it as a user would. Because the app keeps its state in static fields, launch
 * clears those fields first, so that each test starts from the state of a fresh process. The
 * helpers find the list, a device's row or its list position, and the latest dialog and its
 * message.
 */
package com.pelnoza.bletagtools;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoza.bletagtools.Class.Class_Device;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ProximityTAG;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_TAG_R;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ZTAG_SL;
import com.pelnoza.bletagtools.Blecore.Ble_OTA_Update;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Graphics.MyListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standins.Host;
import standins.StandIns;

/**
 * Launches the app as the host does, with the stand-in devices in range, and acts as its user.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    protected BleTagsActivity main;

    /**
     * Without these resets, devices listed by an earlier test would stay in bleItems and move the
     * positions that the setters use, and connection flags would carry over.
     */
    @Before
    public void launch() {
        // Each test is a new process of the app, whose state is static; the JVM keeps it.
        BleTagsActivity.setProgressDialog(null);
        MyListFragment.resetTimerToRefresh();
        Ble_OTA_Update.setOtaInProgress(false);
        Ble_Gatt.setTagConnected(false);
        Ble_Gatt_ZTAG_SL.setTagConnected(false);
        Ble_Gatt_ProximityTAG.setTagConnected(false);
        Ble_Gatt_TAG_R.setTagConnected(false);
        if (MyListFragment.getDevices() != null) MyListFragment.getDevices().clear();
        if (Ble_Scan.getbleItems() != null) Ble_Scan.getbleItems().clear();
        StandIns.reset();
        host = Host.launch();
        main = (BleTagsActivity) host.top();
    }

    @After
    public void close() {
        host.close();
    }

    protected ListView list() {
        return main.findViewById(android.R.id.list);
    }

    /** Pulls the list down and waits until the stand-ins have advertised twice. */
    protected void scan() {
        host.pullDown((ViewGroup) list().getParent());
        // Advances the host's clock by 3000 ms.
        host.idle(3000);
    }

    /** The list's row of the device with that name, scrolled into view. */
    protected View row(String name) {
        // Matches on the advertised title. The selection and the short idle bring the row into
        // view, and getChildAt needs an index relative to the first visible row, because the
        // ListView only creates views for the rows that are on screen.
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (((Class_Device) list().getAdapter().getItem(i)).getTitle().equals(name)) {
                list().setSelection(i);
                host.idle(100);
                return list().getChildAt(i - list().getFirstVisiblePosition());
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    protected static String message(Dialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * Gives the index in Ble_Scan's list, which the set...ItemsToChange methods take; -1 means not
     * listed, and the setters turn it into null.
     */
    protected static int position(String name) {
        for (int i = 0; i < Ble_Scan.getbleItems().size(); i++) {
            if (Ble_Scan.getbleItems().get(i).getTitle().equals(name)) return i;
        }
        return -1;
    }
}
