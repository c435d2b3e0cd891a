package jp.ne.solsario.carpsp.rcccarpsp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Tests whose app fetches its menu: the portal stand-in serves them for the whole class. */
public abstract class PortalTest {
    protected static Process portal;

    @BeforeClass
    public static void startPortal() throws Exception {
        portal = AppStart.startPortal(AppStart.MENU);
    }

    @AfterClass
    public static void stopPortal() throws Exception {
        AppStart.stopStandIn(portal);
    }

    /** The next activity the app asked the system to start. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
