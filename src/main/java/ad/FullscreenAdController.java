/*
 * Plays an ad in a full-screen translucent dialog over an activity and switches the dialog's
 * content between a primary player view and a secondary view chosen by the ad spec. The
 * constructor finds the activity, builds the dialog and root layout, records the activity's
 * orientation and the player's sound setting, and starts a 200 ms task that pushes screen size
 * changes and the player position into whichever view exists. createPrimaryView,
 * createSecondaryView and restart replace the current view, tearing the old one down first and
 * attaching the new one through the main-thread handler. dismiss runs once, restores the
 * orientation, applies the spec's exit sound rule and reports the exit or close to the AdPlayer.
 */
package ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ad.cache.ActiveCreative;
import app.moat.MoatTracker;
import event.AdRequestType;
import model.Ad;
import model.LayoutViewSettings;
import model.PrimaryLayoutViewSettings;
import player.tracking.AdBeacon;
import resource.ImageLoader;

public class FullscreenAdController implements DimensionListener {

    public final Dialog dialog;
    public final Handler handler;
    public final AdViewAttacher viewFactory;
    public final SwipeDismissListener.DismissCallback listener;
    public final AdViewBase player;
    public final AdPlayer adListener;
    public final ActiveCreative adSize;
    public final Ad.AdSpec adSpec;
    public final ElementContainer.ElementClickListener callbacks;
    public final HtmlInterstitialView.HtmlEventListener eventLogger;

    public final Activity activity;
    public final DeviceFacts screenMetrics;
    public final ImageLoader viewBuilder;

    public final FrameLayout rootLayout;

    /**
     * Last screen size seen by the polling task; a change in either value triggers
     * onScreenSizeChanged on the views.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Sound setting of the player when the controller was built, restored on dismiss when the exit
     * behavior asks for it.
     */
    public final boolean autoPlay;
    /**
     * Requested orientation of the activity before the ad changed it; dismiss requests it again.
     */
    public final int originalOrientation;
    public final int originalUiVisibility;
    /** The dialog's system UI: laid out full screen with the bars hidden until swiped in. */
    public final int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * At most one of primaryView and secondaryView is kept: building either view clears the other.
     */
    public PlayerView primaryView;
    public PlayerView secondaryView;

    /**
     * Set by the first dismiss call so later calls return at once, even when they come from
     * different threads.
     */
    public final AtomicBoolean mDismissed = new AtomicBoolean(false);

