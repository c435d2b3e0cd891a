/*
 * Settings screen for notification topics, hosting a preference fragment built from the notify
 * XML. When the fragment's activity is created, each topic switch is set from the stored
 * preference or the FcmConstants default. While resumed, the fragment listens for preference
 * changes and keeps the switches keyed by key_fcm_topics03 and key_fcm_topics04 mutually
 * exclusive. When the activity is destroyed, it starts RegistrationIntentService so that the
 * stored switch values are applied to the FCM subscriptions.
 */
package jp.ne.solsario.carpsp.rcccarpsp.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import jp.ne.solsario.carpsp.rcccarpsp.BaseActivity;
import jp.ne.solsario.carpsp.rcccarpsp.R;
import jp.ne.solsario.carpsp.rcccarpsp.fcm.FcmConstants;
import jp.ne.solsario.carpsp.rcccarpsp.fcm.RegistrationIntentService;

public class SettingNotifyActivity extends BaseActivity {
    private SimplePrefFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new SimplePrefFragment();
        // Placing the fragment in the content root means the activity needs no layout of its own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        try {
            // No non_paying extra is set, so the service takes the saved-preferences path. On
            // Android 8.0 and later, startService throws IllegalStateException when the app may
            // not start background services; the subscription update is then skipped.
            startService(new Intent(this, RegistrationIntentService.class));
        } catch (IllegalStateException ignoreDidntStart) {
            // ignore
        }
        super.onDestroy();
    }

    public static class SimplePrefFragment
            extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener{
        private final String TAG = "SimplePrefFragment";
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.notify);
        }

        /**
         * This runs after onCreatePreferences, so the screen is already built.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
            Boolean value;
            PreferenceScreen ps = getPreferenceScreen();
            for ( int i = 0; i < FcmConstants.TOPICS.length; i++ ) {
                String topic = FcmConstants.TOPICS[ i ] ;
                Boolean def = FcmConstants.DEFAULT[ i ];
                // When nothing is stored, the DEFAULT value is used, so topic04 shows off and the
                // others on. Only switches whose key equals a TOPICS entry are touched.
                value = sharedPreferences.getBoolean(topic, def);
                setupDefault(ps, value, topic);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            PreferenceScreen ps = getPreferenceScreen();
            SharedPreferences sp = ps.getSharedPreferences();
            // The listener is registered in onResume and removed in onPause, so changes are
            // handled only while the fragment is in the foreground.
            sp.registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            PreferenceScreen ps = getPreferenceScreen();
            SharedPreferences sp = ps.getSharedPreferences();
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }


        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            PreferenceScreen ps = getPreferenceScreen();

            String win23 = getResources().getText(R.string.key_fcm_topics03).toString();
            String win23only = getResources().getText(R.string.key_fcm_topics04).toString();
            Boolean isWin23Only;

            // 一方が ON になったらもう一方を OFF にする(排他処理)
            if ( key.equals(win23) ) {
                isWin23Only = prefs.getBoolean(win23,true);
                if ( isWin23Only ) {
                    uncheckSwitch(ps, isWin23Only, win23only);
                }
            }
            if ( key.equals(win23only) ) {
                isWin23Only = prefs.getBoolean(win23only,false);
                if ( isWin23Only ) {
                    uncheckSwitch(ps, isWin23Only, win23);
                }
            }
        }

        private void applyWinOnly() {
            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            PreferenceScreen ps = getPreferenceScreen();
            String win23 = getResources().getText(R.string.key_fcm_topics03).toString();
            String win23only = getResources().getText(R.string.key_fcm_topics04).toString();
            Boolean isWin23Only;

            isWin23Only = prefs.getBoolean(win23, true);
            uncheckSwitch(ps, isWin23Only, win23only);
        }

        /**
         * Depth-first walk that sets every SwitchPreference whose key equals excludeKey to off. It
         * descends only into PreferenceCategory children, so other group types such as nested
         * screens are not searched. Because setChecked persists the value, the change listener
         * fires when it is registered.
         */
        private void uncheckSwitch(PreferenceGroup pg, Boolean isWin23Only, String excludeKey) {
            for (int i = 0; i < pg.getPreferenceCount(); i++) {
                Preference p = pg.getPreference(i);
                if (p instanceof PreferenceCategory) {
                    uncheckSwitch((PreferenceCategory) p, isWin23Only, excludeKey);
                } else if ( p instanceof  SwitchPreference ) {
                    SwitchPreference switchPreference = (SwitchPreference)p;
                    String key = p.getKey();
                    if( excludeKey.equals(key) ) {
                        switchPreference.setChecked(false);
                    }
                }
            }
        }
        /**
         * Same walk as uncheckSwitch, but it sets the switch whose key equals excludeKey to
         * isDefault.
         */
        private void setupDefault(PreferenceGroup pg, Boolean isDefault, String excludeKey) {
            for (int i = 0; i < pg.getPreferenceCount(); i++) {
                Preference p = pg.getPreference(i);
                if (p instanceof PreferenceCategory) {
                    setupDefault((PreferenceCategory) p, isDefault, excludeKey);
                } else if ( p instanceof  SwitchPreference ) {
                    SwitchPreference switchPreference = (SwitchPreference)p;
                    String key = p.getKey();
                    if( excludeKey.equals(key) ) {
                        // Setting the switch persists the value to preferences. During
                        // onActivityCreated the listener is not yet registered, since onResume
                        // comes later, so the exclusive-pair handling does not run during this
                        // setup.
                        switchPreference.setChecked(isDefault);
                    }
                }
            }
        }

    }

}
