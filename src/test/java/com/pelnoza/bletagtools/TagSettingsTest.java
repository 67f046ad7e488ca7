/*
 * Opens the settings screen of each tag kind from the scanned list, changes values, saves,
 * restores defaults or starts an update, then checks the result in the tag objects of StandIns and
 * by opening the screen again. open taps a row and waits five seconds for the screen, and confirm
 * presses the positive button of the latest dialog and waits for the write. After a save or a
 * confirmed action the tag is expected to be disconnected, which each test checks through the
 * matching Ble_Gatt class. Firmware copies to external storage need the storage permission, which
 * grantStorage gives, and copied checks them.
 */
package com.pelnoza.bletagtools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.pelnoza.bletagtools.Blecore.Ble_Gatt;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ProximityTAG;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_TAG_R;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt_ZTAG_SL;
import com.pelnoza.bletagtools.Graphics.BLETAG_Activity;
import com.pelnoza.bletagtools.Graphics.BLETAG_Proximity_Activity;
import com.pelnoza.bletagtools.Graphics.BLETAG_R_Activity;
import com.pelnoza.bletagtools.Graphics.BLETAG_SL_Activity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standins.StandInTag;
import standins.StandIns;

/** Jobs 8 to 11 and 14: the settings of the four tag kinds. */
public class TagSettingsTest extends AppTest {

    /** Taps the tag's row and waits through the countdown and the reading of its settings. */
    private <T extends Activity> T open(String name, Class<T> screen) {
        // The five-second wait covers the connection, the countdown and the reading of the
        // settings.
        row(name).performClick();
        host.idle(5000);
        assertTrue(screen.isInstance(host.top()));
        return screen.cast(host.top());
    }

    private void confirm() {
        // Only the latest dialog is pressed, so the action must have just opened its confirmation
        // dialog. The two-second wait lets the write and the disconnection run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(2000);
    }

