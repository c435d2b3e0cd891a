package jp.ne.solsario.carpsp.rcccarpsp;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "jp.ne.solsario.carpsp.rcccarpsp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 75;
    public static final String VERSION_NAME = "3.3.6";
    public static final String PRODUCT_ID = "monthly_pass_basic";

    public static final String PRODUCT_YEARLY_ID = "yearly_pass_basic";
    public static final boolean CARPCC_INTEGRATION_TEST = false;
    public static final boolean FCM_TEST_TOPIC = false;
    public static final boolean RELEASE_UNLIMITED = false;
}
