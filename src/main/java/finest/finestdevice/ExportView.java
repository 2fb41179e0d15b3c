/*
 * Lets the user choose which of three export files to share (CSV values, PNG graph, JPG graph) and
 * shares them through the system chooser. onCreate reads the choices from the shared settings
 * file, shows them on three switches and builds a hidden GraphView over every sample in
 * SampleViewController.sampleData. The switch listener updates the flags, and the send button
 * saves them and calls sendMail. sendMail writes each chosen file, collects content URIs and picks
 * one MIME type that covers them all.
 */
package finest.finestdevice;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;

import java.io.File;
import java.util.ArrayList;

public class ExportView extends Activity {
    /**
     * Each of these three keys is both a switch's tag and its preference name.
     */
    static final String CSV_VALUES = "csv values";
    static final String PNG_GRAPH = "png graph";
    static final String JPG_GRAPH = "jpg graph";
    static final String CSV_FILE_NAME = "data.csv";
    static final String PNG_FILE_NAME = "graph.png";
    static final String JPG_FILE_NAME = "graph.jpg";

    private Switch csvSwitch;
    private Switch pngSwitch;
    private Switch jpgSwitch;

    /**
     * Current choices; they are saved to settings only when Send is pressed, so toggles made
     * before leaving without sending are lost.
     */
    private boolean bCSV;
    private boolean bPNG;
    private boolean bJPG;

    private GraphView graph;
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainViewController.adjustFontScale(this);

        setContentView(R.layout.export_view);

        settings = getSharedPreferences(MainViewController.SETTING_FILE_NAME, MODE_PRIVATE);
        bCSV = settings.getBoolean(CSV_VALUES, false);
        bPNG = settings.getBoolean(PNG_GRAPH, false);
        bJPG = settings.getBoolean(JPG_GRAPH, false);

        csvSwitch = findViewById(R.id.csv_format_switch);
        csvSwitch.setChecked(bCSV);
        csvSwitch.setTag(CSV_VALUES);
        csvSwitch.setOnCheckedChangeListener(switchChangeListener);

        pngSwitch = findViewById(R.id.png_format_switch);
        pngSwitch.setChecked(bPNG);
        pngSwitch.setTag(PNG_GRAPH);
        pngSwitch.setOnCheckedChangeListener(switchChangeListener);

        jpgSwitch = findViewById(R.id.jpg_format_switch);
        jpgSwitch.setChecked(bJPG);
        jpgSwitch.setTag(JPG_GRAPH);
        jpgSwitch.setOnCheckedChangeListener(switchChangeListener);

        Button sendBtn = findViewById(R.id.send_mail_btn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(CSV_VALUES, bCSV);
                editor.putBoolean(PNG_GRAPH, bPNG);
                editor.putBoolean(JPG_GRAPH, bJPG);
                // commit writes synchronously, so the choices are stored before sendMail starts
                // building files.
                editor.commit();
                sendMail();
            }
        });

        // The graph holds every sample at full width and is never shown; it exists so PNG and JPG
        // files can be drawn from it.
        Samples data = SampleViewController.sampleData;
        int height = getResources().getDimensionPixelSize(R.dimen.export_graph_height);

        graph = createPlot(height);
        graph.loadAllDataWithFullWidth(data.sampleList);
    }

    CompoundButton.OnCheckedChangeListener switchChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tags were set from these same constants, so the reference comparison matches; a
            // switch with any other tag changes nothing.
            if (buttonView.getTag() == CSV_VALUES) {
                bCSV = isChecked;
            } else if (buttonView.getTag() == PNG_GRAPH) {
                bPNG = isChecked;
            } else if (buttonView.getTag() == JPG_GRAPH) {
                bJPG = isChecked;
            }
        }
    };

    private void sendMail() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uriList = new ArrayList<>();
        String mimeType = "";

        FileContentProvider fileProvider = new FileContentProvider();
        // Clearing happens before any file is created, so it cannot remove files belonging to this
        // share.
        fileProvider.clearDirectory(this);

        // Files are added in the fixed order CSV, PNG, JPG, and each is written to disk before its
        // URI is taken.
        if (bCSV) {
            File dataFile = fileProvider.createFile(this, CSV_FILE_NAME);

            Samples data = SampleViewController.sampleData;
            data.saveCSVValue(this, dataFile);

            Uri dataUri = fileProvider.getUri(this, dataFile);
            uriList.add(dataUri);

            mimeType = "text/csv";
        }

        if (bPNG) {
            File graphFile = fileProvider.createFile(this, PNG_FILE_NAME);

            graph.saveGraphIntoFile(graphFile, GraphView.K_PNG_FORMAT);

            Uri graphUri = fileProvider.getUri(this, graphFile);
            uriList.add(graphUri);

            // Several files share the widest type that covers them: CSV plus PNG gives "*/*".
            // With nothing selected the type is "" and the list is empty.
            mimeType = mimeType.isEmpty() ? "image/png" : "*/*";
        }

        if (bJPG) {
            File jpgFile = fileProvider.createFile(this, JPG_FILE_NAME);

            graph.saveGraphIntoFile(jpgFile, GraphView.K_JPG_FORMAT);
            Uri jpgUri = fileProvider.getUri(this, jpgFile);
            uriList.add(jpgUri);

            mimeType = mimeType.isEmpty() ? "image/jpeg" : mimeType.equals("image/png") ? "image/*" : "*/*";
        }

        // ACTION_SEND_MULTIPLE carries the files as an EXTRA_STREAM URI list under this one type.
        shareIntent.setType(mimeType);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.export_files)));
    }

    /**
     * The graph is attached before its height is set, since getLayoutParams returns the params
     * given to addContentView. Margins and range label sizes come from dimension resources, and
     * the graph is then initialised, hidden and raised above the export_view layout.
     */
    private GraphView createPlot(int height) {
        GraphView graph = new GraphView(this, "");
        addContentView(graph, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        graph.getLayoutParams().height = height;

        // white background with black grid lines and labels
        graph.getBackgroundPaint().setColor(Color.WHITE);
        graph.getBorderPaint().setColor(Color.WHITE);

        graph.getGraphWidget().getBackgroundPaint().setColor(Color.WHITE);
        graph.getGraphWidget().getGridBackgroundPaint().setColor(Color.WHITE);
        graph.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeLabelPaint().setColor(Color.BLACK);
        graph.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.BLACK);

        graph.getGraphWidget().setMargins(getResources().getDimensionPixelSize(R.dimen.graph_margin_left), getResources().getDimensionPixelSize(R.dimen.graph_margin_top),
                getResources().getDimensionPixelSize(R.dimen.graph_margin_right), getResources().getDimensionPixelSize(R.dimen.graph_margin_bottom));
        graph.getGraphWidget().getRangeLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));
        graph.getGraphWidget().getRangeOriginLabelPaint().setTextSize(getResources().getDimensionPixelSize(R.dimen.range_tick_label_font_size));

        graph.initPlot();
        // Hidden because the graph is used only to draw the image files and is not meant to be
        // seen on screen.
        graph.setVisibility(View.INVISIBLE);
        graph.bringToFront();

        return graph;
    }
}
