package finest.finestdevice;

/**
 * One row of LogListView: the recording's start time, its "mode, range" text and its file.
 */
class LogListItemData {
  String title;
  String subTitle;
  String fileName;

  LogListItemData(String title, String subTitle, String fileName) {
    this.title = title;
    this.subTitle = subTitle;
    this.fileName = fileName;
  }
}
