/*
 * Runs a meter-style screen: it creates buttons and text views in code, places them for the
 * current orientation through a LayoutManager, and repaints them from a Protocol object that a
 * DataProvider fills. Three self-rescheduling handlers drive it: a display tick every refreshRate
 * milliseconds, a connection watchdog every CONNECT_CHECK_INTERVAL milliseconds, and a logging
 * tick every sampling interval while recording. Settings come from shared preferences in onCreate
 * and are later replaced by the values the preference screen returns. initViewObject has to run
 * before the DataProvider is built, because that constructor takes the Bluetooth icon from
 * viewObjs. Permissions are requested last, and the first connection attempt waits for the grant.
 */
package finest.finestdevice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import finest.finestdevice.LayoutManager.ObjectID;
import finest.finestdevice.LayoutManager.Orientation;

import java.util.HashMap;
import java.util.Map;

public class MainViewController extends Activity
{
    /**
     * Name of the shared preferences file read in onCreate; package-visible so other classes in
     * the package can open the same file.
     */
    static final String SETTING_FILE_NAME = "finestDeviceSetting";

    /**
     * Request code for the preference screen; onActivityResult reads the new settings back when
     * this code returns.
     */
    private static final int PREFERENCE_ACTIVITY = 1;
    /**
     * When this request code comes back with RESULT_OK, onActivityResult builds a new DataProvider
     * on the same Protocol and connects it.
     */
    public static final int REQUEST_ENABLE_BT = 2;
    /**
     * Passed with every permission request, whichever permission set requiredPermissions picks,
     * and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 10;

    /**
     * Vibration length in milliseconds for clicks, long presses and menu items, used only while
     * bButtonVibration is set.
     */
    static final int VIBRATION_TIME = 50;
    /**
     * Watchdog period in milliseconds. One tick sets bCheckedConnect and the next tick reads it,
     * so a flag that nothing clears brings up the dialog about 3000 ms later.
     */
    static final int CONNECT_CHECK_INTERVAL = 3000;

    /**
     * Built in onCreate from the display size; objPosition sets its orientation, and it then
     * supplies positions, sizes, text sizes and the graph height.
     */
    LayoutManager layoutManager;

    /**
     * Frame layout from the XML layout; every view created here except BACKGROUND is added to it.
     */
    FrameLayout mainLayout;
    /**
     * Not final: onActivityResult replaces it after Bluetooth is enabled, so every listener and
     * handler reads the field at call time rather than keeping a copy.
     */
    DataProvider dataProvider;
    /**
     * State shared with the DataProvider, which receives it in its constructor; the timers and
     * displayData here read its flags and strings, and the watchdog and reconnect dialog also
     * write its connection flags.
     */
    Protocol protocol;

    private boolean bButtonSound;
    private boolean bButtonVibration;
    /**
     * Milliseconds between display ticks; a new value takes effect from the next reschedule.
     */
    private int refreshRate;

    /**
     * These three recording settings go to Samples when it is created and again through
     * setRecordingEnv after the preference screen returns.
     */
    private int maxNumberOfRecInFile;
    private int samplingInterval;
    private boolean bContinuousLogging;

    private SharedPreferences settings;
    private Vibrator vibrator;

    /**
     * One listener serves every button. It tells them apart by view id, which createButton sets to
     * the ObjectID ordinal, and it vibrates before acting.
     */
    OnClickListener buttonListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();

            if (bButtonVibration == true) {
                vibrator.vibrate(VIBRATION_TIME);
            }

