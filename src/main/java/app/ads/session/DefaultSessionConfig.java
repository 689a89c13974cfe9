package app.ads.session;

public final class DefaultSessionConfig {

    /**
     * Shared instance built with every constructor default. Every caller gets this same object, so
     * it must not be mutated.
     */
    public static final HyprMXDelegate DEFAULT_CONFIG = new HyprMXDelegate();

    public static final HyprMXDelegate getDefaultConfig() {
        return DEFAULT_CONFIG;
    }
}
