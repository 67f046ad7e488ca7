/*
 * Hosts the scan result list and drives its refresh cycle through static state shared with
 * CustomAdapter and the scanner. A swipe down clears the shown list and the scanner buffer, shows
 * an indefinite "Scan in progress" snackbar and starts a scan. Scanner results are merged in by
 * index at most once per second through a countdown flag, and stopRefresh ends the spinner and
 * reports completion. onAttach must run before refreshList or startCountdownRefresh, and
 * onViewCreated before startRefresh or stopRefresh, since they use the stored activity and swipe
 * layout.
 */
package com.pelnoza.bletagtools.Graphics;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelnoza.bletagtools.BleTagsActivity;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.Class.Class_Device;
import com.pelnoza.bletagtools.Class.Class_Z_TAG;
import com.pelnoza.bletagtools.R;

import java.util.ArrayList;
import java.util.List;

public class MyListFragment extends ListFragment implements AdapterView.OnItemLongClickListener {
    private static CustomAdapter adapter; //CustomAdapter for the list view
    private static Snackbar snackbar; //Snackbar to notify scanning in progress
    private static SwipeRefreshLayout mSwipeRefreshLayout;    //SwipeRefreshLayout is a scroll down function
    /**
     * Static, so it survives fragment recreation; the adapter reads this same list object.
     */
    private static List<Class_Device> Devices;  //List where all Ble_Device scansbegin saved
    /**
     * The current fragment instance, kept so static methods can reach its list view.
     */
    private static MyListFragment context;

    private static Activity mActivity;

    public static final Runnable setNotifyDataChanged = new Runnable() {
        @Override
        public void run() {
            if(MyListFragment.getAdapter() != null)
                MyListFragment.getAdapter().notifyDataSetChanged();
        }
    };
    private static final Runnable stopRefreshRunnable = new Runnable(){
        @Override
        public void run() { //A message on the screen
            // The "Scan completed" message replaces a snackbar only while one is on screen; the
            // spinner is stopped either way.
            if(MyListFragment.getSnackbar() != null) {
                if(MyListFragment.getSnackbar().isShown()) {
                    MyListFragment.setSnackbar(Snackbar.make(MyListFragment.getSwipeRefreshLayout(), "Scan completed", Snackbar.LENGTH_LONG));
                    MyListFragment.getSnackbar().show();
                }
            }
            MyListFragment.getSwipeRefreshLayout().setRefreshing(false);
        }
    };

    private static int timerToRefresh;
    private static final Runnable startRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            MyListFragment.setSnackbar(Snackbar.make(MyListFragment.getSwipeRefreshLayout(), "Scan in progress", Snackbar.LENGTH_INDEFINITE));
            MyListFragment.getSnackbar().show();

