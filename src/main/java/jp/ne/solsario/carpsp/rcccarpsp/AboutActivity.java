/*
 * Fills the about screen with the app name from string resources and the versionName that the
 * package manager reports for the app's own package.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and the installed version.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView name = findViewById(R.id.txtV_name);
        name.setText(getString(R.string.app_name));

        TextView version = findViewById(R.id.txtV_version);
        try {
            // The app looks up its own package here, and if that lookup fails the
            // NameNotFoundException is rethrown unchecked out of onCreate.
            version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
