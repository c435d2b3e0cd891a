/*
 * Base activity that first runs the default permission-result handling and then passes every
 * result on to MyNotificationPermission, so subclasses receive the notification request outcome
 * without extra code.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyNotificationPermission.onPermissionResult(this, requestCode, permissions, grantResults);
    }
}
