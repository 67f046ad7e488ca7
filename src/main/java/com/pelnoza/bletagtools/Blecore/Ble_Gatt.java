/*
 * Keeps a single Bluetooth GATT connection to a tag in static state and drives it from one shared
 * callback object. connectToDevice clears both queues and connects; on connection the callback
 * runs service discovery and takes one of two paths. On the OTA path it stores the OTA service's
 * characteristics and starts the firmware update. On the config path it reads every readable
 * characteristic one at a time, copies the values into the tag item from Ble_Scan, queues the
 * known config characteristics, and then opens the tag screen; a later discovery with a non-empty
 * queue writes those values back, one per callback, and disconnects when the queue is empty. Each
 * read or write is issued only from the previous request's callback, so at most one request is
 * outstanding.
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
import com.pelnoza.bletagtools.Class.Class_Z_TAG;
import com.pelnoza.bletagtools.Graphics.BLETAG_Activity;
import com.pelnoza.bletagtools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGatt.GATT_SUCCESS;
import static android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
import static com.pelnoza.bletagtools.BleTagsActivity.ProgressDialogFunc;
import static com.pelnoza.bletagtools.Blecore.Ble_OTA_Update.isOtaInProgress;
import static com.pelnoza.bletagtools.Blecore.Ble_OTA_Update.sendNextPacket;
import static com.pelnoza.bletagtools.Blecore.Ble_OTA_Update.setOtaInProgress;
import static com.pelnoza.bletagtools.Blecore.Ble_OTA_Update.startFirmwareUpdate;
import static com.pelnoza.bletagtools.Graphics.PDType.NONE;
import static com.pelnoza.bletagtools.Graphics.PDType.READ_ZTAG;

public class Ble_Gatt {

    //Manage connection to GATT of a device

    static final private UUID      UUID_SERVICE_ZTAG_CONFIG               = UUID.fromString("B9B5CA6F-5753-4870-9BFB-45376D217623");
    /**
     * Each config characteristic UUID below has one branch in onCharacteristicRead and, except the
     * build version, one in writeAllChars. The build version is stored as a hex string and is
     * never queued for writing.
     */
    static final private UUID      UUID_CHARS_BVERS                       = UUID.fromString("FEDFBECE-C80B-473b-A718-48E284FAFBF9");
    static final private UUID      UUID_CHARS_FAST_ADV_MSEC               = UUID.fromString("91345D99-7DE8-41a9-80EF-1172198382E5");
    static final private UUID      UUID_CHARS_SLOW_ADV_MSEC               = UUID.fromString("0EF4B4A4-CA04-4d61-AB8D-1345D19A9C43");
    static final private UUID      UUID_CHARS_LED_CONTROL                 = UUID.fromString("4BAD317F-DB6C-4fdc-B1B4-106825E7836E");
    static final private UUID      UUID_CHARS_AUTO_DISC_COUNT             = UUID.fromString("CF7759A7-8F26-4cc1-9395-19B8E4597CFB");
    static final private UUID      UUID_CHARS_MOTION_CONTROL              = UUID.fromString("E69AF476-8F07-40a0-9E45-125CEC546B7D");
    static final private UUID      UUID_CHARS_CONNECT_CONTROL             = UUID.fromString("78537281-3873-443a-B3CB-BAA8995C5521");
    static final private UUID      UUID_CHARS_TX_POWER                    = UUID.fromString("d990b4a1-ecd0-4300-a88c-cf828962d37f");

    //OTA services
    private   static final UUID SERVICE_OTA                       = UUID.fromString ("E4E37000-7A01-4507-8EFB-666B4EFC257F");
    public    static final UUID CHARACTERISTIC_CONTROL_NO_ACK     = UUID.fromString ("01737572-6573-686a-6f73-68692e636f6d");
    public    static final UUID CHARACTERISTIC_DATA_ACK           = UUID.fromString ("00737572-6573-686a-6f73-68692e636f6d");

    /**
     * Used two ways. In config mode it holds the readable characteristics still to be read, and is
     * consumed from the end. In OTA mode setCharsArray replaces it with the OTA service's
     * characteristic list, which writeStringCharInAck searches by UUID.
     */
    private static List<BluetoothGattCharacteristic>         charsArray           = new ArrayList<>();
    /**
     * Filled by onCharacteristicRead with config characteristics and emptied from the end, one per
     * successful write. A non-empty list at service discovery selects the write-back path instead
     * of a new read.
     */
    private static final List<BluetoothGattCharacteristic>   charsReadedToWrite   = new ArrayList<>();

    /**
     * Set true by connectToDevice and discoverServices, and cleared on connect or after config
     * discovery. A disconnect while it is still true shows the "Connection failed" toast.
     */
    private static boolean isTheFirstConnection = true;
    private static BluetoothGatt mGatt = null;
    private static BluetoothGattService mGattService = null;
    private static boolean tagConnected = false;
    private static boolean refreshInProgress = false;
    /**
     * Marks an OTA write whose callback has not arrived yet. writeStringCharInAck sets it, and
     * resetWriteStart clears it in the write callback and before the update starts.
     */
    private static boolean writeStart = false;

    public static void resetWriteStart() {
        writeStart = false;
    }

    public static boolean isRefreshInProgress() { return refreshInProgress; }

    //gattCallback: handles connection changes and incoming data.
    static private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback()
            {

                //Android calls onConnectionStateChange when the connection state changes.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    Log.i("onConnectionStateChange", "Status: " + status);

                    // newState is acted on regardless of status, which is only logged.
                    switch (newState)
                    {
                        case BluetoothProfile.STATE_CONNECTED:
                            //It's possible to send commands to the device now.
                            tagConnected = true;
                            Log.i("gattCallback", "STATE_CONNECTED");
                            refreshInProgress = false;
                            // Goes through the stored mGatt, the object connectGatt returned in
                            // connectToDevice; the results arrive in onServicesDiscovered.
                            mGatt.discoverServices();
                            isTheFirstConnection = false;
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            tagConnected = false;
                            // The toast appears only for a disconnect that arrives before a
                            // connection was ever reported, i.e. a connect attempt that failed.
                            if(!refreshInProgress) {
                                if(isTheFirstConnection) {
                                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(BleTagsActivity.getMainCtx(), "Connection failed. Please retry", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                            if(!refreshInProgress)
                                ProgressDialogFunc("", false, false, NONE);
                            Log.e("gattCallback", "STATE_DISCONNECTED");
                            // Closing releases this client object, so the next session has to
                            // start again with connectToDevice.
                            mGatt.close();
                            Permission.checkPermission();
                            break;
                        default:
                            Log.e("gattCallback", "STATE_OTHER");
                    }
                }

                @Override
                public void onServicesDiscovered( BluetoothGatt gatt, int status)
                {

                    if( status == BluetoothGatt.GATT_SUCCESS)
                    {

                        if(isOtaInProgress()) {
                            setGattService(gatt.getService(getOtaServiceUuid()));
                            // Drops any characteristics left from an earlier session before the
                            // OTA list is loaded.
                            if (charsArray.size() > 0) charsArray.clear();

                            if(getGattService() != null && getGattService().getUuid().compareTo(getOtaServiceUuid()) == 0) {
                                setCharsArray(getGattService().getCharacteristics());
                                if (charsArray.size() > 0) {
                                    for (int i = 0; i < charsArray.size(); i++) {
                                        Log.i("Index", String.valueOf(i));
                                        Log.i("charsArray UUID", String.valueOf(charsArray.get(i).getUuid()));
                                        Log.i("charsArray readable", String.valueOf(charsArray.get(i).getProperties()));
                                    }
                                }
                                // The update starts only when the OTA service exposes exactly two
                                // characteristics; with any other count nothing further is started
                                // from here.
                                if (charsArray.size() == 2) {
                                    resetWriteStart();
                                    startFirmwareUpdate();
                                }
                            }
                        }
                        else {
                            setGattService(gatt.getService(getServiceZtagConfigUuid()));
                            if (getGattService() != null && getGattService().getUuid().compareTo(getServiceZtagConfigUuid()) == 0) {
                                // Queued characteristics mean a read session already ran on this
                                // tag, so this discovery begins writing back the last queued one
                                // instead of reading again.
                                if(charsReadedToWrite.size() > 0) {
                                    Ble_Gatt.writeConfigChars(Ble_Scan.getZtagItemsToChange());
                                }
                                else {
                                    List<BluetoothGattCharacteristic> characteristics = getGattService().getCharacteristics(); //GATT lista completa
                                    if (characteristics.size() > 0) {
                                        for (int i = 0; i < characteristics.size(); i++) {
                                            Log.i("Index", String.valueOf(i));
                                            Log.i("charsArray UUID", String.valueOf(characteristics.get(i).getUuid()));
                                            Log.i("charsArray properties", String.valueOf(characteristics.get(i).getProperties()));
                                            // Only characteristics with the read property bit set
                                            // are queued. For example, if A, B and C are readable
                                            // and D is write-only, charsArray becomes A, B, C.
                                            if ((characteristics.get(i).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == BluetoothGattCharacteristic.PROPERTY_READ)
                                                charsArray.add(characteristics.get(i));
                                        }
                                        // Reading starts from the last queued element, so the
                                        // example list is read C, then B, then A.
                                        Ble_Gatt.startCharacteristicRead(getGatt());
                                    }
                                }
                                isTheFirstConnection = false;
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite( BluetoothGatt   gatt,
                                                   BluetoothGattCharacteristic ch,
                                                   final int        status)
                {
                    Log.i("onCharacteristicWrite", ch.getUuid().toString());
                    Log.i("onCharacteristicRWrite", String.valueOf(status));
                    // In OTA mode a successful write hands control back to the update code.
                    // writeStart is cleared first so that the next packet is accepted by
                    // writeStringCharInAck.
                    if(status == GATT_SUCCESS) {
                        if (isOtaInProgress()) {
                            resetWriteStart();
                            sendNextPacket();
                        }
                        else {
                            refreshInProgress = false;
                            // Removes the characteristic just written, which writeAllChars always
                            // takes from the end of the queue.
                            charsReadedToWrite.remove(charsReadedToWrite.get(charsReadedToWrite.size() - 1));
                            if (charsReadedToWrite.size() > 0)
                                writeConfigChars(Ble_Scan.getZtagItemsToChange());
                            else {
                                ProgressDialogFunc("", false, false, NONE);
                                // Once every queued value is written, the dialog is hidden and the
                                // disconnect callback closes the connection.
                                disconnectDevice();
                            }
                        }
                    }
                    else
                    {
                        // A failed write ends both flows: the dialog is hidden, the user is told,
                        // and any OTA update is marked as stopped. The config write queue is left
                        // as it was.
                        ProgressDialogFunc("", false, false, NONE);
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainCtx(), "Write failed. Please retry", Toast.LENGTH_LONG).show();
                            }
                        });
                        if (isOtaInProgress()) {
                            setOtaInProgress(false);
                        }
                    }
                }

                @Override
                public void onCharacteristicRead( BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status )
                {
                    Log.i("onCharacteristicRead", ch.getUuid().toString());
                    Log.i("onCharacteristicRead",String.valueOf(status));
                    if (status==BluetoothGatt.GATT_SUCCESS)
                    {
                        if( !isOtaInProgress())
                        {
                            // Value for memorizing in class_Z_TAG... by callback.
                            int value = 0;
                            // Values of one or two bytes are decoded. Any other length leaves
                            // value at 0, which is still stored in the matching field.
                            byte[] byteValue = ch.getValue();
                            // A single byte is sign-extended, so 0xFF becomes -1.
                            if(byteValue.length == 1) value = byteValue[0];
                            else if(byteValue.length == 2) {
                                // Two bytes are read little-endian with a signed high byte. For
                                // example, 0x10 0x27 gives 0x27*256+0x10 = 10000, and 0x00 0xFF
                                // gives -256.
                                value = getShortSignedAtOffset(ch).intValue();
                                Log.i("shortSignedAtOffset", String.valueOf(value));
                            }
                            // The build version keeps its raw bytes as text; for example, 0x01
                            // 0x2A becomes "012A".
                            if((ch.getUuid().compareTo(getBuildVersionUuid()) == 0))
                                Ble_Scan.getZtagItemsToChange().setconfig_BuildVersion(toHexString(byteValue));
                            else {
                                // Only the known config characteristics are queued for writing back
                                boolean isConfigChar = true;
                                if((ch.getUuid().compareTo(getFastAdvMsecUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_fastAdvMsec(value);
                                else if((ch.getUuid().compareTo(getSlowAdvMsecUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_slowAdvMsec(value);
                                else if((ch.getUuid().compareTo(getLedControlUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_ledControl(value);
                                else if((ch.getUuid().compareTo(getAutoDisconnectCountUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_autoDisconnectTimerCount(value);
                                else if((ch.getUuid().compareTo(getMotionControlUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_MotionControl(value);
                                else if((ch.getUuid().compareTo(getConnectControlUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_ConnectConrol(value);
                                else if((ch.getUuid().compareTo(getTxPowerUuid()) == 0))
                                    Ble_Scan.getZtagItemsToChange().setConfig_txPower(value);
                                else
                                    isConfigChar = false;

                                // Characteristics that match none of the config UUIDs are read but
                                // not queued, so they are never written back.
                                if(isConfigChar)
                                    charsReadedToWrite.add(ch);
                            }
                            // Removes the characteristic just read; requestCharacteristics always
                            // reads the last element.
                            charsArray.remove(charsArray.get(charsArray.size() - 1));

                            // The next read is issued from this callback. When the list is empty,
                            // the progress dialog is updated and the tag activity is opened with
                            // the collected values.
                            if(charsArray.size() > 0)
                                startCharacteristicRead(gatt);
                            else
                            {
                                ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd), false, true, READ_ZTAG);

                                Intent intent = new Intent(BleTagsActivity.getMainActivity(), BLETAG_Activity.class);
                                BleTagsActivity.getMainActivity().startActivity(intent);
                            }
                        }
                    }
                    else {
                        // After a failed read no further read is requested, so the read chain
                        // stops here.
                        BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(BleTagsActivity.getMainCtx(), "Read failed. Please disable and enable bluetooth.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            };

    /**
     * Resets the session state, so that the connect, discover and read sequence starts with empty
     * queues and the failure toast armed.
     */
    public static void connectToDevice(BluetoothDevice device, Context c) {

        isTheFirstConnection = true;
        if(charsArray.size() > 0) charsArray.clear();
        if(charsReadedToWrite.size() > 0) charsReadedToWrite.clear();
        // autoConnect is false, so Android makes a direct connection attempt to this device. Its
        // events go to gattCallback.
        mGatt = device.connectGatt(c, false, gattCallback);
        ProgressDialogFunc(BleTagsActivity.getMainActivity().getResources().getString(R.string.string_read_pd), true, true, READ_ZTAG);
    }

    public static void clearRefreshInProgress() { refreshInProgress = false; }

    /**
     * Only requests the disconnect; the STATE_DISCONNECTED callback then closes the client object.
     * It does nothing if no connection was ever opened.
     */
    public static void disconnectDevice() {
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }


    public static String toHexString(byte[] bytes)
    {
        return bytesToHex(bytes);
    }

    public static UUID getServiceZtagConfigUuid() {
        return UUID_SERVICE_ZTAG_CONFIG;
    }
    public static UUID getBuildVersionUuid() {
        return UUID_CHARS_BVERS;
    }

    public static UUID getFastAdvMsecUuid() {
        return UUID_CHARS_FAST_ADV_MSEC;
    }
    public static UUID getSlowAdvMsecUuid() {
        return UUID_CHARS_SLOW_ADV_MSEC;
    }
    public static UUID getLedControlUuid() {
        return UUID_CHARS_LED_CONTROL;
    }
    public static UUID getAutoDisconnectCountUuid() {
        return UUID_CHARS_AUTO_DISC_COUNT;
    }
    public static UUID getMotionControlUuid() {
        return UUID_CHARS_MOTION_CONTROL;
    }
    public static UUID getConnectControlUuid() {
        return UUID_CHARS_CONNECT_CONTROL;
    }
    public static UUID getTxPowerUuid() {
        return UUID_CHARS_TX_POWER;
    }

    public static boolean isTagConnected() {
        return tagConnected;
    }

    public static boolean setTagConnected(boolean val) { return tagConnected = val; }

    /**
     * Reruns discovery on the existing connection and needs mGatt to be set. Arming
     * isTheFirstConnection again makes an early disconnect show the failure toast.
     */
    public static void discoverServices() {
        isTheFirstConnection = true;
        mGatt.discoverServices();
    }

    /**
     * Reads the last element of charsArray, so the list must not be empty. A false return from
     * readCharacteristic is only logged, and since no callback follows, the chain stops.
     */
    private static void requestCharacteristics(BluetoothGatt gatt)
    {
        if (gatt.readCharacteristic(charsArray.get(charsArray.size() - 1)) == false)
            Log.i("readChar error ", charsArray.get(charsArray.size() - 1).getUuid().toString());
        else
            Log.i("readChar start ", charsArray.get(charsArray.size() - 1).getUuid().toString());
    }

    public static void startCharacteristicRead(BluetoothGatt gatt) {
        requestCharacteristics(gatt);
    }

    /**
     * Digit lookup table for bytesToHex, indexed by a 4-bit nibble value.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static String bytesToHex(byte[] bytes)
    {
        // Two characters per byte, high nibble first. An empty array gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking with 0xFF stops the sign extension of negative bytes; for example, -1
            // becomes 255 and produces "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Expects at least two bytes in the value; onCharacteristicRead calls it only when the length
     * is exactly 2.
     */
    public static Integer getShortSignedAtOffset(BluetoothGattCharacteristic c)
    {
        return shortSignedAtOffset(c);
    }

    @NonNull
    private static Integer shortSignedAtOffset(BluetoothGattCharacteristic c) {
        // The low byte at offset 0 is unsigned and only the high byte at offset 1 carries the
        // sign. For example, 0xFE 0xFF gives (-1<<8)+254 = -2.
        Integer lowerByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        Integer upperByte = c.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 1); // Note: interpret MSB as signed.
        Integer shortSignedAtOffset = (upperByte << 8) + lowerByte;
        return shortSignedAtOffset;
    }

    public static boolean isFirstConnection() { return isTheFirstConnection; }

    public static void clearFirstConnection() { isTheFirstConnection = false; }

    /**
     * Returns the service it stores. Both discovery paths set it, and writeAllChars reads it.
     */
    public static BluetoothGattService setGattService(BluetoothGattService gatt) {
        return mGattService = gatt;
    }

    public static BluetoothGattService getGattService() {
        return mGattService;
    }

    public static BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * The values to write are taken from the given tag item's config fields, not from the
     * characteristics' cached values.
     */
    public static void writeConfigChars(Class_Z_TAG ztagItemsToChange) {
        writeAllChars(ztagItemsToChange);
    }

    public static List<BluetoothGattCharacteristic> getCharsArray(){ return charsArray; }

    public static List<BluetoothGattCharacteristic> setCharsArray(List<BluetoothGattCharacteristic> chars) { return charsArray = chars; }

    public static List<BluetoothGattCharacteristic> getCharsReadedToWrite(){ return charsReadedToWrite; }

    /**
     * Writes only the last queued characteristic. The rest are written one at a time from
     * onCharacteristicWrite, which pops each entry after it succeeds.
     */
    private static void writeAllChars( Class_Z_TAG ztagItemsToChange )
    {
        boolean res = false;
        if(charsReadedToWrite.size() > 0) {
            BluetoothGattCharacteristic ch;
            ch = charsReadedToWrite.get(charsReadedToWrite.size() - 1);
            ch.setWriteType(WRITE_TYPE_DEFAULT);

            boolean isConfigChar = true;
            if( ch.getUuid().compareTo(UUID_CHARS_FAST_ADV_MSEC) == 0 ) {
                // Only this branch fetches the characteristic again from mGattService; the other
                // branches write to the queued object itself.
                ch = mGattService.getCharacteristic(UUID_CHARS_FAST_ADV_MSEC);
                int value = ztagItemsToChange.getConfig_fastAdvMsec();
                // The advertising intervals and the auto-disconnect count are written as 2-byte
                // unsigned little-endian values; for example, 1000 becomes E8 03. The other four
                // settings are written as one unsigned byte.
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            }
            else if(ch. getUuid().compareTo(UUID_CHARS_SLOW_ADV_MSEC) == 0 ) {
                int value = ztagItemsToChange.getConfig_slowAdvMsec();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            }
            else if( ch.getUuid().compareTo(UUID_CHARS_LED_CONTROL) == 0 ) {
                int value = ztagItemsToChange.getConfig_ledControl();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
            else if( ch.getUuid().compareTo(UUID_CHARS_AUTO_DISC_COUNT) == 0 ) {
                int value = ztagItemsToChange.getConfig_autoDisconnectTimerCount();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            }
            else if( ch.getUuid().compareTo(UUID_CHARS_MOTION_CONTROL) == 0 ) {
                int value = ztagItemsToChange.getConfig_MotionControl();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
            else if( ch.getUuid().compareTo(UUID_CHARS_CONNECT_CONTROL) == 0 ) {
                int value = ztagItemsToChange.getConfig_ConnectConrol();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
            else if( ch.getUuid().compareTo(UUID_CHARS_TX_POWER) == 0 ) {
                int value = ztagItemsToChange.getConfig_txPower();
                ch.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }
            else isConfigChar = false;

            // When res is false, or the queued entry matches no branch, no write callback arrives,
            // so the queue stops advancing and only the log records it.
            if(isConfigChar)
                res = mGatt.writeCharacteristic(ch);
            Log.i("writeChar start result", String.valueOf(res));
        }
    }

    // OTA FW updates
    public static UUID getOtaServiceUuid(){
        return SERVICE_OTA;
    }

    /**
     * Looks up the characteristic with the given UUID in the OTA list held by charsArray, and does
     * nothing if none matches.
     */
    public static void writeStringCharInAck(byte[] bytes, UUID uuid) {
        for(int i = 0; i < charsArray.size(); i++) {
            BluetoothGattCharacteristic ch = charsArray.get(i);
            if (ch.getUuid().compareTo(uuid) == 0 ) {
                // Only one OTA write may be pending. writeStart is set whether or not
                // writeCharacteristic accepted the request, and it is cleared only by
                // onCharacteristicWrite or resetWriteStart.
                if(!writeStart)
                {
                    ch.setValue(bytes);
                    mGatt.writeCharacteristic(ch);
                    writeStart = true;
                    return;
                }
                else
                {
                    // A second call before the previous write's callback aborts the update: the
                    // user is told, the OTA flag is cleared and the dialog is hidden.
                    BleTagsActivity.getMainActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(BleTagsActivity.getMainCtx(), "Update failed. Please retry", Toast.LENGTH_LONG).show();
                        }
                    });
                    if (isOtaInProgress()) {
                        setOtaInProgress(false);
                    }
                    ProgressDialogFunc("", false, false, NONE);
                }
            }
        }
    }
}
