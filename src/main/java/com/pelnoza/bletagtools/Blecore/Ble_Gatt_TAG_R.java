/*
 * Runs a configuration session with a BLE tag through Android's GATT API, keeping all state in
 * static fields that every caller shares. connectToDevice opens the link and the callback then
 * discovers services. Outside an OTA update, discovery queues every readable characteristic of the
 * config service and reads them one at a time from the end of the queue. Each decoded value is
 * copied into the item object from Ble_Scan, and known config characteristics are queued for
 * writing back; the tag screen opens once the read queue is empty. A later discovery that finds
 * the write queue non-empty writes those entries one at a time and disconnects after the last,
 * while during an OTA update discovery picks the OTA service and each acknowledged write asks
 * Ble_OTA_Update for the next packet.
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
import com.pelnoza.bletagtools.Class.Class_ZTAG_R;
import com.pelnoza.bletagtools.Graphics.BLETAG_R_Activity;
import com.pelnoza.bletagtools.Graphics.PDType;
import com.pelnoza.bletagtools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Class to handle generic and specific activities with any TAG BLE peripheral devices
 */

public class Ble_Gatt_TAG_R {
    /**
     * Reads and writes are matched against these UUIDs with compareTo, so a readable
     * characteristic whose UUID is not listed here is read but stored nowhere and never queued for
     * writing.
     */
    private final static UUID UUID_SERVICE_TAGR_CONFIG = UUID.fromString("e8df2b80-14d7-4e68-aaf4-66f6c31a2b95");
    private final static UUID UUID_CHARS_FAST_ADV_MSEC = UUID.fromString("91345D99-7DE8-41a9-80EF-1172198382E5");
    private final static UUID UUID_CHARS_SLOW_ADV_MSEC = UUID.fromString("0EF4B4A4-CA04-4d61-AB8D-1345D19A9C43");
    private final static UUID UUID_CHARS_LED_CONTROL = UUID.fromString("4BAD317F-DB6C-4fdc-B1B4-106825E7836E");
    private final static UUID UUID_CHARS_AUTO_DISC_COUNT = UUID.fromString("CF7759A7-8F26-4cc1-9395-19B8E4597CFB");
    private final static UUID UUID_CHARS_MOTION_CONTROL = UUID.fromString("E69AF476-8F07-40a0-9E45-125CEC546B7D");
    private final static UUID UUID_CHARS_CONNECT_CONTROL = UUID.fromString("78537281-3873-443a-B3CB-BAA8995C5521");
    private final static UUID UUID_CHARS_TX_POWER = UUID.fromString("d990b4a1-ecd0-4300-a88c-cf828962d37f");
    /**
     * The build version is stored as a hex string and, unlike the other config values, is never
     * added to the write queue.
     */
    private final static UUID UUID_CHARS_BVERS = UUID.fromString("660c724a-ed3e-4748-9e6b-eeafe341ed80");
    private final static UUID UUID_CHARS_FAST_BLINK_MSEC = UUID.fromString("3851a81e-13b5-4ecf-b98a-c278ffbb79af");
    private final static UUID UUID_CHARS_SLOW_BLINK_MSEC = UUID.fromString("0adc95e2-5fcf-4ad0-ad84-a980aeb41827");
    private final static UUID UUID_CHARS_DW_TX_POWER = UUID.fromString("57ca86da-955d-4264-b3df-49a4f14f9fc1");
    private final static UUID UUID_CHARS_ALARM_THRESHOLD = UUID.fromString("6d76f866-8a14-45e6-8594-0d994629a33f");
    private final static UUID UUID_CHARS_BUZZER_CONTROL = UUID.fromString("72EC0030-034E-4240-B4AB-3D6928C26B2F");
    /**
     * Discovery looks for this service instead of the config service while Ble_OTA_Update reports
     * an update in progress.
     */
    private final static UUID SERVICE_OTA = UUID.fromString("F7BF3564-FB6D-4E53-88A4-5E37E0326063");
    /**
     * The single shared connection; connectToDevice closes any earlier one before replacing it,
     * and a disconnect event closes it.
     */
    private static BluetoothGatt mGatt;
    private static BluetoothGattService mGattService;
    /**
     * Read queue, consumed from its last element; during OTA it is replaced by the OTA service's
     * characteristic list, which writeStringCharInAck searches by UUID.
     */
    private static List<BluetoothGattCharacteristic> charsArray = new ArrayList<>();
    /**
     * Write queue, filled by successful reads of known config characteristics and drained from its
     * last element by writes; being final it is only cleared, never replaced, and a non-empty
     * queue at discovery turns that discovery into a write pass.
     */
    private static final List<BluetoothGattCharacteristic> charsReadedToWrite = new ArrayList<>();
    private static boolean tagConnected;
    /**
     * True from connectToDevice or discoverServices until a connect or a config discovery clears
     * it; a disconnect while it is still true and no refresh is running is reported as a failed
     * connection.
     */
    private static boolean isTheFirstConnection = true;
    /**
     * Only cleared in this class; while true, a disconnect shows no failure toast and leaves the
     * progress dialog open.
     */
    private static boolean refreshInProgress = false;
    /**
     * Guards writeStringCharInAck so that only one packet write is outstanding; set when a write
     * is requested and reset when an OTA write is acknowledged or the OTA service is found.
     */
    private static boolean writeStart;

