package standins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the radio link of a GATT client: hands discovery, reads, writes and disconnects to
 * the StandInDevice at the other end, whose answers reach the app later, on the main looper, while
 * the link is up.
 */
@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private final List<BluetoothGattService> discovered = new ArrayList<>();

    private StandInDevice device() {
        return StandIns.find(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!isConnected()) return false;
        StandIns.later(() -> {
            if (!isConnected()) return;
            discovered.clear();
            discovered.addAll(device().services());
            getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        }, StandIns.LATENCY);
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return new ArrayList<>(discovered);
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : discovered) {
            if (service.getUuid().equals(uuid)) return service;
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // BluetoothGatt returns false for a characteristic without the read property or while a
        // request is pending; this stub checks only the link.
        if (!isConnected()) return false;
        StandIns.later(() -> {
            if (isConnected()) getGattCallback().onCharacteristicRead(gatt, characteristic, device().read(characteristic));
        }, StandIns.LATENCY);
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Write properties and pending requests go unchecked here too.
        if (!isConnected()) return false;
        final byte[] value = characteristic.getValue().clone();
        final boolean answered = characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        StandIns.later(() -> {
            if (!isConnected()) return;
            int status = device().write(this, characteristic.getUuid(), value);
            // Android still reports writes without response through onCharacteristicWrite; this
            // stub does not.
            if (answered) getGattCallback().onCharacteristicWrite(gatt, characteristic, status);
        }, StandIns.LATENCY);
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        dropLink();
    }

    /** The link goes down, as when either end ends it. */
    void dropLink() {
        StandIns.later(() -> notifyDisconnection(gatt.getDevice().getAddress()), StandIns.LATENCY);
    }
}