    private byte[] raw(int id) throws Exception {
        // Reads a whole raw resource into memory, and try-with-resources closes the stream even
        // when the read fails.
        try (InputStream in = main.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** The user grants the storage permission that the screen asked for. */
    private void grantStorage(Activity screen) {
        // Grants the permission in Robolectric, then calls the screen's result callback directly
        // with request code 4, as the framework would after the user agreed.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The copy runs in the background: waits until the whole image stands in the file. */
    private void copied(File file, int image) throws Exception {
        byte[] expected = raw(image);
        // Polls up to 100 times at 50 ms, about five seconds in all, until the file size matches.
        // The byte comparison that follows fails if the copy never finishes.
        for (int i = 0; i < 100 && file.length() != expected.length; i++) Thread.sleep(50);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void zTagReadSaveAndReadBack() {
        scan();
        BLETAG_Activity screen = open("ZTag 266", BLETAG_Activity.class);
        // These first values come from what the tag returned when it was read, so they check the
        // read path.
        assertEquals("300 ms", text(screen.getWindow().getDecorView(), R.id.tw_fast_adv_value));
        assertEquals("A006", text(screen.getWindow().getDecorView(), R.id.tw_firmware));
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.tw_update_av));
        assertEquals("10", text(screen.getWindow().getDecorView(), R.id.tw_power_value));
        ((SeekBar) screen.findViewById(R.id.seek_fast_adv)).setProgress(8);
        // Save writes the slider position: progress 8 must reach the tag as 500 ms, and the power
        // that was not touched stays at 10.
        screen.findViewById(R.id.fab).performClick();
        host.idle(2000);
        assertEquals(500, StandIns.zTag.valueOf(StandIns.FAST_ADV));
        assertEquals(10, StandIns.zTag.valueOf(StandIns.TX_POWER));
        // A save ends the connection.
        assertFalse(Ble_Gatt.isTagConnected());
        // Opening the screen again reads the tag again, which shows that the new value was kept on
        // the tag and not only on the screen.
        screen = open("ZTag 266", BLETAG_Activity.class);
        assertEquals("500 ms", text(screen.getWindow().getDecorView(), R.id.tw_fast_adv_value));
    }

    @Test
    public void zTagDefaults() {
        scan();
        // The first sub-menu button asks to restore the defaults, and after confirming the tag
        // holds 200 ms and power 14.
        open("ZTag 266", BLETAG_Activity.class).findViewById(R.id.subFloatingMenu1).performClick();
        confirm();
        assertEquals(200, StandIns.zTag.valueOf(StandIns.FAST_ADV));
        assertEquals(14, StandIns.zTag.valueOf(StandIns.TX_POWER));
        assertFalse(Ble_Gatt.isTagConnected());
    }

    @Test
    public void zTagFirmwareUpdateSendsTheWholeImage() throws Exception {
        scan();
        open("ZTag 266", BLETAG_Activity.class).findViewById(R.id.subFloatingMenu2).performClick();
        confirm();
        // The update must send every byte of the tag06 image, and the control bytes written must
        // be exactly the single byte 3.
        assertArrayEquals(raw(R.raw.tag06), StandIns.zTag.otaImage.toByteArray());
        assertArrayEquals(new byte[]{3}, StandIns.zTag.otaControlBytes.toByteArray());
        assertEquals("Update DONE.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void slTagSavesCopiesItsFirmwareAndOpensTheStore() throws Exception {
        scan();
        BLETAG_SL_Activity screen = open("TagX 1", BLETAG_SL_Activity.class);
        assertEquals("5006", text(screen.getWindow().getDecorView(), R.id.tw_firmware));
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.tw_update_av));
        // With the permission granted, the screen copies its bundled firmware to Downloads in the
        // background.
        grantStorage(screen);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BleTagXCable/otafileTagX.gbl");
        copied(copy, R.raw.portabadge5006);
        ((SeekBar) screen.findViewById(R.id.seek_power_value)).setProgress(4);
        // Progress 4 on the power slider must reach the tag as 5, and the screen opened again
        // shows 5.
        screen.findViewById(R.id.fab).performClick();
        host.idle(2000);
        assertEquals(5, StandIns.tagX.valueOf(StandIns.TX_POWER));
        assertFalse(Ble_Gatt_ZTAG_SL.isTagConnected());

        screen = open("TagX 1", BLETAG_SL_Activity.class);
        assertEquals("5", text(screen.getWindow().getDecorView(), R.id.tw_power_value));
        // On this screen the second sub-menu button opens another app's store page instead of
        // updating the tag. The host records that intent in elsewhere and does not open it.
        screen.findViewById(R.id.subFloatingMenu2).performClick();
        host.idle(500);
        Intent store = host.elsewhere.get(host.elsewhere.size() - 1);
        assertEquals("market://details?id=com.siliconlabs.bledemo", store.getDataString());
        // Leaving for the store also disconnects the tag.
        assertFalse(Ble_Gatt_ZTAG_SL.isTagConnected());
    }

    @Test
    public void slTagDefaults() {
        scan();
        BLETAG_SL_Activity screen = open("ZTag SL", BLETAG_SL_Activity.class);
        // This tag kind shows no update notice.
        assertTrue(text(screen.getWindow().getDecorView(), R.id.tw_update_av).isEmpty());
        screen.findViewById(R.id.subFloatingMenu1).performClick();
        confirm();
        assertEquals(7, StandIns.slTag.valueOf(StandIns.TX_POWER));
        assertEquals(200, StandIns.slTag.valueOf(StandIns.FAST_ADV));
    }

    @Test
    public void proximityTagBuzzerBitsAreReadAndSaved() throws Exception {
        scan();
        BLETAG_Proximity_Activity screen = open("TagP 1", BLETAG_Proximity_Activity.class);
        grantStorage(screen);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BleTagPCable/otafileTagP.gbl");
        copied(copy, R.raw.proximity0308);
        // These are the values read from TagP 1 before any change is made.
        assertEquals("60 dB", text(screen.getWindow().getDecorView(), R.id.tw_fast_adv_value));
        assertEquals("5000 Hz", text(screen.getWindow().getDecorView(), R.id.tw_disconnect_value));
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_buzzer_beep_on_interrupt)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_buzzer_beep_on_push_btn)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_buzzer_beep_radar_distance)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_buzzer_vibration)).isChecked());
        ((CheckBox) screen.findViewById(R.id.cb_buzzer_beep_on_push_btn)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cb_buzzer_vibration)).setChecked(true);
        ((SeekBar) screen.findViewById(R.id.seek_fast_adv)).setProgress(5);
        // After the change, the interrupt and vibration boxes are the ones checked, and the saved
        // byte must be 0x09. Slider progress 5 must be stored as a threshold of 70.
        screen.findViewById(R.id.fab).performClick();
        host.idle(2000);
        assertEquals(0x09, StandIns.proximityTag.valueOf(StandIns.BUZZER_CONTROL));
        assertEquals(70, StandIns.proximityTag.valueOf(StandIns.ALARM_THRESHOLD));
        assertFalse(Ble_Gatt_ProximityTAG.isTagConnected());
        // Opening the screen again shows the saved boxes, so the bits read back map to the same
        // boxes.
        screen = open("TagP 1", BLETAG_Proximity_Activity.class);
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_buzzer_vibration)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_buzzer_beep_on_push_btn)).isChecked());
        // Restoring the defaults sets the buzzer byte to 12.
        screen.findViewById(R.id.subFloatingMenu1).performClick();
        confirm();
        assertEquals(12, StandIns.proximityTag.valueOf(StandIns.BUZZER_CONTROL));
    }

    @Test
    public void rTagCopiesItsFirmwareAndSavesADistanceOutside30To800As150() throws Exception {
        scan();
        // The first opening is only for the firmware copy, which for this kind goes under the
        // external storage root rather than under Downloads.
        grantStorage(open("TagR 1", BLETAG_R_Activity.class));
        File copy = new File(Environment.getExternalStorageDirectory(), "SiliconLabs_EFRConnect/OTAFiles/BleTagRCable/otafileTagR.gbl");
        copied(copy, R.raw.tagr0a02);
        // Back closes the screen, so each case below opens it afresh.
        host.top().onBackPressed();
        host.idle(500);
        // Each pair is the typed distance and the stored distance. 30 and 800 are kept as the
        // inclusive ends, while 29 and 801 fall outside and are saved as 150.
        int[][] cases = {{300, 300}, {30, 30}, {800, 800}, {29, 150}, {801, 150}};
        for (int[] distance : cases) {
            BLETAG_R_Activity screen = open("TagR 1", BLETAG_R_Activity.class);
            ((EditText) screen.findViewById(R.id.etDistance)).setText(String.valueOf(distance[0]));
            screen.findViewById(R.id.fab).performClick();
            host.idle(2000);
            assertEquals(distance[1], StandIns.rTag.valueOf(StandIns.R_ALARM_DISTANCE));
        }
        // The blink sliders cannot be moved, and Save keeps what the tag had.
        assertEquals(1000, StandIns.rTag.valueOf(StandIns.FAST_BLINK));
        assertEquals(5000, StandIns.rTag.valueOf(StandIns.SLOW_BLINK));
        // The last case stored 150, so that is the value the reopened screen reads back.
        BLETAG_R_Activity screen = open("TagR 1", BLETAG_R_Activity.class);
        assertEquals("150", ((EditText) screen.findViewById(R.id.etDistance)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_vib_and_led)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_buzzer)).isChecked());
        screen.findViewById(R.id.subFloatingMenu1).performClick();
        confirm();
        assertEquals(12, StandIns.rTag.valueOf(StandIns.BUZZER_CONTROL));
        assertFalse(Ble_Gatt_TAG_R.isTagConnected());
    }

    @Test
    public void aTagThatHidesItsServicesIsNeitherOpenedNorUpdated() {
        scan();
        for (StandInTag tag : new StandInTag[]{StandIns.zTag, StandIns.slTag, StandIns.proximityTag, StandIns.rTag}) {
            // With its services hidden, a tag must not get its settings screen: the list stays on
            // top, and the progress dialog has to be cancelled by hand before the next tag.
            tag.hidesItsServices = true;
            row(tag.name).performClick();
            host.idle(5000);
            assertTrue(host.top() instanceof BleTagsActivity);
            BleTagsActivity.getProgressDialog().cancel();
            host.idle(500);
        }
        // zTag shows its services again only long enough for its screen to open, and hides them
        // before the update is confirmed, so the update must send no byte of the image.
        StandIns.zTag.hidesItsServices = false;
        open("ZTag 266", BLETAG_Activity.class).findViewById(R.id.subFloatingMenu2).performClick();
        StandIns.zTag.hidesItsServices = true;
        confirm();
        assertEquals(0, StandIns.zTag.otaImage.size());
    }

    @Test
    public void anRTagAskedForAgainWhileOutOfRangeLeavesOneRequest() {
        scan();
        // Taking TagR 1 out of range keeps its connection from completing while the progress
        // dialog waits.
        StandIns.inRange().remove(StandIns.rTag);
        row("TagR 1").performClick();
        host.idle(5000);
        BluetoothGatt first = Ble_Gatt_TAG_R.getGatt();
        BleTagsActivity.getProgressDialog().cancel();
        // A second request for the same tag must close the first connection object and keep a new
        // open one, so only one request is left.
        row("TagR 1").performClick();
        host.idle(5000);
        assertTrue(shadowOf(first).isClosed());
        assertFalse(shadowOf(Ble_Gatt_TAG_R.getGatt()).isClosed());
    }

    @Test
    public void backUpAndCancelDisconnect() {
        scan();
        // Back from the settings screen disconnects the tag and returns to the list.
        open("ZTag 266", BLETAG_Activity.class).onBackPressed();
        host.idle(500);
        assertFalse(Ble_Gatt.isTagConnected());
        assertTrue(host.top() instanceof BleTagsActivity);

        // The up arrow in the action bar does the same for a TagR screen.
        shadowOf(open("TagR 1", BLETAG_R_Activity.class)).clickMenuItem(android.R.id.home);
        host.idle(500);
        assertFalse(Ble_Gatt_TAG_R.isTagConnected());

        row("ZTag 266").performClick();
        // Waits up to 500 steps of 10 ms for the connection while the progress dialog is still
        // showing. Cancelling the dialog then must disconnect the tag without opening its screen.
        for (int i = 0; i < 500 && !Ble_Gatt.isTagConnected(); i++) host.idle(10);
        assertTrue(BleTagsActivity.getProgressDialog().isShowing());
        BleTagsActivity.getProgressDialog().cancel();
        host.idle(2000);
        assertFalse(Ble_Gatt.isTagConnected());
        assertTrue(host.top() instanceof BleTagsActivity);
    }
}