    // This method will be called when GATT events occur
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // On disconnect the connection is closed, and a closed BluetoothGatt cannot be reused, so
        // reaching the tag again takes a new connectToDevice.
        @Override
        public void onConnectionStateChange( BluetoothGatt gatt, int status, int newState) {
            android.util.Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                // Discovery is requested on the stored mGatt, not on the gatt argument, so mGatt
                // must already hold the object returned by connectGatt.
                case BluetoothProfile.STATE_CONNECTED:
                    tagConnected = true;
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Clearing both flags here means any later disconnect in this session is
                    // treated as expected and shows no "Connection failed" toast.
                    clearRefreshInProgress();
                    getGatt().discoverServices();
                    clearTheFirstConnection();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    tagConnected = false;
                    // Toasts are posted to the UI thread because GATT callbacks arrive on a binder
                    // thread.
                    if (!isRefreshInProgress() && isTheFirstConnection()) {
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainCtx(), "Connection failed. Please retry", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Closes the progress dialog opened by connectToDevice unless a refresh is in
                    // progress.
                    if (!isRefreshInProgress()) {
                        BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                    }
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    getGatt().close();
                    Permission.checkPermission();
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        // A discovery that does not report GATT_SUCCESS does nothing, so the progress dialog stays
        // open until a disconnect.
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The OTA branch swaps the whole read queue for the OTA service's characteristics;
                // clearing first empties the old list object before it is replaced.
                if (Ble_OTA_Update.isOtaInProgress()) {
                    setGattService(gatt.getService(getServiceOta()));
                    if (getCharsArray().size() > 0) {
                        getCharsArray().clear();
                    }

                    if (getGattService() != null && getGattService().getUuid().compareTo(getServiceOta()) == 0) {
                        setCharsArray(getGattService().getCharacteristics());
                        if (getCharsArray().size() > 0) {
                            for (int len = 0; len < getCharsArray().size(); len++) {
                                Log.i("Index", String.valueOf(len));
                                Log.i("charsArray UUID", String.valueOf(getCharsArray().get(len).getUuid()));
                                Log.i("charsArray readable", String.valueOf(getCharsArray().get(len).getProperties()));
                            }
                        }
                        // The firmware update starts only when the OTA service exposes exactly two
                        // characteristics; with any other count nothing further happens.
                        if (getCharsArray().size() == 2) {
                            // Reset so the first packet sent through writeStringCharInAck is not
                            // refused as overlapping an earlier write.
                            resetWriteStart();
                            Ble_OTA_Update.startFirmwareUpdate();
                        }
                    }
                } else {
                    // If the config service is absent, nothing happens and the first-connection
                    // flag stays set.
                    setGattService(gatt.getService(getServiceTagrConfig()));
                    if (getGattService() != null && getGattService().getUuid().compareTo(getServiceTagrConfig()) == 0) {
                        // A non-empty write queue means the values were read during an earlier
                        // discovery, so this pass writes them back, starting with the last queued
                        // entry.
                        if (getCharsReadedToWrite().size() > 0) {
                            writeConfigChars(Ble_Scan.getZtagRItemsToChange());
                        } else {
                            // Only characteristics with the READ property are queued; they are
                            // appended to charsArray, which connectToDevice empties beforehand.
                            List<BluetoothGattCharacteristic> thisCharsArray = getGattService().getCharacteristics();
                            if (thisCharsArray.size() > 0) {
                                for (int len = 0; len < thisCharsArray.size(); len++) {
                                    Log.i("Index", String.valueOf(len));
                                    Log.i("charsArray UUID", String.valueOf(thisCharsArray.get(len).getUuid()));
                                    Log.i("charsArray property", String.valueOf(thisCharsArray.get(len).getProperties()));
                                    if ((thisCharsArray.get(len).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                        getCharsArray().add(thisCharsArray.get(len));
                                    }
                                }
                                // Reads run one at a time, since Android GATT accepts a single
                                // outstanding operation: this starts the last queued read and each
                                // onCharacteristicRead starts the next.
                                startCharacteristicRead(getGatt());
                            }
                        }

                        clearTheFirstConnection();
                    }
                }
            }
        }

        // Successful reads are ignored during an OTA update; on a failed read a toast is shown and
        // no further read is issued, so the read chain stops with the queue unchanged.
        @Override
        public void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            android.util.Log.i("onCharacteristicRead", characteristic.getUuid().toString());
            android.util.Log.i("onCharacteristicRead", String.valueOf(status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (!Ble_OTA_Update.isOtaInProgress()) {
                    byte[] rawBuildVer = characteristic.getValue();
                    // A one-byte value is sign-extended from the Java byte (0xFF gives -1), a
                    // two-byte value is decoded as a little-endian signed 16-bit number, and any
                    // other length leaves 0.
                    int theConfigValue = 0;
                    if (rawBuildVer.length == 1) {
                        // one value into one byte
                        theConfigValue = rawBuildVer[0];

                    } else if (rawBuildVer.length == 2) {
                        // one value into two bytes
                        theConfigValue = getShortSignedValue(characteristic);
                        Log.i("shortSignedAtOffset", String.valueOf(theConfigValue));
                    }
                    // Build version into a hexadecimal string
                    if (characteristic.getUuid().compareTo(getUuidCharsBvers()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setconfig_BuildVersion( hexFromBytes(rawBuildVer));

                    } else if (characteristic.getUuid().compareTo(getUuidCharsFastAdvMsec()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_fastAdvMsec(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsSlowAdvMsec()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_slowAdvMsec(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsLedControl()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_ledControl(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsAutoDiscCount()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_autoDisconnectTimerCount(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsMotionControl()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_MotionControl(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsConnectControl()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_ConnectConrol(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsTxPower()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_txPower(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsFastBlinkMsec()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_fast_blink(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsSlowBlinkMsec()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_slow_blink(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsDwTxPower()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_dw_txPower(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsAlarmThreshold()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_alarmThreshold(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    } else if (characteristic.getUuid().compareTo(getUuidCharsBuzzerControl()) == 0) {
                        Ble_Scan.getZtagRItemsToChange().setConfig_buzzerControl(theConfigValue);
                        getCharsReadedToWrite().add(characteristic);

                    }
                    // Drops the last entry, the one requestCharacteristics just read, then either
                    // reads the next or, once the queue is empty, switches the dialog to the
                    // read-done state and opens the tag screen.
                    getCharsArray().remove(getCharsArray().get(getCharsArray().size() - 1));
                    if (getCharsArray().size() > 0) {
                        startCharacteristicRead(gatt);
                    } else {
                        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), false, true, PDType.READ_ZTAG);
                        Intent tagInteractionActivity = new Intent(BleTagsActivity.getMainActivity(), BLETAG_R_Activity.class);
                        BleTagsActivity.getMainActivity().startActivity(tagInteractionActivity);
                    }
                }
            } else {
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BleTagsActivity.getMainCtx(), "Read failed. Please disable and enable bluetooth.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // For config writes, a queue of [A, B, C] is written C, then B, then A, each only after
        // the previous write succeeds; once the queue is empty the dialog closes and the tag is
        // disconnected.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicWrite", characteristic.getUuid().toString());
            android.util.Log.i("onCharacteristicRWrite", String.valueOf(status));
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // During OTA each acknowledged packet clears writeStart before the next packet is
                // requested, so that packet's write is accepted.
                if (Ble_OTA_Update.isOtaInProgress()) {
                    resetWriteStart();
                    Ble_OTA_Update.sendNextPacket();
                } else {
                    clearRefreshInProgress();
                    // Removes the entry writeAllChars just wrote, which is always the last one in
                    // the queue.
                    getCharsReadedToWrite().remove(getCharsReadedToWrite().get(getCharsReadedToWrite().size() - 1));
                    if (getCharsReadedToWrite().size() > 0) {
                        writeConfigChars(Ble_Scan.getZtagRItemsToChange());
                    } else {
                        BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                        disconnectDevice();
                    }
                }
            } else {
                // On failure the write queue is left as it was, so a later config discovery
                // resumes with the characteristic that failed.
                BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BleTagsActivity.getMainCtx(), "Write failed. Please retry", Toast.LENGTH_LONG).show();
                    }
                });
                if (Ble_OTA_Update.isOtaInProgress()) {
                    Ble_OTA_Update.setOtaInProgress(false);
                }
            }
        }
    };

    /**
     * Reads the last queued characteristic; a false return from readCharacteristic means no
     * request was started and only a log line records it, so no read callback follows. The queue
     * must not be empty when this is called.
     */
    private static void requestCharacteristics(BluetoothGatt gatt) {
                String log = (!gatt.readCharacteristic(charsArray.get(charsArray.size() - 1)))? "readCharacteristic err" : "readCharacterist start";
        android.util.Log.i(log, charsArray.get(charsArray.size() - 1).getUuid().toString());
    }

    public static void clearRefreshInProgress() {
        refreshInProgress = false;
    }

    public static void resetWriteStart() { writeStart = false;}

    /**
     * Does nothing without a connection; the disconnect event then arrives through the callback,
     * which closes mGatt.
     */
    public static void disconnectDevice() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Re-runs discovery on an open connection, which reads or writes depending on whether the
     * write queue is empty; mGatt must be set by connectToDevice first.
     */
    public static void discoverServices() {
        isTheFirstConnection = true;
        mGatt.discoverServices();
    }

    public static void connectToDevice( BluetoothDevice device, Context context) {
        // Marks the attempt as first so that a disconnect before any connect is reported as a
        // failed connection.
        isTheFirstConnection = true;
        if (charsArray.size() > 0) {
            charsArray.clear();
        }
        if (charsReadedToWrite.size() > 0) {
            charsReadedToWrite.clear();
        }
        // With autoConnect set to true, the connection is made whenever the tag becomes reachable
        // instead of failing fast. Both queues are cleared first so entries from a previous tag
        // are not read or written, and an earlier request that may still wait is closed.
        if (mGatt != null) mGatt.close();
        mGatt = device.connectGatt(context, true, gattCallback);
        // Opens the read progress dialog before the link is up; a disconnect closes it unless a
        // refresh is in progress.
        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button), true, true, PDType.READ_ZTAG);
    }

    /**
     * Public entry point for starting the read chain with the last queued characteristic.
     */
    public static void startCharacteristicRead(BluetoothGatt gatt) {
        requestCharacteristics(gatt);
    }

    /**
     * Decodes a little-endian signed 16-bit value: the low byte is taken unsigned from offset 0
     * and the high byte signed from offset 1. Bytes 0x34, 0xFF give (-1 << 8) + 52 = -204; bytes
     * 0xE8, 0x03 give 768 + 232 = 1000.
     */
    @NonNull
    private static Integer shortSignedAtOffset(BluetoothGattCharacteristic c) {
        // Low byte
        Integer lowerByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        // High byte
        Integer upperByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1);

        return (upperByte << 8) + lowerByte;
    }

    /**
     * Public wrapper used by onCharacteristicRead for two-byte values.
     */
    public static Integer getShortSignedValue(BluetoothGattCharacteristic c) {
        return shortSignedAtOffset(c);
    }

    /**
     * Writes only the last queued characteristic; onCharacteristicWrite triggers the rest one by
     * one.
     */
    public static void writeConfigChars(Class_ZTAG_R zTAGrStruct) {
        //write in the chars a new value
        writeAllChars(zTAGrStruct);
    }

    /**
     * Sends one OTA packet to the charsArray entry whose UUID matches; if no entry matches,
     * nothing is sent. A call made while an earlier write is still outstanding is refused: a toast
     * is shown, the OTA flag is cleared and the dialog closes.
     */
    public static void writeStringCharInAck(byte[] valuesToWrite, UUID CharUUIDs) {
        for (int len = 0; len < Ble_Gatt_TAG_R.charsArray.size(); len++) {
            BluetoothGattCharacteristic characteristic = Ble_Gatt_TAG_R.charsArray.get(len);
            if (characteristic.getUuid().compareTo(CharUUIDs) == 0) {
                if (!Ble_Gatt_TAG_R.writeStart) {
                    characteristic.setValue(valuesToWrite);
                    mGatt.writeCharacteristic(characteristic);
                    Ble_Gatt_TAG_R.writeStart = true;
                    break;
               } else {
                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BleTagsActivity.getMainCtx(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                        }
                    });
                    if (Ble_OTA_Update.isOtaInProgress()) {
                        Ble_OTA_Update.setOtaInProgress(false);
                    }
                    BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                }
            }
        }
    }

   /**
    * Uses the default write type, which requests a response, so onCharacteristicWrite fires only
    * after the tag acknowledges. Timing, count and threshold values go out as UINT16,
    * little-endian at offset 0 (1000 becomes 0xE8, 0x03); control and power values go out as one
    * UINT8 byte, the low eight bits (-4 becomes 0xFC).
    */
   private static void writeAllChars(Class_ZTAG_R TagItemsInfo) {
        if (charsReadedToWrite.size() > 0) {
            BluetoothGattCharacteristic charToWrite = charsReadedToWrite.get(charsReadedToWrite.size() - 1);
            charToWrite.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            int zTagIntValue;
            // Unknown characteristics are not written
            boolean knownChar = true;
            // Only this branch fetches the characteristic again from mGattService by UUID before
            // setting its value; every other branch writes the queued object directly.
            if (charToWrite.getUuid().compareTo(UUID_CHARS_FAST_ADV_MSEC) == 0) {
                charToWrite = mGattService.getCharacteristic(UUID_CHARS_FAST_ADV_MSEC);
                zTagIntValue = TagItemsInfo.getConfig_fastAdvMsec();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_SLOW_ADV_MSEC) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_slowAdvMsec();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_LED_CONTROL) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_ledControl();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_AUTO_DISC_COUNT) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_autoDisconnectTimerCount();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_MOTION_CONTROL) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_MotionControl();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_CONNECT_CONTROL) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_ConnectConrol();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_TX_POWER) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_txPower();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_FAST_BLINK_MSEC) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_dw_fast_blink();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_SLOW_BLINK_MSEC) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_dw_slow_blink();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_DW_TX_POWER) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_dw_txPower();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_ALARM_THRESHOLD) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_alarmThreshold();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            } else if (charToWrite.getUuid().compareTo(UUID_CHARS_BUZZER_CONTROL) == 0) {
                zTagIntValue = TagItemsInfo.getConfig_buzzerControl();
                charToWrite.setValue(zTagIntValue, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            } else {
                // Every entry queued by onCharacteristicRead matches one of the branches above, so
                // this case only covers entries added to the queue from elsewhere.
                knownChar = false;
            }
           // The short-circuit skips writeCharacteristic for unknown entries; a false result means
           // no write started and no write callback follows, which is only logged.
           boolean writeCharResult = knownChar && mGatt.writeCharacteristic(charToWrite);
           Log.i("writeChar start result", String.valueOf(writeCharResult));
        }
    }

    public static BluetoothGattService getGattService() { return mGattService; }

    /**
     * Returns its argument so callers can assign and test the service in one expression.
     */
    public static BluetoothGattService setGattService(BluetoothGattService aService) { mGattService = aService; return aService; }

    public static UUID getUuidCharsBvers() { return UUID_CHARS_BVERS; }

    public static UUID getUuidCharsFastAdvMsec() { return UUID_CHARS_FAST_ADV_MSEC; }

    public static UUID getUuidCharsSlowAdvMsec() { return UUID_CHARS_SLOW_ADV_MSEC; }

    public static UUID getUuidCharsLedControl() { return UUID_CHARS_LED_CONTROL; }

    public static UUID getUuidCharsAutoDiscCount() { return UUID_CHARS_AUTO_DISC_COUNT; }

    public static UUID getUuidCharsMotionControl() { return UUID_CHARS_MOTION_CONTROL; }

    public static UUID getUuidCharsConnectControl() { return UUID_CHARS_CONNECT_CONTROL; }

    public static UUID getUuidCharsTxPower() { return UUID_CHARS_TX_POWER; }

    public static UUID getUuidCharsFastBlinkMsec() { return UUID_CHARS_FAST_BLINK_MSEC; }

    public static UUID getUuidCharsSlowBlinkMsec() { return UUID_CHARS_SLOW_BLINK_MSEC; }

    public static UUID getUuidCharsDwTxPower() { return UUID_CHARS_DW_TX_POWER; }

    public static UUID getUuidCharsAlarmThreshold() { return UUID_CHARS_ALARM_THRESHOLD; }

    public static UUID getUuidCharsBuzzerControl() { return  UUID_CHARS_BUZZER_CONTROL; }

    public static List<BluetoothGattCharacteristic> getCharsArray() { return charsArray; }

    /**
     * Replaces the list object itself, so later reads and writeStringCharInAck use the new list.
     */
    public static List<BluetoothGattCharacteristic> setCharsArray(List<BluetoothGattCharacteristic> ListToSet) { charsArray = ListToSet; return ListToSet; }

    public static List<BluetoothGattCharacteristic> getCharsReadedToWrite() { return charsReadedToWrite; }

    /**
     * Returns its argument so the new state can be used inline.
     */
    public static boolean setTagConnected(boolean isConnected) { tagConnected = isConnected; return isConnected; }

    public static BluetoothGatt getGatt() { return mGatt; }

    public static UUID getServiceTagrConfig() { return UUID_SERVICE_TAGR_CONFIG; }

    public static UUID getServiceOta() { return SERVICE_OTA; }

    public static boolean isTagConnected() { return tagConnected; }

    public static boolean isTheFirstConnection() { return isTheFirstConnection; }

    /**
     * Once cleared, disconnects are no longer reported as failed first connections.
     */
    public static void clearTheFirstConnection() { isTheFirstConnection = false; }

   /**
    * Checked on disconnect to decide whether to show the failure toast and close the dialog.
    */
   public static boolean isRefreshInProgress() { return refreshInProgress; }

    /**
     * Array of char for hex string production
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Convert a byte array in a string containing hexadecimal characters or numbers
     * @param bytes byte array to convert
     * @return hexadecimal characters or numbers string
     */
    public static String hexFromBytes(byte[] bytes) { return bytesToHex(bytes); }

    /**  @param flag:byte The flag to check.
     *   @param value:byte The value to check in.*/
    public static boolean isFlagSet(byte flag, byte value) { return (value & flag) == flag; }

    /**
     * Convert a byte array in a string containing hexadecimal characters or numbers
     * @param bytes byte array to convert
     * @return hexadecimal characters or numbers string
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexArray = Ble_Gatt_TAG_R.hexArray;
        // Two hex characters per byte, so an empty array yields an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking gives 0 to 255 so that negative bytes index the table correctly: byte -1
            // becomes 255 and yields "FF", and 0x2A yields "2A".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
