/*
 * Follows the Bluetooth LE link between the main screen and a simulated meter. It covers
 * connecting after permissions, the failures reported by toasts, readings shown as they arrive and
 * button presses written back. It also covers a dropped or silent link leading to a reconnect
 * question, and disconnecting on close. Each test starts from a Session, either already connected
 * or freshly created with a flag that the Bluetooth-off test sets to false. Time moves with
 * Host.pass or Host.settle before each check. Assertions read the screen's views, toasts and
 * dialogs and the Robolectric shadows of the Bluetooth classes.
 */
package finest.finestdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import finest.finestdevice.LayoutManager.ObjectID;

@RunWith(RobolectricTestRunner.class)
public class MeterLinkTest {
    @Test
    public void connectsToTheMeterOnceThePermissionsAreGranted() throws Exception {
        Session s = Session.connected();
        assertTrue(s.main.dataProvider.isConnected());
        assertEquals(View.VISIBLE, s.view(ObjectID.BLUETOOTH_IMG).getVisibility());
        // Connecting is expected to write the indication value into the characteristic's client
        // configuration descriptor, so that the meter can push readings.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                s.meter.characteristic.getDescriptor(Meter.CLIENT_CONFIG_UUID).getValue());
        // Once the link is up, no scan may still be running.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // Every broadcast the app sent is expected to be limited to its own package.
        for (Intent broadcast : shadowOf(Host.app()).getBroadcastIntents()) {
            assertEquals(Host.app().getPackageName(), broadcast.getPackage());
        }
    }

