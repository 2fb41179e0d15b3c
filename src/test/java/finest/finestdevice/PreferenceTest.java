/*
 * Checks the preference screen: its switches and seek bars, the logging interval buttons, and how
 * saved settings reach the main screen and survive a new Session. preferences starts the screen
 * with a given sampling interval extra, slide moves a seek bar as a user would, and text reads a
 * label. The first test runs the full round trip. The main screen starts preferences for a result,
 * the back press sets that result, and receiveResult hands it back to the main screen.
 */
package finest.finestdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import finest.finestdevice.LayoutManager.ObjectID;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {
    /**
     * Calls the bar's change listener directly with fromUser set to true, as a user drag would,
     * instead of going through setProgress.
     */
    static void slide(PreferenceViewController p, int bar, int progress) {
        SeekBar seekBar = p.findViewById(bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The interval extra is given in seconds; 3599 below stands for 59 minutes 59 seconds.
     */
    static PreferenceViewController preferences(int interval) {
        Intent intent = new Intent(Host.app(), PreferenceViewController.class).putExtra("sampling interval", interval);
        return Robolectric.buildActivity(PreferenceViewController.class, intent).setup().get();
    }

    @Test
    public void savedPreferencesChangeTheMainScreenAndOutliveARestart() throws Exception {
        Session s = Session.connected();
        s.menu(R.id.menu_preference);
        ShadowActivity.IntentForResult request = shadowOf(s.main).getNextStartedActivityForResult();
        // Built from the intent the main screen started, so the screen opens with the current
        // settings.
        PreferenceViewController p = Robolectric.buildActivity(PreferenceViewController.class, request.intent).setup().get();
        Switch sound = p.findViewById(R.id.pref_btn_sound_switch);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        ((Switch) p.findViewById(R.id.pref_btn_vibration_switch)).setChecked(false);
        slide(p, R.id.max_num_of_samples_seekBar, 200);
        // Leaving by back is what sets the result that receiveResult then delivers to the main
        // screen.
        p.onBackPressed();
        shadowOf(s.main).receiveResult(request.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());

        assertFalse(s.view(ObjectID.HOLD_BTN).isSoundEffectsEnabled());
        Vibrator vibrator = s.main.getSystemService(Vibrator.class);
        Host.pass(s.meter, 100);
        s.view(ObjectID.HOLD_BTN).performClick();
        // With vibration switched off, a button click must not start the vibrator.
        assertFalse(shadowOf(vibrator).isVibrating());

        // A new Session is expected to load the saved settings: the graph button's sound stays
        // off, and the records extra holds the 200 set by the slide.
        Session restarted = new Session(true);
        assertFalse(restarted.view(ObjectID.GRAPH_BTN).isSoundEffectsEnabled());
        restarted.menu(R.id.menu_preference);
        Intent again = shadowOf(restarted.main).getNextStartedActivityForResult().intent;
        assertEquals(200, again.getIntExtra("max number of records in a file", 0));
    }

    @Test
    public void barsKeepTheirFloorsAndSteps() {
        PreferenceViewController p = preferences(1);
        // Raw progress is mapped to steps: 42 is expected to show the 100 ms floor, and 257 to
        // show 200 ms.
        slide(p, R.id.pref_refresh_rate_seekBar, 42);
        assertEquals("Refresh Rate (100 ms)", text(p, R.id.pref_refresh_rate_text));
        slide(p, R.id.pref_refresh_rate_seekBar, 257);
        assertEquals("Refresh Rate (200 ms)", text(p, R.id.pref_refresh_rate_text));
        // 99 is raised to the floor of 100 samples.
        slide(p, R.id.max_num_of_samples_seekBar, 99);
        assertEquals("Max. Samples (100)", text(p, R.id.max_samples_text));
        // 0 minutes and 0 seconds is not allowed, so the interval is raised to 1 second. The same
        // happens when the zero is reached by clearing the minutes after the seconds.
        slide(p, R.id.second_seek_bar, 0);
        assertEquals("Logging Interval (0 min. 1 sec.)", text(p, R.id.sampling_interval_text));
        slide(p, R.id.minute_seek_bar, 2);
        slide(p, R.id.second_seek_bar, 0);
        slide(p, R.id.minute_seek_bar, 0);
        assertEquals("Logging Interval (0 min. 1 sec.)", text(p, R.id.sampling_interval_text));
    }

    @Test
    public void intervalButtonsStayBetweenOneSecondAnd59Minutes59() {
        PreferenceViewController p = preferences(1);
        // Second minus at 1 second leaves it at 1.
        p.findViewById(R.id.second_minus_btn).performClick();
        assertEquals("Logging Interval (0 min. 1 sec.)", text(p, R.id.sampling_interval_text));
        // Minute plus gives 1:01 and second minus 1:00. Another second minus then borrows a minute
        // to give 0:59, and second plus carries back to 1:00.
        p.findViewById(R.id.minute_plus_btn).performClick();
        p.findViewById(R.id.second_minus_btn).performClick();
        assertEquals("Logging Interval (1 min. 0 sec.)", text(p, R.id.sampling_interval_text));
        p.findViewById(R.id.second_minus_btn).performClick();
        assertEquals("Logging Interval (0 min. 59 sec.)", text(p, R.id.sampling_interval_text));
        p.findViewById(R.id.second_plus_btn).performClick();
        assertEquals("Logging Interval (1 min. 0 sec.)", text(p, R.id.sampling_interval_text));
        // Minute minus from 1:00 would give 0:00, so the 1-second floor applies.
        p.findViewById(R.id.minute_minus_btn).performClick();
        assertEquals("Logging Interval (0 min. 1 sec.)", text(p, R.id.sampling_interval_text));

        // 3599 seconds is the 59:59 ceiling, so both plus buttons leave it unchanged.
        p = preferences(3599);
        p.findViewById(R.id.second_plus_btn).performClick();
        p.findViewById(R.id.minute_plus_btn).performClick();
        assertEquals("Logging Interval (59 min. 59 sec.)", text(p, R.id.sampling_interval_text));
    }
}
