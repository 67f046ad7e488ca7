package standins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a tag: a configuration service whose characteristics hold the values it keeps, a
 * read-only build version, and, for the Z tag, the OTA service that takes a firmware image.
 */
public class StandInTag extends StandInDevice {
    private final int kind;
    private final UUID configService;
    private final UUID buildVersionUuid;
    private final byte[] buildVersion;
    /** The configuration values, by characteristic, as the bytes the tag sends. */
    public final Map<UUID, byte[]> values = new LinkedHashMap<>();
    public int flags;
    public int battery;
    public int buttonCounter;
    public int upTimeSlow;
    public int upTimeFast;
    public int connections;
    /** A tag whose discovery finds none of the services that the app looks for. */
    public boolean hidesItsServices;

    private UUID otaService;
    private UUID otaControl;
    private UUID otaData;
    /** What the OTA service took: the image packets, then the control bytes. */
    public final ByteArrayOutputStream otaImage = new ByteArrayOutputStream();
    public final ByteArrayOutputStream otaControlBytes = new ByteArrayOutputStream();

    StandInTag(int kind, String name, String mac, int rssi, UUID configService, UUID buildVersionUuid, byte[] buildVersion) {
        super(name, mac, rssi);
        this.kind = kind;
        this.configService = configService;
        this.buildVersionUuid = buildVersionUuid;
        this.buildVersion = buildVersion;
    }

    StandInTag value(String uuid, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        values.put(UUID.fromString(uuid), value);
        return this;
    }

    StandInTag ota(String service, String control, String data) {
        otaService = UUID.fromString(service);
        otaControl = UUID.fromString(control);
        otaData = UUID.fromString(data);
        return this;
    }

    /** The user presses the tag's button: the next advertisement carries the new count. */
    public void pressButton() {
        buttonCounter++;
    }

    /** A 1-byte value as the tag keeps it, or a 2-byte one, little-endian. */
    public int valueOf(String uuid) {
        byte[] value = values.get(UUID.fromString(uuid));
        return value.length == 1 ? value[0] & 0xFF : (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
    }

    @Override
    void connected() {
        connections++;
    }

    @Override
    byte[] manufacturerData() {
        return new byte[]{(byte) kind, 1, 2, (byte) flags, (byte) battery,
                (byte) buttonCounter, (byte) (buttonCounter >> 8), (byte) upTimeSlow, (byte) (upTimeSlow >> 8),
                (byte) upTimeFast, (byte) (upTimeFast >> 8), (byte) connections};
    }

    @Override
    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (hidesItsServices) return services;
        BluetoothGattService config = new BluetoothGattService(configService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(config, buildVersionUuid, BluetoothGattCharacteristic.PROPERTY_READ);
        for (UUID uuid : values.keySet()) characteristic(config, uuid, READ_WRITE);
        services.add(config);
        if (otaService != null) {
            BluetoothGattService ota = new BluetoothGattService(otaService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(ota, otaControl, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
            characteristic(ota, otaData, BluetoothGattCharacteristic.PROPERTY_WRITE);
            services.add(ota);
        }
        return services;
    }

    @Override
    int read(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getUuid().equals(buildVersionUuid) ? buildVersion : values.get(characteristic.getUuid());
        if (value == null) return NOT_PERMITTED;
        characteristic.setValue(value.clone());
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    int write(StandInGatt link, UUID uuid, byte[] value) {
        if (uuid.equals(otaData)) {
            otaImage.write(value, 0, value.length);
        } else if (uuid.equals(otaControl)) {
            otaControlBytes.write(value, 0, value.length);
        } else if (values.containsKey(uuid)) {
            values.put(uuid, value);
        } else {
            return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }
}
