/*
 * Reads the http.agent system property once per instance; null when it is unset.
 */
package device;

/**
 * Facts about the device that do not change while the app runs.
 */
public class DeviceProperties {
    public final String userAgent = System.getProperty("http.agent");
}
