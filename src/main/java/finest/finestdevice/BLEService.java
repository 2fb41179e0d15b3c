/*
 * Runs the BLE work as an IntentService. Static helpers turn scan, connect, disconnect and send
 * requests into intents, which onHandleIntent handles one at a time; results go back as
 * package-only broadcasts that BLEConnection listens for. A scan filtered on SERVICE_UUID takes
 * the first named device, or reports not-found after SCAN_PERIOD. Connecting then discovers
 * services, takes the CHARACTERISTICS_UUID characteristic, turns on notifications and writes
 * indication values to its descriptors one after another. State lives in static fields because
 * each intent may reach a new service instance, so the scanner, device, GATT object and
 * characteristic carry over between instances.
 */
package finest.finestdevice;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BLEService extends IntentService {
    /**
     * Some of these strings are both command actions sent here with startService and actions of
     * broadcasts sent back; ACTION_GATT_CONNECT and ACTION_GATT_DISCONNECT are used both ways.
     */
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_FIND_DEVICE = "ACTION_FIND_DEVICE";
    public static final String ACTION_GATT_NOT_FOUND_DEVICE = "ACTION_NOT_FOUND_DEVICE";
    public static final String ACTION_GATT_CONNECT = "ACTION_GATT_CONNECT";
    public static final String ACTION_GATT_DISCONNECT = "ACTION_GATT_DISCONNECT";
    public static final String ACTION_GATT_ERROR = "ACTION_GATT_ERROR";
    public static final String ACTION_GATT_SEND_DATA = "ACTION_SEND_DATA";
    /** Signature permission that a sender of the broadcasts below API 33 must hold. */
    public static final String BROADCAST_PERMISSION = "finest.finestdevice.permission.BLE_BROADCAST";
    public static final String CHARACTERISTIC_DATA = "CHARACTERISTIC_DATA";
    public static final String SEND_DATA = "send data";
    public static final String DEVICE_RECORD = "device record";
    public static final String DEVICE_RSSI = "device rssi";
    public static final String DEVICE_NAME = "device name";
    public static final String DEVICE_ADDRESS = "device address";


    /* BLE Settings */
    private final static String SERVICE_UUID_STR = "0bd51666e7cb469b8e4d2742f1ba77cc";
    private final static UUID SERVICE_UUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    private final static UUID CHARACTERISTICS_UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");

    /**
     * Created on the thread that builds the service, which for a service is the main thread, so
     * delayed runnables run there rather than on the intent worker thread.
     */
    private Handler mScanHandler = new Handler();
    private final static int SCAN_PERIOD = 3000;    // BLE scan duration 3 sec.

    /**
     * Set on the caller side before the start intent is sent and cleared before the stop intent.
     * Repeated startScan calls during a scan therefore send nothing, and the timeout can tell
     * whether a device was already found.
     */
    private static boolean bScanning = false;
    private static BluetoothLeScanner mLEScanner= null;
    private static ArrayList<ScanFilter> filters = null;
    private static ScanSettings settings = null;
    /**
     * Devices reported during the current scan; the list is cleared at each scan start, so a
     * device raises at most one found broadcast per scan.
     */
    private static ArrayList<BluetoothDevice> mScanResults = null;

    private static BluetoothGatt mBluetoothGatt = null;
    private static BluetoothGattCharacteristic mCharacteristic = null;
    private static BluetoothDevice mBtDevice = null;
    private static boolean bForceDisconnected = false;
    /** The callback the running scan was started with, which a later service instance stops. */
    private static ScanCallback mStartedScanCallback = null;

    private Iterator<BluetoothGattDescriptor> iterDescriptor;


    static void startScan(Context context) {
        if (bScanning) return;

        bScanning = true;
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_GATT_START_SCAN);
        context.startService(intent);
    }

    static void stopScan(Context context) {
        if (bScanning) {
            bScanning = false;
            Intent intent = new Intent(context, BLEService.class);
            intent.setAction(ACTION_GATT_STOP_SCAN);
            context.startService(intent);
        }
    }

    /**
     * Requires an earlier ACTION_GATT_FIND_DEVICE, since the handler connects to the device the
     * scan stored in mBtDevice.
     */
    static void connect(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_GATT_CONNECT);
        context.startService(intent);
    }

    static void disconnect(Context context) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_GATT_DISCONNECT);
        context.startService(intent);
        // While this is set, a new STATE_CONNECTED does not start service discovery. It is cleared
        // 1000 ms after the next disconnect, or when a new connection is started.
        bForceDisconnected = true;
    }

    /**
     * The bytes travel as an intent extra and are written on the worker thread; the caller gets no
     * result back.
     */
    static void sendData(Context context, byte[] data) {
        Intent intent = new Intent(context, BLEService.class);
        intent.setAction(ACTION_GATT_SEND_DATA);
        intent.putExtra(BLEService.SEND_DATA, data);
        context.startService(intent);
    }

    public final static String  ACTION_GATT_STOP_SCAN = "ACTION_GATT_STOP_SCAN";
    public final static String ACTION_GATT_START_SCAN = "ACTION_GATT_START_SCAN";


    public BLEService() {
        super("BLEService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The scanner, the SERVICE_UUID filter and the low-latency settings are built only by the
        // first instance; later instances reuse them through the static fields.
        if (mLEScanner == null) {
            mScanResults = new ArrayList<>();
            mLEScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

            filters = new ArrayList<>();
            ScanFilter.Builder builder = new ScanFilter.Builder();
            builder.setServiceUuid(new ParcelUuid(SERVICE_UUID));
            filters.add(builder.build());

            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; an
        // intent without an action throws here.
        switch (Objects.requireNonNull(intent.getAction())) {
            case ACTION_GATT_START_SCAN:
                mScanResults.clear();
                mLEScanner.startScan(filters, settings, mStartedScanCallback = mScanCallback);

                // Timeout: 3000 ms after the start, a scan that is still flagged as running is
                // stopped and reported as not found. If onScanResult found a device first,
                // stopScan has already cleared bScanning and this runnable does nothing.
                mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bScanning){
                            stopScan(getApplicationContext());
                            sendBroadcast(new Intent().setAction(ACTION_GATT_NOT_FOUND_DEVICE).setPackage(getPackageName()));
                        }

                    }
                }, SCAN_PERIOD);

                break;
            case ACTION_GATT_STOP_SCAN:
                mLEScanner.stopScan(mStartedScanCallback);
                break;
            case ACTION_GATT_CONNECT:
                bForceDisconnected = false;
                // autoConnect is false, so Android makes a direct connection attempt. The new GATT
                // object replaces mBluetoothGatt, and the equals checks in the callbacks ignore
                // older objects.
                mBluetoothGatt = mBtDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                break;
            case ACTION_GATT_DISCONNECT:
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                }
                break;
            case ACTION_GATT_SEND_DATA:
                byte[] data = intent.getByteArrayExtra(BLEService.SEND_DATA);
                sendData(data);
                break;
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Devices that report no name are skipped, and the first named device not seen in this
            // scan becomes mBtDevice. The found broadcast goes out before stopScan, and stopScan
            // clears bScanning, which keeps the timeout from also reporting not-found.
            if (device.getName() != null) {
                if (mScanResults.contains(device)) return;

                mScanResults.add(device);
                mBtDevice = device;

                sendBroadcast(new Intent().setAction(ACTION_GATT_FIND_DEVICE).setPackage(getPackageName()));
                stopScan(getApplicationContext());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Every scan failure code is reported the same way as finding no device.
            Intent intent = new Intent(ACTION_GATT_NOT_FOUND_DEVICE);
            sendBroadcast(intent.setPackage(getPackageName()));
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Services are discovered only on the current GATT object, and only when the user has
            // not asked for a disconnect; a dropped link closes the GATT object that dropped.
            if (newState == BluetoothProfile.STATE_CONNECTED && gatt.equals(mBluetoothGatt) && !bForceDisconnected) {
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.disconnect();
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECT).setPackage(getPackageName()));

                mScanHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gatt.close();
                        bForceDisconnected = false;
                    }
                }, 1000);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery on the current GATT object sets up the link. The connect
            // broadcast goes out once the first descriptor write has started, not after all writes
            // have ended.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.equals(mBluetoothGatt)) {
                mCharacteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTICS_UUID);
                gatt.setCharacteristicNotification(mCharacteristic, true);

                // Enable indications on the characteristic's descriptors one at a time
                List<BluetoothGattDescriptor> bgdList = new ArrayList<BluetoothGattDescriptor>(mCharacteristic.getDescriptors());
                // The copied list gives the iterator a fixed snapshot. Android's GATT client runs
                // one operation at a time, so each further write is started from onDescriptorWrite
                // rather than in a loop here.
                iterDescriptor = bgdList.iterator();
                writeNextDescriptor();

                Intent intent = new Intent(ACTION_GATT_CONNECT);
                sendBroadcast(intent.setPackage(getPackageName()));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt.equals(mBluetoothGatt)) {
                // Each finished write, whatever its status, starts the next one; the chain ends
                // when the iterator is empty.
                writeNextDescriptor();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications from a GATT object that is no longer current are dropped; the value
            // goes out unchanged as the CHARACTERISTIC_DATA extra.
            if (!gatt.equals(mBluetoothGatt)) return;
            Log.i("Lang", "BLEServer.receiveData()" + this);

            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(CHARACTERISTIC_DATA, characteristic.getValue());
            sendBroadcast(intent.setPackage(getPackageName()));
        }
    };

    /**
     * Returns false when no characteristic has been found yet or setValue refuses the bytes;
     * otherwise it returns what writeCharacteristic reports. onHandleIntent ignores the result.
     */
    boolean sendData(byte[] data) {
        if (mCharacteristic == null || !mCharacteristic.setValue(data)) return false;

        return mBluetoothGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Consumes one descriptor per call; a descriptor whose characteristic is not mCharacteristic
     * is consumed without a write.
     */
    void writeNextDescriptor() {
        if (iterDescriptor.hasNext()){
            BluetoothGattDescriptor bgd = iterDescriptor.next();
            if (bgd.getCharacteristic() == mCharacteristic){
                bgd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                mBluetoothGatt.writeDescriptor(bgd);
            }
        }
    }
}
