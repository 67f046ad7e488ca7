/*
 * Drives the device list through a scan and checks what each row, the snackbar and the info dialog
 * show, using the fixture that AppTest provides (host, list, row, text, scan, position). Rows are
 * found by the device name they show, and icons are compared by the drawable resource they were
 * made from. host.idle moves the main looper on in steps of at most 100 ms, so each wait only sets
 * a limit on when an effect must have appeared.
 */
package com.pelnoza.bletagtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Graphics.MyListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandIns;

/** Jobs 4 to 7: scan, button press, copy code, details. */
public class ScanTest extends AppTest {

    /**
     * Reads the message of the snackbar that MyListFragment holds, through the standard
     * snackbar_text view inside it.
     */
    private static String snackbarText() {
        return ((TextView) MyListFragment.getSnackbar().getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    /**
     * Returns the resource id that the row's image drawable was created from, using Robolectric's
     * drawable shadow, so two different images compare as different ids.
     */
    private static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pullDownListsEveryDeviceUntilTheScanEnds() {
        // The pull starts the scan, and the gesture goes to the list's parent because that
        // container handles the pull.
        host.pullDown((android.view.ViewGroup) list().getParent());
        assertEquals("Scan in progress", snackbarText());
        host.idle(3000);
        // Six devices are in range, so all of them must be listed within three seconds of the
        // pull.
        assertEquals(6, list().getAdapter().getCount());
        View zTag = row("ZTag 266");
        assertEquals("000000000000266", text(zTag, R.id.item_small_string));
        assertEquals(R.drawable.battery100, icon(zTag, R.id.img_battery));
        assertEquals(R.drawable.signal3, icon(zTag, R.id.img_signal));
        assertEquals(View.VISIBLE, zTag.findViewById(R.id.img_fastp).getVisibility());
        View proximity = row("TagP 1");
        assertEquals(R.drawable.battery25, icon(proximity, R.id.img_battery));
        assertEquals(View.VISIBLE, proximity.findViewById(R.id.img_fastp2).getVisibility());
        assertEquals(R.drawable.signal2, icon(row("ZTag SL"), R.id.img_signal));
        assertEquals(R.drawable.signal1, icon(row("TagX 1"), R.id.img_signal));
        View xio = row("XIO 1");
        // An XIO row shows its address instead of a code, and it hides the info button and the
        // battery icon that tag rows use.
        assertEquals("00:00:00:00:02:01", text(xio, R.id.item_small_string));
        assertEquals(R.drawable.xio, icon(xio, R.id.img_terminal));
        assertEquals(View.INVISIBLE, xio.findViewById(R.id.imageButton2).getVisibility());
        assertEquals(View.INVISIBLE, xio.findViewById(R.id.img_battery).getVisibility());
        // Another 8 s takes the total past the length of the scan, so the scan must end by itself
        // and remove its scanner callback.
        host.idle(8000);
        assertEquals("Scan completed", snackbarText());
        assertTrue(shadowOf(BleTagsActivity.getBTAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void stopScanActionEndsTheScan() {
        host.pullDown((android.view.ViewGroup) list().getParent());
        View action = MyListFragment.getSnackbar().getView().findViewById(R.id.snackbar_action);
        // Pressing the snackbar's action stops the scan early, and half a second is enough for the
        // callback to be removed.
        action.performClick();
        host.idle(500);
        assertEquals("Scan completed", snackbarText());
        assertTrue(shadowOf(BleTagsActivity.getBTAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void pressedButtonHighlightsTheRowForAboutASecond() {
        scan();
        StandIns.slTag.pressButton();
        // The next advertisement carries the new count; the list shows it at its next refresh.
        host.idle(2000);
        View pressed = row("ZTag SL");
        assertEquals(Color.LTGRAY, ((ColorDrawable) pressed.findViewById(R.id.item_layout).getBackground()).getColor());
        assertEquals(R.drawable.tagon, icon(pressed, R.id.img_terminal));
        assertEquals(Color.WHITE, ((ColorDrawable) row("ZTag 266").findViewById(R.id.item_layout).getBackground()).getColor());
        // 1.5 s later the highlight must be gone, which keeps it to about one second after the
        // refresh that showed it.
        host.idle(1500);
        assertEquals(Color.WHITE, ((ColorDrawable) row("ZTag SL").findViewById(R.id.item_layout).getBackground()).getColor());
    }

    @Test
    public void longPressCopiesTheCode() {
        scan();
        row("ZTag 266").performLongClick();
        host.settle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the numeric code is copied, not the zero-padded string that the row shows.
        assertEquals("266", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("266 copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoButtonShowsTheDetails() {
        scan();
        row("ZTag 266").findViewById(R.id.imageButton2).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        String details = shadowOf(info).getMessage().toString();
        // String.format uses the default locale, so the expected RSSI text follows the decimal
        // separator of the locale the run uses.
        assertEquals("RSSI: " + String.format("%.1f", -55.0) + "dBm\nButton counter: 7\nBattery: 85%\nUp time Slow: 2 days, 2 hours\n"
                + "Up time Fast: 3 hours\nConnection attempt: 0", details);
    }

    @Test
    public void advertisementsAverageTheRssiAndMarkAChangedCounter() {
        scan();
        com.pelnoza.bletagtools.Class.Class_Device item = Ble_Scan.getbleItems().get(position("ZTag 266"));
        // The first reading is -55, and one reading of -75 must give -61.666, which equals (-55 -
        // 55 - 75) / 3. The counter stays at 7, so no press is marked.
        item.update(7, 85, 1, 0, 50, 3, 0, -75);
        assertEquals(-61.666, item.getRssiMiddled(), 0.001);
        assertFalse(item.isButtonPressed());
        // Raising the counter from 7 to 8 marks a press.
        item.update(8, 85, 1, 0, 50, 3, 0, -55);
        assertTrue(item.isButtonPressed());
        // After five readings of -90 the average must be exactly -90, so no earlier reading is
        // left in it, and an unchanged counter clears the press mark.
        for (int i = 0; i < 5; i++) item.update(8, 85, 1, 0, 50, 3, 0, -90);
        assertEquals(-90, item.getRssiMiddled(), 0);
        assertFalse(item.isButtonPressed());
    }
}
