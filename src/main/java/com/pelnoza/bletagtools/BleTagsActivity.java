/*
 * Main screen of the app, which on creation puts itself, its context and the Bluetooth adapter in
 * static fields so other classes can reach them through the static getters. onStart checks the
 * runtime permissions and asks for any that are missing in one request. onResume explains and asks
 * again for location, then asks the user to turn on Bluetooth and, once it is on, location.
 * ProgressDialogFunc drives one shared progress dialog from any thread, and its cancel listener
 * drops the GATT link that matches the stored PDType. onPause and onDestroy turn the adapter off
 * unless it was on at start or a tag or XIO link is up.
 */
package com.pelnoza.bletagtools;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.pelnoza.bletagtools.Blecore.BLE_Gatt_XIO;
import com.pelnoza.bletagtools.Blecore.Ble_Gatt;
import com.pelnoza.bletagtools.Blecore.Ble_Scan;
import com.pelnoza.bletagtools.Blecore.Permission;
import com.pelnoza.bletagtools.Graphics.PDType;
import com.pelnoza.bletagtools.Graphics.aboutActivity;

public class BleTagsActivity extends AppCompatActivity{

    private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 99;
    private static final int MY_PERMISSIONS_NEARBY = 98;
    private static final int MY_PERMISSIONS_NEARBY_2 = 97;
    private static final int MY_PERMISSIONS_NEARBY_3 = 96;
    private static final int MY_PERMISSIONS_POST_NOTIFICATIONS = 95;
    private static String TAG = "MAIN";
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;

    private static AlertDialog alert;
    /**
     * Set in onCreate, so it always points at the most recently created instance until another
     * onCreate replaces it.
     */
    public static BleTagsActivity mainActivity;

    /**
     * Static so it survives the activity being recreated; onCreate sets it only on a fresh start.
     */
    private static boolean wasBTEnabled = false;
    private LocationManager locationManager;

    private static String appVersion;
    private static int appCodeVersion;
    private static BluetoothAdapter mBluetoothAdapter;
    private static Context mainCtx;
    /**
     * One dialog shared by all callers: ProgressDialogFunc creates it when null, and onDestroy
     * dismisses it and clears it.
     */
    private static ProgressDialog pd=null;
    /**
     * Holds the kind of operation that last showed the dialog; the cancel listener reads it to
     * choose which connection to drop.
     */
    private static PDType mPdType;
    private String[] PERMISSIONS;

    public static BluetoothAdapter getBTAdapter() {
        return mBluetoothAdapter;
    }


    public static Activity getMainActivity() {
        return mainActivity;
    }

    public static Context getMainCtx() {
        return mainCtx;
    }

    /**
     * With versionName 4.9 and versionCode 134 this gives "4.9.134"; if the package lookup failed
     * it gives ".0".
     */
    public static String getVersionString() { return appVersion + "." + appCodeVersion ; }

    public static boolean getwasBTEnabled() {return wasBTEnabled;}

    public static ProgressDialog getProgressDialog() {
        return pd;
    }

