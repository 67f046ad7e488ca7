package androidx.appcompat.app;

import android.widget.Toast;

import com.pelnoza.bletagtools.BleTagsActivity;

/**
 * The project's own toast helper, called where a GATT callback has a message for the user.
 */
public class a {
    public static void n(String text, int duration) {
        Toast.makeText(BleTagsActivity.getMainCtx(), text, duration).show();
    }
}
