package app.ads.session;

public final class DefaultSessionConfig {

    /**
     * Shared instance: four unset references and a numeric setting of 15. Every caller gets this
     * same object, so it must not be mutated.
     */
    public static final HyprMXDelegate DEFAULT_CONFIG = new HyprMXDelegate(
            null,
            null,
            null,
            null,
            15
    );

    public static final HyprMXDelegate getDefaultConfig() {
        return DEFAULT_CONFIG;
    }
}
