/*
 * Help screen activity: it calls MainViewController.adjustFontScale, inflates the help layout and
 * fills the version field with the versionName read from the app's own package info.
 */
package finest.finestdevice;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class HelpViewController extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainViewController.adjustFontScale(this);
        setContentView(R.layout.help_view_layout);
        final TextView version = findViewById(R.id.version);
        PackageInfo pinfo = null;
        try {
            // Flag 0 asks only for basic package info, which already includes versionName.
            pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(ContentValues.TAG, e.getMessage());
        }
        version.setText(pinfo.versionName);
    }
}
