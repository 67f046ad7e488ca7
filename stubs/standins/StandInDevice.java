package standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for one BLE device in range: it advertises from the values it holds and answers the
 * GATT requests that StandInGatt hands it.
 */
public abstract class StandInDevice {
    /** The company id under which the app reads the manufacturer data. */
    static final int MANUFACTURER_ID = 0xFFFF;

    public final String name;
    public final String mac;
    private final int rssi;
    private BluetoothDevice device;

    StandInDevice(String name, String mac, int rssi) {
        this.name = name;
        this.mac = mac;
        this.rssi = rssi;
    }

    /** The manufacturer data of this device's advertisement. */
    abstract byte[] manufacturerData();

    /** The services that a discovery finds, made anew each time as a phone's stack does. */
    abstract List<BluetoothGattService> services();

    /** Puts the value of the characteristic into it and answers a GATT status. */
    abstract int read(BluetoothGattCharacteristic characteristic);

    /** Takes a written value and answers a GATT status. */
    abstract int write(StandInGatt link, UUID uuid, byte[] value);

    /** Called when an app connects. */
    void connected() {
    }

    BluetoothDevice device() {
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            shadowOf(device).setName(name);
            // A device out of range leaves the request waiting.
            shadowOf(device).setGattConnectionInterceptor(gatt -> StandIns.later(() -> {
                if (!StandIns.inRange().contains(this)) return;
                connected();
                ((StandInGatt) Shadow.extract(gatt)).notifyConnection(mac);
            }, StandIns.LATENCY));
        }
        return device;
    }

    ScanResult advertisement() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        bytes.write(nameBytes.length + 1);
        bytes.write(0x09); // complete local name
        bytes.write(nameBytes, 0, nameBytes.length);
        byte[] data = manufacturerData();
        bytes.write(data.length + 3);
        bytes.write(0xFF); // manufacturer specific data
        bytes.write(MANUFACTURER_ID & 0xFF);
        bytes.write(MANUFACTURER_ID >> 8);
        bytes.write(data, 0, data.length);
        return new ScanResult(device(), ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
    static final int NOT_PERMITTED = BluetoothGatt.GATT_READ_NOT_PERMITTED;
}
