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
}
