/* Stand-in for the Bukkit API, written for this project: InvalidConfigurationException. */
package org.bukkit.configuration;

/**
 * Thrown when a configuration text cannot be read as a valid configuration.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
