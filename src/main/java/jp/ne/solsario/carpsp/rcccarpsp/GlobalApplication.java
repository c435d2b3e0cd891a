/*
 * Application class built on MultiDexApplication, adding nothing to its startup.
 */
package jp.ne.solsario.carpsp.rcccarpsp;

import androidx.multidex.MultiDexApplication;

public class GlobalApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
