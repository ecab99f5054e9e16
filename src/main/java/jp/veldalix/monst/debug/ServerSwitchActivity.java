/*
 * Debug screen listing a fixed set of server URLs. Tapping one saves it through ServerPreferences
 * and relaunches the app two seconds later, after which ServerPreferences.getServerUrl returns the
 * saved choice.
 */
package jp.veldalix.monst.debug;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import jp.veldalix.monst.R;

/**
 * This Activity is used only for debug.
 */
public class ServerSwitchActivity extends ListActivity {
  /**
   * Server options
   * index 0: production
   * index other: development
   */
  static final String[] serverUrls = new String[] {
    "https://app.example",
    "http://dev-a.example",
    "http://dev-b.example",
    "http://stage1.example",
    "http://stage2.example",
    "http://stage3.example",
    "http://stage4.example",
    "http://stage5.example",
    "http://stage6.example",
    "http://stage7.example",
    "http://stage8.example",
    "http://stage9.example",
    "http://stage10.example",
    "http://stage11.example",
    "http://stage12.example",
    "http://stage13.example",
  };

  /**
   * Set on the first tap and never cleared here, so later taps are ignored until restartApp ends
   * the process.
   */
  private boolean switching = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setListAdapter(new ArrayAdapter<>(this, R.layout.activity_debug_server_switch, serverUrls));
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    if (switching) {
      return;
    }
    switching = true;

    // Save Server Url
    String serverUrl = serverUrls[position];
    // apply() writes asynchronously, and the two-second delay before the process exits gives that
    // write time to finish.
    ServerPreferences.saveServerUrl(this, serverUrl);

    // Restart App with Server Url
    new Handler().postDelayed(this::restartApp, 2000);

    // Shown after the restart is scheduled, so it is visible during the 2000 ms wait.
    Toast.makeText(getApplicationContext(), serverUrl + "に切り替える\n2秒後に再起動する", Toast.LENGTH_LONG).show();
  }

  private void restartApp() {
    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
    ComponentName mComponentName = mStartActivity.getComponent();
    // The restart intent starts a fresh task rooted at the app's launcher activity.
    Intent nextIntent = Intent.makeRestartActivityTask(mComponentName);
    startActivity(nextIntent);
    // The current process is ended right after the launch request, so the app comes back up in a
    // new process.
    Runtime.getRuntime().exit(0);
  }
}
