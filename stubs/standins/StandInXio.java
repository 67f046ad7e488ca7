package standins;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for an XIO terminal: LOGIN checks the admin password; PARAMS serves the network
 * parameters it keeps after a login and takes new ones, after which the terminal restarts and
 * drops the link.
 */
public class StandInXio extends StandInDevice {
    static final UUID SERVICE = UUID.fromString("6e400001-7a10-4c0e-9b3a-58494f000001");
    static final UUID LOGIN = UUID.fromString("6e400002-7a10-4c0e-9b3a-58494f000001");
    static final UUID PARAMS = UUID.fromString("6e400003-7a10-4c0e-9b3a-58494f000001");
    static final long RESTART = 1000;

    public final String adminPassword;
    public String firmware = "1.2.0";
    public String networkMac = "02:00:00:00:02:01";
    public boolean dhcp = false;
    public String terminalId = "17";
    public String ip = "192.0.2.10";
    public String subnet = "255.255.255.0";
    public String gateway = "192.0.2.1";
    public boolean wifi = false;
    public String ssid = "";
    public String wifiPassword = "";
    public String remotePassword = "";
    private boolean loggedIn;

    StandInXio(String name, String mac, int rssi, String adminPassword) {
        super(name, mac, rssi);
        this.adminPassword = adminPassword;
    }

    @Override
    void connected() {
        loggedIn = false;
    }

    @Override
    byte[] manufacturerData() {
        return new byte[]{4, 1, 2};
    }

    @Override
    List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(service, LOGIN, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, PARAMS, READ_WRITE);
        return Collections.singletonList(service);
    }

    @Override
    int read(BluetoothGattCharacteristic characteristic) {
        if (!characteristic.getUuid().equals(PARAMS)) return NOT_PERMITTED;
        if (!loggedIn) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        characteristic.setValue(String.join("\n", firmware, networkMac, dhcp ? "1" : "0", terminalId, ip, subnet, gateway,
                wifi ? "1" : "0", ssid, wifiPassword).getBytes(StandardCharsets.UTF_8));
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    int write(StandInGatt link, UUID uuid, byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        if (uuid.equals(LOGIN)) {
            loggedIn = text.equals(adminPassword);
            return loggedIn ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        }
        if (!uuid.equals(PARAMS) || !loggedIn) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        String[] lines = text.split("\n", -1);
        if (lines.length != 9) return BluetoothGatt.GATT_FAILURE;
        dhcp = lines[0].equals("1");
        terminalId = lines[1];
        ip = lines[2];
        subnet = lines[3];
        gateway = lines[4];
        wifi = lines[5].equals("1");
        ssid = lines[6];
        wifiPassword = lines[7];
        remotePassword = lines[8];
        StandIns.later(link::dropLink, RESTART);
        return BluetoothGatt.GATT_SUCCESS;
    }
}
