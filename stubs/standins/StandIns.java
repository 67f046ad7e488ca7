package standins;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in devices in range of the phone, one of each kind the app configures, made anew for
 * every Robolectric test. What a device sends reaches the app later, on the main looper.
 */
public class StandIns {
    /** How long a device takes to answer a request. */
    static final long LATENCY = 20;

    public static StandInTag zTag;
    public static StandInTag slTag;
    public static StandInTag tagX;
    public static StandInTag proximityTag;
    public static StandInTag rTag;
    public static StandInXio xio;
    private static final List<StandInDevice> inRange = new ArrayList<>();

    private static final String CONFIG = "B9B5CA6F-5753-4870-9BFB-45376D217623";
    private static final String BUILD_VERSION = "FEDFBECE-C80B-473b-A718-48E284FAFBF9";
    public static final String FAST_ADV = "91345D99-7DE8-41a9-80EF-1172198382E5";
    private static final String SLOW_ADV = "0EF4B4A4-CA04-4d61-AB8D-1345D19A9C43";
    private static final String LED = "4BAD317F-DB6C-4fdc-B1B4-106825E7836E";
    private static final String AUTO_DISCONNECT = "CF7759A7-8F26-4cc1-9395-19B8E4597CFB";
    private static final String MOTION = "E69AF476-8F07-40a0-9E45-125CEC546B7D";
    private static final String CONNECT = "78537281-3873-443a-B3CB-BAA8995C5521";
    public static final String TX_POWER = "d990b4a1-ecd0-4300-a88c-cf828962d37f";
    public static final String FAST_BLINK = "3851a81e-13b5-4ecf-b98a-c278ffbb79af";
    public static final String SLOW_BLINK = "0adc95e2-5fcf-4ad0-ad84-a980aeb41827";
    private static final String DW_TX_POWER = "57ca86da-955d-4264-b3df-49a4f14f9fc1";
    private static final String R_CONFIG = "e8df2b80-14d7-4e68-aaf4-66f6c31a2b95";
    private static final String R_BUILD_VERSION = "660c724a-ed3e-4748-9e6b-eeafe341ed80";
    public static final String R_ALARM_DISTANCE = "6d76f866-8a14-45e6-8594-0d994629a33f";
    public static final String BUZZER_CONTROL = "72EC0030-034E-4240-B4AB-3D6928C26B2F";
    public static final String ALARM_THRESHOLD = "65416286-efff-4dba-9fc1-8d9a9ae2aa06";
    private static final String TRANSMIT_POWER = "8d2758f8-56b7-4b00-bd8e-fd7609b4274a";
    private static final String BUZZER_FREQUENCY = "2035a258-6373-4d58-87ea-ed0d56817bb1";
    private static final String RSSI_FILTER = "af5926b5-a3fd-462a-b48d-1ba70b217bc4";

    static {
        reset();
    }

    public static void reset() {
        zTag = tag(0, "ZTag 266", "00:00:00:00:01:0A", -55, CONFIG, BUILD_VERSION, 0xA0, 0x06)
                .ota("E4E37000-7A01-4507-8EFB-666B4EFC257F", "01737572-6573-686a-6f73-68692e636f6d", "00737572-6573-686a-6f73-68692e636f6d");
        zTag.flags = 0x01;
        slTag = slValues(tag(1, "ZTag SL", "00:00:00:00:01:0B", -72, CONFIG, BUILD_VERSION, 0x02, 0x04));
        tagX = slValues(tag(1, "TagX 1", "00:00:00:00:01:0C", -95, CONFIG, BUILD_VERSION, 0x50, 0x06));
        proximityTag = tag(2, "TagP 1", "00:00:00:00:01:0D", -60, R_CONFIG, R_BUILD_VERSION, 0x03, 0x07)
                .value(ALARM_THRESHOLD, 60).value(TRANSMIT_POWER, 5).value(BUZZER_CONTROL, 3)
                .value(BUZZER_FREQUENCY, 10).value(RSSI_FILTER, 4);
        proximityTag.flags = 0x02;
        proximityTag.battery = 20;
        rTag = slValues(tag(3, "TagR 1", "00:00:00:00:01:0E", -80, R_CONFIG, R_BUILD_VERSION, 0x0A, 0x02))
                .value(R_ALARM_DISTANCE, 200, 0).value(BUZZER_CONTROL, 8);
        xio = new StandInXio("XIO 1", "00:00:00:00:02:01", -65, "admin");
        inRange.clear();
        inRange.add(zTag);
        inRange.add(slTag);
        inRange.add(tagX);
        inRange.add(proximityTag);
        inRange.add(rTag);
        inRange.add(xio);
    }

    private static StandInTag tag(int kind, String name, String mac, int rssi, String service, String buildVersion, int... version) {
        StandInTag tag = new StandInTag(kind, name, mac, rssi, java.util.UUID.fromString(service), java.util.UUID.fromString(buildVersion),
                new byte[]{(byte) version[0], (byte) version[1]});
        tag.battery = 85;
        tag.buttonCounter = 7;
        tag.upTimeSlow = 50;
        tag.upTimeFast = 3;
        if (kind == 2) return tag;
        return tag.value(FAST_ADV, 0x2C, 0x01).value(SLOW_ADV, 0xB8, 0x0B).value(LED, 1).value(AUTO_DISCONNECT, 5, 0)
                .value(MOTION, 0).value(CONNECT, 0).value(TX_POWER, 10);
    }

    private static StandInTag slValues(StandInTag tag) {
        return tag.value(FAST_BLINK, 0xE8, 0x03).value(SLOW_BLINK, 0x88, 0x13).value(DW_TX_POWER, 6);
    }

    public static List<StandInDevice> inRange() {
        return inRange;
    }

    static StandInDevice find(String mac) {
        for (StandInDevice device : inRange) {
            if (device.mac.equals(mac)) return device;
        }
        return null;
    }

    static void later(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
