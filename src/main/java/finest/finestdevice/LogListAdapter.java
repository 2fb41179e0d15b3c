/*
 * Shows each saved log file as a row with a title, a subtitle and a delete button, and tapping a
 * row opens that file in SampleViewController. Rows read the shared LogListView.bViewMode each
 * time getView runs, so a notifyDataSetChanged from LogListView redraws them with the delete
 * button hidden or shown. Deleting a row removes its entry from the list it shares with
 * LogListView, deletes the file from app storage, then refreshes the list.
 */
package finest.finestdevice;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapts the list of saved log files to rows. It shares the view/edit mode with LogListView
 * through that class's static field, and the mode button through the LogListView it shows in.
 */
class LogListAdapter extends BaseAdapter {
  ArrayList<LogListItemData> logList;
  LayoutInflater inflater;
  int layout;
  Context mainContext;


  public LogListAdapter(Context context, int layout, ArrayList<LogListItemData> list) {
    super();
    logList = list;
    this.layout = layout;
    // getCount casts mainContext to LogListView to reach its mode button, so the context given
    // here has to be that activity.
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mainContext = context;
  }

  @Override
  public int getCount() {
    // Once the last file is gone while in edit mode, this falls back to view mode and sets the
    // button to offer Edit again, since nothing is left to delete.
    if (logList.size() == 0 && LogListView.bViewMode == false) {
      LogListView.bViewMode = true;
      ((LogListView) mainContext).viewEditButton.setText(LogListView.K_EDIT);
    }
    return logList.size();
  }

  @Override
  public String getItem(int position) {

    return logList.get(position).fileName;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int pos, View convertView, ViewGroup parent) {
    final String fileName = logList.get(pos).fileName;
    // A recycled row keeps whatever it showed before, so every field, the button's visibility and
    // the row listener are set again on each call.
    if (convertView == null) {
      convertView = inflater.inflate(layout, parent, false);
    }
    TextView title = convertView.findViewById(R.id.LogItemTitle);
    title.setText(logList.get(pos).title);
    TextView subTitle = convertView.findViewById(R.id.LogItemSubTitle);
    subTitle.setText(logList.get(pos).subTitle);
    Button deleteBtn = convertView.findViewById(R.id.LogItemDeleteBtn);

    if (LogListView.bViewMode) {
      deleteBtn.setVisibility(View.INVISIBLE);
    } else {
      deleteBtn.setVisibility(View.VISIBLE);

      deleteBtn.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The position and file name are the ones captured when this row was last bound.
          logList.remove(pos);
          v.getContext().deleteFile(fileName);
          notifyDataSetChanged();
        }
      });
    }

    convertView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent(v.getContext(), SampleViewController.class);
        intent.putExtra(SampleViewController.K_FILENAME_EXTRA, fileName);
        v.getContext().startActivity(intent);
      }
    });
    return convertView;
  }
}
