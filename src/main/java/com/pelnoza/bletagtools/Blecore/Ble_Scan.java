/*
 * Keeps the devices that a BLE scan finds and connects to the one the user picks. Each accepted
 * advertisement goes from scanCallback to addOrUpdate, which adds or updates one Class_Device per
 * MAC address in bleItems and stores the latest BluetoothDevice for that MAC in devices. A
 * main-looper handler ends a scan that isn't continuous after SCAN_PERIOD. The screens pick a list
 * position for each kind with the set...ItemsToChange methods. The matching connectTo... method
 * then stops the scan and passes the stored BluetoothDevice of that item to the GATT class for its
 * kind. All state is static and shared by every caller, so each connectTo... needs its setter to
 * have been called first with a real position.
 */
package com.pelnoza.bletagtools.Blecore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Class.BLE_TYPE;
import com.pelnoza.bletagtools.Class.Class_Device;
import com.pelnoza.bletagtools.Class.Class_XIO;
import com.pelnoza.bletagtools.Class.Class_ZTAG_Proximity;
import com.pelnoza.bletagtools.Class.Class_ZTAG_R;
import com.pelnoza.bletagtools.Class.Class_Z_TAG;
import com.pelnoza.bletagtools.Class.Class_Z_Tag_SL;
import com.pelnoza.bletagtools.Graphics.MyListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BLE scan, the list of devices it found, and the device of each kind that the user picked.
 *
 * Advertisement layout of the tags and XIO terminals: the device name, and manufacturer specific
 * data under MANUFACTURER_ID:
 *   [0]      kind, the ordinal of BLE_TYPE (0 Z tag, 1 SL, 2 proximity, 3 R, 4 XIO)
 *   [1] [2]  firmware version, major and minor ("1.2")
 *   the details, which only tags send:
 *   [3]      flags: 0x01 fast polling, 0x02 alarm
 *   [4]      battery level, percent
 *   [5..6]   button counter, unsigned little-endian
 *   [7..8]   up time in slow advertising, hours, unsigned little-endian
 *   [9..10]  up time in fast advertising, hours, unsigned little-endian
 *   [11]     connection attempts
 */
public class Ble_Scan {

    public static final int MANUFACTURER_ID = 0xFFFF;
    private static final int DETAILS_LENGTH = 12;
    private static final byte FLAG_FAST_POLLING = 0x01;
    private static final byte FLAG_ALARM = 0x02;
    /**
     * Milliseconds, because postDelayed takes milliseconds, so a scan that isn't continuous runs
     * for 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * One item per MAC address, in the order first seen. The positions given to the setters index
     * straight into this list, so an entry removed or added elsewhere shifts which device a
     * position means.
     */
    private static final List<Class_Device> bleItems = new ArrayList<>();
    /**
     * The newest BluetoothDevice for each MAC address seen. This class only ever adds to it, so
     * every listed item has an entry when a connectTo... method looks it up.
     */
    private static final Map<String, BluetoothDevice> devices = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static BluetoothLeScanner scanner;
    /**
     * Guards stopScanner, so that stopping twice, or before any scan has started, never reaches
     * scanner while it is still unset.
     */
    private static boolean scanning = false;

    private static Class_Z_TAG ztagItemsToChange;
    private static Class_Z_Tag_SL ztagSLItemsToChange;
    private static Class_ZTAG_Proximity proxtagItemsToChange;
    private static Class_ZTAG_R ztagRItemsToChange;
    private static Class_XIO xioItemsToChange;
    private static BluetoothDevice connectedDevice;
    private static String savedPassword;

