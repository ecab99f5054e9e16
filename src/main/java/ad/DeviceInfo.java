/*
 * Gathers device, app, screen, network and audio facts from the Context and Build for the
 * DeviceFacts interface. Most methods read fresh values on each call and keep no state. The
 * advertising ID is the exception. getAdvertisingId must run off the main thread and asks Play
 * services up to three times. It falls back to a UUID kept in default shared preferences and
 * caches the first result in cachedAdId for all later calls.
 */
package ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import ad.cache.CacheKeyInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceInfo implements DeviceFacts {
   public static final String TAG;
   /**
    * Holds the CacheKeyInfo from the first completed getAdvertisingId call and stays null until
    * then.
    */
   public final AtomicReference cachedAdId;
   public final Context context;

   static {
      TAG = DeviceInfo.class.toString();
   }

   public DeviceInfo(Context context) {
      this.cachedAdId = new AtomicReference(null);
      this.context = context;
   }

   public int dpToPx(int dp) {
      // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so dp is scaled by display density; the int cast
      // truncates, e.g. 10 dp at density 2.625 gives 26.25, returned as 26.
      float px = TypedValue.applyDimension(1, (float)dp, this.context.getResources().getDisplayMetrics());
      return (int)px;
   }

   public CacheKeyInfo getAdvertisingId() {
      // Rejects calls on the main thread, since the Play services lookup below blocks.
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
         throw new RuntimeException("UI Thread cannot run this method");
      } else {
         // Two threads may both compute an ID here; compareAndSet below keeps whichever stores
         // first, and both return that stored value.
         if (this.cachedAdId.get() == null) {
            CacheKeyInfo info = null;

            try {
               if (false) {
                  throw (ClassNotFoundException)null;
               }

               // loading AdvertisingIdClient by name fails when Play services is absent
               Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
               // Up to three attempts; each listed failure, including a NullPointerException,
               // moves to the next attempt, and info stays null if all three fail.
               int attempt = 1;

               while(true) {
                  if (attempt > 3) {
                     break;
                  }

                  try {
                     AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                     info = new CacheKeyInfo(idInfo.getId(), idInfo.isLimitAdTrackingEnabled());
                     break;
                  } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException | NullPointerException e) {
                     ++attempt;
                  }
               }
            } catch (ClassNotFoundException e) {
            }

            // Reached when the Play services class is absent or every attempt failed.
            if (info == null) {
               SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);

               String storedId;
               try {
                  // A non-string value under this key raises ClassCastException and is treated as
                  // no stored ID, so a new one is written over it.
                  storedId = preferences.getString("com.five_corp.ad.uuid", (String)null);
               } catch (ClassCastException e) {
                  storedId = null;
               }

               if (storedId != null) {
                  // The fallback ID always passes false where the Play services path passes
                  // isLimitAdTrackingEnabled().
                  info = new CacheKeyInfo(storedId, false);
               } else {
                  String newId = UUID.randomUUID().toString();
                  // The new ID gets a one-letter prefix chosen by whether Build.FINGERPRINT starts
                  // with "generic".
                  if (Build.FINGERPRINT.startsWith("generic")) {
                     newId = "e" + newId;
                  } else {
                     newId = "r" + newId;
                  }

                  SharedPreferences.Editor editor = preferences.edit();
                  editor.putString("com.five_corp.ad.uuid", newId);
                  // commit() writes synchronously, so the ID is stored before it is returned and
                  // is found by the lookup above on later runs.
                  editor.commit();
                  info = new CacheKeyInfo(newId, false);
               }
            }

            this.cachedAdId.compareAndSet(null, info);
         }

         return (CacheKeyInfo)this.cachedAdId.get();
      }
   }

   public boolean isNetworkConnected(Context context) {
      // Uses the context passed in rather than the field; returns false when there is no active
      // network.
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
      boolean connected;
      if (activeNetwork != null && activeNetwork.isConnected()) {
         connected = true;
      } else {
         connected = false;
      }

      return connected;
   }

   public String getOsVersion() {
      return Build.VERSION.RELEASE;
   }

   public String getAppVersion() {
      try {
         // Flag 128 is PackageManager.GET_META_DATA; any failure, such as the package not being
         // found, yields "0".
         String versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 128).versionName;
         return versionName;
      } catch (Throwable e) {
         return "0";
      }
   }

   public Orientation getOrientation() {
      int orientation = this.context.getResources().getConfiguration().orientation;
      Orientation result;
      // 1 and 2 are Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE; any other value
      // returns null.
      if (orientation == 1) {
         result = Orientation.PORTRAIT;
      } else if (orientation == 2) {
         result = Orientation.LANDSCAPE;
      } else {
         result = null;
      }

      return result;
   }

   public float getScreenDensity() {
      WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
      DisplayMetrics metrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getMetrics(metrics);
      return metrics.density;
   }

   public String getDeviceModel() {
      return Build.MODEL;
   }

   public String getNetworkType() {
      try {
         ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
         // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE; connected Wi-Fi wins
         // over mobile, giving "1", then "0", else null, which is also returned on any exception.
         NetworkInfo wifi = connectivityManager.getNetworkInfo(1);
         NetworkInfo mobile = connectivityManager.getNetworkInfo(0);
         if (wifi != null && wifi.isAvailable() && wifi.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return "1";
         } else if (mobile != null && mobile.isAvailable() && mobile.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            return "0";
         }
      } catch (Throwable e) {
      }

      return null;
   }

   public String getLocale() {
      return Locale.getDefault().toString();
   }

   public String getManufacturer() {
      return Build.MANUFACTURER;
   }

   public int getScreenHeight() {
      WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      // getRealSize reports the full display size without subtracting system bars; getScreenWidth
      // does the same.
      display.getRealSize(size);
      return size.y;
   }

   public int getScreenWidth() {
      WindowManager windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      Point size = new Point();
      display.getRealSize(size);
      return size.x;
   }

   public double getVolumeRatio() {
      AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
      // Stream 3 is AudioManager.STREAM_MUSIC, used when the context is not an Activity.
      int volume = audioManager.getStreamVolume(3);
      int maxVolume = audioManager.getStreamMaxVolume(3);
      if (this.context instanceof Activity) {
         try {
            // An Activity's chosen volume stream replaces the music stream; if that stream value
            // is rejected with IllegalArgumentException, the music values stay.
            int stream = ((Activity)this.context).getWindow().getVolumeControlStream();
            volume = audioManager.getStreamVolume(stream);
            maxVolume = audioManager.getStreamMaxVolume(stream);
         } catch (IllegalArgumentException e) {
         }
      }

      // Ratio of current to maximum volume, e.g. 5 of 15 gives about 0.333.
      return (double)volume / (double)maxVolume;
   }
}
