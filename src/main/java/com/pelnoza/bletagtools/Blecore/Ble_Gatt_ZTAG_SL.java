/*
 * Drives one BLE GATT session with a tag through shared static state. It either reads and later
 * rewrites the tag's configuration characteristics, or hands an OTA service to Ble_OTA_Update.
 * onServicesDiscovered picks the path from Ble_OTA_Update.isOtaInProgress(). The config read pass
 * requests the last queued readable characteristic, decodes it into
 * Ble_Scan.getZtagSLItemsToChange(), drops it and requests the next, then opens
 * BLETAG_SL_Activity. A later discovery with charsReadedToWrite non-empty runs the write pass the
 * same way, then disconnects. Each next request starts from the previous callback, so the config
 * passes keep one request outstanding at a time.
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
import com.pelnoza.bletagtools.Class.Class_Z_Tag_SL;
import com.pelnoza.bletagtools.Graphics.BLETAG_SL_Activity;
import com.pelnoza.bletagtools.Graphics.PDType;
import com.pelnoza.bletagtools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Ble_Gatt_ZTAG_SL {
    /**
     * Connection returned by connectGatt in connectToDevice. The disconnect callback closes it but
     * keeps the reference, so getGatt() may return a closed object.
     */
    private static BluetoothGatt mGatt;
    private static BluetoothGattService mGattService;
    /**
     * In config mode this is the read queue, consumed from its last element. In OTA mode
     * setCharsArray replaces it with the OTA service's own characteristic list, which
     * writeStringCharInAck then searches by UUID.
     */
    private static List<BluetoothGattCharacteristic> charsArray = new ArrayList<>();
    /**
     * Write queue. It holds every configuration characteristic that was read successfully and can
     * be written back. It is final, so it is only cleared or shrunk, never replaced.
     */
    private static final List<BluetoothGattCharacteristic> charsReadedToWrite = new ArrayList<>();
    private static boolean tagConnected;
    /**
     * Set while a write issued by writeStringCharInAck has not yet been confirmed. It is cleared
     * in the OTA branch of onCharacteristicWrite and before Ble_OTA_Update.startFirmwareUpdate().
     */
    private static boolean writeStart;
    /**
     * True from connectToDevice or discoverServices until the link reports connected or config
     * discovery finishes. A disconnect while it is still true is reported as a failed connection.
     */
    private static boolean isTheFirstConnection = true;
    /**
     * While true, a disconnect neither shows the failure toast nor closes the progress dialog. The
     * connected callback and each successful config write clear it.
     */
    private static boolean refreshInProgress = false;

    /**
     * Service that holds the configuration characteristics listed below. It is matched in
     * onServicesDiscovered for the non-OTA path.
     */
    private static final UUID UUID_SERVICE_ZTAG_CONFIG = UUID.fromString("B9B5CA6F-5753-4870-9BFB-45376D217623");

    // char list
    private static final UUID UUID_CHARS_BVERS =  UUID.fromString("FEDFBECE-C80B-473b-A718-48E284FAFBF9");
    /**
     * Characteristic UUIDs matched by compareTo in onCharacteristicRead and writeAllChars. A
     * result of 0 means the two UUIDs are equal.
     */
    private static final UUID UUID_CHARS_FAST_ADV_MSEC =  UUID.fromString("91345D99-7DE8-41a9-80EF-1172198382E5");
    private static final UUID UUID_CHARS_SLOW_ADV_MSEC = UUID.fromString("0EF4B4A4-CA04-4D61-AB8D-1345D19A9C43");
    private static final UUID UUID_CHARS_LED_CONTROL = UUID.fromString("4BAD317F-DB6C-4FDC-B1B4-106825E7836E");
    private static final UUID UUID_CHARS_AUTO_DISC_COUNT = UUID.fromString("CF7759A7-8F26-4CC1-9395-19B8E4597CFB");
    private static final UUID UUID_CHARS_MOTION_CONTROL = UUID.fromString("E69AF476-8F07-40A0-9E45-125CEC546B7D");
    private static final UUID UUID_CHARS_CONNECT_CONTROL = UUID.fromString("78537281-3873-443A-B3CB-BAA8995C5521");
    private static final UUID UUID_CHARS_TX_POWER = UUID.fromString("d990b4a1-ecd0-4300-a88c-cf828962d37f");
    private static final UUID UUID_CHARS_FAST_BLINK_MSEC = UUID.fromString("3851a81e-13b5-4ecf-b98a-c278ffbb79af");
    private static final UUID UUID_CHARS_SLOW_BLINK_MSEC = UUID.fromString("0adc95e2-5fcf-4ad0-ad84-a980aeb41827");
    private static final UUID UUID_CHARS_DW_TX_POWER = UUID.fromString("57ca86da-955d-4264-b3df-49a4f14f9fc1");

    // OTA service
    private static final UUID SERVICE_OTA = UUID.fromString("E4E37000-7A01-4507-8EFB-666B4EFC257F");


    /**
     * Public accessors, so other classes can match the same UUIDs.
     */
    public static UUID getConfigServiceUuid() {
        return UUID_SERVICE_ZTAG_CONFIG;
    }
    public static UUID getBversUuid() {
        return UUID_CHARS_BVERS;
    }
    public static UUID getFastAdvMsecUuid() {
        return UUID_CHARS_FAST_ADV_MSEC;
    }
    public static UUID getSlowAdvMsecUuid() { return UUID_CHARS_SLOW_ADV_MSEC; }
    public static UUID getLedControlUuid() {
        return UUID_CHARS_LED_CONTROL;
    }
    public static UUID getAutoDiscCountUuid() {
        return UUID_CHARS_AUTO_DISC_COUNT;
    }
    public static UUID getMotionControlUuid() {
        return UUID_CHARS_MOTION_CONTROL;
    }
    public static UUID getConnectControlUuid() {
        return UUID_CHARS_CONNECT_CONTROL;
    }
    public static UUID getTxPowerUuid() { return UUID_CHARS_TX_POWER; }
    public static UUID getFastBlinkMsecUuid() { return UUID_CHARS_FAST_BLINK_MSEC; }
    public static UUID getSlowBlinkMsecUuid() { return UUID_CHARS_SLOW_BLINK_MSEC; }
    public static UUID getDwTxPowerUuid() { return UUID_CHARS_DW_TX_POWER; }
    public static UUID getOtaServiceUuid() {
        return SERVICE_OTA;
    }

    public static List<BluetoothGattCharacteristic> getCharsArray() {
        return charsArray;
    }

    /**
     * Stores the given list itself, not a copy, and returns it. Later add, remove and clear calls
     * therefore act on the caller's list.
     */
    public static List<BluetoothGattCharacteristic> setCharsArray(List<BluetoothGattCharacteristic> charsArray) {
        Ble_Gatt_ZTAG_SL.charsArray = charsArray;
        return charsArray;
    }

    public static BluetoothGattService getGattService() {
        return mGattService;
    }

    public static BluetoothGattService setGattService(BluetoothGattService mGattService) {
        Ble_Gatt_ZTAG_SL.mGattService = mGattService;
        return mGattService;
    }

    public static BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Lets the next writeStringCharInAck call issue a write.
     */
    public static void clearWriteStart() { writeStart = false; }

    public static List<BluetoothGattCharacteristic> getCharsReadedToWrite() {
        return charsReadedToWrite;
    }

    public static void clearFirstConnection() {
        isTheFirstConnection = false; }

    public static boolean isFirstConnection() {
        return isTheFirstConnection;
    }

    public static boolean isRefreshInProgress() {
        return refreshInProgress;
    }

    public static void clearRefreshInProgress() {
        refreshInProgress = false;
    }

    /**
     * Returns the value it stores, so it can be used inline.
     */
    public static boolean setTagConnected(final boolean connected) {
        Ble_Gatt_ZTAG_SL.tagConnected = connected;
        return connected;
    }

    public static boolean isTagConnected() {
        return tagConnected;
    }

    /**
     * Starts a fresh session. Both queues are emptied so that onServicesDiscovered takes the read
     * pass rather than the write pass, and the first-connection flag is re-armed. autoConnect is
     * false, so the platform makes a direct connection attempt. The progress dialog opens as a
     * READ_ZTAG dialog right after the request is queued, before any callback runs.
     */
    public static void connectToDevice(BluetoothDevice device, Context mainactivity) {
        isTheFirstConnection = true;

        if (charsArray.size() > 0) {
            charsArray.clear();
        }

        if (charsReadedToWrite.size() > 0) {
            charsReadedToWrite.clear();
        }

        mGatt = device.connectGatt(mainactivity, false, gattCallback);
        BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button),true, true, PDType.READ_ZTAG);
    }

    /**
     * Re-runs discovery on the existing connection. mGatt must already be set by connectToDevice.
     * Whether the read pass or the write pass follows depends only on whether charsReadedToWrite
     * is empty.
     */
    public static void discoverServices() {
            isTheFirstConnection = true;
            mGatt.discoverServices();
    }

    /**
     * Does nothing if no connection was ever opened. Otherwise the STATE_DISCONNECTED callback
     * later closes mGatt.
     */
    public static void disconnectDevice() {
        if (mGatt != null) { mGatt.disconnect(); }
    }

    // GATT callbacks chain
    private final static BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Connected: mark the tag connected, clear refreshInProgress and start discovery.
        // Disconnected: hide the dialog and close the GATT.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // start services discovery
                    tagConnected = true;
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // Clearing isTheFirstConnection after discovery is requested means a later
                    // disconnect is no longer reported as a failed connection attempt.
                    refreshInProgress = false;
                    getGatt().discoverServices();
                    // clear first connection flag
                    isTheFirstConnection = false;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    tagConnected = false;
                    // Both conditions hold only when the link drops before ever reaching
                    // STATE_CONNECTED in this attempt, with no refresh under way. That case is
                    // reported as a failed connection.
                    if ((!refreshInProgress) && (isFirstConnection())) {
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainCtx(), "Connection failed. Please retry", Toast.LENGTH_LONG).show();
                                }
                        });
                    }
                    if (!refreshInProgress) { BleTagsActivity.ProgressDialogFunc("",false, false, PDType.NONE); }
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // Closing releases the platform GATT client. A new session therefore needs
                    // connectToDevice again, not discoverServices.
                    getGatt().close();
                    Permission.checkPermission();
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }
        }

        // Runs only on GATT_SUCCESS; any other status is ignored here. In OTA mode the
        // characteristic list of the OTA service is logged, and the firmware update starts only
        // when that service exposes exactly two characteristics.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {  //Called when discovery of the remote GATT server is complete
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (Ble_OTA_Update.isOtaInProgress()) {  // ota update required

                    setGattService(gatt.getService(getOtaServiceUuid()));
                    // Empties the queue left over from config mode before the OTA list replaces
                    // it.
                    if (getCharsArray().size() > 0) { getCharsArray().clear(); }
                    // getService returns null when the tag does not expose the OTA service, so
                    // nothing else happens in that case.
                    if (getGattService() != null && getGattService().getUuid().compareTo(getOtaServiceUuid()) == 0) {
                        setCharsArray(getGattService().getCharacteristics()); // get charateristic array
                        if (getCharsArray().size() > 0) {
                            for (int i = 0; i < getCharsArray().size(); i++) {
                                android.util.Log.i("Index", String.valueOf(i));
                                android.util.Log.i("charsArray UUID", String.valueOf(getCharsArray().get(i).getUuid()));
                                android.util.Log.i("charsArray readable", String.valueOf(getCharsArray().get(i).getProperties()));
                            }
                        }
                        // A list of any other size leaves the OTA update unstarted. writeStart is
                        // cleared first, so the first OTA write issued through
                        // writeStringCharInAck is not refused.
                        if (getCharsArray().size() == 2) {
                            clearWriteStart();
                            Ble_OTA_Update.startFirmwareUpdate();
                        }
                    }
                }
                else { // ztag config file update required
                    setGattService(gatt.getService(getConfigServiceUuid()));
                    if (getGattService() != null && getGattService().getUuid().compareTo(getConfigServiceUuid()) == 0) {
                        // A non-empty list means a read pass has already filled it. The values
                        // sent come from the shared Ble_Scan.getZtagSLItemsToChange() object,
                        // which the settings screen can change in between.
                        if (getCharsReadedToWrite().size() > 0) {
                            writeConfigChars(Ble_Scan.getZtagSLItemsToChange());
                        } else {
                                List<BluetoothGattCharacteristic> localcharsArray = getGattService().getCharacteristics();
                            if (localcharsArray.size() > 0) {
                                for (int i = 0; i < localcharsArray.size(); i++) {
                                    android.util.Log.i("Index", String.valueOf(i));
                                    android.util.Log.i("charsArray UUID", String.valueOf(localcharsArray.get(i).getUuid()));
                                    android.util.Log.i("charsArray property", String.valueOf(localcharsArray.get(i).getProperties()));
                                    // Only readable characteristics are queued. With properties
                                    // 0x0A (read and write), 0x0A & 0x02 equals 0x02, so the
                                    // characteristic is queued. With 0x08 (write only) the result
                                    // is 0, so it is skipped.
                                    if ((localcharsArray.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ) {
                                        getCharsArray().add(localcharsArray.get(i));
                                        }
                                }

                                // read the first characteristic of the list
                                readNextCharacteristic(getGatt());
                            }
                        }
                        // clear first connection flag
                        isTheFirstConnection = false;

                    }
                }
            }
        }

        // Handles one reply of the read pass. The value is decoded, stored into the shared config
        // object by UUID, and queued for writing when it is one of the writable settings. Then the
        // next read is requested, or BLETAG_SL_Activity is opened when the queue is empty. In OTA
        // mode a successful read is ignored.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            android.util.Log.i("onCharacteristicRead", characteristic.getUuid().toString());
            android.util.Log.i("onCharacteristicRead", String.valueOf(status));
            // check if operation is successfull
            if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (!Ble_OTA_Update.isOtaInProgress())
                    {
                        // Stays 0 when the value is neither 1 nor 2 bytes long.
                        int valueToSave = 0;    // not visible outside
                        byte[] charValue = characteristic.getValue();
                        boolean readedToWrite = true;

                        if (charValue.length == 1) {    // if value is 8 bit
                            // Java bytes are signed, so a stored 0xC8 is saved as -56. The write
                            // pass sends it as UINT8, which keeps only the low 8 bits, so 0xC8
                            // goes back unchanged.
                            valueToSave = charValue[0];  // ... read the first byte value
                        }
                        else if (charValue.length == 2)
                        {   // if value is 16 bit ...
                            // ... read the first byte with buitin types interpretation (short case)
                            valueToSave = readShortSignedValue(characteristic);
                            // For example, bytes 0xE8 0x03 decode to 1000.
                            Log.i("shortSignedAtOffset", String.valueOf(valueToSave));
                        }

                        //identify the char and ...
                        if (getBversUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save write version char filed
                            Ble_Scan.getZtagSLItemsToChange().setconfig_BuildVersion(toHexString(charValue));
                            // the build version is not written back
                            readedToWrite = false;
                        }
                        else if (getFastAdvMsecUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save fast Adv field
                            Ble_Scan.getZtagSLItemsToChange().setConfig_fastAdvMsec(valueToSave);
                        }
                        else if (getSlowAdvMsecUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save slow Adv
                            Ble_Scan.getZtagSLItemsToChange().setConfig_slowAdvMsec(valueToSave);
                        }
                        else if (getLedControlUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save led control
                            Ble_Scan.getZtagSLItemsToChange().setConfig_ledControl(valueToSave);
                        }
                        else if (getAutoDiscCountUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save auto disconnect count
                            Ble_Scan.getZtagSLItemsToChange().setConfig_autoDisconnectTimerCount(valueToSave);
                        }
                        else if (getMotionControlUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save the motion control
                            Ble_Scan.getZtagSLItemsToChange().setConfig_MotionControl(valueToSave);
                        }
                        else if (getConnectControlUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... connect control
                            Ble_Scan.getZtagSLItemsToChange().setConfig_ConnectConrol(valueToSave);
                        }
                        else if (getTxPowerUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save tx power
                            Ble_Scan.getZtagSLItemsToChange().setConfig_txPower(valueToSave);
                        }
                        else if (getFastBlinkMsecUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save dw fast blink msec
                            Ble_Scan.getZtagSLItemsToChange().setConfig_dw_fast_blink(valueToSave);
                        }
                        else if (getSlowBlinkMsecUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save dw slow blink msec
                            Ble_Scan.getZtagSLItemsToChange().setConfig_dw_slow_blink(valueToSave);
                        }
                        else if (getDwTxPowerUuid().compareTo(characteristic.getUuid()) == 0)
                        {
                            //... save dw tx power
                            Ble_Scan.getZtagSLItemsToChange().setConfig_dw_txPower(valueToSave);
                        }
                        else { readedToWrite = false; }
                        // The build version and any UUID not matched above are never queued. Every
                        // queued entry therefore matches a branch of writeAllChars.
                        if (readedToWrite) {
                            // add to array of correctly readed element to write on the zTag device
                            Ble_Gatt_ZTAG_SL.getCharsReadedToWrite().add(characteristic);
                        }

                        // remove element of list
                        Ble_Gatt_ZTAG_SL.getCharsArray().remove((getCharsArray().get(getCharsArray().size()-1)));

                        // ... is the last element on the remote list ?
                        if (Ble_Gatt_ZTAG_SL.getCharsArray().size() > 0) {
                            // ... not
                            // ... ask for next characteristic
                            readNextCharacteristic(gatt);
                        }
                        else
                        {
                            // ... yes
                            // ... go to configuration activity
                            BleTagsActivity.ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd_no_button),false, true, PDType.READ_ZTAG);
                            // All reads are done. The dialog keeps its READ_ZTAG type but is
                            // switched off by the second argument before the settings screen
                            // opens.
                            Intent startInternalActivity;
                            startInternalActivity = new Intent(BleTagsActivity.getMainActivity(), BLETAG_SL_Activity.class);
                            BleTagsActivity.getMainActivity().startActivity(startInternalActivity);
                        }
                    }
            }
            else{
                // A failed read shows a toast and requests nothing more, so the read pass stops
                // there and the remaining characteristics are never read.
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(BleTagsActivity.getMainCtx(), "Read failed. Please disable and enable bluetooth.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        // The OTA path moves to the next packet. The config path drops the confirmed entry and
        // writes the next one, or closes the dialog and disconnects after the last write.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            android.util.Log.i("onCharacteristicWrite", characteristic.getUuid().toString());
            android.util.Log.i("onCharacteristicRWrite", String.valueOf(status));
            // check if operation is successfull
            if (status ==  BluetoothGatt.GATT_SUCCESS) {
                // check operation start flag and action required

                if (Ble_OTA_Update.isOtaInProgress())
                {
                    // clear write start flag
                    // send next packet
                    clearWriteStart();
                    // writeStart was cleared just before this call, because writeStringCharInAck
                    // refuses any write while it is set.
                    Ble_OTA_Update.sendNextPacket();
                }
                else
                {
                    // clear flag
                    clearRefreshInProgress();

                    // remove element of list
                    getCharsReadedToWrite().remove((charsReadedToWrite.get(getCharsReadedToWrite().size()-1)));

                    // ... is the last element on the remote list ?
                    if (getCharsReadedToWrite().size() > 0) {
                        // ... not
                        // ... ask for next characteristic
                        writeConfigChars(Ble_Scan.getZtagSLItemsToChange());
                    }
                    else {
                        // The disconnect that follows triggers STATE_DISCONNECTED. Because
                        // isTheFirstConnection was cleared during discovery, no failure toast
                        // appears then.
                        BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                        disconnectDevice();
                    }
                }
            }
            else{
                // On failure the entries not yet written stay in charsReadedToWrite, and an OTA
                // update is marked as stopped.
                BleTagsActivity.ProgressDialogFunc("", false, false, PDType.NONE);
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(BleTagsActivity.getMainCtx(), "Write failed. Please retry", Toast.LENGTH_LONG).show();
                    }
                });

                if (Ble_OTA_Update.isOtaInProgress()) { Ble_OTA_Update.setOtaInProgress(false); }
            }
        }
    };

    /**
     * Precondition: charsArray is non-empty. The request always targets the last element, which
     * onCharacteristicRead removes once the reply arrives. A false return only means the platform
     * did not queue the read; no callback follows and the pass stops.
     */
    private static void requestCharacteristics(BluetoothGatt gatt) {
            if (!gatt.readCharacteristic(charsArray.get((charsArray.size()-1)))) {
                android.util.Log.i("readCharacteristic err", charsArray.get((charsArray.size()-1)).getUuid().toString());
            } else {
                android.util.Log.i("readCharacterist start", charsArray.get((charsArray.size()-1)).getUuid().toString());
            }
    }

    public static void readNextCharacteristic(BluetoothGatt gatt) {
        requestCharacteristics(gatt);
    }

    public static void writeConfigChars(Class_Z_Tag_SL scanItems) {
        writeAllChars(scanItems);
    }

    /**
     * Maps a value from 0 to 15 to its upper-case hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte gives two characters, high nibble first. For example, bytes 0x0A 0xFF become
     * "0AFF". Masking with 0xFF stops a negative byte from sign-extending into an out-of-range
     * index.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static Integer readShortSignedValue(BluetoothGattCharacteristic characteristic) {
        return shortSignedAtOffset(characteristic);
    }

    /**
     * Little-endian 16-bit decode. The low byte is read unsigned and the high byte signed, so the
     * sign comes from the high byte. For example, 0x18 0xFC gives (-4 << 8) + 24 = -1000. The
     * characteristic must hold at least two bytes.
     */
    @NonNull
    private static Integer shortSignedAtOffset(BluetoothGattCharacteristic c) {
        final Integer lowerByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        final Integer upperByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1);
        return (upperByte << 8) + lowerByte;
    }

    public static String toHexString(byte[] buffer) {
        return bytesToHex(buffer);
    }

    /**
     * True only when every bit of flag is also set in value. For example, with flag 0x05, the
     * value 0x07 gives true and 0x04 gives false. A flag of 0 always gives true.
     */
    public static boolean isFlagSet(byte flag, byte value) {
        return ((value & flag) == flag);
    }

    /**
     * Writes only the last entry of charsReadedToWrite. The chain continues from
     * onCharacteristicWrite, which removes that entry and calls back in. Settings read as two
     * bytes are sent as UINT16 and one-byte settings as UINT8. UINT16 keeps the low 16 bits, so a
     * value of -1000 goes back as the same 0x18 0xFC bytes.
     */
    private static void writeAllChars(Class_Z_Tag_SL scanItems) {
        BluetoothGattCharacteristic char_to_record;
        boolean result; // This value debug only: if true = the charateristic record process has begin successfully

        // write the last configuration characteristic of the list on the zTag device
            if (Ble_Gatt_ZTAG_SL.getCharsReadedToWrite().size() > 0){
                // Taking the last entry mirrors onCharacteristicWrite, which removes the last
                // entry once the write is confirmed.
                char_to_record = Ble_Gatt_ZTAG_SL.getCharsReadedToWrite().get(Ble_Gatt_ZTAG_SL.getCharsReadedToWrite().size()-1);
                // A write with response. The write chain depends on it, because the next write is
                // issued from onCharacteristicWrite.
                char_to_record.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                int value = 0;


                    if ((char_to_record.getUuid().compareTo(UUID_CHARS_FAST_ADV_MSEC) == 0))
                    {
                        // Only this branch fetches the characteristic again from mGattService by
                        // its UUID before the value is set.
                        char_to_record = mGattService.getCharacteristic(UUID_CHARS_FAST_ADV_MSEC);
                        value = scanItems.getConfig_fastAdvMsec();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_SLOW_ADV_MSEC) == 0) {
                        value = scanItems.getConfig_slowAdvMsec();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);

                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_LED_CONTROL) == 0) {
                        value = scanItems.getConfig_ledControl();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_AUTO_DISC_COUNT) == 0) {
                        value = scanItems.getConfig_autoDisconnectTimerCount();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_MOTION_CONTROL) == 0) {
                        value = scanItems.getConfig_MotionControl();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_CONNECT_CONTROL) == 0) {
                        value = scanItems.getConfig_ConnectConrol();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_TX_POWER) == 0) {
                        value = scanItems.getConfig_txPower();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_FAST_BLINK_MSEC) == 0) {
                        value = scanItems.getConfig_dw_fast_blink();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_SLOW_BLINK_MSEC) == 0) {
                        value = scanItems.getConfig_dw_slow_blink();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }
                    else if (char_to_record.getUuid().compareTo(UUID_CHARS_DW_TX_POWER) == 0) {
                        value = scanItems.getConfig_dw_txPower();
                        char_to_record.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    else {
                        // unknown characteristic: nothing is written
                        android.util.Log.i("writeChar start result", String.valueOf(false));
                        // No write is issued, so no onCharacteristicWrite callback follows and the
                        // chain does not advance.
                        return;
                    }

                // record the characteristic
                result = mGatt.writeCharacteristic(char_to_record);
                android.util.Log.i("writeChar start result", String.valueOf(result));
            }
    }

    /**
     * Writes raw bytes to the characteristic with the given UUID from charsArray, one write at a
     * time. Nothing happens if the UUID is not in the list. If an earlier write has not been
     * confirmed, nothing is sent: a failure toast is shown, any OTA update is marked as stopped
     * and the dialog is hidden.
     */
    public static void writeStringCharInAck(byte[] stringToWrite, UUID uuidToWrite) {
        BluetoothGattCharacteristic ote_char;

        for(int i = 0; i < charsArray.size(); i++) {
            ote_char = charsArray.get(i);
            if( ote_char.getUuid().compareTo(uuidToWrite) == 0){
                // check if there isn't a write operation in progress
                if (writeStart == false ) {
                    ote_char.setValue(stringToWrite);
                    // Save process start
                    mGatt.writeCharacteristic(ote_char);
                    // Set right after the request is queued. The OTA branch of
                    // onCharacteristicWrite clears it again once the tag confirms the write.
                    writeStart = true;
                    return;
                }
                BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(BleTagsActivity.getMainCtx(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                    }
                });
                if (Ble_OTA_Update.isOtaInProgress()) { Ble_OTA_Update.setOtaInProgress(false); }
                BleTagsActivity.ProgressDialogFunc("",false,false, PDType.NONE);
            }
        }
    }
}