    @Test
    public void reopeningTheAppAfterClosingItUnconnectedConnects() throws Exception {
        Session s = new Session(true);
        // The first activity is closed before permissions are granted, and so before any
        // connection; the reopened activity must still connect once they are granted.
        s.controller.pause().stop().destroy();
        Host.settle(s.meter);
        MainViewController reopened = Host.<MainViewController>launch().get();
        Host.grantPermissions(reopened);
        Host.pass(s.meter, 1500);
        assertTrue(reopened.dataProvider.isConnected());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndConnectsAfterYes() throws Exception {
        Session s = new Session(false);
        Host.grantPermissions(s.main);
        Host.pass(s.meter, 1500);
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        // With Bluetooth off, no scan callback is registered until the user agrees to turn it on.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(Host.answerEnableRequest(s.main, true));
        Host.pass(s.meter, 500);
        assertTrue(s.main.dataProvider.isConnected());
    }

    @Test
    public void withoutBleTheAppSaysSoAndDoesNotScan() throws Exception {
        Session s = new Session(true);
        shadowOf(s.main.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        Host.grantPermissions(s.main);
        Host.pass(s.meter, 1500);
        assertEquals("Bluetooth BLE is not supported", ShadowToast.getTextOfLatestToast());
        // Without BLE there is no pending enable request to answer, and no GATT connection is ever
        // made.
        assertFalse(Host.answerEnableRequest(s.main, true));
        assertNull(s.meter.gatt);
    }

    @Test
    public void noMeterWithinThreeSecondsIsReported() throws Exception {
        Session s = new Session(true);
        Host.grantPermissions(s.main);
        // No meter is passed, so nothing answers the scan; 5000 covers the three-second wait named
        // by the test.
        Host.pass(null, 5000);
        assertEquals("BLE device is not found", ShadowToast.getTextOfLatestToast());
        assertFalse(s.main.dataProvider.isConnected());
    }

    @Test
    public void showsEachReadingAsTheMeterSendsIt() throws Exception {
        Session s = Session.connected();
        s.send("DC V 123.4");
        // A positive value is shown with a leading space in the slot a minus sign would take,
        // while "-OL" is expected as "-O.L.".
        assertEquals(" 123.4", s.text(ObjectID.NUMBER_TEXT));
        assertEquals("DC Volts", s.text(ObjectID.MODE_TEXT));
        assertEquals("Volts", s.text(ObjectID.RANGE_TEXT));
        assertEquals("AutoRange", s.text(ObjectID.AUTORANGE_TEXT));
        s.send("AC A -OL");
        assertEquals("-O.L.", s.text(ObjectID.NUMBER_TEXT));
        assertEquals("AC Amps", s.text(ObjectID.MODE_TEXT));
        // The fast and max words are expected to turn the mode text into a red "Fast Capture" and
        // to put "Max" in the record text.
        s.send("DC V 5 fast max");
        assertEquals("Fast Capture", s.text(ObjectID.MODE_TEXT));
        assertEquals(Color.RED, s.color(ObjectID.MODE_TEXT));
        assertEquals("Max", s.text(ObjectID.RECORD_TEXT));
        s.send("DC V 1.5 hold");
        // Hold lights the hold button and disables MinMax; the min/max test below checks the
        // reverse.
        assertEquals(Color.RED, s.color(ObjectID.HOLD_BTN));
        assertFalse(s.view(ObjectID.MINMAX_BTN).isEnabled());
    }

    @Test
    public void minMaxShowsMinAvgMaxOfTheReadingsSinceItBegan() throws Exception {
        Session s = Session.connected();
        s.send("DC V 30");
        s.send("DC V 20 minmax");
        s.send("DC V 12.5 minmax");
        s.send("DC V 17.5 minmax");
        assertEquals(Color.RED, s.color(ObjectID.MINMAX_BTN));
        assertFalse(s.view(ObjectID.HOLD_BTN).isEnabled());
        // The 30 sent before min/max began is left out, so Max is 20 rather than 30.
        assertEquals("Min:12.50\nAvg:15.00\nMax:20.00", s.text(ObjectID.MINMAX_TEXT));
    }

    @Test
    public void meterButtonsWriteToTheMeter() throws Exception {
        Session s = Session.connected();
        s.tap(ObjectID.HOLD_BTN);
        s.tap(ObjectID.MINMAX_BTN);
        s.tap(ObjectID.RANGE_BTN);
        s.tap(ObjectID.FASTCAP_BTN);
        s.view(ObjectID.RANGE_BTN).performLongClick();
        s.view(ObjectID.FASTCAP_BTN).performLongClick();
        Host.settle(s.meter);
        // One write is expected for each of the four taps and two long clicks.
        assertEquals(6, s.meter.written.size());
        assertArrayEquals(new byte[0], s.meter.written.get(0));
    }

    @Test
    public void aDroppedLinkHidesTheIconAndAsksToReconnect() throws Exception {
        Session s = Session.connected();
        s.send("DC V 1");
        s.meter.dropLink();
        // After the drop, the icon hides and a reconnect question appears. Answering yes opens a
        // second GATT to the same device, hence the count of two.
        Host.pass(s.meter, 3500);
        assertEquals(View.INVISIBLE, s.view(ObjectID.BLUETOOTH_IMG).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Do you want to reconnect?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pass(s.meter, 500);
        assertEquals("Connecting ...", ShadowToast.getTextOfLatestToast());
        assertTrue(s.main.dataProvider.isConnected());
        assertEquals(2, shadowOf(s.meter.device).getBluetoothGatts().size());
    }

    @Test
    public void reconnectingWithinASecondKeepsTheNewLinkOpen() throws Exception {
        Session s = Session.connected();
        BluetoothGatt dropped = s.meter.gatt;
        s.meter.dropLink();
        // Connecting from the menu right after a drop must close the dropped GATT but keep the new
        // one open. Readings through the new one still reach the screen, shown with three decimals
        // as " 2.000".
        Host.settle(s.meter);
        s.menu(R.id.menu_connect);
        Host.pass(s.meter, 1500);
        assertTrue(shadowOf(dropped).isClosed());
        assertFalse(shadowOf(s.meter.gatt).isClosed());
        s.send("DC V 2");
        assertEquals(" 2.000", s.text(ObjectID.NUMBER_TEXT));
    }

    @Test
    public void aSilentMeterAsksOnceToReconnect() throws Exception {
        Session s = Session.connected();
        s.send("DC V 1");
        Host.pass(s.meter, 7000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Clearing the shadow's record of dialogs lets the next check prove that another 7000 of
        // silence brings no second question.
        ShadowAlertDialog.reset();
        Host.pass(s.meter, 7000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void closingTheAppDisconnects() throws Exception {
        Session s = Session.connected();
        s.controller.pause().stop().destroy();
        Host.settle(s.meter);
        assertFalse(shadowOf(s.meter.gatt).isConnected());
        // Closing must leave no pending what-0 messages on either timer handler, so that nothing
        // runs after destroy.
        assertFalse(s.main.displayTimerHandler.hasMessages(0));
        assertFalse(s.main.connectTimerHandler.hasMessages(0));
    }
}
