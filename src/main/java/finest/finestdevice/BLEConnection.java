/*
 * Connects an activity to BLEService. The constructor registers mBLEReceiver for the service's
 * broadcasts, and connect() checks that BLE is present and switched on before asking the service
 * to scan. The receiver then reacts to what comes back: a found-device broadcast makes it ask the
 * service to connect, while connect, disconnect and data broadcasts update isConnected and the
 * DataProvider's connection icon. Incoming bytes go to that provider's protocol parser. Failures
 * appear as a short Toast built from errorNum and the errorMessage table. disConnect() ends the
 * link and unregisters the receiver, so it pairs with the construction that registered it.
 */
package finest.finestdevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

public class BLEConnection {
    private enum ErrorNum {
        NO_ERROR,
        NOT_SUPPORTED,
        BLUETOOTH_OFF,
        NOT_FOUND_DEVICE,
        DISCONNECTED,
        BLUETOOTH_INIT_FAILURE
    }

    /**
     * Filled in the constructor with one text per ErrorNum; NO_ERROR maps to an empty string.
     */
    private HashMap<ErrorNum, String> errorMessage = new HashMap<>();
    /**
     * Last failure seen; it is set just before each Toast and nothing here resets it to NO_ERROR.
     */
    private ErrorNum errorNum = ErrorNum.NO_ERROR;
    /**
     * Set by connectGATT from the system BluetoothManager and null until that check has run.
     */
    public static BluetoothAdapter mBtAdapter;

    private BLEService mService = null;
    private Activity mainActivity = null;
    /**
     * Becomes true once the user has been asked to turn Bluetooth on.
     */
    private boolean bSelectedBLEEnable = false;
    private DataProvider dataProvider;

    /**
     * Written only by mBLEReceiver; DataProvider.isConnected reads it.
     */
    boolean isConnected = false;


    BLEConnection(Activity activity, DataProvider dProvider) {
        mainActivity = activity;
        dataProvider = dProvider;

        errorMessage.put(ErrorNum.NO_ERROR, "");
        errorMessage.put(ErrorNum.NOT_SUPPORTED, "Bluetooth BLE is not supported");
        errorMessage.put(ErrorNum.BLUETOOTH_OFF, "Bluetooth is off");
        errorMessage.put(ErrorNum.NOT_FOUND_DEVICE, "BLE device is not found");
        errorMessage.put(ErrorNum.DISCONNECTED, "Disconnected");
        errorMessage.put(ErrorNum.BLUETOOTH_INIT_FAILURE, "Bluetooth initialization fails");

        // With a null activity nothing is registered, so no service broadcasts reach this object.
        if (mainActivity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 33 the receiver is registered as not exported; below that, only senders
                // holding BLEService.BROADCAST_PERMISSION can reach it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mainActivity.registerReceiver(mBLEReceiver, getGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                } else {
                    mainActivity.registerReceiver(mBLEReceiver, getGattUpdateIntentFilter(), BLEService.BROADCAST_PERMISSION, null);
                }
            } else {
                mainActivity.registerReceiver(mBLEReceiver, getGattUpdateIntentFilter(), BLEService.BROADCAST_PERMISSION, null);
            }
        }
    }


    String getErrorMessage() {

        return  errorMessage.get(errorNum);
    }

    /**
     * Runs its checks in a fixed order: BLE feature, BluetoothManager, then adapter present and
     * enabled. The first check that fails sets errorNum, shows its message and returns false. When
     * all pass, a scan is started and the method still returns false, because the outcome arrives
     * later as broadcasts to mBLEReceiver.
     */
    boolean connectGATT() {
        if (!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            errorNum = ErrorNum.NOT_SUPPORTED;
            Toast.makeText(mainActivity, getErrorMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            errorNum = ErrorNum.NOT_SUPPORTED;
            Toast.makeText(mainActivity, getErrorMessage(), Toast.LENGTH_SHORT).show();

            return false;
        }
        mBtAdapter = bluetoothManager.getAdapter();

        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            errorNum = ErrorNum.BLUETOOTH_OFF;
            Toast.makeText(mainActivity, getErrorMessage(), Toast.LENGTH_SHORT).show();

            // The answer to the enable request goes to the activity under
            // MainViewController.REQUEST_ENABLE_BT; this call starts no scan.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            mainActivity.startActivityForResult(enableBtIntent, MainViewController.REQUEST_ENABLE_BT);
            bSelectedBLEEnable = true;
            return false;
        }


        BLEService.startScan(mainActivity);


        return false;
    }


    void connect() {

        connectGATT();
    }

    /**
     * Android throws if the receiver is not registered, so call this once per construction with a
     * non-null activity.
     */
    void disConnect() {
        BLEService.disconnect(mainActivity);
        mainActivity.unregisterReceiver(mBLEReceiver);
    }

    void sendData(byte[] data) {
        BLEService.sendData(mainActivity, data);
    }

    private static IntentFilter bleIntentFilter;

    /**
     * Built once and shared by all instances; it holds the six actions the receiver handles.
     */
    private static IntentFilter getGattUpdateIntentFilter() {
        if (bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
            bleIntentFilter.addAction(BLEService.ACTION_GATT_CONNECT);
            bleIntentFilter.addAction(BLEService.ACTION_GATT_DISCONNECT);
            bleIntentFilter.addAction(BLEService.ACTION_GATT_ERROR);
            bleIntentFilter.addAction(BLEService.ACTION_GATT_NOT_FOUND_DEVICE);
            bleIntentFilter.addAction(BLEService.ACTION_GATT_FIND_DEVICE);
        }
        return bleIntentFilter;
    }

    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BLEService.ACTION_DATA_AVAILABLE)) {
                byte[] data = intent.getByteArrayExtra(BLEService.CHARACTERISTIC_DATA);
                // Each notification payload goes whole to the parser with its full length, and
                // receiving data also marks the link as connected.
                dataProvider.protocol.parseForG3(data, data.length);

                dataProvider.connectImage.setVisibility(View.VISIBLE);
                isConnected = true;

            } else if (action.equals(BLEService.ACTION_GATT_CONNECT)) {
                isConnected = true;
                dataProvider.connectImage.setVisibility(View.VISIBLE);
            } else if (action.equals(BLEService.ACTION_GATT_DISCONNECT)) {
                isConnected = false;
                dataProvider.connectImage.setVisibility(View.INVISIBLE);
            } else if (action.equals(BLEService.ACTION_GATT_FIND_DEVICE)){
                // The service kept the device it found, so the connect request carries no extra
                // data.
                BLEService.connect(mainActivity);
            } else if (action.equals(BLEService.ACTION_GATT_NOT_FOUND_DEVICE)) {
                errorNum = ErrorNum.NOT_FOUND_DEVICE;
                Toast.makeText(mainActivity, getErrorMessage(), Toast.LENGTH_SHORT).show();
                dataProvider.connectImage.setVisibility(View.INVISIBLE);
            } else if (action.equals(BLEService.ACTION_GATT_ERROR)){

            }

        }
    };

}
