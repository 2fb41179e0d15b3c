/*
 * Feeds the sample list of a Samples object to a list view, one row per sample. Each row's date
 * and value text come from the Samples formatting methods, and recycled rows are reused.
 */
package finest.finestdevice;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class SampleListAdapter extends BaseAdapter
{
	Samples sampleData;
	int layout;
	LayoutInflater inflater;
	
	public SampleListAdapter(Context context, int layout, Samples data)
	{
		sampleData = data;
		this.layout = layout;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount()
	{
		return sampleData.getSampleList().size();
	}
	
	public String getItem(int index)
	{
		return sampleData.getSampleList().get(index).toString();
	}
	
	public long getItemId(int index)
	{
		// The position doubles as the row id.
		return index;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when no recycled view is passed in; attach is false because the
		// list view adds the row itself.
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		
		TextView dateView = convertView.findViewById(R.id.SampleDate);
		dateView.setText(sampleData.sampleDateStringAtIndex(position));
		
		TextView valueView = convertView.findViewById(R.id.SampleValue);
		valueView.setText(sampleData.sampleValueStringAtIndex(position));
		valueView.setTextColor(Color.BLUE);
		
		return convertView;
	}
}
