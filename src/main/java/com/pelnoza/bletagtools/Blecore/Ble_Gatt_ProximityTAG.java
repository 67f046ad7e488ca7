/*
 * Drives one BLE session with a proximity tag through static state shared by its methods and
 * gattCallback. connectToDevice opens the link, and a connected state starts service discovery.
 * Discovery then either resumes writes left in charsReadedToWrite or loads the service's readable
 * characteristics into charsArray. Reads are chained one at a time from the end of charsArray:
 * each result goes into the Ble_Scan config object, configurable characteristics are queued for
 * writing, and an empty list opens the configurator screen. writeConfigToTag writes the queue from
 * its end, one write per acknowledgement, and disconnects when it empties. While Ble_OTA_Update
 * reports an update in progress, reads are ignored and each acknowledged write sends the next
 * firmware packet.
 */
package com.pelnoza.bletagtools.Blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Class.Class_ZTAG_Proximity;
import com.pelnoza.bletagtools.Graphics.BLETAG_Proximity_Activity;
import com.pelnoza.bletagtools.Graphics.PDType;
import com.pelnoza.bletagtools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Ble_Gatt_ProximityTAG {

    /**
     * Handle from connectGatt, replaced on each connectToDevice and used by every read, write and
     * disconnect here.
     */
    private static BluetoothGatt mGatt;

    /**
     * Set during discovery; null when the tag does not expose UUID_SERVICE.
     */
    private static BluetoothGattService mGattService;
    /**
     * These UUIDs are matched with compareTo in the read, write and callback paths;
     * UUID.fromString parses hex in either case, so the upper-case buzzer-control value compares
     * like the others.
     */
    private static final UUID UUID_SERVICE = UUID
            .fromString("e8df2b80-14d7-4e68-aaf4-66f6c31a2b95");
    private static final UUID UUID_CHARS_FW_VERSION = UUID
            .fromString("660c724a-ed3e-4748-9e6b-eeafe341ed80");
    private static final UUID UUID_CHARS_ALARM_THRESHOLD = UUID
            .fromString("65416286-efff-4dba-9fc1-8d9a9ae2aa06");
    private static final UUID UUID_CHARS_TRASMIT_POWER = UUID
            .fromString("8d2758f8-56b7-4b00-bd8e-fd7609b4274a");
    private static final UUID UUID_CHARS_BUZZER_CONTROL = UUID
            .fromString("72EC0030-034E-4240-B4AB-3D6928C26B2F");
    private static final UUID UUID_CHARS_BUZZER_FREQ = UUID
            .fromString("2035a258-6373-4d58-87ea-ed0d56817bb1");
    private static final UUID UUID_CHARS_RSSI_FILTER = UUID
            .fromString("af5926b5-a3fd-462a-b48d-1ba70b217bc4");

    /**
     * Set true on STATE_CONNECTED and false on STATE_DISCONNECTED.
     */
    private static boolean tagConnected;

    /**
     * Readable characteristics still to read, consumed from the end; setCharsArray replaces the
     * whole list with the one from the service.
     */
    private static List<BluetoothGattCharacteristic> charsArray = new ArrayList<>();
    /**
     * Configurable characteristics whose read succeeded, in read order; writes take them from the
     * end, so they go out in reverse read order. Only connectToDevice empties it, so entries
     * survive a disconnect and a later discovery resumes writing them.
     */
    private static final List<BluetoothGattCharacteristic> charsReadedToWrite = new ArrayList<>();

    /**
     * Lets writeStringCharInAck keep a single firmware write outstanding: set when a write is
     * issued, cleared by resetWriteStart on its success callback.
     */
    private static boolean writeStart;
    /**
     * True until a connection reaches STATE_CONNECTED or discovery finds the service; a disconnect
     * while it is still true shows "Connection failed".
     */
    private static boolean isTheFirstConnection = true;
    /**
     * While true, a disconnect keeps the progress dialog open and shows no failure toast.
     */
    private static boolean refreshInProgress = false;

    public static void resetWriteStart() {
        writeStart = false;
    }

    public static boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Two upper-case hex digits per byte, high nibble first; masking with 0xFF keeps negative
     * bytes in the 0..15 nibble range. E.g. {0x01, 0xAF} gives "01AF"; an empty array gives an
     * empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);

    }

    /**
     * The callback uses this to start the read chain and to move on to each following
     * characteristic.
     */
    public static void requestNextCharacteristic(BluetoothGatt mGatt) {

        requestCharacteristics(mGatt);
    }

    /**
     * Both queues are emptied so nothing from an earlier tag is read or written, then the link
     * opens without autoConnect and the read progress dialog shows; gattCallback drives every
     * later step.
     */
    public static void connectToDevice(BluetoothDevice device, Context context) {

        isTheFirstConnection = true;

        if (charsArray.size() > 0) {
            charsArray.clear();
        }

        if (charsReadedToWrite.size() > 0) {
            charsReadedToWrite.clear();
        }

        mGatt = device.connectGatt(context, false, gattCallback);
        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, true, PDType.READ_ZTAG);

    }

    public static void clearRefreshInProgress(){
        refreshInProgress = false;
    }

    /**
     * Only requests the disconnect; the handle is closed in onConnectionStateChange once
     * STATE_DISCONNECTED arrives. Does nothing before any connectToDevice.
     */
    public static void disconnectDevice() {

        if (mGatt != null) {
            mGatt.disconnect();
        }

    }

    /**
     * Needs mGatt from an earlier connectToDevice.
     */
    public static void discoverServices() {

        isTheFirstConnection = true;
        mGatt.discoverServices();
    }

    /**
     * Boxed result of shortSignedAtOffset, the two-byte signed value at offset 0.
     */
    public static Integer getShortSignedValue(BluetoothGattCharacteristic chars) {
        Integer value = shortSignedAtOffset(chars);
        return value;
    }

    public static UUID getFwVersionUuid() {
        return UUID_CHARS_FW_VERSION;
    }

    public static String getBuildVersionHex(byte[] bytearray) {
        return bytesToHex(bytearray);
    }

    public static UUID getAlarmThresholdUuid() {
        return UUID_CHARS_ALARM_THRESHOLD;
    }

    public static UUID getTransmitPowerUuid() {
        return UUID_CHARS_TRASMIT_POWER;
    }

    public static boolean isTagConnected() {
        return tagConnected;
    }

    public static boolean setTagConnected(boolean isTagConnected) {
        tagConnected = isTagConnected;
        return tagConnected;
    }

    public static BluetoothGatt getGatt() {
        return mGatt;
    }

    public static boolean isFirstConnection() {
        return isTheFirstConnection;
    }

    public static void clearFirstConnection() {
        isTheFirstConnection = false;
    }

    /**
     * Reads the last element of charsArray, so the list must hold at least one entry. The boolean
     * only says whether the request was queued; the value arrives in onCharacteristicRead. A
     * refused request is only logged, so no callback follows and the chain stops there.
     */
    private static void requestCharacteristics(BluetoothGatt mGatt) {

        if (!mGatt.readCharacteristic(charsArray.get(charsArray.size() - 1))) {
            Log.i("readChar error ", charsArray.get(charsArray.size() - 1).getUuid().toString());
        } else {
            Log.i("readChar start ", charsArray.get(charsArray.size() - 1).getUuid().toString());
        }
    }

    public static UUID getBuzzerControlUuid() {
        return UUID_CHARS_BUZZER_CONTROL;
    }

    public static UUID getBuzzerFrequencyUuid() {
        return UUID_CHARS_BUZZER_FREQ;
    }

    public static UUID getRssiFilterUuid() {
        return UUID_CHARS_RSSI_FILTER;
    }


    public static BluetoothGattService getGattService() {
        return mGattService;
    }


    /**
     * Little-endian 16-bit signed value: byte 0 is taken unsigned and byte 1 signed, so the sign
     * comes from byte 1. E.g. {0x38, 0xFF} gives 56 + (-1 << 8) = -200, and {0x10, 0x02} gives 16
     * + 512 = 528.
     */
    @NonNull
    private static Integer shortSignedAtOffset(BluetoothGattCharacteristic chars) {

        final Integer lowerByte = chars.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final Integer upperByte = chars.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1);

        return (upperByte << 8) + lowerByte;
    }

    public static BluetoothGattService setGattService(BluetoothGattService mGattService) {
        Ble_Gatt_ProximityTAG.mGattService = mGattService;
        return mGattService;
    }

    public static UUID getServiceUuid() {
        return UUID_SERVICE;
    }

    public static List<BluetoothGattCharacteristic> getCharsArray() {
        return charsArray;
    }

    /**
     * Stores the given list itself, so the removals made in the callbacks change that list.
     */
    public static List<BluetoothGattCharacteristic> setCharsArray(List<BluetoothGattCharacteristic> charsArray) {
        Ble_Gatt_ProximityTAG.charsArray = charsArray;
        return charsArray;
    }

    public static List<BluetoothGattCharacteristic> getCharsReadedToWrite() {
        return charsReadedToWrite;
    }

    /**
     * Writes one queued characteristic per call; onCharacteristicWrite calls again for each
     * following one.
     */
    public static void writeConfigToTag(Class_ZTAG_Proximity mclassZtagAccess) {
        writeAllChars(mclassZtagAccess);
    }

    /**
     * Takes only the last queued characteristic and writes its config value as one unsigned byte
     * at offset 0. The entry stays queued until onCharacteristicWrite reports success and removes
     * it, so a failed write leaves it for a later resume.
     */
    private static void writeAllChars(Class_ZTAG_Proximity mclassZtagAccess) {


        if (charsReadedToWrite.size() > 0) {     // start first characteristic
            BluetoothGattCharacteristic chars = charsReadedToWrite.get(charsReadedToWrite.size() - 1);
            // WRITE_TYPE_DEFAULT asks the tag for a response, so onCharacteristicWrite fires only
            // after the tag acknowledges, which paces the chain.
            chars.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean writeResult = false;
            int value;
            if (chars.getUuid().compareTo(UUID_CHARS_ALARM_THRESHOLD) == 0) {

                value = mclassZtagAccess.getConfig_alarmThreshold();
                chars.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeResult = mGatt.writeCharacteristic(chars);

            } else if (chars.getUuid().compareTo(UUID_CHARS_TRASMIT_POWER) == 0) {

                value = mclassZtagAccess.getConfig_TrasmitPower();
                chars.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeResult = mGatt.writeCharacteristic(chars);

            } else if (chars.getUuid().compareTo(UUID_CHARS_BUZZER_CONTROL) == 0) {

                value = mclassZtagAccess.getConfig_buzzerControl();
                chars.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeResult = mGatt.writeCharacteristic(chars);

            } else if (chars.getUuid().compareTo(UUID_CHARS_BUZZER_FREQ) == 0) {

                value = mclassZtagAccess.getConfig_buzzerFrequency();
                chars.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeResult = mGatt.writeCharacteristic(chars);

            } else if (chars.getUuid().compareTo(UUID_CHARS_RSSI_FILTER) == 0) {

                value = mclassZtagAccess.getConfig_RssiFilter();
                chars.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeResult = mGatt.writeCharacteristic(chars);

            }

            Log.i("Writechar start result", String.valueOf(writeResult));
        }
    }

    private static final BluetoothGattCallback gattCallback
            = new BluetoothGattCallback() {
        // Only newState picks the branch; status is logged and not otherwise checked.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Ble_Gatt_ProximityTAG.setTagConnected(true);
                    Log.i("gattCallback", "STATE_CONNECTED");
                    Ble_Gatt_ProximityTAG.clearRefreshInProgress();
                    // Discovery starts as soon as the link is up, and onServicesDiscovered
                    // continues from there.
                    Ble_Gatt_ProximityTAG.getGatt().discoverServices();
                    Ble_Gatt_ProximityTAG.clearFirstConnection();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Ble_Gatt_ProximityTAG.setTagConnected(false);
                    // The toast shows only if the link drops before any connection or discovery
                    // cleared the first-connection flag, i.e. the connection attempt never
                    // succeeded.
                    if (!Ble_Gatt_ProximityTAG.isRefreshInProgress() && Ble_Gatt_ProximityTAG.isFirstConnection()){
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainCtx(), "Connection failed. Please retry", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    if(!Ble_Gatt_ProximityTAG.isRefreshInProgress()) {
                        BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                    }
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // Closing releases the GATT client, so every new session has to go through
                    // connectToDevice again.
                    Ble_Gatt_ProximityTAG.getGatt().close();
                    Permission.checkPermission();
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Discovery results are ignored during a firmware update or when discovery fails.
            if (status == BluetoothGatt.GATT_SUCCESS && !Ble_OTA_Update.isOtaInProgress()) {
                Ble_Gatt_ProximityTAG.setGattService(gatt.getService(Ble_Gatt_ProximityTAG.getServiceUuid()));

                // getService returns null when the tag does not expose UUID_SERVICE; nothing
                // further happens then.
                if (Ble_Gatt_ProximityTAG.getGattService() != null && Ble_Gatt_ProximityTAG.getGattService().getUuid().compareTo(Ble_Gatt_ProximityTAG.getServiceUuid()) == 0) {

                    // Writes still queued from before a disconnect are resumed first, and the tag
                    // is not read again.
                    if (Ble_Gatt_ProximityTAG.getCharsReadedToWrite().size() > 0) { // Resume writing pending characteristics to the tag
                        Ble_Gatt_ProximityTAG.writeConfigToTag(Ble_Scan.getProxtagItemsToChange());      //for first characterisitic

                    } else {

                        // Set and clean characteristics to read on the tag
                        Ble_Gatt_ProximityTAG.setCharsArray(Ble_Gatt_ProximityTAG.getGattService().getCharacteristics());

                        if (Ble_Gatt_ProximityTAG.getCharsArray().size() > 0) {

                            // Characteristics that cannot be read are dropped; i-- keeps the loop
                            // on the index that the next element shifted into, so none is skipped.
                            // E.g. for [R, W, R] the W at index 1 is removed, i goes back to 0 and
                            // then 1, and the second R is checked.
                            for (int i = 0; i < Ble_Gatt_ProximityTAG.getCharsArray().size(); i++) {
                                Log.i("Index", String.valueOf(i));
                                Log.i("charsArray UUID", String.valueOf(Ble_Gatt_ProximityTAG.getCharsArray().get(i).getUuid()));
                                Log.i("charsArray readable", String.valueOf(Ble_Gatt_ProximityTAG.getCharsArray().get(i).getProperties()));
                                if (!Utils.isCharacteristicReadable(Ble_Gatt_ProximityTAG.getCharsArray().get(i))) {
                                    Ble_Gatt_ProximityTAG.getCharsArray().remove(Ble_Gatt_ProximityTAG.getCharsArray().get(i));
                                    i--; // the next element has shifted into this index
                                }
                            }

                            // Read characteristics from the tag
                            Ble_Gatt_ProximityTAG.requestNextCharacteristic(Ble_Gatt_ProximityTAG.getGatt());
                        }
                    }

                    // Successful discovery marks the connection as established, so later
                    // disconnects show no failure toast.
                    Ble_Gatt_ProximityTAG.clearFirstConnection();
                }
            }
        }

        // Stores each read value and reads the next characteristic until none are left
        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic chars, int status) {

            Log.i("onCharacteristicRead", chars.getUuid().toString());
            Log.i("onCharacteristicRead", String.valueOf(status));
            // On a failed read the chain stops with the entry still in charsArray, and a warning
            // is posted to the UI thread.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!Ble_OTA_Update.isOtaInProgress()) {

                    byte[] readC = chars.getValue();
                    int value = 0;

                    // A one-byte value is taken signed, so 0xFF gives -1; two bytes go through
                    // shortSignedAtOffset; other lengths leave 0, and the firmware version uses
                    // the raw bytes instead.
                    if (readC.length == 1) {
                        value = readC[0];
                    } else if (readC.length == 2) {
                        value = Ble_Gatt_ProximityTAG.getShortSignedValue(chars);
                        Log.i("shortSignedAtOffset", String.valueOf(value));
                    }

                    // The firmware version is stored as hex text and, unlike the other five
                    // settings, is never queued for writing.
                    if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getFwVersionUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setconfig_BuildVersion(Ble_Gatt_ProximityTAG.getBuildVersionHex(readC));

                    } else if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getAlarmThresholdUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setConfig_alarmThreshold(value);
                        Ble_Gatt_ProximityTAG.getCharsReadedToWrite().add(chars);

                    } else if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getTransmitPowerUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setConfig_TrasmitPower(value);
                        Ble_Gatt_ProximityTAG.getCharsReadedToWrite().add(chars);

                    } else if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getBuzzerControlUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setConfig_buzzerControl(value);
                        Ble_Gatt_ProximityTAG.getCharsReadedToWrite().add(chars);

                    } else if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getBuzzerFrequencyUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setConfig_buzzerFrequency(value);
                        Ble_Gatt_ProximityTAG.getCharsReadedToWrite().add(chars);

                    } else if (chars.getUuid().compareTo(Ble_Gatt_ProximityTAG.getRssiFilterUuid()) == 0) {

                        Ble_Scan.getProxtagItemsToChange().setConfig_RssiFilter(value);
                        Ble_Gatt_ProximityTAG.getCharsReadedToWrite().add(chars);

                    }

                    // Reads always target the end of the list, so removing the last entry drops
                    // the characteristic just read.
                    Ble_Gatt_ProximityTAG.getCharsArray().remove(Ble_Gatt_ProximityTAG.getCharsArray().get(Ble_Gatt_ProximityTAG.getCharsArray().size() - 1));

                    if (Ble_Gatt_ProximityTAG.getCharsArray().size() > 0) {

                        Ble_Gatt_ProximityTAG.requestNextCharacteristic(gatt);

                    } else {

                        // Every readable characteristic has been read: the dialog closes and the
                        // configurator opens on the values stored in Ble_Scan.
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), false, true, PDType.READ_ZTAG);

                        // Start configurator activity
                        Intent startconf = new Intent(BleTagsActivity.getMainActivity(), BLETAG_Proximity_Activity.class);
                        BleTagsActivity.getMainActivity().startActivity(startconf);
                    }
                }
            } else {
                // Unable to read characteristic: show a warning
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(BleTagsActivity.getMainCtx(), "Read failed. Please disable and enable bluetooth.", Toast.LENGTH_LONG).show();

                    }
                });

            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.i("onCharacteristicWrite", characteristic.getUuid().toString());
            Log.i("onCharacteristicRWrite", String.valueOf(status));

            // During an update, success frees writeStart and posts the next packet. Otherwise the
            // written entry is popped and the next write starts, or, once the queue is empty, the
            // dialog closes and the link is dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if(Ble_OTA_Update.isOtaInProgress()) {
                    Ble_Gatt_ProximityTAG.resetWriteStart();
                    Ble_OTA_Update.sendNextPacket();
                } else {
                    Ble_Gatt_ProximityTAG.clearRefreshInProgress();
                    Ble_Gatt_ProximityTAG.getCharsReadedToWrite().remove(Ble_Gatt_ProximityTAG.getCharsReadedToWrite().get(Ble_Gatt_ProximityTAG.getCharsReadedToWrite().size() - 1));

                    if (Ble_Gatt_ProximityTAG.getCharsReadedToWrite().size() > 0) {
                        Ble_Gatt_ProximityTAG.writeConfigToTag(Ble_Scan.getProxtagItemsToChange());
                    } else {
                        BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                        Ble_Gatt_ProximityTAG.disconnectDevice();
                    }
                }
            } else {
                // A failed write closes the dialog, shows a toast and ends any running update; the
                // queue keeps the failed entry.
                BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                // Write failed: show a warning
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(BleTagsActivity.getMainCtx(), "Write failed. Please retry", Toast.LENGTH_LONG).show();

                    }
                });
                if(Ble_OTA_Update.isOtaInProgress()) {
                    Ble_OTA_Update.setOtaInProgress(false);
                }
            }

        }
    };

    // FIRMWARE UPDATE SECTION
    public static void writeStringCharInAck(byte[] byteToWrite, UUID uuid) {
        // Looks up the characteristic by UUID in charsArray and issues at most one write,
        // returning right after it. If a write is still outstanding, the update stops instead,
        // with a toast and the dialog closed. A UUID not found in charsArray writes nothing.
        for(int i = 0; i < charsArray.size(); i++) {
            BluetoothGattCharacteristic characteristic = charsArray.get(i);

            if(characteristic.getUuid().compareTo(uuid) == 0) {
                if (!writeStart) {
                    characteristic.setValue(byteToWrite);
                    mGatt.writeCharacteristic(characteristic);
                    writeStart = true;
                    return;
                } else {
                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(BleTagsActivity.getMainCtx(), "Update failed. Please retry", Toast.LENGTH_LONG).show();

                        }
                    });
                    if(Ble_OTA_Update.isOtaInProgress()) {
                        Ble_OTA_Update.setOtaInProgress(false);
                    }
                    BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                }
            }
        }
    }

}
