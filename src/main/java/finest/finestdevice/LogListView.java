/*
 * Builds the log list screen from the sample files on disk and switches between view mode, where
 * rows only open files, and edit mode, where rows also show delete buttons. The mode is kept in
 * the static bViewMode so LogListAdapter can read it, and each mode change is followed by
 * notifyDataSetChanged so the rows redraw. Both resuming and going back reset to view mode.
 */
package finest.finestdevice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class LogListView extends Activity {
  /**
   * Button labels name the mode that a press switches to: Edit is shown while in view mode, and
   * View is shown while editing.
   */
  static final String K_EDIT = "Edit";
  static final String K_VIEW = "View";

  ArrayList<LogListItemData> logItemDataList;
  LogListAdapter logListAdapter = null;
  Button viewEditButton;
  static boolean bViewMode = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MainViewController.adjustFontScale(this);
    setContentView(R.layout.log_list);

    logItemDataList = new ArrayList<LogListItemData>();
    // Each row's title is the record time and its subtitle is "mode, range", both parsed from the
    // file name. The file name itself is kept so the row can open and delete the file.
    ArrayList<String> fileList = Samples.getSampleFileList(this);

    for (String fileName: fileList) {
      logItemDataList.add(new LogListItemData(Samples.getRecordTimeFromFileName(fileName),
                                              Samples.getModeFromFileName(fileName) + ", " + Samples.getRangeFromFileName(fileName),
                                              fileName));
    }
    logListAdapter = new LogListAdapter(this, R.layout.log_list_item, logItemDataList);
    ListView logsListView = findViewById(R.id.logsList);
    logsListView.setAdapter(logListAdapter);
    viewEditButton = findViewById(R.id.LogEditBtn);
    if (bViewMode) {
      viewEditButton.setText(K_EDIT);
    } else {
      viewEditButton.setText(K_VIEW);
    }
    viewEditButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        bViewMode = !bViewMode;
        if (bViewMode) {
          ((Button)v).setText(K_EDIT);
        } else {
          ((Button)v).setText(K_VIEW);
        }
        logListAdapter.notifyDataSetChanged();
      }
    });
  }

  @Override
  public void onBackPressed() {
    bViewMode = true;
    super.onBackPressed();
  }


  @Override
  public void onResume() {
    super.onResume();
    bViewMode = true;
    viewEditButton.setText(K_EDIT);
    logListAdapter.notifyDataSetChanged();
  }
}
