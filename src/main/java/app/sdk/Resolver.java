/*
 * A static entry point that passes a resource name and a server URL to ControlListener.resolve and
 * returns its result.
 */
package app.sdk;

public abstract class Resolver {
    public static String resolve(final String resourceName, final String serverUrl){
        return ControlListener.resolve(resourceName, serverUrl);
    }
}
