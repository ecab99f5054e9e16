package jp.veldalix.monst.debug;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class ServerPreferences {
  /**
   * Stores the URL under "server_url" in the private "jp.veldalix.monst.debug" file.
   */
  static void saveServerUrl(Context context, String serverUrl) {
    SharedPreferences sp =
      context.getSharedPreferences("jp.veldalix.monst.debug", Context.MODE_PRIVATE);
    SharedPreferences.Editor sharedPrefsEditor = sp.edit();
    sharedPrefsEditor.putString("server_url", serverUrl);
    sharedPrefsEditor.apply();
  }

  /**
   * Reads the URL stored under "server_url", or the production one (index 0 of the switch list)
   * when none is stored.
   */
  public static String getServerUrl(Context context) {
    SharedPreferences sp =
      context.getSharedPreferences("jp.veldalix.monst.debug", Context.MODE_PRIVATE);
    return sp.getString("server_url", ServerSwitchActivity.serverUrls[0]);
  }
}