    /**
     * Posted only for scans that aren't continuous, and run on the main looper with the same
     * handler.
     */
    private static final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanner();
        }
    };

    private static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(MANUFACTURER_ID);
            // At least the kind byte and the two firmware bytes must be there, and the kind must
            // be a valid BLE_TYPE ordinal, or the result is dropped. Bytes are signed, so a kind
            // of 0x80 or more reads as negative and fails the first test. For example, data[0] = 4
            // selects XIO.
            if (data == null || data.length < 3 || data[0] < 0 || data[0] >= BLE_TYPE.values().length) return;
            // record can't be null here, because a null record gave null data and returned above.
            addOrUpdate(BLE_TYPE.values()[data[0]], record.getDeviceName(), result.getDevice(), data, result.getRssi());
            // Each accepted advertisement restarts the list's refresh countdown.
            MyListFragment.startCountdownRefresh();
        }
    };

    public static List<Class_Device> getbleItems() {
        return bleItems;
    }

    /**
     * Scans until stopScanner is called or, unless continuous, until SCAN_PERIOD has passed. A
     * new call restarts a running scan.
     */
    public static void ScanBLE_Scan(BluetoothAdapter adapter, boolean continuous) {
        // Drops a pending timeout, so that a restarted scan gets a full new period and a
        // continuous scan isn't cut short by an older one.
        handler.removeCallbacks(scanTimeout);
        scanner = adapter.getBluetoothLeScanner();
        // Stopping first keeps the same callback from being registered twice when a running scan
        // is restarted.
        scanner.stopScan(scanCallback);
        scanner.startScan(scanCallback);
        scanning = true;
        if (!continuous) handler.postDelayed(scanTimeout, SCAN_PERIOD);
    }

    public static void stopScanner() {
        handler.removeCallbacks(scanTimeout);
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
            MyListFragment.stopRefresh();
        }
    }

    /**
     * Reads two bytes little-endian. The masks stop sign extension: bytes 0x34, 0x12 give 0x1234 =
     * 4660, and 0xFF, 0x00 give 255 rather than -1. Shift binds tighter than |, so only the high
     * byte is shifted.
     */
    private static int unsigned16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void addOrUpdate(BLE_TYPE type, String name, BluetoothDevice device, byte[] data, int rssi) {
        String mac = device.getAddress();
        devices.put(mac, device);
        // The copy is padded with zeros up to 12 bytes and cut off beyond them. A 3-byte XIO
        // advertisement therefore reads all its details as 0 instead of running past the end of
        // the array.
        byte[] details = Arrays.copyOf(data, DETAILS_LENGTH);
        int buttonCounter = unsigned16(details, 5);
        // Taken as a signed byte, so it only reads correctly up to 127.
        int battery = details[4];
        int fastPolling = Ble_Gatt_ZTAG_SL.isFlagSet(FLAG_FAST_POLLING, details[3]) ? 1 : 0;
        Class_Device item = null;
        // Compares MAC strings exactly and keeps the last match, since the loop has no break.
        for (Class_Device known : bleItems) {
            if (known.getmacString().equals(mac)) item = known;
        }
        if (item == null) {
            // Built from signed bytes, so bytes 1 and 2 give "1.2", while 0xFF would show as -1.
            String firmware = data[1] + "." + data[2];
            // The kind decides the subclass that the matching setter will later cast to. Z_TAG,
            // and any kind without its own case, falls to Class_Z_TAG.
            switch (type) {
                case Z_TAG_SL: item = new Class_Z_Tag_SL(firmware, name, mac, buttonCounter, battery, fastPolling, rssi, type); break;
                case Z_TAG_PROX: item = new Class_ZTAG_Proximity(firmware, name, mac, buttonCounter, battery, fastPolling, rssi, type); break;
                case Z_TAG_R: item = new Class_ZTAG_R(firmware, name, mac, buttonCounter, battery, fastPolling, rssi, type); break;
                case XIO: item = new Class_XIO(firmware, name, mac, buttonCounter, battery, fastPolling, rssi, type); break;
                default: item = new Class_Z_TAG(firmware, name, mac, buttonCounter, battery, fastPolling, rssi, type);
            }
            bleItems.add(item);
        }
        // Also runs for a brand-new item, so its first RSSI reading and its alarm and up times are
        // stored at once. Data shorter than 12 bytes sets the connection counter to -1, the mark
        // for a device that sends no details; with a full record, byte 0xC8 gives 200.
        item.update(buttonCounter, battery, fastPolling, Ble_Gatt_ZTAG_SL.isFlagSet(FLAG_ALARM, details[3]) ? 1 : 0,
                unsigned16(details, 7), unsigned16(details, 9), data.length >= DETAILS_LENGTH ? details[11] & 0xFF : -1, rssi);
    }

    /** The list item at position, or null for -1. */
    @SuppressWarnings("unchecked")
    private static <T extends Class_Device> T itemAt(int position) {
        // Unchecked: T is erased, so the cast is checked where the setter stores the result. A
        // position of another kind fails there with ClassCastException, and a position outside the
        // list throws IndexOutOfBoundsException.
        return position == -1 ? null : (T) bleItems.get(position);
    }

    public static void setZtagItemsToChange(int position) { ztagItemsToChange = itemAt(position); }
    public static void setZtagSLItemsToChange(int position) { ztagSLItemsToChange = itemAt(position); }
    public static void setPROXtagItemsToChange(int position) { proxtagItemsToChange = itemAt(position); }
    public static void setTAGRItemsToChange(int position) { ztagRItemsToChange = itemAt(position); }
    public static void setXIOItemsToChange(int position) { xioItemsToChange = itemAt(position); }

    public static Class_Z_TAG getZtagItemsToChange() { return ztagItemsToChange; }
    public static Class_Z_Tag_SL getZtagSLItemsToChange() { return ztagSLItemsToChange; }
    public static Class_ZTAG_Proximity getProxtagItemsToChange() { return proxtagItemsToChange; }
    public static Class_ZTAG_R getZtagRItemsToChange() { return ztagRItemsToChange; }
    public static Class_XIO getXIOItemsToChange() { return xioItemsToChange; }

    public static BluetoothDevice getConnectedDevice() { return connectedDevice; }
    public static String getSavedPassword() { return savedPassword; }

    public static void connectToZTag() {
        stopScanner();
        // Looks up the device by the picked item's MAC and connects with the main activity as its
        // context.
        Ble_Gatt.connectToDevice(devices.get(ztagItemsToChange.getmacString()), BleTagsActivity.getMainActivity());
    }

    public static void connectToZTagSL() {
        stopScanner();
        Ble_Gatt_ZTAG_SL.connectToDevice(devices.get(ztagSLItemsToChange.getmacString()), BleTagsActivity.getMainActivity());
    }

    public static void connectToZTagProximity() {
        stopScanner();
        Ble_Gatt_ProximityTAG.connectToDevice(devices.get(proxtagItemsToChange.getmacString()), BleTagsActivity.getMainActivity());
    }

    public static void connectToTagR() {
        stopScanner();
        Ble_Gatt_TAG_R.connectToDevice(devices.get(ztagRItemsToChange.getmacString()), BleTagsActivity.getMainActivity());
    }

    /**
     * Keeps the device and the password for getConnectedDevice and getSavedPassword, and stops
     * scanning before it connects.
     */
    public static void connectToXIO(String password) {
        connectedDevice = devices.get(xioItemsToChange.getmacString());
        savedPassword = password;
        stopScanner();
        BLE_Gatt_XIO.XIO_connectToDevice(connectedDevice, BleTagsActivity.getMainCtx(), password);
    }
}
