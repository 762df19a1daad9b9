package config;

/**
 * Log switch of the SDK; off unless the caller turns it on.
 */
public class DebugConfig {
    public static boolean debug = false;
}
