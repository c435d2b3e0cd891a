/*
 * Shows the preferences declared in R.xml.setting in a PreferenceFragmentCompat that covers the
 * activity's whole content area.
 */
package jp.ne.solsario.carpsp.rcccarpsp.setting;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import jp.ne.solsario.carpsp.rcccarpsp.BaseActivity;
import jp.ne.solsario.carpsp.rcccarpsp.R;

/**
 * Settings screen. Its entries (R.xml.setting) open the notification settings and the tab
 * settings.
 */
public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // android.R.id.content is the activity's root content view, so the fragment fills the
        // screen without a layout file of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingFragment()).commit();
    }

    public static class SettingFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.setting);
        }
    }
}
