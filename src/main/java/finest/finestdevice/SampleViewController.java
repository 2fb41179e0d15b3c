package finest.finestdevice;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

public class SampleViewController extends TabActivity
{
	static final String K_FILENAME_EXTRA = "File Name";
	private TabHost tabHost;
	/**
	 * Static so the tab activities can reach the session loaded here. Each onCreate replaces it.
	 */
	public static Samples sampleData;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// adjust the font scale
		MainViewController.adjustFontScale(this);

		// set up our view
		setContentView(R.layout.sample_tab_view);

		Intent thisIntent = getIntent();

		// read Sample Structure for the current session from disk
		String nameString = thisIntent.getStringExtra(K_FILENAME_EXTRA);
		// Loaded before any tab is added, because the tab activities read sampleData when they are
		// created.
		sampleData = Samples.readFromDiskWithFileName(this, nameString);
		// a file that cannot be read has no session for the tabs to show
		if (sampleData == null) {
			finish();
			return;
		}

		// configure our tab view
		tabHost = findViewById(android.R.id.tabhost);

		Intent intent;
		// this tab will show a summary of the current session
		intent = new Intent(this, SummaryView.class);
		// Tab tags are used as they stand; the indicator is the visible label.
		tabHost.addTab(tabHost.newTabSpec("sumaryTab").setIndicator("Summary").setContent(intent));

		// this tab will show a list of samples for the current session
		intent = new Intent(this, SampleListView.class);
		tabHost.addTab(tabHost.newTabSpec("sampleTab").setIndicator("Sample").setContent(intent));

		// this tab will allow the user to export session data
		intent = new Intent(this, ExportView.class);
		tabHost.addTab(tabHost.newTabSpec("exportTab").setIndicator("Export").setContent(intent));
	}
}
