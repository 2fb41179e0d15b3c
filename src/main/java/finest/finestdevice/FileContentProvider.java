/*
 * Manages shareable files in a graph_and_csv folder under the app's private files directory: it
 * empties the folder, creates empty files in it and turns those files into FileProvider content
 * URIs.
 */
package finest.finestdevice;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

class FileContentProvider {
    private static final String AUTHORITY = "finest.finestdevice.fileprovider";
    private static final String DIRECTORY = "graph_and_csv";

    void clearDirectory(Activity activity) {
        final File contentDirectory = new File(activity.getFilesDir(), DIRECTORY);
        // Creating the folder here keeps listFiles from returning null; createFile does not create
        // the folder, so it relies on this call having made it.
        contentDirectory.mkdir();
        final File[] files = contentDirectory.listFiles();
        for(File file : files) {
            file.delete();
        }
    }
    File createFile(Activity activity, String name) {
        final File contentDirectory = new File(activity.getFilesDir(), DIRECTORY);
        final File contentFile = new File(contentDirectory, name);
        try {
            contentFile.createNewFile();
        } catch (Exception e) {
        }
        return contentFile;
    }
    Uri getUri(Activity activity, File file) {
        return FileProvider.getUriForFile(activity, AUTHORITY, file);
    }
}