            if (id == ObjectID.HOLD_BTN.ordinal()) {
                dataProvider.send(new byte[0]);
            } else if (id == ObjectID.MINMAX_BTN.ordinal()) {
                dataProvider.send(new byte[0]);
            } else if (id == ObjectID.RANGE_BTN.ordinal()) {
                dataProvider.send(new byte[0]);
            } else if (id == ObjectID.RECORD_BTN.ordinal()) {
                recordBtnAction();
            } else if (id == ObjectID.FASTCAP_BTN.ordinal()) {
                dataProvider.send(new byte[0]);
            } else if (id == ObjectID.MENU_BTN.ordinal()) {
                // Goes through this class's openOptionsMenu override, which handles screens larger
                // than large.
                openOptionsMenu();
            } else if (id == ObjectID.LOGS_BTN.ordinal()) {
                // Opens the log list activity; recording state is left as it is.
                Intent intentLogs = new Intent(v.getContext(), LogListView.class);
                startActivity(intentLogs);
            } else if (id == ObjectID.GRAPH_BTN.ordinal()) {
                graphBtnAction();
            }
        }
    };

    /**
     * Connection watchdog: started in onCreate, it reschedules itself on every tick and is stopped
     * in onDestroy.
     */
    Handler connectTimerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            // a confirmed link that dropped or sent nothing since the last check asks to reconnect
            if (protocol.bCheckedConnectStart == true && (protocol.bCheckedConnect == true || dataProvider.isConnected() == false)) {
                // Clearing the start flag before showing keeps the dialog from appearing again on
                // each later tick until the start flag is set again.
                protocol.bCheckedConnectStart = false;
                // reconnectDialog is a builder, so each show() creates and displays a new dialog.
                reconnectDialog.show();
            }
            // Arms the check: if the flag set here is still set at the next tick, the first
            // condition above fires.
            if (dataProvider.isConnected() == true) {
                if (protocol.bCheckedConnectStart == true) {
                    protocol.bCheckedConnect = true;
                }
            }
            // Rescheduled in every state, so the watchdog keeps running until onDestroy removes
            // it.
            connectTimerHandler.sendEmptyMessageDelayed(0, CONNECT_CHECK_INTERVAL);
            return true;
        }
    });

    /**
     * Display loop: started in onCreate and stopped in onDestroy; each tick repaints and then
     * schedules the next one after the current refreshRate.
     */
    Handler displayTimerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            displayData();
            displayTimerHandler.sendEmptyMessageDelayed(0, refreshRate);
            return true;
        }
    });

    /**
     * Logging tick: recordBtnAction starts it when recording begins, and each tick adds at most
     * one sample and then schedules the next one.
     */
    Handler loggingTimerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (bLogging == true) {
                if (dataProvider.isConnected() == true) {
                    // wait for the first valid value while autorange is still over range
                    if (protocol.bAutorange == true && protocol.bOL == true && sampleData.count() == 0) {
                        // samplingInterval is in seconds, so an interval of 1 waits 1000 ms.
                        loggingTimerHandler.sendEmptyMessageDelayed(0, sampleData.samplingInterval * 1000);
                    } else {
                        // The second argument encodes over-range: 0 for a value in range, 1 for
                        // over-range positive, -1 for over-range negative; a false return stops
                        // recording through recordBtnAction and ends the chain.
                        if (sampleData.addSample(protocol.measuredValue, (protocol.bOL == true) ? ((protocol.bMinus == true) ? -1 : 1) : 0) == true) {
                            loggingTimerHandler.sendEmptyMessageDelayed(0, sampleData.samplingInterval * 1000);
                        } else {
                            recordBtnAction();
                        }
                    }
                } else {
                    // A lost connection stops recording; no further tick is scheduled.
                    recordBtnAction();
                }
            } else {
                // A tick still queued when recording was switched off lands here. It closes file
                // writing again, resets the button colour and does not reschedule, which ends the
                // chain.
                sampleData.endWriteToFile();
                ((Button)viewObjs.get(ObjectID.RECORD_BTN)).setTextColor(Color.WHITE);
            }
            return true;
        }
    });

    /**
     * Recording flag; it is assigned only in recordBtnAction, and the logging tick, displayData
     * and the preference menu item read it.
     */
    boolean bLogging = false;

    /**
     * Created in onCreate; displayData and the logging tick use its sample count, its mode and
     * range, and its file writing.
     */
    private Samples sampleData;

    /**
     * Every created view keyed by ObjectID, plus the XML background view under BACKGROUND;
     * objPosition and displayData reach every widget through this map.
     */
    HashMap<ObjectID, View> viewObjs = new HashMap<ObjectID, View>();

    /**
     * Running statistics for min-max mode, reset in minMaxBtnAction. min and max take every
     * reading that arrives while not on hold; the sum takes only in-range readings.
     */
    private double maxValue;
    private double minValue;
    private double sumValue;
    /**
     * Last value of protocol.nMeasuredValues that was summed, so a reading still present at the
     * next display tick is not added twice.
     */
    private long nMeasuredValues;
    /**
     * Divisor for the average: one per reading actually added to sumValue.
     */
    private long nSummedValues;

    /**
     * Reused text buffers, rewritten in place on every display tick.
     */
    private StringBuffer minMaxAvgString;
    private StringBuffer loggingString;
    private boolean bMinMax;
    /**
     * Sticky over-range flags: once an over-range reading with that sign is seen in a min-max
     * session, that value slot stays blank until minMaxBtnAction resets it.
     */
    private boolean bOLMin;
    private boolean bOLMax;

    /**
     * Graph overlay; createPlot creates it in onCreate, and it starts invisible.
     */
    private GraphView mPlot = null;
    private boolean bGraphShow = false;

    /**
     * Toggles the graph. Hiding it also resets the plot, so the next show starts empty. In
     * landscape it hides or shows the side buttons; onConfigurationChanged repeats the same
     * visibility rules, so change both together.
     */
    private void graphBtnAction() {
        bGraphShow = !bGraphShow;
        mPlot.show(this, bGraphShow);

        if (bGraphShow) {
            ((Button)viewObjs.get(ObjectID.GRAPH_BTN)).setTextColor(Color.RED);
        } else {
            ((Button)viewObjs.get(ObjectID.GRAPH_BTN)).setTextColor(Color.WHITE);
            mPlot.reset();
        }

        if (layoutManager.getOrientation() == Orientation.LANDSCAPE) {
            if (bGraphShow == true) {
                viewObjs.get(ObjectID.MINMAX_BTN).setVisibility(View.INVISIBLE);
                viewObjs.get(ObjectID.RANGE_BTN).setVisibility(View.INVISIBLE);
                viewObjs.get(ObjectID.FASTCAP_BTN).setVisibility(View.INVISIBLE);
                viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
            } else {
                viewObjs.get(ObjectID.MINMAX_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.RANGE_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.FASTCAP_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles recording. The record button, a failed or disconnected logging tick, an inrush
     * reading and the preference menu item all call it.
     */
    private void recordBtnAction() {
        bLogging = !bLogging;
        if (bLogging == true) {

            // File writing is opened before the first tick is queued, so the first sample has
            // somewhere to go.
            sampleData.startWriteToFile();

            ((Button)viewObjs.get(ObjectID.RECORD_BTN)).setTextColor(Color.RED);

            // a chain still waiting from the last recording ends here, so only one runs
            loggingTimerHandler.removeMessages(0);
            // The first tick runs without delay, so a sample is taken as soon as recording starts,
            // or the tick waits for a valid value.
            loggingTimerHandler.sendEmptyMessage(0);
            // start Log Timer
        } else {

            // Stopping does not remove the queued tick; that tick fires once more and goes to the
            // handler's else branch, which ends the chain.
            sampleData.endWriteToFile();

            ((Button)viewObjs.get(ObjectID.RECORD_BTN)).setTextColor(Color.WHITE);
            // end Log Timer
        }
    }

    /**
     * Built once in initReconnectDialog and reused; the watchdog calls show() on it.
     */
    private AlertDialog.Builder reconnectDialog;

    /**
     * The dialog cannot be cancelled. Yes reconnects through the DataProvider; the negative button
     * only dismisses it.
     */
    private void initReconnectDialog() {
        reconnectDialog = new AlertDialog.Builder(this);
        reconnectDialog.setCancelable(false).setTitle("Disconnected").setMessage("Do you want to reconnect?").setInverseBackgroundForced(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dataProvider.connect();
                Toast.makeText(getApplicationContext(), "Connecting ...", Toast.LENGTH_LONG).show();
                // Clears the stale check flag, so once the start flag is set again the watchdog
                // does not prompt at its very next tick.
                protocol.bCheckedConnect = false;
                dialog.dismiss();
            }
        }).setNegativeButton("", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Forces the font scale to 1 so the user's font-size setting does not change the pixel-sized
     * layout. For example, with fontScale 1.3 and density 2.0, scaledDensity becomes 2.0 instead
     * of 2.6.
     */
    public static void adjustFontScale(Context context)
    {
        Configuration configuration = context.getResources().getConfiguration();
        // Only acts when the scale differs, so calling it on every configuration change costs
        // nothing in the usual case.
        if (configuration.fontScale != 1)
        {
            configuration.fontScale = 1;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            context.getResources().updateConfiguration(configuration, metrics);
        }
    }

    /**
     * Order matters here. Views are created before the LayoutManager positions them and before the
     * DataProvider takes the Bluetooth icon. The display tick sent below runs only after onCreate
     * returns, because the handler queues it on the main looper, so sampleData, mPlot and the
     * buffers created later in this method are ready for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The XML layout supplies the FrameLayout and the background image that initViewObject
        // looks up.
        setContentView(R.layout.portrait_view_layout);

        settings = getSharedPreferences(SETTING_FILE_NAME, MODE_PRIVATE);
        bButtonSound = settings.getBoolean(PreferenceViewController.BUTTON_SOUND, true);
        bButtonVibration = settings.getBoolean(PreferenceViewController.BUTTON_VIBRATION, true);
        // Defaults: 100 ms refresh, 100 records per file, 1 second sampling, sound and vibration
        // on, continuous logging off.
        refreshRate = settings.getInt(PreferenceViewController.REFRESH_RATE, 100);
        maxNumberOfRecInFile = settings.getInt(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, 100);
        samplingInterval = settings.getInt(PreferenceViewController.SAMPLING_INTERVAL, 1);
        bContinuousLogging = settings.getBoolean(PreferenceViewController.CONTINUOUS_LOGGING, false);

        // Runs before any view is created so that text sizes are measured at scale 1.
        adjustFontScale(this);

        initViewObject();

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        layoutManager = new LayoutManager(size.x, size.y);
        protocol = new Protocol();
        dataProvider = new DataProvider(protocol, (ImageView)viewObjs.get(ObjectID.BLUETOOTH_IMG), this);

        // Both branches make the logs button visible; they differ only in the orientation passed
        // to objPosition.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            objPosition(Orientation.PORTRAIT);
            viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
        }
        else
        {
            objPosition(Orientation.LANDSCAPE);
            viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
        }

        ((TextView)viewObjs.get(ObjectID.RECORD_TEXT)).setTextColor(getResources().getColor(R.color.loggingText));

        displayTimerHandler.sendEmptyMessage(0);

        minMaxAvgString = new StringBuffer(30);
        loggingString = new StringBuffer(30);

        setButtonEffect();

        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        sampleData = new Samples(this, maxNumberOfRecInFile, samplingInterval, bContinuousLogging);

        // Height comes from the LayoutManager for the orientation that objPosition just set.
        mPlot = createPlot(layoutManager.getGraphHeight());

        initReconnectDialog();

        connectTimerHandler.sendEmptyMessage(0);

        // The result arrives in onRequestPermissionsResult, which makes the first connection
        // attempt.
        requestPermissions(requiredPermissions(), PERMISSION_REQUEST_FINE_LOCATION);

    }

    /**
     * Above API 30 (R) it asks for the Bluetooth scan, advertise and connect permissions; on older
     * versions it asks for fine location and external storage. Both sets include network state.
     */
    private String[] requiredPermissions(){
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            String[] permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_NETWORK_STATE
            };
            return permissions;
        }else{
            String[] permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            return permissions;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode==PERMISSION_REQUEST_FINE_LOCATION) {
            // Only the first result is checked: BLUETOOTH_SCAN above API 30 (R), fine location
            // below. If it is denied, no automatic connect happens and the Connect menu item is
            // the only way to connect.
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                // Connects 1000 ms later on the main looper instead of inside the callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dataProvider.connect();
                    }
                }, 1000);
            }
        }
    }
    /**
     * Adds the graph over the existing content with addContentView, at full width with the given
     * height. It starts invisible and in front of the other views until graphBtnAction shows it.
     */
    private GraphView createPlot(int height) {
        GraphView plot = new GraphView(this, "");

        addContentView(plot, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // The params given to addContentView are the ones returned here, so the height changes
        // after the view is attached; onConfigurationChanged later changes it the same way.
        plot.getLayoutParams().height = height;

        plot.getBackgroundPaint().setColor(Color.WHITE);
        plot.getBorderPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);

        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
        plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
        plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.BLACK);
        plot.getGraphWidget().setMargins(getResources().getDimensionPixelSize(R.dimen.graph_margin_left), getResources().getDimensionPixelSize(R.dimen.graph_margin_top),
                                            getResources().getDimensionPixelSize(R.dimen.graph_margin_right), getResources().getDimensionPixelSize(R.dimen.graph_margin_bottom));

        plot.getGraphWidget().getRangeLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));

        // Styling is applied before initPlot.
        plot.initPlot();
        plot.setVisibility(View.INVISIBLE);
        plot.bringToFront();
        return plot;
    }

    /**
     * Disconnects and stops the display and watchdog loops.
     */
    @Override
    protected void onDestroy()
    {
        dataProvider.disConnect();
        displayTimerHandler.removeMessages(0);
        connectTimerHandler.removeMessages(0);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PREFERENCE_ACTIVITY:
                // The preference screen returns all six settings as extras under the same keys it
                // received; absent extras fall back to false, 100, 100 and 1. Nothing is written
                // to shared preferences here.
                bButtonSound = data.getBooleanExtra(PreferenceViewController.BUTTON_SOUND, false);
                bButtonVibration = data.getBooleanExtra(PreferenceViewController.BUTTON_VIBRATION, false);
                bContinuousLogging = data.getBooleanExtra(PreferenceViewController.CONTINUOUS_LOGGING, false);
                refreshRate = data.getIntExtra(PreferenceViewController.REFRESH_RATE, 100);
                maxNumberOfRecInFile = data.getIntExtra(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, 100);
                samplingInterval = data.getIntExtra(PreferenceViewController.SAMPLING_INTERVAL, 1);
                // New recording settings go to Samples; recording was stopped before the
                // preference screen opened.
                if (sampleData != null) sampleData.setRecordingEnv(samplingInterval,  maxNumberOfRecInFile, bContinuousLogging);
                setButtonEffect();
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // The new provider shares the existing Protocol and Bluetooth icon, so
                    // displayData keeps reading the same object.
                    dataProvider = new DataProvider(protocol, (ImageView)viewObjs.get(ObjectID.BLUETOOTH_IMG), this);
                    dataProvider.connect();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the sound setting to all eight buttons; text views and the image are left alone.
     */
    private void setButtonEffect()
    {
        viewObjs.get(ObjectID.RECORD_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.FASTCAP_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.HOLD_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.MINMAX_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.RANGE_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.MENU_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.GRAPH_BTN).setSoundEffectsEnabled(bButtonSound);
        viewObjs.get(ObjectID.LOGS_BTN).setSoundEffectsEnabled(bButtonSound);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // The new configuration can carry the user's font scale again, so it is forced back to 1
        // before views are repositioned.
        adjustFontScale(this);

        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait all five side buttons are shown, whether or not the graph is open.
                objPosition(Orientation.PORTRAIT);

                viewObjs.get(ObjectID.MINMAX_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.RANGE_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.FASTCAP_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
                viewObjs.get(ObjectID.MENU_BTN).setVisibility(View.VISIBLE);

                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                objPosition(Orientation.LANDSCAPE);

                // Same rules as graphBtnAction's landscape branch.
                if (bGraphShow == true) {
                    viewObjs.get(ObjectID.MINMAX_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(ObjectID.RANGE_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(ObjectID.FASTCAP_BTN).setVisibility(View.INVISIBLE);
                    viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
                } else {
                    viewObjs.get(ObjectID.MINMAX_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(ObjectID.RANGE_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(ObjectID.FASTCAP_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(ObjectID.LOGS_BTN).setVisibility(View.VISIBLE);
                    viewObjs.get(ObjectID.MENU_BTN).setVisibility(View.INVISIBLE);
                }

                break;
        }
        // objPosition has just changed the LayoutManager's orientation, so the graph takes the
        // height for the new orientation.
        mPlot.getLayoutParams().height = layoutManager.getGraphHeight();
    }

    /**
     * Creates every widget and adds it to the frame layout. Buttons get their ObjectID ordinal as
     * view id for the click listener.
     */
    private void initViewObject()
    {
        mainLayout = findViewById(R.id.FrameLayout);

        viewObjs.put(ObjectID.RECORD_BTN, createButton("Record", ObjectID.RECORD_BTN.ordinal()));
        viewObjs.put(ObjectID.GRAPH_BTN, createButton("Graph", ObjectID.GRAPH_BTN.ordinal()));
        viewObjs.put(ObjectID.FASTCAP_BTN, createButton("Fast C.", ObjectID.FASTCAP_BTN.ordinal()));
        viewObjs.put(ObjectID.HOLD_BTN, createButton("Hold", ObjectID.HOLD_BTN.ordinal()));
        viewObjs.put(ObjectID.MINMAX_BTN, createButton("MinMax", ObjectID.MINMAX_BTN.ordinal()));
        viewObjs.put(ObjectID.RANGE_BTN, createButton("Range", ObjectID.RANGE_BTN.ordinal()));
        viewObjs.put(ObjectID.MENU_BTN, createButton("Menu", ObjectID.MENU_BTN.ordinal()));
        viewObjs.put(ObjectID.LOGS_BTN, createButton("Logs", ObjectID.LOGS_BTN.ordinal()));
        viewObjs.put(ObjectID.BLUETOOTH_IMG, createImageView(R.drawable.bluetooth));
        // BACKGROUND already exists in the XML layout, so it is only recorded here and is skipped
        // by the addView loop below.
        viewObjs.put(ObjectID.BACKGROUND, findViewById(R.id.background));
        viewObjs.put(ObjectID.RECORD_TEXT, createTextView("", Gravity.CENTER));
        viewObjs.put(ObjectID.MODE_TEXT, createTextView("Mode", Gravity.RIGHT));
        viewObjs.put(ObjectID.NUMBER_TEXT, createTextView("0.012", Gravity.CENTER));
        viewObjs.put(ObjectID.MINMAX_TEXT, createTextView("MinMax", Gravity.LEFT));
        viewObjs.put(ObjectID.RANGE_TEXT, createTextView("Range", Gravity.RIGHT));
        viewObjs.put(ObjectID.AUTORANGE_TEXT, createTextView("AutoRange", Gravity.RIGHT));
        // HashMap iteration order is unspecified, so the stacking order of the added views does
        // not follow the order of the put calls above.
        for (Map.Entry<ObjectID, View> entry : viewObjs.entrySet())
        {
            if (entry.getKey() != ObjectID.BACKGROUND)
            {
                mainLayout.addView(entry.getValue());
            }
        }
    }

    /**
     * Sets the LayoutManager's orientation first, then asks it for each view's position, size and,
     * for text views, text size. The background image is swapped for the orientation.
     */
    private void objPosition(Orientation orientation)
    {
        layoutManager.setOrientation(orientation);

        for (Map.Entry<ObjectID, View> entry : viewObjs.entrySet())
        {
            entry.getValue().setX(layoutManager.getX(entry.getKey()));
            entry.getValue().setY(layoutManager.getY(entry.getKey()));
            entry.getValue().setLayoutParams(layoutManager.getSize(entry.getKey()));

            if (entry.getKey() == ObjectID.BACKGROUND)
            {
                if (orientation == Orientation.LANDSCAPE)
                {
                    ((ImageView)entry.getValue()).setImageResource(R.drawable.landscape_background);
                }
                else
                {
                    ((ImageView)entry.getValue()).setImageResource(R.drawable.portrait_background);
                }
            }
            switch (entry.getKey())
            {
                case RECORD_TEXT:
                case MODE_TEXT:
                case MINMAX_TEXT:
                case RANGE_TEXT:
                case NUMBER_TEXT:
                case AUTORANGE_TEXT:
                    ((TextView)entry.getValue()).setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutManager.getTextSize(entry.getKey()));
                    break;
            }
        }
    }

    /**
     * Every button shares the same look, serif font, zero padding and click listener. The range
     * and fast-cap buttons also get a long-press handler.
     */
    private Button createButton(String name, int id)
    {
        Button button = new Button(this);

        button.setText(name);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.button_text_size));
        button.setTextColor(getResources().getColor(R.color.buttonText));
        button.setBackgroundResource(R.drawable.button_background);

        button.setOnClickListener(buttonListener);
        button.setId(id);
        button.setTypeface(Typeface.SERIF, Typeface.NORMAL);

        button.setPadding(0, 0, 0, 0);

        if (id == ObjectID.RANGE_BTN.ordinal())
        {
            button.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    byte[] longPress = {};

                    if (bButtonVibration == true) {
                        vibrator.vibrate(VIBRATION_TIME);
                    }

                    dataProvider.send(longPress);

                    // Returning true consumes the long press, so the click listener does not also
                    // fire when the finger is lifted.
                    return true;
                }
            });
        }

        if (id == ObjectID.FASTCAP_BTN.ordinal())
        {
            button.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    byte[] longPress = {};

                    if (bButtonVibration == true) {
                        vibrator.vibrate(VIBRATION_TIME);
                    }

                    dataProvider.send(longPress);

                    return true;
                }
            });
        }

        return button;
    }

    private TextView createTextView(String name, int gravity)
    {
        TextView view = new TextView(this);
        view.setText(name);
        view.setGravity(gravity);

        return view;
    }

    /**
     * The icon starts hidden; the DataProvider receives it in its constructor.
     */
    private ImageView createImageView(int id)
    {
        ImageView view = new ImageView(this);
        view.setImageResource(id);
        view.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * Repaints from Protocol. While not on hold it updates the min-max statistics, resets the plot
     * and Samples when mode or range changes, and feeds the graph. It then refreshes the text, the
     * hold and min-max button states and the recording line.
     */
    private void displayData()
    {
        if (protocol.bHold == false)
        {
            // With the reset values (max -10000, min 10000), a first reading of 1.5 becomes both
            // max and min.
            maxValue = (maxValue<protocol.measuredValue)?protocol.measuredValue:maxValue;
            minValue = (minValue<protocol.measuredValue)?minValue:protocol.measuredValue;

            if (protocol.bOL == false) {
                // Sums only when the protocol counter has moved past the last one summed. If it
                // went from 5 to 7 between ticks, one reading is added and nSummedValues rises by
                // 1.
                if (protocol.nMeasuredValues > nMeasuredValues) {
                    sumValue = sumValue + protocol.measuredValue;
                    nMeasuredValues = protocol.nMeasuredValues;
                    nSummedValues++;
                }
            }

            displayMinMaxAvg();

            // A change of either mode or range restarts the graph and tells Samples the new pair.
            if (sampleData.mode.byteValue() != protocol.mode || sampleData.range.byteValue() != protocol.range) {
                sampleData.setMode(protocol.mode, protocol.range);
                mPlot.reset();
            }

            // An inrush reading turns the mode text red and stops both recording and the graph.
            if (protocol.bInrush == true) {
                ((TextView)viewObjs.get(ObjectID.MODE_TEXT)).setTextColor(Color.RED);
                if (bLogging == true) {
                    recordBtnAction();
                }
                if (bGraphShow == true) {
                    graphBtnAction();
                }
            } else {
                ((TextView)viewObjs.get(ObjectID.MODE_TEXT)).setTextColor(Color.BLACK);
                if (bGraphShow == true) {
                    // skip over-range values until the graph has its first point
                    if (!(protocol.bAutorange == true && protocol.bOL == true && mPlot.countData() == 0)) {
                        mPlot.insertData(protocol.measuredValue);
                    }
                }
            }
        }
        ((TextView)viewObjs.get(ObjectID.NUMBER_TEXT)).setText(protocol.valueString.toString());
        ((TextView)viewObjs.get(ObjectID.MODE_TEXT)).setText(protocol.modeString);
        ((TextView)viewObjs.get(ObjectID.RANGE_TEXT)).setText(protocol.rangeString);
        ((TextView)viewObjs.get(ObjectID.AUTORANGE_TEXT)).setText(protocol.autoRangeString);

        // Reacts only when the protocol's min-max flag changes, so the statistics are reset once
        // when the mode is entered, not on every tick.
        if (protocol.bMinMax != bMinMax) {
            bMinMax = protocol.bMinMax;
            minMaxBtnAction();
        }

        if (protocol.bHold == true) {
            ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setTextColor(Color.RED);
        } else {
            ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setTextColor(Color.WHITE);
        }

        // Hold and min-max lock each other out: on hold the min-max button is disabled, and in
        // min-max mode the hold button is disabled.
        if (protocol.bHold == true) {
            ((TextView)viewObjs.get(ObjectID.MINMAX_TEXT)).setText("Hold");
            ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setEnabled(false);
            ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setTextColor(Color.GRAY);
        } else {
            if (bMinMax == true) {
                ((TextView)viewObjs.get(ObjectID.MINMAX_TEXT)).setText(minMaxAvgString);

                ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setEnabled(false);
                ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setTextColor(Color.GRAY);
            } else {
                ((TextView)viewObjs.get(ObjectID.MINMAX_TEXT)).setText("");

                ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setEnabled(true);
                ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setEnabled(true);

                ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setTextColor(Color.WHITE);
                ((Button)viewObjs.get(ObjectID.HOLD_BTN)).setTextColor(Color.WHITE);
            }
        }

        if (bLogging) {
            // Shows the running sample count while recording, for example "12 samples".
            loggingString.replace(0, loggingString.length(), String.format("%d samples", sampleData.count()));
        } else {
            loggingString.replace(0, loggingString.length(), "");
        }
        ((TextView)viewObjs.get(ObjectID.RECORD_TEXT)).setText(loggingString.toString());
        // During inrush this string replaces the recording line set just above.
        if (protocol.bInrush == true) {
            ((TextView)viewObjs.get(ObjectID.RECORD_TEXT)).setText(protocol.inrushMinMaxString);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.submenu, menu);

        return true;
    }

    /**
     * Entering min-max mode clears the sticky over-range flags, the counters and the sums. The
     * protocol counter is zeroed too, so the next reading makes it 1, which is greater than the
     * local 0 and gets summed.
     */
    private void minMaxBtnAction()
    {
        if (bMinMax == true)
        {
            bOLMin = false;
            bOLMax = false;

            protocol.nMeasuredValues = 0;
            nMeasuredValues = 0;
            nSummedValues = 0;

            // For any reading between -10000 and 10000, the first one replaces both start values.
            minValue = 10000;
            maxValue = -10000.0;
            sumValue = 0.0;

            ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setTextColor(Color.RED);
        }
        else
        {
            ((Button)viewObjs.get(ObjectID.MINMAX_BTN)).setTextColor(Color.WHITE);
        }
    }

    /**
     * Builds the Min/Avg/Max text. Width is 4 for precision 0 or 3 and 5 otherwise, giving a
     * format such as "%04.3f" (1.5 becomes "1.500") or "%05.1f" (1.5 becomes "001.5").
     */
    private void displayMinMaxAvg() {
        String strPrecision = "";

        int nDigit = Protocol.getPrecision(protocol.range, protocol.mode);

        if (nDigit == 0 || nDigit == 3) {
            nDigit = 4;
        } else {
            nDigit = 5;
        }

        // "%%" yields a literal percent sign, so precision 3 produces the format string "%04.3f".
        strPrecision = String.format("%%0%d.%df", nDigit, Protocol.getPrecision(protocol.range, protocol.mode));

        // A negative over-range marks the minimum and a positive one marks the maximum; neither
        // flag is cleared here.
        if (protocol.bOL == true && protocol.bMinus == true) {
            bOLMin = true;
        } else  if (protocol.bOL == true) {
            bOLMax = true;
        }

        // Landscape puts all three values on one line separated by two spaces; portrait puts each
        // on its own line.
        if (layoutManager.getOrientation() == Orientation.LANDSCAPE) {
            minMaxAvgString.replace(0, minMaxAvgString.length(), "Min:");
            if (bOLMin == true) {
                // An over-range minimum leaves the value slot after "Min:" empty.
                minMaxAvgString.append("");
            } else {
                minMaxAvgString.append(String.format(strPrecision, minValue));
            }
            minMaxAvgString.append("  Avg:");
            // Average is sum over summed count; for example a sum of 4.5 over 3 readings gives
            // 1.5.
            minMaxAvgString.append(String.format(strPrecision, sumValue / nSummedValues));
            minMaxAvgString.append("  Max:");
            if (bOLMax == true) {
                minMaxAvgString.append("");
            } else {
                minMaxAvgString.append(String.format(strPrecision, maxValue));
            }
        } else {
            minMaxAvgString.replace(0, minMaxAvgString.length(), "Min:");
            if (bOLMin == true) {
                minMaxAvgString.append("");
            } else {
                minMaxAvgString.append(String.format(strPrecision, minValue));
            }
            minMaxAvgString.append("\nAvg:");
            minMaxAvgString.append(String.format(strPrecision, sumValue / nSummedValues));
            minMaxAvgString.append("\nMax:");
            if (bOLMax == true) {
                minMaxAvgString.append("");
            } else {
                minMaxAvgString.append(String.format(strPrecision, maxValue));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The title shows the connection state and the item stays enabled in both cases; selecting
        // it connects only when not connected.
        if (dataProvider.isConnected())
        {
            menu.findItem(R.id.menu_connect).setTitle("Connected");
            menu.findItem(R.id.menu_connect).setEnabled(true);
        }
        else
        {
            menu.findItem(R.id.menu_connect).setTitle("Connect");
            menu.findItem(R.id.menu_connect).setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Vibrates for every item, including ones passed to the superclass.
        if (bButtonVibration == true) {
            vibrator.vibrate(VIBRATION_TIME);
        }

        switch (item.getItemId())
        {
            case R.id.menu_connect:
                if (dataProvider.isConnected() == false) {
                    dataProvider.connect();
                }
                break;
            case R.id.menu_information:
                Intent intentInformation = new Intent(this, HelpViewController.class);
                startActivity(intentInformation);
                break;
            case R.id.menu_preference:
                // Recording is stopped before the preference screen opens; the returned values
                // reach Samples through setRecordingEnv in onActivityResult.
                if (bLogging == true) {
                    recordBtnAction();
                }
                Intent intentPreference = new Intent(this, PreferenceViewController.class);
                // Current values go out under the same keys that onActivityResult reads back.
                intentPreference.putExtra(PreferenceViewController.BUTTON_SOUND, bButtonSound);
                intentPreference.putExtra(PreferenceViewController.BUTTON_VIBRATION, bButtonVibration);
                intentPreference.putExtra(PreferenceViewController.CONTINUOUS_LOGGING, bContinuousLogging);
                intentPreference.putExtra(PreferenceViewController.REFRESH_RATE, refreshRate);
                intentPreference.putExtra(PreferenceViewController.MAX_NUM_OF_REC_IN_FILE, maxNumberOfRecInFile);
                intentPreference.putExtra(PreferenceViewController.SAMPLING_INTERVAL, samplingInterval);
                startActivityForResult(intentPreference, PREFERENCE_ACTIVITY);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void openOptionsMenu()
    {
        Configuration config = getResources( ).getConfiguration( );
        // temporarily report a large screen so the options menu is shown on xlarge devices
        if( ( config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) > Configuration.SCREENLAYOUT_SIZE_LARGE )
        {
            // The shared Configuration object is changed only for the call and then restored, so
            // later resource lookups see the real screen layout.
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu( );
            config.screenLayout = originalScreenLayout;
        }
        else
        {
            super.openOptionsMenu( );
        }
    }
}
