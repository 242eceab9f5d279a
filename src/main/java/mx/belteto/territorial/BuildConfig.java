package mx.belteto.territorial;

public final class BuildConfig {
    public static final String APPLICATION_ID = "mx.belteto.territorial";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String URBAN_TRACK_SERVER_URL = "https://app-server.example";
    public static final int VERSION_CODE = 10229;
    public static final String VERSION_NAME = "1.2.29";
}
