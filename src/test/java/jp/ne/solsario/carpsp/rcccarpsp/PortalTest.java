package jp.ne.solsario.carpsp.rcccarpsp;

import org.junit.AfterClass;
import org.junit.BeforeClass;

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
}
