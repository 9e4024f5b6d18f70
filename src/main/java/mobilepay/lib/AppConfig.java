package mobilepay.lib;

/**
 * Settings of the library.
 */
public final class AppConfig {
    /** The user agent of the device's WebView, sent with every server call. */
    public static String userAgent;

    /**
     * The billing server's address, e.g. "https://billing.example.com"; the app sets it, or the
     * system property "mobilepay.server" gives it.
     */
    public static volatile String serverUrl = System.getProperty("mobilepay.server");

    private AppConfig() {
    }
}