    /**
     * A null context or null array counts as granted, as does an empty array; otherwise the loop
     * returns false at the first permission not granted.
     */
    private Boolean hasPermissions(Context context, String... permissions) {
        if (context == null || permissions == null) return true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static ProgressDialog setProgressDialog(ProgressDialog progressDialog) {
        pd = progressDialog;
        return pd;
    }
    public static PDType getPdType(){
        return mPdType;
    }

    /**
     * Returns the value it has just stored so the call can be used inline.
     */
    public static PDType setPdType( PDType pdType) {
        mPdType = pdType;
        return mPdType;
    }

    public boolean isBLESupported(){
        return ( getMainCtx().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }
    public boolean isBluetoothAdapterAvailable(){
        return (mBluetoothAdapter != null);
    }
    /**
     * Returns false when the device has no adapter, so callers need no separate null check.
     */
    public boolean isBluetoothAdapterEnabled() {
        if (!isBluetoothAdapterAvailable()) return false;
        return mBluetoothAdapter.isEnabled();
    }
    public boolean isLocalizationEnabled() {
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }


    /**
     * The dialog cannot be cancelled, so OK is the only way to close it, and closing it always
     * opens the location settings screen.
     */
    private void requestGPSActivation() {
        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertBuilder.setCancelable(false);
        alertBuilder.setTitle("This app needs gps enabled");
        alertBuilder.setMessage("Please enable location so this app can detect devices.");
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        alertBuilder.setOnDismissListener(dialog -> {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
        alertBuilder.show();
    }

    /**
     * Asks only for fine location; used by the rationale dialog in onResume.
     */
    private void requestPermissions() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
    }


    /**
     * Ignores its argument: dismisses the stored alert if there is one and returns true in every
     * case.
     */
    private static boolean checkPermission(boolean afterNCAfterCB) {
        if (alert != null) alert.dismiss();
        return (true);

    }

    /**
     * Work is posted to the UI thread, so callers on Bluetooth callback threads can use it
     * directly.
     */
    public static void ProgressDialogFunc( final String message, final boolean show, final boolean doCancel, final PDType mPdType)  {
        // funzione che gestisce la progressDialog
        // Parametri:"
        //String message    : se non ="" si aggiporna il messaggio della ProgressDialog
        //boolean show      : se true -> si fa il show()  se false :
        //                      se !isFinishing() && Activity!=null && Activity!=0 && isShowing() -> dismiss() ;
        // boolean doCancel :  si setta  se il dialog può essere canellato dall'utente o no
        // mPdType      : forzo a questo modo di lavorare
       getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Stops early when the activity is going away, so no dialog is created, shown or
                // dismissed on a window that is closing.
                if (  (getMainActivity().isFinishing()) || ( getMainCtx() == null ) || (mainActivity == null || mainActivity.isFinishing()) ) return;
                // controllo se ho la proprietà per progres dialog se no la creo
                if (getProgressDialog() == null) {
                    // Built on the current main context, so the dialog belongs to this activity's
                    // window.
                    ProgressDialog pg = new ProgressDialog(getMainCtx(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT) ;
                    setProgressDialog(pg );
                }
                //  aggiorno al massaggio con quello passato
                if (message.length() > 0) getProgressDialog().setMessage(message);
                // gestisco se può esser cancellato dall'utente
                getProgressDialog().setCancelable(doCancel);
                if (show) { // visualizzo il progress dialog
                    // registro il chiamante della progressDialog
                    // aggiorno il tipo di PDType
                    setPdType(mPdType);
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        getProgressDialog().show();
                    }
                } else {
                    // circostanza dove si forza a chiudere la progressDialog
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        if (getProgressDialog().isShowing()) getProgressDialog().dismiss();
                    }
                }
                // creo il  override per cancellare il progress dialog
                getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // XIO reads go through BLE_Gatt_XIO, and the three ZTAG operations go
                        // through Ble_Gatt; for any other type the listener does nothing beyond
                        // the cancel itself.
                        if (getPdType() == PDType.READ_XIO) {
                            BLE_Gatt_XIO.XIO_disconnectDevice();
                            if ((mainActivity != null && !mainActivity.isFinishing()) && (getProgressDialog().isShowing())) getProgressDialog().dismiss();
                        }
                        else if (getPdType() == PDType.READ_ZTAG || getPdType() == PDType.WRITE_ZTAG || getPdType() == PDType.UPDATE_ZTAG) {
                            Ble_Gatt.disconnectDevice();
                            if ((mainActivity != null && !mainActivity.isFinishing()) && (getProgressDialog().isShowing()))
                                getProgressDialog().dismiss();
                        }
                    }
                });
            }
        });
    }

   public static void stopPBar() {
       // Hides the dialog without letting the user cancel it; since show is false, NONE is not
       // stored as the type.
       ProgressDialogFunc("", false, false, PDType.NONE);
    }

    @Override
    public final void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Only the Bluetooth enable request is handled here; every other request code goes
        // straight to super.
        switch ( requestCode ) {
        case REQUEST_ENABLE_BT :   // ritorno da request abilitazione  Bluetooth
            // Refusing to turn Bluetooth on closes the activity and returns before super is
            // called.
            if (resultCode == RESULT_CANCELED) {
                finish();
                return;
            }
            // The user let the app turn Bluetooth on, so onPause and onDestroy turn it off again.
            wasBTEnabled = false;
            break;
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Back asks for confirmation first; the app stays open until OK is pressed.
     */
    @Override
    public void  onBackPressed() {
        // richiesta chiusura app
        androidx.appcompat.app.AlertDialog.Builder alertBox = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertBox.setCancelable(false);
        alertBox.setTitle(R.string.app_name);
        alertBox.setMessage("Exit from application?");
        alertBox.setPositiveButton(R.string.ok_string, (dialog, which) -> {
            // The scanner is stopped before finishing so it does not keep running after the screen
            // closes.
            Ble_Scan.stopScanner();
            finish();
            dialog.dismiss();
            super.onBackPressed();
        });
        alertBox.setNeutralButton(R.string.alert_dialog_nok, (dialog, which) -> dialog.dismiss());
        alertBox.create().show();

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_tags);

        //Progress Bar Settings:
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        //assign context and activity
        mainCtx = this;
        mainActivity = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getAdapter returns null on devices without Bluetooth; isBluetoothAdapterAvailable guards
        // every use that goes through it.
        mBluetoothAdapter=((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth that was on before the app started stays on when it pauses or closes.
        if (savedInstanceState == null) wasBTEnabled = isBluetoothAdapterEnabled();
        // If the lookup fails, the version falls back to an empty name and code 0.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appCodeVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
            appCodeVersion = 0;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu theMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, theMenu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Bluetooth is turned off only when it was off at start and neither a tag nor an XIO
        // device is connected, so an open link is never cut here.
        if (!wasBTEnabled && !Ble_Gatt.isTagConnected() && !BLE_Gatt_XIO.isXioConnected() ) {
            if (mBluetoothAdapter != null) mBluetoothAdapter.disable();
        }
        // The progress dialog belongs to this activity's window; the next activity makes its own.
        if (pd != null) pd.dismiss();
        // Cleared so the next ProgressDialogFunc call creates a new dialog.
        pd = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem mnmenu) {

    // Only MENU_2 is handled, by opening the about screen; the method returns false for every
    // item.
    switch (mnmenu.getItemId()) {
        case R.id.MENU_2:
            // visualizzazione about box
            startActivity(new Intent(getMainActivity(), aboutActivity.class));
    }
        return false;
    }
    @Override
    public final void onPause() {
        super.onPause();
        // The same rule as onDestroy, checked on every pause: if the app turned Bluetooth on and
        // nothing is connected, leaving the screen turns it off, and the next onResume asks to
        // enable it again.
        if ( !wasBTEnabled && ! Ble_Gatt.isTagConnected() && ! BLE_Gatt_XIO.isXioConnected() ) {
            if (mBluetoothAdapter != null) mBluetoothAdapter.disable();
        }
    }
    @Override
    public final void onResume() {
        Log.d(TAG, "### RESUME APP") ;
        super.onResume();
        // onStart asks first; once the user has refused, this explains and asks again, until the
        // system no longer lets the app ask. The dialog's OK button has no handler of its own; the
        // dismiss listener fires when the dialog closes and then requests the permission.
        if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
                && shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
            androidx.appcompat.app.AlertDialog.Builder builder = new  androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect beacons.");
            builder.setPositiveButton(android.R.string.ok,null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions();
                }
            });
            builder.show();
        }
        // Location is checked only when Bluetooth is already on. With both off, the user is first
        // asked for Bluetooth; when that screen returns, onResume runs again and then asks for
        // location.
        if (!isBluetoothAdapterEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        } else {
            if (!isLocalizationEnabled()) {
                requestGPSActivation();
            }
        }
        Permission.checkPermission();
    }


    @Override
    public final void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
        boolean allok = false;
        boolean needrequest=false;
        int afterN = Build.VERSION.SDK_INT;
        // Above API R the checks run in order: coarse location, fine location, connect, scan,
        // stopping at the first one not granted. For example, on API 33 with location granted but
        // BLUETOOTH_SCAN missing, allok ends false and all four are requested together.
        if (afterN > Build.VERSION_CODES.R) {
            // Check for position permissions
            int hasFineLocation = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            allok = (hasFineLocation == PackageManager.PERMISSION_GRANTED);
            if (allok) {
                hasFineLocation = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                allok = (hasFineLocation == PackageManager.PERMISSION_GRANTED);
            }
            // Check for Bluetooth Permission
            if (allok) {
                int hasbt = checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT);
                allok=(hasbt== PackageManager.PERMISSION_GRANTED);
                if (allok) {
                    hasbt = checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN);
                    allok=(hasbt== PackageManager.PERMISSION_GRANTED);
                }
            }
            needrequest = (!allok) ;

        } else {
            // Check for position permissions
            int hasFineLocation = checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            allok = (hasFineLocation == PackageManager.PERMISSION_GRANTED);
            needrequest = (!allok) ;
        }
        if (needrequest  ) {
            if (afterN > Build.VERSION_CODES.R) requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN},
                    PERMISSION_REQUEST_FINE_LOCATION );
            else
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
        }
    }
}
