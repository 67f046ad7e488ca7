package com.pelnoza.bletagtools.Blecore;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Class.Class_XIO;
import com.pelnoza.bletagtools.Graphics.BLEXIO_Activity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The GATT link to one XIO terminal.
 *
 * Layout of the terminal's service: LOGIN takes the admin password, and a wrong one is refused
 * with an error status. PARAMS, readable after the login, holds UTF-8 text lines: firmware, MAC,
 * DHCP (1 or 0), terminal id, IP, subnet, gateway, Wi-Fi (1 or 0), SSID, Wi-Fi password. Written,
 * it takes the lines from DHCP to Wi-Fi password and then the remote password; the terminal then
 * restarts, which drops the link.
 */
public class BLE_Gatt_XIO {

    public static final UUID UUID_SERVICE_XIO = UUID.fromString("6e400001-7a10-4c0e-9b3a-58494f000001");
    public static final UUID UUID_CHARS_LOGIN = UUID.fromString("6e400002-7a10-4c0e-9b3a-58494f000001");
    public static final UUID UUID_CHARS_PARAMS = UUID.fromString("6e400003-7a10-4c0e-9b3a-58494f000001");

    private static BluetoothGatt mGatt;
    private static boolean xioConnected = false;
    private static String mPassword;

    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                xioConnected = true;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                xioConnected = false;
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE_XIO);
            if (status == BluetoothGatt.GATT_SUCCESS && service != null) {
                BluetoothGattCharacteristic login = service.getCharacteristic(UUID_CHARS_LOGIN);
                login.setValue(mPassword.getBytes(StandardCharsets.UTF_8));
                gatt.writeCharacteristic(login);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!characteristic.getUuid().equals(UUID_CHARS_LOGIN)) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.readCharacteristic(gatt.getService(UUID_SERVICE_XIO).getCharacteristic(UUID_CHARS_PARAMS));
            } else {
                BleTagsActivity.stopPBar();
                Toast.makeText(BleTagsActivity.getMainCtx(), "Wrong password. Please retry", Toast.LENGTH_LONG).show();
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            String[] lines = new String(characteristic.getValue(), StandardCharsets.UTF_8).split("\n", -1);
            Class_XIO xio = Ble_Scan.getXIOItemsToChange();
            xio.setFirmware(lines[0]);
            xio.setMacAddress(lines[1]);
            xio.setDhcp(lines[2].equals("1"));
            xio.setTerminalId(lines[3]);
            xio.setIP(lines[4]);
            xio.setSubnet(lines[5]);
            xio.setGateway(lines[6]);
            xio.setWifiEnabled(lines[7].equals("1"));
            xio.setWifiSsid(lines[8]);
            xio.setWifiPassword(lines[9]);
            BleTagsActivity.stopPBar();
            if (BLEXIO_Activity.isXIOActivityLive()) {
                BLEXIO_Activity.setXIOValue();
            } else {
                BleTagsActivity.getMainActivity().startActivity(new Intent(BleTagsActivity.getMainActivity(), BLEXIO_Activity.class));
            }
        }
    };

    /** Connects, logs in with the password and reads the parameters into the XIO item. */
    public static void XIO_connectToDevice(BluetoothDevice device, Context context, String password) {
        mPassword = password;
        mGatt = device.connectGatt(context, false, gattCallback);
    }

    /** Writes the edited parameters and the remote password of the XIO item. */
    public static void XIO_WriteIPParams() {
        Class_XIO xio = Ble_Scan.getXIOItemsToChange();
        BluetoothGattCharacteristic params = mGatt.getService(UUID_SERVICE_XIO).getCharacteristic(UUID_CHARS_PARAMS);
        params.setValue(String.join("\n", xio.isDhcp() ? "1" : "0", xio.getTerminalId(), xio.getIP(), xio.getSubnet(), xio.getGateway(),
                xio.getWifiEnabled() ? "1" : "0", xio.getWifiSsid(), xio.getWifiPassword(), xio.getRemotePassword()).getBytes(StandardCharsets.UTF_8));
        mGatt.writeCharacteristic(params);
    }

    public static void XIO_disconnectDevice() {
        if (mGatt != null) mGatt.disconnect();
    }

    public static boolean isXioConnected() {
        return xioConnected;
    }
}
