/*
 * Edits button feedback, continuous logging, refresh rate, records per file and the logging
 * interval, starting from values passed in the launching intent. One listener serves all the
 * switches and another serves all the seek bars. Each tells controls apart by the tag string set
 * in onCreate. The minute and second bars and four step buttons all keep samplingInterval, in
 * seconds, in step with each other. Going back writes the values to the shared preferences file
 * and also returns them as the activity result.
 */
package finest.finestdevice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class PreferenceViewController extends Activity {
  private boolean bButtonSound;
  private boolean bButtonVibration;
  private boolean bContinuousRecording;
  private int refreshRate;
  private int maxSamples;
  /**
   * The step buttons keep this between 1 and 3599 seconds. It is shown split as minutes on
   * minuteBar and seconds on secondBar.
   */
  private int samplingInterval;  // In second unit
  private Switch soundSwitch;
  private Switch vibrationSwitch;
  private Switch continuousSwitch;
  private SeekBar refreshRateBar;
  private SeekBar maxSamplesBar;
  private SeekBar minuteBar;
  private SeekBar secondBar;
  private TextView refreshRateText;
  private TextView maxSamplesText;
  private TextView samplingIntervalText;

  /**
   * These strings are used as preference keys, as intent extra keys and as view tags. The
   * listeners compare tags with ==, so a tag must be the same constant object, not an equal
   * string.
   */
  static final String BUTTON_VIBRATION = "buttion vibration";
  static final String BUTTON_SOUND = "button sound";
  static final String CONTINUOUS_LOGGING = "continuous logging";
  static final String REFRESH_RATE = "refresh rate";
  static final String SAMPLING_INTERVAL = "sampling interval";
  static final String SECOND_RATE = "second rate";
  static final String MINUTE_RATE = "minute rate";
  static final String MAX_NUM_OF_REC_IN_FILE = "max number of records in a file";

  static final String SECOND_PLUS = "second plus";
  static final String SECOND_MINUS = "second minus";
  static final String MINUTE_PLUS = "minute plus";
  static final String MINUTE_MINUS = "minute minus";

  SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

      if (seekBar.getTag() == REFRESH_RATE) {
        if (fromUser) {
          // Snaps the user's position to a multiple of 100 with a floor of 100, e.g. 250 becomes
          // 200 and 40 becomes 100, then moves the thumb there. If the value changed, that
          // setProgress runs this method again with fromUser false, which only records and shows
          // the value.
          if (progress < 100) {
            progress = 100;
          }
          progress = (progress / 100) * 100;
          refreshRateBar.setProgress(progress);
        }
        refreshRate = progress;
        refreshRateText.setText(String.format("Refresh Rate (%d ms)", refreshRate));
      }
      else if (seekBar.getTag() == MAX_NUM_OF_REC_IN_FILE) {
        if (fromUser) {
          if (progress < 100) {
            progress = 100;
          }
          progress = (progress / 100) * 100;
          maxSamplesBar.setProgress(progress);
        }
        maxSamples = progress;
        maxSamplesText.setText(String.format("Max. Samples (%d)", maxSamples));
      }
      else if (seekBar.getTag() == MINUTE_RATE) {

        if (fromUser) {
          // Moving minutes to zero while seconds are already zero pushes the second bar to 1, so
          // the interval never becomes 0 s.
          if (progress == 0 && secondBar.getProgress() == 0) {
            secondBar.setProgress(1);
          }
          minuteBar.setProgress(progress);
        }
        // The interval is rebuilt from both bars rather than from progress alone, e.g. 2 minutes
        // and 30 seconds give 150.
        samplingInterval = minuteBar.getProgress() * 60 + secondBar.getProgress();
        setSampleIntervalText();
      }
      else if (seekBar.getTag() == SECOND_RATE) {
        if (fromUser) {
          // The same floor applies from the seconds side: zero seconds at zero minutes is raised
          // to 1 and the thumb is moved back to it.
          if (progress == 0 && minuteBar.getProgress() == 0) {
            progress = 1;
          }
          secondBar.setProgress(progress);
        }
        samplingInterval = minuteBar.getProgress() * 60 + secondBar.getProgress();
        setSampleIntervalText();
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
  };

  CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if (buttonView.getTag() == BUTTON_SOUND) {
        bButtonSound = isChecked;
      }
      else if (buttonView.getTag() == BUTTON_VIBRATION) {
        bButtonVibration = isChecked;
      }
      else if (buttonView.getTag() == CONTINUOUS_LOGGING) {
        bContinuousRecording = isChecked;
      }
    }
  };

  @Override
  public void onBackPressed() {
    SharedPreferences devicePref = getSharedPreferences(MainViewController.SETTING_FILE_NAME, MODE_PRIVATE);
    SharedPreferences.Editor edit = devicePref.edit();
    edit.putBoolean(BUTTON_SOUND,               bButtonSound);
    edit.putBoolean(BUTTON_VIBRATION,           bButtonVibration);
    edit.putBoolean(CONTINUOUS_LOGGING,          bContinuousRecording);
    edit.putInt(REFRESH_RATE,                    refreshRate);
    edit.putInt(MAX_NUM_OF_REC_IN_FILE,          maxSamples);
    edit.putInt(SAMPLING_INTERVAL,               samplingInterval);
    // commit writes synchronously, so the preferences file holds the new values before this
    // activity finishes.
    edit.commit();

    // The same values go back in the result, so the caller gets them without rereading
    // preferences.
    Intent intent = new Intent();
    intent.putExtra(BUTTON_SOUND,               bButtonSound);
    intent.putExtra(BUTTON_VIBRATION,           bButtonVibration);
    intent.putExtra(CONTINUOUS_LOGGING,          bContinuousRecording);
    intent.putExtra(REFRESH_RATE,                refreshRate);
    intent.putExtra(MAX_NUM_OF_REC_IN_FILE,      maxSamples);
    intent.putExtra(SAMPLING_INTERVAL,           samplingInterval);
    setResult(RESULT_OK, intent);

    // This comes last because setResult has to happen before the activity finishes.
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MainViewController.adjustFontScale(this);
    setContentView(R.layout.preference_view_layout);

    Intent intent = getIntent();
    // Defaults apply when an extra is missing: switches off, 100 ms refresh, 100 samples and a 1
    // second interval.
    bButtonSound         = intent.getBooleanExtra(BUTTON_SOUND, false);
    bButtonVibration     = intent.getBooleanExtra(BUTTON_VIBRATION, false);
    bContinuousRecording = intent.getBooleanExtra(CONTINUOUS_LOGGING, false);
    refreshRate          = intent.getIntExtra(REFRESH_RATE, 100);
    maxSamples           = intent.getIntExtra(MAX_NUM_OF_REC_IN_FILE, 100);
    samplingInterval     = intent.getIntExtra(SAMPLING_INTERVAL, 1);

    soundSwitch = findViewById(R.id.pref_btn_sound_switch);
    soundSwitch.setChecked(bButtonSound);
    soundSwitch.setTag(BUTTON_SOUND);
    soundSwitch.setOnCheckedChangeListener(switchChangeListener);

    vibrationSwitch = findViewById(R.id.pref_btn_vibration_switch);
    vibrationSwitch.setChecked(bButtonVibration);
    vibrationSwitch.setTag(BUTTON_VIBRATION);
    vibrationSwitch.setOnCheckedChangeListener(switchChangeListener);

    continuousSwitch = findViewById(R.id.continuous_rec_switch);
    continuousSwitch.setChecked(bContinuousRecording);
    continuousSwitch.setTag(CONTINUOUS_LOGGING);
    continuousSwitch.setOnCheckedChangeListener(switchChangeListener);

    refreshRateText = findViewById(R.id.pref_refresh_rate_text);
    refreshRateText.setText(String.format("Refresh Rate (%d ms)", refreshRate));

    samplingIntervalText = findViewById(R.id.sampling_interval_text);
    setSampleIntervalText();

    maxSamplesText = findViewById(R.id.max_samples_text);
    maxSamplesText.setText(String.format("Max. Samples (%d)", maxSamples));

    refreshRateBar = findViewById(R.id.pref_refresh_rate_seekBar);
    refreshRateBar.setTag(REFRESH_RATE);
    // Progress is set before the listener is attached, so the starting values skip the snapping
    // logic.
    refreshRateBar.setProgress(refreshRate);
    refreshRateBar.setOnSeekBarChangeListener(seekBarChangeListener);

    maxSamplesBar = findViewById(R.id.max_num_of_samples_seekBar);
    maxSamplesBar.setTag(MAX_NUM_OF_REC_IN_FILE);
    maxSamplesBar.setProgress(maxSamples);
    maxSamplesBar.setOnSeekBarChangeListener(seekBarChangeListener);

    minuteBar = findViewById(R.id.minute_seek_bar);
    minuteBar.setTag(MINUTE_RATE);
    // Splits the stored seconds, e.g. 150 becomes 2 on the minute bar and 30 on the second bar.
    minuteBar.setProgress(samplingInterval/60);
    minuteBar.setOnSeekBarChangeListener(seekBarChangeListener);

    secondBar = findViewById(R.id.second_seek_bar);
    secondBar.setTag(SECOND_RATE);
    secondBar.setProgress(samplingInterval%60);
    secondBar.setOnSeekBarChangeListener(seekBarChangeListener);

    Button minuteMinus = findViewById(R.id.minute_minus_btn);
    minuteMinus.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (samplingInterval < 60) {
          return;
        }
        samplingInterval -= 60;
        minuteBar.setProgress(samplingInterval/60);
        // Going from exactly 60 down to 0 sets the second bar to 1, and that bar's callback then
        // restores a 1 s interval. Below 60 the earlier check returns, because there is no whole
        // minute to remove.
        if (samplingInterval == 0) {
          secondBar.setProgress(1);
        }
        setSampleIntervalText();
       }
    });

    Button minutePlus = findViewById(R.id.minute_plus_btn);
    minutePlus.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // 3540 is 59 minutes, and one more minute would pass the 3599 s ceiling.
        if (samplingInterval >= 3540) {
          return;
        }
        samplingInterval += 60;
        minuteBar.setProgress(samplingInterval/60);
        setSampleIntervalText();
       }
    });

    Button secondMinus = findViewById(R.id.second_minus_btn);
    secondMinus.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // 1 s is the smallest interval. Without this check the second bar would reach 0 at zero
        // minutes.
        if (samplingInterval == 1) {
          return;
        }
        samplingInterval--;
        // each bar's callback recomputes the interval from both bars, so both follow it
        final int interval = samplingInterval;
        minuteBar.setProgress(interval/60);
        secondBar.setProgress(interval%60);
        setSampleIntervalText();
       }
    });

    Button secondPlus = findViewById(R.id.second_plus_btn);
    secondPlus.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // 3599 s, which is 59 min 59 s, is the top of the range.
        if (samplingInterval == 3599) {
          return;
        }
        samplingInterval++;
        // each bar's callback recomputes the interval from both bars, so both follow it
        final int interval = samplingInterval;
        minuteBar.setProgress(interval/60);
        secondBar.setProgress(interval%60);
        setSampleIntervalText();
       }
    });
  }

  /**
   * Shows samplingInterval as minutes and seconds, e.g. 150 is shown as "2 min. 30 sec.".
   */
  private void setSampleIntervalText() {
    samplingIntervalText.setText(String.format("Logging Interval (%d min. %d sec.)", samplingInterval/60, samplingInterval%60));
  }
}