            // The action lets the user end the scan from the snackbar.
            MyListFragment.getSnackbar().setAction("Stop scan", new View.OnClickListener() { //The snackbar will change
                @Override
                public void onClick(View v) {
                    Ble_Scan.stopScanner();
                }
            });
            MyListFragment.getSwipeRefreshLayout().setRefreshing(true);
            // The shown list is emptied and redrawn first, then the scanner buffer is cleared so
            // old results are not merged back on the next refresh.
            MyListFragment.getDevices().clear();
            setNotifyDataChanged.run();
            if(Ble_Scan.getbleItems() != null)
                if(Ble_Scan.getbleItems().size() > 0)
                    Ble_Scan.getbleItems().clear();
        }
    };

    /**
     * Waits one second, then clears the countdown flag before refreshing so the next
     * startCountdownRefresh can schedule again.
     */
    private static final Runnable refreshCountDown = new Runnable() {
        @Override
        public void run() {
            new CountDownTimer(1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    MyListFragment.resetTimerToRefresh();
                    MyListFragment.refreshList();
                }
            }.start();
        }
    };
    public static CustomAdapter getAdapter() { //Returns the adapter instance
        return adapter;
    }

    public static Snackbar getSnackbar() {
        return snackbar;
    }
    public static Snackbar setSnackbar(Snackbar _snackbar) {
        snackbar = _snackbar;
        return snackbar;
    }

    public static SwipeRefreshLayout getSwipeRefreshLayout() { //Layout for scroll the list
        return mSwipeRefreshLayout;
    }

    public static List<Class_Device> getDevices() { //Return all the devices ambly
        return Devices;
    }

    public static MyListFragment getInstance() {
            return context;
    }

    /**
     * Merges scanner results into the shown list by index. An existing row is replaced only when
     * its MAC equals the scan item at the same index; otherwise it is left as is. Indexes past the
     * list's end are appended as new Class_Z_TAG objects built from the scan item's fields. A scan
     * item with its button pressed highlights that row. An empty list clears any highlight first.
     */
    private static final Runnable RefreshlistRunnable = new Runnable() {
        @Override
        public void run() {

            if(MyListFragment.getDevices().size() == 0) CustomAdapter.setItemToColor(-1);
            if(Ble_Scan.getbleItems() != null) {
                for(int x = 0; x < Ble_Scan.getbleItems().size(); x++) {
                    if(MyListFragment.getDevices().size() > x) {
                        if (MyListFragment.getDevices().get(x).getmacString().compareTo(Ble_Scan.getbleItems().get(x).getmacString()) == 0) {
                            if(Ble_Scan.getbleItems().get(x).isButtonPressed()) {
                                CustomAdapter.setItemToColor(x);
                            }
                            MyListFragment.getDevices().set(x, Ble_Scan.getbleItems().get(x));
                        }
                    } else {
                        Class_Z_TAG zTag = new Class_Z_TAG(Ble_Scan.getbleItems().get(x).getFirmwareVersion(), Ble_Scan.getbleItems().get(x).getTitle(),
                                Ble_Scan.getbleItems().get(x).getmacString(), Ble_Scan.getbleItems().get(x).getButtonPression(), Ble_Scan.getbleItems().get(x).getBatteryLevel(),
                                Ble_Scan.getbleItems().get(x).getFastPolling(), Ble_Scan.getbleItems().get(x).getSignalLevel(), Ble_Scan.getbleItems().get(x).getType());
                        MyListFragment.getDevices().add(zTag);
                    }
                }
            }
            // Redraw after the merge so added and replaced rows appear.
            getHostActivity().runOnUiThread(setNotifyDataChanged);
        }
    };

    public static Activity getHostActivity() {
        return mActivity;
    }

    public static void refreshList() {
        mActivity.runOnUiThread(RefreshlistRunnable);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only created once, so a recreated fragment keeps the earlier results and the new adapter
        // is given the same list.
        if(Devices == null)
        Devices = new ArrayList<>(); //Array scans list

        context = this;

        MyListFragment.adapter = new CustomAdapter(getActivity(), Devices);    //Item_View layout dedicated to an activity scan
        setListAdapter(MyListFragment.adapter); //List scan add in the adapter Each element has the same layout

        getListView().setOnItemLongClickListener(this);    //MY_OnItemLongClickListener on item click the program come in the overrided method...
    }

    public static void setToPosition(final int position) {
        if(context != null && context.getListView() != null) {
            // Posting to the list view runs the scroll on the UI thread after pending layout work.
            context.getListView().post(new Runnable() {
                @Override
                public void run() {
                    MyListFragment.getInstance().getListView().smoothScrollToPosition(position);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    public static void resetTimerToRefresh(){
        timerToRefresh = 0;
    }

    public static void startCountdownRefresh() {
        // The timer value acts as a flag: 0 means idle, and while a countdown is pending further
        // calls are ignored, so three calls within one second produce a single refresh.
        if(timerToRefresh == 0) {
            timerToRefresh = 1000;
            mActivity.runOnUiThread(refreshCountDown);
        }
    }

    public static void startRefresh() {
        mSwipeRefreshLayout.post(startRefreshRunnable);
    }
    public static void stopRefresh() {
        mSwipeRefreshLayout.post(stopRefreshRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root is cast to SwipeRefreshLayout in onViewCreated, so it must be one.
        return inflater.inflate(R.layout.list_fragment, null, false); //Define the layout to access the listview
    }
    //La seguente funzione permette di implementare l'interfaccia di swipe down per eseguire la nuova scansione del dispositivo.


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view;
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_blue_light);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without permission the swipe starts neither the refresh state nor a scan.
                if(Permission.checkPermission()) { //Check permission service
                    startRefresh();
                    Ble_Scan.ScanBLE_Scan(BleTagsActivity.getBTAdapter(), false);
                }
            }
        });
    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press so no further handling follows.
        return true;
    }
}
