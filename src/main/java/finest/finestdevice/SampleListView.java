/*
 * Lists the samples in SampleViewController.sampleData, so that static field must be loaded before
 * this tab activity is created.
 */
package finest.finestdevice;

import android.app.ListActivity;
import android.os.Bundle;

public class SampleListView extends ListActivity
{
	SampleListAdapter sampleListAdapter = null;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MainViewController.adjustFontScale(this);
		
		sampleListAdapter = new SampleListAdapter(this, R.layout.sample_list_item, SampleViewController.sampleData);
		
		getListView().setAdapter(sampleListAdapter);
	}
}