    public FullscreenAdController(
            final Context context,
            final AdViewBase player,
            final AdPlayer adListener,
            final ActiveCreative adSize,
            final Ad.AdSpec adSpec,
            final AdViewAttacher viewFactory,
            final HtmlInterstitialView.HtmlEventListener eventLogger,
            final ElementContainer.ElementClickListener callbacks,
            final ImageLoader viewBuilder) {

        // An Activity context is used directly; any other context falls back to a reflective
        // lookup of the process's running activities.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            // look up the first activity that is not paused
            Activity activity = null;
            try {
                final Class<?> activityThreadClass = Class
                        .forName("android.app.ActivityThread");
                final Object activityThread = activityThreadClass.getMethod(
                        "currentActivityThread").invoke(null);
                final Field activitiesField = activityThreadClass
                        .getDeclaredField("mActivities");
                activitiesField.setAccessible(true);

                final Map<?, ?> activities = (Map<?, ?>) activitiesField
                        .get(activityThread);
                // The first record whose paused flag is false wins, in the map's iteration order.
                // Any reflection failure is swallowed, leaving activity null and ending in the
                // RuntimeException below.
                for (final Object activityRecord : activities.values()) {
                    final Class<?> activityRecordClass = activityRecord
                            .getClass();
                    final Field pausedField = activityRecordClass
                            .getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        final Field activityField = activityRecordClass
                                .getDeclaredField("activity");
                        activityField.setAccessible(true);
                        final Activity newActivity = (Activity) activityField
                                .get(activityRecord);
                        activity = newActivity;
                        break;
                    }
                }
            } catch (final Throwable e) {
            }
            this.activity = activity;
            if (activity == null)
                throw new RuntimeException("Activity not found!");
        }

        this.player = player;
        this.adListener = adListener;
        this.adSize = adSize;
        this.adSpec = adSpec;
        this.viewFactory = viewFactory;
        this.eventLogger = eventLogger;
        this.callbacks = callbacks;

        // screenMetrics is built on the activity found above, so sizes come from that activity.
        this.screenMetrics = new DeviceInfo(activity);

        this.viewBuilder = viewBuilder;

        dialog = new Dialog(activity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                try {
                    // Back presses on a video reward are ignored until the player reports
                    // completion; other formats close at once. Exceptions are logged instead of
                    // escaping the dialog.
                    if (getAdSize(FullscreenAdController.this).format == FiveAdFormat.VIDEO_REWARD) {
                        // a video reward can only be closed once the player has completed
                        if (getPlayer(FullscreenAdController.this).isCompleted()) {
                            FullscreenAdController.this.dismiss();
                        }
                    } else {
                        FullscreenAdController.this.dismiss();
                    }
                } catch (final Throwable e) {
                    ErrorReporter.logException(e);
                }
            }
        };
        // Hardware acceleration is requested for the dialog's window.
        dialog.getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        rootLayout = new FrameLayout(activity);
        // The background color comes from the spec and falls back to black when it cannot be
        // parsed.
        rootLayout.setBackgroundColor(AdViewUtils.parseColorOrDefault(adSpec.backgroundColor));

        // Both values are captured before any view changes them.
        this.originalOrientation = activity.getRequestedOrientation();
        originalUiVisibility = activity.getWindow().getDecorView()
                .getSystemUiVisibility();

        // main looper's handler, so that the calls to PlayerView run on the UI thread
        handler = new Handler(Looper.getMainLooper());

        // Captured once, so later changes to the player's sound setting do not alter the value
        // dismiss restores.
        autoPlay = player.isSoundEnabled();

        listener = new SwipeDismissListener.DismissCallback() {
            @Override
            public void onTouchDown(final Object token) {
                // Swipes are always allowed. After a swipe, the overlays of whichever views exist
                // are set up again.
            }

            @Override
            public void onSwipeStart(final View view, final Object token) {
            }

            @Override
            public void onSwipeEnd(final View dismissView,
                                  final Object dismissToken) {
                if (getPrimaryView(FullscreenAdController.this) != null) getPrimaryView(FullscreenAdController.this).setupOverlays();
                if (getSecondaryView(FullscreenAdController.this) != null) getSecondaryView(FullscreenAdController.this).setupOverlays();
            }
        };


        // Polling starts 200 ms after construction and reposts itself every 200 ms only while the
        // dialog is showing; a run that finds the dialog hidden does not repost, so polling then
        // stops for good.
        handler.postDelayed(new RepeatingTask() {
            @Override
            public void execute() {
                if (dialog.isShowing()) {
                    final FullscreenAdController self = FullscreenAdController.this;

                    // get player position first, then get the dimensions.
                    final int currentPosition = self.player.getPlayerPosition();

                    final int newViewWidth = ((DeviceInfo) self.screenMetrics).getScreenWidth();
                    final int newViewHeight = ((DeviceInfo) self.screenMetrics).getScreenHeight();

                    // Views hear about a size only when it differs from the last one, such as a
                    // rotation from 1080x1920 to 1920x1080; seek progress is updated on every run.
                    if (newViewWidth != self.viewWidth || newViewHeight != self.viewHeight) {
                        self.viewWidth = newViewWidth;
                        self.viewHeight = newViewHeight;
                        if (self.primaryView != null) {
                            self.primaryView.onScreenSizeChanged(newViewWidth, newViewHeight);
                        }
                        if (self.secondaryView != null) {
                            self.secondaryView.onScreenSizeChanged(newViewWidth, newViewHeight);
                        }
                    }
                    if (self.primaryView != null) {
                        self.primaryView.updateSeekProgress(currentPosition);
                    }
                    if (self.secondaryView != null) {
                        self.secondaryView.updateSeekProgress(currentPosition);
                    }
                    getHandler(self).postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * Forwards the new size to the video view inside each view that exists.
     */
    @Override
    public void onDimensionsChanged(final int width, final int height) {
        if (primaryView != null)
            primaryView.videoView.onDimensionsChanged(width, height);
        if (secondaryView != null)
            secondaryView.videoView.onDimensionsChanged(width, height);
    }

    public void dismiss() {
        // getAndSet makes the check and the flag update one atomic step.
        final boolean alreadyDismissed = mDismissed.getAndSet(true);
        if (alreadyDismissed) {
            return;
        }

        // clean up resources related to video playback/rendering
        if (primaryView != null)
            primaryView.clearVideoViews();

        if (secondaryView != null)
            secondaryView.clearVideoViews();

        // apply the sound setting of the exit behavior
        switch (adSpec.exitBehavior.type.ordinal()) {
            // Ordinal 1 turns sound on, 2 turns it off, 3 restores the value captured at
            // construction; any other exit type leaves sound as it is.
            case 1:
                adListener.setSoundEnabled(true);
                break;
            case 2:
                adListener.setSoundEnabled(false);
                break;
            case 3:
                adListener.setSoundEnabled(autoPlay);
                break;
        }
        this.dialog.dismiss();
        // The position is read after the dialog is dismissed and before showAd, and that one value
        // goes into the close call or into the exit beacon and Moat event.
        int currentPlayTime = player.getPlayerPosition();
        player.showAd();
        activity.setRequestedOrientation(originalOrientation);
        // A video reward is closed with the final position; other formats take the
        // exit-full-screen path instead.
        if(adSize.format == FiveAdFormat.VIDEO_REWARD)
        {
            adListener.close(currentPlayTime);
        } else {
            final AdPlayer adPlayer = this.adListener;
            final AdViewBase currentPlayer = (AdViewBase) adPlayer.playerViewRef.get();
            // The exit event is sent only while both the creative and player references still
            // resolve; otherwise fullScreenDialog stays set.
            if ((ActiveCreative) adPlayer.loadedAd.get() != null && currentPlayer != null) {
                // The exit task runs on the AdPlayer's main handler, and fullScreenDialog is
                // cleared before the beacon is queued.
                adPlayer.mainHandler.post(new ExitFullScreenTask(adPlayer, currentPlayer));
                adPlayer.fullScreenDialog = null;
                final AdBeacon event = adPlayer.createTrackingEvent(AdRequestType.EXIT_FULL_SCREEN, currentPlayTime);
                adPlayer.beaconSender.enqueueAdBeacon(event);
                adPlayer.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_EXIT_FULLSCREEN, currentPlayTime);
            }
        }
    }

    /**
     * The position is read before onSeek, so the beacon carries where playback was while the "st"
     * extra carries the target: seeking from 5000 to 12000 sends position 5000 with st "12000".
     * Nothing happens once the creative or player reference has been cleared.
     */
    public void seekTo(int targetMillis){
        final AdPlayer adPlayer = this.adListener;
        final AdViewBase currentPlayer = (AdViewBase) adPlayer.playerViewRef.get();
        if ((ActiveCreative) adPlayer.loadedAd.get() != null && currentPlayer != null) {
            final int currentPosition = currentPlayer.getPlayerPosition();
            currentPlayer.onSeek(targetMillis);
            final Map params = new HashMap<>();
            params.put("st", "" + targetMillis);
            final AdBeacon event = adPlayer.createTrackingEvent(AdRequestType.SEEK, currentPosition);
            event.extras = params;
            adPlayer.beaconSender.enqueueAdBeacon(event);
        }
    }

    /**
     * adListener.onClick(false) runs on every end; only a finished playback also posts a PollTask
     * to the main handler.
     */
    public void onEnded(boolean finished) {
        adListener.onClick(false);
        if (finished) {
            handler.post(new PollTask(this));
        }
    }

    public boolean hasSecondaryView() {
        return secondaryView != null;
    }

    /**
     * Reports the AdPlayer's soundEnabled flag.
     */
    public boolean isReady() {
        return adListener.soundEnabled.get();
    }

    /**
     * Sets the dialog's system UI visibility flags; 0 shows the system bars.
     */
    public void applyVisibility(int visibility) {
        dialog.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * The static accessors below are what the anonymous dialog, swipe listener and tasks in this
     * class use to reach its fields.
     */
    public static ActiveCreative getAdSize(final FullscreenAdController controller) {
        return controller.adSize;
    }

    public static AdViewBase getPlayer(final FullscreenAdController controller) {
        return controller.player;
    }

    public static PlayerView getPrimaryView(final FullscreenAdController controller) {
        return controller.primaryView;
    }

    public static PlayerView getSecondaryView(final FullscreenAdController controller) {
        return controller.secondaryView;
    }

    public static Activity getActivity(final FullscreenAdController controller) {
        return controller.activity;
    }

    public static Dialog getDialog(final FullscreenAdController controller) {
        return controller.dialog;
    }

    public static Handler getHandler(final FullscreenAdController controller) {
        return controller.handler;
    }

    /**
     * Stores the width and returns the stored value; setViewHeight does the same for the height.
     */
    public static int setViewWidth(final FullscreenAdController controller, final int newWidth) {
        controller.viewWidth = newWidth;
        return controller.viewWidth;
    }

    public static int setViewHeight(final FullscreenAdController controller, final int newHeight) {
        controller.viewHeight = newHeight;
        return controller.viewHeight;
    }

    public static DeviceFacts getScreenMetrics(final FullscreenAdController controller) {
        return controller.screenMetrics;
    }

    public static FrameLayout getRootLayout(final FullscreenAdController controller) {
        return controller.rootLayout;
    }

    /**
     * True only when a process named exactly like the package has foreground importance; a null
     * process list counts as not in the foreground.
     */
    public static boolean isAppInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses =
                activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null)
            return false;
        final String packageName = context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Secondary types at ordinals 0 and 3 build a secondary view, 1 dismisses and 2 replays from
     * the primary view; other types do nothing.
     */
    public void handleAction() {
        switch(adSpec.secondaryView.type.ordinal()) {
            case 0:
            case 3:
                createSecondaryView();
                break;
            case 1:
                dismiss();
                break;
            case 2:
                restart();
                break;
        }
    }

    /**
     * The primary view is rebuilt before replay is asked for, so playback restarts into fresh
     * views.
     */
    public void restart() {
        createPrimaryView();
        adListener.replay();
    }

    /**
     * Clears the layout and drops the secondary view, including its video views, before building
     * the primary one; the old primary only has its children removed.
     */
    public void createPrimaryView() {
        rootLayout.removeAllViews();
        if (secondaryView != null) {
            secondaryView.clearVideoViews();
            secondaryView.removeAllViews();
            secondaryView = null;
        }
        if (primaryView != null)
            primaryView.removeAllViews();
        primaryView = null;

        final PlayerView.Settings settings;
        // Type 0 builds settings from the spec config and creative; type 1 needs both layout
        // settings and callbacks, otherwise null settings are passed on; any other type returns
        // with the layout left empty and no primary view.
        switch (adSpec.primaryView.type.ordinal()) {
            case 0:
                settings = new PlayerView.Settings(
                    adSpec.primaryView.config,
                    adSize.creative);
                break;
            case 1:
                final PrimaryLayoutViewSettings primarySettings = adSpec.primaryView.settings;
                if (primarySettings != null && callbacks != null) {
                    settings = new PlayerView.Settings(primarySettings);
                } else {
                    settings = null;
                }
                break;
            default:
                return;
        }

        final PlayerView primaryView = new PlayerView(
                activity,
                player,
                adSize,
                this,
                settings,
                screenMetrics,
                this.viewFactory,
                eventLogger,
                callbacks,
                listener,
                viewBuilder);
        this.primaryView = primaryView;

        // The orientation is requested right away, before the view is attached.
        final int orientation = primaryView.computeOrientation();
        activity.setRequestedOrientation(orientation);

        // initViews and addView run later on the main looper and read primaryView only when they
        // run, so if it was replaced meanwhile the newer view is the one attached.
        handler.post(new RepeatingTask() {
            @Override
            public void execute() {
                getPrimaryView(FullscreenAdController.this).initViews();
                getRootLayout(FullscreenAdController.this).addView(getPrimaryView(FullscreenAdController.this));
            }
        });
    }

    /**
     * Mirrors createPrimaryView: the primary view and its video views are torn down and the layout
     * emptied before the spec's secondary type is read.
     */
    public void createSecondaryView() {
        rootLayout.removeAllViews();
        if (primaryView != null) {
            primaryView.clearVideoViews();
            primaryView.removeAllViews();
            primaryView = null;
        }
        if (secondaryView != null)
            secondaryView.removeAllViews();
        secondaryView = null;

        // Ordinal 0 builds a poster view and 3 a player view from layout settings; 1 and 2 dismiss
        // or restart, after the teardown above has already emptied the layout.
        switch (adSpec.secondaryView.type.ordinal()) {
            case 0:
                secondaryView = new PosterView(
                    activity,
                    player,
                    adSize,
                    this,
                    adSpec.secondaryView.config,
                    screenMetrics,
                    this.viewFactory,
                    callbacks,
                    listener,
                    viewBuilder);
                break;
            case 1:
                this.dismiss();
                return;
            case 2:
                this.restart();
                return;
            case 3:
                final LayoutViewSettings secondarySettings = adSpec.secondaryView.settings;
                // Missing layout settings leave no secondary view and an empty layout.
                if (secondarySettings == null) return;
                final PlayerView.Settings settings = new PlayerView.Settings(
                        secondarySettings);
                secondaryView = new PlayerView(
                    activity,
                    player,
                    adSize,
                    this,
                    settings,
                    screenMetrics,
                    this.viewFactory,
                    eventLogger,
                    callbacks,
                    listener,
                    viewBuilder);
                break;
        }

        // Types outside the switch leave secondaryView null, and the method stops here without
        // changing orientation.
        if (secondaryView == null)
            return;

        final int orientation = secondaryView.computeOrientation();
        activity.setRequestedOrientation(orientation);

        // attach the view on the main thread
        handler.post(new RepeatingTask() {
            @Override
            public void execute() {
                // As with the primary view, the field is read when the task runs rather than when
                // it is posted.
                getSecondaryView(FullscreenAdController.this).initViews();
                getRootLayout(FullscreenAdController.this).addView(getSecondaryView(FullscreenAdController.this));
            }
        });
    }
}
