package standins;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnoza.bletagtools.Graphics.MyListFragment;
import com.pelnoza.bletagtools.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app as Android launches its launcher, with the
 * stand-in devices in range, pulls the device list down once, waits for the scan to end, and
 * prints the screen's title and the rows that the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = Host.launch();
        ListView list = host.top().findViewById(android.R.id.list);
        host.pullDown((ViewGroup) list.getParent());
        host.idle(11000);
        System.out.println("== " + host.top().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.item_string)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.item_small_string)).getText());
        }
        System.out.println(((TextView) MyListFragment.getSnackbar().getView().findViewById(R.id.snackbar_text)).getText());
    }
}
