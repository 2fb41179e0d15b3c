package finest.finestdevice;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import finest.finestdevice.LayoutManager.ObjectID;

/** The app launched as the user starts it, with the stand-in meter beside it. */
class Session {
    final Meter meter = new Meter("Meter");
    final ActivityController<MainViewController> controller;
    final MainViewController main;

    Session(boolean bluetoothOn) throws Exception {
        newProcess();
        Host.phone(bluetoothOn);
        controller = Host.launch();
        main = controller.get();
    }

    /** Each run of the app starts in a new process: its static state is set back as it starts. */
    static void newProcess() {
        for (String field : new String[] {"mLEScanner", "filters", "settings", "mScanResults", "mBluetoothGatt", "mCharacteristic", "mBtDevice", "mStartedScanCallback"}) {
            ReflectionHelpers.setStaticField(BLEService.class, field, null);
        }
        ReflectionHelpers.setStaticField(BLEService.class, "bScanning", false);
        ReflectionHelpers.setStaticField(BLEService.class, "bForceDisconnected", false);
        ReflectionHelpers.setStaticField(GraphView.class, "dataList", new ArrayList<Number>());
        LogListView.bViewMode = true;
    }

    /** Launched, permissions granted, and linked to the meter. */
    static Session connected() throws Exception {
        Session session = new Session(true);
        Host.grantPermissions(session.main);
        Host.pass(session.meter, 1500);
        return session;
    }

    View view(ObjectID id) {
        return main.viewObjs.get(id);
    }

    String text(ObjectID id) {
        return ((TextView) view(id)).getText().toString();
    }

    int color(ObjectID id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    /** The meter sends the reading and the screen refreshes. */
    void send(String reading) {
        meter.send(reading);
        Host.pass(meter, 200);
    }

    void tap(ObjectID id) {
        view(id).performClick();
        Host.settle(meter);
    }

    void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        Host.settle(meter);
    }
}
