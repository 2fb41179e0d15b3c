/*
 * The app's start here: Robolectric is the host. It launches the main screen from the manifest's
 * launcher entry, grants what it asks for, lets it connect to the stand-in meter, feeds the
 * meter the readings given, prints what the main screen shows after each and writes a PNG of it.
 *
 * mvn -q test -Dtest=Start -Dreadings="DC V 12.34; AC A 5.5; DC V OL" [-Dbluetooth=off]
 *     [-Dlandscape=true] [-Dgraph=true] [-Dpng=target/main-screen.png]
 */
package finest.finestdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import finest.finestdevice.LayoutManager.ObjectID;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String readings = System.getProperty("readings", "");
        Host.phone(!"off".equals(System.getProperty("bluetooth")));
        Meter meter = new Meter("Meter");

        ActivityController<MainViewController> controller = Host.launch();
        MainViewController main = controller.get();
        if (Boolean.getBoolean("landscape")) {
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
            Host.settle(null);
        }
        System.out.println("Main screen opened:\n" + screen(main));

        if (!readings.trim().isEmpty()) {
            Host.grantPermissions(main);
            Host.pass(meter, 1500);
            if (Host.answerEnableRequest(main, false)) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "; asked to turn Bluetooth on, the user said no");
            } else {
                System.out.println(main.dataProvider.isConnected() ? "Connected to the meter" : "Toast: " + ShadowToast.getTextOfLatestToast());
                if (Boolean.getBoolean("graph")) {
                    main.viewObjs.get(ObjectID.GRAPH_BTN).performClick();
                }
                for (String reading : readings.split(";")) {
                    meter.send(reading);
                    Host.pass(meter, 1000);
                    System.out.println("Meter sent \"" + reading.trim() + "\":\n" + screen(main));
                }
                Host.pass(meter, 7000);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("The meter fell silent; dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
                }
            }
        }
        File png = new File(System.getProperty("png", "target/main-screen.png"));
        Host.savePng(main, png);
        System.out.println("Screen written to " + png.getPath());
    }

    static String screen(MainViewController main) {
        StringBuilder text = new StringBuilder();
        for (ObjectID id : ObjectID.values()) {
            View view = main.viewObjs.get(id);
            if (view instanceof TextView) {
                text.append(String.format("  %-14s %s%n", id, ((TextView) view).getText().toString().replace("\n", " | ")));
            }
        }
        text.append(String.format("  %-14s %s", ObjectID.BLUETOOTH_IMG, main.viewObjs.get(ObjectID.BLUETOOTH_IMG).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        return text.toString();
    }
}
