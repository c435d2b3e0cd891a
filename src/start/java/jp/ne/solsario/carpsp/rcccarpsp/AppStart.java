package jp.ne.solsario.carpsp.rcccarpsp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's start in its host here, Robolectric: the portal stand-in (stubs/portal) is started in its
 * own process, the app's launcher activity is launched from the manifest, and once the menu fetch
 * has answered, what the screen holds is printed. Run: mvn -q test -Dtest=AppStart
 *
 * Robolectric plays the device; what it leaves out of a device's part is played here: the Firebase
 * init provider is created as the system would before the app runs, and a WebView's page events are
 * reported to the app's WebViewClient, since Robolectric's WebView loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public static final String MENU = "stubs/portal/menu-items.json";
    /** What the stand-ins printed once serving: the portal's requests with their X-CARPAPP-* headers. */
    public static final List<String> PORTAL_LOG = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void start() throws Exception {
        Process portal = startPortal(MENU);
        try {
            startFirebase();
            MainActivity activity = startApp().get();
            WebView wv = currentWebView(activity);
            if (null != wv)
                MainActivity.mWebViewClient.onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
            idle(200);
            System.out.println(describe(activity));
        } finally {
            stopStandIn(portal);
        }
    }

    /** Launches the app and runs it until the menu fetch has answered: a tab's page, or the reload panel. */
    public static ActivityController<MainActivity> startApp() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        idleUntil(() -> isShown(activity, R.id.ll_wait) || null != currentWebView(activity), 20000);
        return controller;
    }

    /** Starts java stubs/portal/PortalServer.java and returns once it serves. */
    public static Process startPortal(String menuFile) throws Exception {
        return startStandIn("stubs/portal/PortalServer.java", System.getProperty("portal.dir"), menuFile);
    }

    /** Starts a stand-in of stubs/ in its own JVM and returns once it says it serves. */
    public static Process startStandIn(String source, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add(source);
        command.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while (null != (line = out.readLine())) {
            System.out.println(line);
            if (line.contains("stand-in: "))
                break;
        }
        if (null == line)
            throw new IllegalStateException(source + " did not start");
        Thread copy = new Thread(() -> out.lines().forEach(l -> {
            System.out.println(l);
            PORTAL_LOG.add(l);
        }));
        copy.setDaemon(true);
        copy.start();
        return p;
    }

    public static void stopStandIn(Process standIn) throws InterruptedException {
        standIn.destroy();
        standIn.waitFor();
    }

    /** What the system does before the app runs: FirebaseInitProvider from the manifest. */
    public static void startFirebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper, its clock going on, until the condition holds or the time is up. */
    public static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    public static void idle(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }

    public static boolean isShown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The WebView of the tab the pager shows, once its fragment has made it. */
    public static WebView currentWebView(FragmentActivity activity) {
        MyViewPager pager = activity.findViewById(R.id.pager);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (null != f.getArguments() && f.getArguments().getInt("index") == pager.getCurrentItem()
                    && null != f.getView())
                return f.getView().findViewById(R.id.webView);
        }
        return null;
    }

    public static String describe(FragmentActivity activity) {
        StringBuilder sb = new StringBuilder("== screen ==\nbottom navigation:");
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            sb.append(' ').append(item.getTitle()).append(item.isChecked() ? "[checked]" : "");
        }
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (null == f.getArguments() || null == f.getView())
                continue;
            ShadowWebView wv = shadowOf((WebView) f.getView().findViewById(R.id.webView));
            sb.append("\ntab ").append(f.getArguments().getInt("index")).append(' ')
                    .append(f.getArguments().getString("title")).append(": ").append(wv.getLastLoadedUrl());
            for (Map.Entry<String, String> h : wv.getLastAdditionalHttpHeaders().entrySet())
                sb.append("\n    ").append(h.getKey()).append(": ").append(h.getValue());
        }
        sb.append("\nsplash shown: ").append(isShown(activity, R.id.ll_splash))
                .append("\nreload panel shown: ").append(isShown(activity, R.id.ll_wait))
                .append("\nnavigation shown: ").append(isShown(activity, R.id.bottom_navigation));
        return sb.toString();
    }
}
