/*
 * Background worker that brings the device's FCM topic subscriptions in line with either the
 * user's saved switches or a fixed free-user set. Each start intent may carry the non_paying flag.
 * The worker loads the default shared preferences and sends an explicit subscribe or unsubscribe
 * for every topic in FcmConstants, then requests the instance id. Exceptions thrown anywhere in
 * that sequence are swallowed.
 */
package jp.ne.solsario.carpsp.rcccarpsp.fcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegistrationIntent";
    private SharedPreferences sharedPreferences;
    /**
     * This is the intent extra key. True selects the free-user set; absent or false lets the saved
     * switches decide.
     */
    public static final String EXTRA_NON_PAYING = "non_paying";
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {
            // This must be assigned before subscribeTopics runs, because the paying branch reads
            // it.
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final boolean nonPaying = intent.getBooleanExtra(EXTRA_NON_PAYING, false);
            try {
                // The lock is the static TAG string, shared by every instance, so subscription
                // passes from this class run one at a time within the process.
                synchronized (TAG) {
                    subscribeTopics(nonPaying);
                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            instanceIdResult.getToken();
                        }
                    });
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Walks the parallel arrays by index. For non-paying users the saved switch is ignored and
     * only DEFAULT && FREE_USE counts; for example, topic05 gives true && false and is
     * unsubscribed even if its switch is on. For paying users the stored boolean decides, falling
     * back to DEFAULT. Because every topic gets a call, subscriptions made earlier are also
     * withdrawn.
     */
    private void subscribeTopics(boolean nonPaying) throws IOException {
        FirebaseMessaging pubSub = FirebaseMessaging.getInstance();

        Boolean isEnabled;
        for ( int i = 0; i < FcmConstants.TOPICS.length; i++ ) {
            String topic = FcmConstants.TOPICS[ i ] ;
            Boolean def = FcmConstants.DEFAULT[ i ];

            if ( nonPaying ) { // 無料ユーザとして購読
                isEnabled = def && FcmConstants.FREE_USE[ i ];
            } else { // 個人設定に従い購読/非購読
                isEnabled = sharedPreferences.getBoolean( topic, def );
            }
            if (isEnabled ) {
                pubSub.subscribeToTopic( topic );
            } else {
                pubSub.unsubscribeFromTopic( topic );
            }
        }
    }

}
