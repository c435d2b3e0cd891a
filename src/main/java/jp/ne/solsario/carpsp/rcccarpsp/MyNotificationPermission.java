/*
 * Asks for the notification permission once on Android 13 and later. init shows an explanatory
 * dialog, and its OK button stores a preference flag and requests the permission. The result then
 * returns through BaseActivity into onPermissionResult. The flag in the default shared preferences
 * is the only state kept between launches, and request code 999 ties the request to its result.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

public class MyNotificationPermission {
    private static final String TAG = "MyNotification";

    //権限リクエストコード
    private static final int REQUEST_MULTI_PERMISSIONS = 999;

    //通知許可
    private static final String KEY_INITIAL = "pref.notification_permission_initial";  // 初回アクセスフラグ


    /**
     * [初期化処理]アプリ起動時にコール
     * Android13以降で、通知権限が未許可でなおかつ初めてアプリが起動した場合
     * 通知権限をリクエストする
     *
     * @param activity 呼び出し元のActivity
     */
    public static void init(final Activity activity) {
        // Below API 33 (TIRAMISU) posting notifications needs no runtime permission, so nothing
        // happens there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 通知されない場合に表示して許可を促す
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
                boolean is_initial = pref.getBoolean(KEY_INITIAL,false);

                if (!is_initial) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.notification_permission_title));           // タイトル
                    builder.setMessage(activity.getString(R.string.notification_permission_message));             //メッセージ
                    builder.setIcon(R.drawable.logo_white);

                    //ボタン:OK
                    builder.setPositiveButton(activity.getString(R.string.notification_permission_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int which) {
                            // 次回からこのダイアログ表示させないためのフラグを保存しておく
                            pref.edit().putBoolean(KEY_INITIAL, true).commit();

                            // 権限を取得する
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{
                                            Manifest.permission.POST_NOTIFICATIONS
                                    },
                                    REQUEST_MULTI_PERMISSIONS);
                        }
                    });

                    //ボタン:NG
                    builder.setNegativeButton(activity.getString(R.string.notification_permission_negative), null);

                    //AlertDialogを生成
                    builder.create();
                    //AlertDialog表示
                    builder.show();
                }
            }
        }
    }

    //権限リクエスト結果
    public static void onPermissionResult(Activity activity, int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_MULTI_PERMISSIONS:
                // An empty grantResults array can arrive when the request is interrupted, so index
                // 0 is read only when it exists.
                if (grantResults.length > 0) {
                    boolean results = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                }
                break;
        }
    }
}
