package auth;

/**
 * Marks a class that registers with ConfigManager for configuration changes.
 */
public interface ConfigListener {
}
