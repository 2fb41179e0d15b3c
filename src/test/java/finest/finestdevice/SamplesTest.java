/*
 * Exercises the sample recorder under Robolectric. Each test gets a recorder from recording() that
 * is set to DC volts on the 40 V range and already writing to a file. It then adds samples and
 * checks what addSample returns, the sample count, and which files are listed in the activity's
 * files directory. It also checks the mode and range read back from a file name, and the CSV text.
 */
package finest.finestdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SamplesTest {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    Samples recording(int capacity, boolean continuous) {
        // The third argument is the recording interval in seconds, as the CSV check shows: 75 s is
        // written as "1 min. 15 sec.".
        Samples samples = new Samples(activity, capacity, 75, continuous);
        samples.setMode(Protocol.K_MODE_DC_VOLTS, Protocol.K_RANGE_VOLT_40);
        samples.startWriteToFile();
        return samples;
    }

    @Test
    public void aFullFileStopsRecordingUnlessLoggingIsContinuous() {
        // With capacity 2 and no continuous logging, the third sample finds the file full.
        // addSample returns false, the count drops to 0, later samples are refused, and exactly
        // one recording is left on disk.
        Samples samples = recording(2, false);
        assertTrue(samples.addSample(1.0, 0));
        assertTrue(samples.addSample(2.0, 0));
        assertFalse(samples.addSample(3.0, 0));
        assertEquals(0, samples.count());
        assertFalse(samples.addSample(4.0, 0));
        assertEquals(1, Samples.getSampleFileList(activity).size());

        // With continuous logging, the same overflow is accepted, and the third sample becomes the
        // first of a new file.
        samples = recording(2, true);
        samples.addSample(1.0, 0);
        samples.addSample(2.0, 0);
        assertTrue(samples.addSample(3.0, 0));
        assertEquals(1, samples.count());
    }

    @Test
    public void theFileNameCarriesModeAndRangeAndOnlyRecordingsAreListed() throws Exception {
        Samples samples = recording(10, false);
        samples.addSample(1.0, 0);
        samples.endWriteToFile();
        // A directory and a plain file are added beside the recording, and the listing must skip
        // both.
        new File(activity.getFilesDir(), "graph_and_csv").mkdir();
        new File(activity.getFilesDir(), "notes.txt").createNewFile();
        List<String> files = Samples.getSampleFileList(activity);
        assertEquals(1, files.size());
        assertEquals("DC Volts", Samples.getModeFromFileName(files.get(0)));
        assertEquals("-40.00 ~ 40.00 Volts", Samples.getRangeFromFileName(files.get(0)));
        // The name starts with three digits, mode * 10 + range (see the next test), so the prefix
        // 137 reads as mode 13 with range 7.
        assertEquals("AC Amps", Samples.getModeFromFileName("137" + files.get(0).substring(3)));
        assertEquals("0.0 ~ 1000.0 Apms", Samples.getRangeFromFileName("137" + files.get(0).substring(3)));
    }

    @Test
    public void aFullFileThatCannotBeWrittenIsNotReportedAsSaved() {
        Samples samples = recording(1, true);
        samples.addSample(1.0, 0);
        // Builds the recording's own file name, then blocks it with a directory, so writing the
        // full file fails when the second sample overflows capacity 1.
        String name = String.format("%03d", samples.mode * 10 + samples.range)
                + new SimpleDateFormat("yyyy-MM-dd(HH:mm:ss:SSS)", Locale.US).format(samples.startTime.getTime());
        new File(activity.getFilesDir(), name).mkdir();
        samples.addSample(2.0, 0);
        assertNotEquals("saved log", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCsvHasItsHeaderAValueRowPerSampleAndOLRows() throws Exception {
        // The German default locale would print 12,5. The expected rows use a point, so the CSV
        // must format without the default locale.
        Locale.setDefault(Locale.GERMANY);
        Samples samples = recording(10, false);
        samples.addSample(12.5, 0);
        // A second argument of 1 marks a positive over-range sample and -1 a negative one. They
        // are written as 'O.L.' and '-O.L.'.
        samples.addSample(40.0, 1);
        samples.addSample(-40.0, -1);
        File csv = new File(activity.getFilesDir(), "data.csv");
        samples.saveCSVValue(activity, csv);
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        String[] lines = text.substring(1).split("\n");
        assertEquals("Recording Interval: 1 min. 15 sec.", lines[1]);
        assertEquals("Mode: DC Volts", lines[2]);
        assertEquals("Range: -40.00 ~ 40.00 Volts", lines[3]);
        assertEquals("Maximum Value: 40.00", lines[4]);
        assertEquals("Minimum Value: -40.00", lines[6]);
        assertEquals(",No.,Value,Unit", lines[7]);
        assertEquals(",0,12.500000,Volts", lines[8]);
        assertEquals(",1,'O.L.',Volts", lines[9]);
        assertEquals(",2,'-O.L.',Volts", lines[10]);
        assertEquals("O.L. Volts", samples.sampleValueStringAtIndex(1));
        // The US locale is restored so later tests format as before.
        Locale.setDefault(Locale.US);
    }
}
