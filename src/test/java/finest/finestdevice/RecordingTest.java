/*
 * Covers recording readings to files from the main screen and using them afterwards. That includes
 * the Logs list and its delete mode, the sample viewer's summary and sample tabs, and export
 * through a share chooser. recorded, logsList and opened chain these steps: record three samples,
 * open the Logs screen, then open the first recording in the viewer. Later tests therefore start
 * from a saved file. Files are read back through Samples, and each screen is reached with
 * Host.follow from the activity that started it.
 */
package finest.finestdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import finest.finestdevice.LayoutManager.ObjectID;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** Records 12.34, 15 and 17.5 V, one a second, from the main screen. */
    static Session recorded() throws Exception {
        Session s = Session.connected();
        // The reading present when recording starts becomes the first sample, so three samples
        // come from only two further readings.
        s.send("DC V 12.34");
        s.tap(ObjectID.RECORD_BTN);
        for (String reading : new String[] {"DC V 15", "DC V 17.5"}) {
            s.meter.send(reading);
            Host.pass(s.meter, 1000);
        }
        Host.pass(s.meter, 150);
        assertEquals("3 samples", s.text(ObjectID.RECORD_TEXT));
        assertEquals(Color.RED, s.color(ObjectID.RECORD_BTN));
        // The second tap ends the recording, which is expected to save the file.
        s.tap(ObjectID.RECORD_BTN);
        return s;
    }

    /** The Logs screen's list, its rows made. */
    static ListView logsList(Session s) throws Exception {
        s.tap(ObjectID.LOGS_BTN);
        ListView list = Host.<LogListView>follow(s.main).get().findViewById(R.id.logsList);
        // Robolectric builds a ListView's rows only when asked, so populateItems must run before
        // getChildAt can return a row.
        shadowOf(list).populateItems();
        return list;
    }

    static SampleViewController opened(Session s) throws Exception {
        ListView list = logsList(s);
        list.getChildAt(0).performClick();
        // The list's context is the Logs activity, and the viewer is started from it.
        return Host.<SampleViewController>follow((LogListView) list.getContext()).get();
    }

    @Test
    public void recordSavesOneSampleEachIntervalToAFile() throws Exception {
        Session s = recorded();
        assertEquals(Color.WHITE, s.color(ObjectID.RECORD_BTN));
        assertEquals("saved log", ShadowToast.getTextOfLatestToast());
        List<String> files = Samples.getSampleFileList(s.main);
        assertEquals(1, files.size());
        // The file name begins with a three-character prefix, which the Logs row drops from its
        // title.
        assertTrue(files.get(0).startsWith("012"));
        Samples saved = Samples.readFromDiskWithFileName(s.main, files.get(0));
        // The samples come back as floats in the order they were recorded.
        assertEquals(List.of(12.34f, 15f, 17.5f), saved.getSampleList());
    }

    @Test
    public void recordingAgainWithinAnIntervalKeepsOneSampleEachInterval() throws Exception {
        Session s = Session.connected();
        s.send("DC V 12.34");
        s.tap(ObjectID.RECORD_BTN);
        // Stopping after 500 and starting again at once must not add a sample for the restart.
        // With 2200 more passed, the count is 3, as in an unbroken run.
        Host.pass(s.meter, 500);
        s.tap(ObjectID.RECORD_BTN);
        s.tap(ObjectID.RECORD_BTN);
        Host.pass(s.meter, 2200);
        assertEquals("3 samples", s.text(ObjectID.RECORD_TEXT));
    }

    @Test
    public void aModeChangeSavesTheRecordingSoFar() throws Exception {
        Session s = Session.connected();
        s.send("DC V 12.34");
        s.tap(ObjectID.RECORD_BTN);
        // A reading in another mode ends the recording and saves it without a tap.
        s.send("AC A 2");
        assertEquals(1, Samples.getSampleFileList(s.main).size());
        assertEquals("saved log", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logsListEachRecordingAndEditDeletesIt() throws Exception {
        Session s = recorded();
        String file = Samples.getSampleFileList(s.main).get(0);
        ListView list = logsList(s);
        LogListView logs = (LogListView) list.getContext();
        View row = list.getChildAt(0);
        assertEquals(file.substring(3), ((TextView) row.findViewById(R.id.LogItemTitle)).getText().toString());
        assertEquals("DC Volts, -40.00 ~ 40.00 Volts", ((TextView) row.findViewById(R.id.LogItemSubTitle)).getText().toString());
        // The delete button stays hidden until Edit is pressed.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.LogItemDeleteBtn).getVisibility());
        row.performClick();
        // In view mode, tapping a row starts the viewer with the full file name as its extra.
        assertEquals(file, shadowOf(logs).getNextStartedActivity().getStringExtra(SampleViewController.K_FILENAME_EXTRA));

        Button edit = logs.findViewById(R.id.LogEditBtn);
        edit.performClick();
        assertEquals("View", edit.getText().toString());
        // The rows are rebuilt so they show the delete button that edit mode turns on.
        shadowOf(list).populateItems();
        View delete = list.getChildAt(0).findViewById(R.id.LogItemDeleteBtn);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Deleting removes both the row and the file, and the button returns to Edit.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(Samples.getSampleFileList(s.main).isEmpty());
        assertEquals("Edit", edit.getText().toString());
    }

    @Test
    public void theViewerSummarisesAndListsTheSamples() throws Exception {
        SampleViewController viewer = opened(recorded());
        SummaryView summary = Host.openTab(viewer, "sumaryTab");
        // The average is (12.34 + 15 + 17.5) / 3 = 14.9466..., shown as 14.95.
        String[] expected = {"DC Volts", "-40.00 ~ 40.00 Volts", "3", "1 sec.", "17.50", "14.95", "12.34"};
        int[] ids = {R.id.modeValue, R.id.rangeValue, R.id.numOfSamplesValue, R.id.samplingIntervalValue,
                R.id.maxValue, R.id.avgValue, R.id.minValue};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) summary.findViewById(ids[i])).getText().toString());
        }
        assertEquals(SampleViewController.sampleData.getStartTimeString(), ((TextView) summary.findViewById(R.id.dataValue)).getText().toString());

        SampleListView samples = Host.openTab(viewer, "sampleTab");
        shadowOf(samples.getListView()).populateItems();
        assertEquals(3, samples.getListView().getAdapter().getCount());
        // Row 1 holds the second sample, 15, shown with two decimals and the unit.
        View row = samples.getListView().getChildAt(1);
        assertEquals("15.00 Volts", ((TextView) row.findViewById(R.id.SampleValue)).getText().toString());
        assertEquals(SampleViewController.sampleData.sampleDateStringAtIndex(1), ((TextView) row.findViewById(R.id.SampleDate)).getText().toString());
    }

    @Test
    public void anUnreadableRecordingClosesTheViewer() throws Exception {
        Session s = Session.connected();
        // An empty file named like a recording cannot be read, and opening it must finish the
        // viewer.
        s.main.openFileOutput("0122026-01-01(00:00:00:000)", Activity.MODE_PRIVATE).close();
        SampleViewController viewer = opened(s);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void exportSendsTheChosenFilesThroughTheFileProvider() throws Exception {
        SampleViewController viewer = opened(recorded());
        ExportView export = Host.openTab(viewer, "exportTab");
        // All three formats are switched on, so three files are expected in the share.
        for (int id : new int[] {R.id.csv_format_switch, R.id.png_format_switch, R.id.jpg_format_switch}) {
            ((Switch) export.findViewById(id)).setChecked(true);
        }
        export.findViewById(R.id.send_mail_btn).performClick();

        Intent chooser = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("content://finest.finestdevice.fileprovider/graph_and_csv/data.csv", uris.get(0).toString());
        assertEquals(3, uris.size());
        assertEquals("*/*", share.getType());

        File dir = new File(export.getFilesDir(), "graph_and_csv");
        String csv = new String(Files.readAllBytes(new File(dir, "data.csv").toPath()), StandardCharsets.UTF_8);
        // Each csv row has an empty first field, then the index, the value with six decimals and
        // the unit.
        assertTrue(csv, csv.contains(",0,12.340000,Volts\n,1,15.000000,Volts\n,2,17.500000,Volts\n"));
        for (String image : new String[] {"graph.png", "graph.jpg"}) {
            byte[] bytes = Files.readAllBytes(new File(dir, image).toPath());
            // Each image must decode and be at least 1000 pixels wide.
            assertTrue(image, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth() >= 1000);
        }
        // The chosen formats are stored in the main settings file, so the jpg choice reads back as
        // true.
        assertTrue(export.getSharedPreferences(MainViewController.SETTING_FILE_NAME, Activity.MODE_PRIVATE).getBoolean(ExportView.JPG_GRAPH, false));
        assertFalse(export.getSharedPreferences(MainViewController.SETTING_FILE_NAME, Activity.MODE_PRIVATE).getAll().isEmpty());
    }
}
