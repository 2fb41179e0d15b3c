/*
 * Stand-in for the host's part that Robolectric leaves undone: it launches the app from the
 * manifest's launcher entry, says whether the phone has BLE and Bluetooth on, answers the
 * permission and Bluetooth-enable requests as the user does, runs the services the app starts,
 * creates a TabActivity's children and moves the clock.
 */
package finest.finestdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

class Host {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone: BLE present, Bluetooth on or off. */
    static void phone(boolean bluetoothOn) {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    }

    /** Starts the activity that the manifest's launcher entry names, as the launcher does. */
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<T> controller = Host.<T>build(intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The activity that the intent names, not yet created. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> build(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /** The user grants all that the activity asked for. */
    static void grantPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The user answers the Bluetooth-enable request; Yes turns Bluetooth on. */
    static boolean answerEnableRequest(Activity activity, boolean yes) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            if (request == null) return false;
        } while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(yes);
        shadowOf(activity).receiveResult(request.intent, yes ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        settle(null);
        return true;
    }

    /** Runs started services, lets the meter answer scans and runs what is due, until all is quiet. */
    @SuppressWarnings("unchecked")
    static void settle(Meter meter) {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                try {
                    Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                    Robolectric.buildIntentService(service, intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            if (meter != null) meter.answerScans();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass in steps of 100 ms, the host doing its part at each step. */
    static void pass(Meter meter, long millis) {
        settle(meter);
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
            settle(meter);
        }
    }

    /** Creates and starts the tab's activity inside the TabActivity, as the host does. */
    static <T extends Activity> T openTab(TabActivity tabs, String tag) throws ClassNotFoundException {
        TabHost.TabSpec spec = shadowOf((TabHost) tabs.findViewById(android.R.id.tabhost)).getSpecByTag(tag);
        Intent intent = shadowOf(spec).getContentAsIntent();
        ActivityController<T> child = build(intent);
        shadowOf(child.get()).setParent(tabs);
        child.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return child.get();
    }

    /** Starts the activity that the given one started last, as the host does. */
    static <T extends Activity> ActivityController<T> follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<T> next = Host.<T>build(intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    /** Writes what the window shows to a PNG file. */
    static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
