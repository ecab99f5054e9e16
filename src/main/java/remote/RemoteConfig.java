/*
 * errorReportingEnabled is a plain flag that starts false until set.
 */
package remote;

/**
 * Settings the SDK's vendor can switch remotely.
 */
public class RemoteConfig {
    public boolean errorReportingEnabled;
}
