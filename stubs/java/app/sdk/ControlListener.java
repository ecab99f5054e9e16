// Stand-in for the embedded outside SDK's resource resolver (app/sdk): it joins the resource name
// to the server URL.
package app.sdk;

public class ControlListener {
    public static String resolve(String resourceName, String serverUrl) {
        return serverUrl.endsWith("/") ? serverUrl + resourceName : serverUrl + "/" + resourceName;
    }
}
