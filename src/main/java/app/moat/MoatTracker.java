/*
 * Drives an optional Moat analytics SDK purely through reflection, so the app builds and runs
 * whether or not the SDK classes are present. Lookup and invocation failures become MoatException,
 * while the holder constructors swallow failures into null fields instead. init starts the SDK
 * with an Application and records the outcome in the shared static status, which start also writes
 * on success. A tracker is built by wrapping a ReactiveVideoTrackerPlugin, passing it to the
 * factory's createCustomTracker, and then driving the returned MoatVideoTrackerWrapper with events
 * from MoatAdEventWrapper and MoatAdEventType. runOnMainThread posts such work to the main looper
 * and routes its errors.
 */
package app.moat;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.moat.MoatException;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * モアトラッキングユーティリティ
 */
public abstract class MoatTracker {

    /**
     * Moat SDK のステータス
     */
    public static MoatSdkStatus status = MoatSdkStatus.UNSPECIFIED;

    /**
     * Moat SDKを初期化。トラッキングを有効化/無効化する。
     */
    public static void init(final Context context, final boolean enableTracking) {

        // Every MoatException from class lookup, options building or start lands in the catch
        // below and leaves the status at NO_MOAT_SDK, even when the class was found but start
        // failed.
        try {

            // 初期化可能なら初期化処理
            if (context instanceof Application) {
                final MoatSdkStatus newStatus;
                // getAnalyticsClass throws rather than returning null when the SDK class cannot be
                // loaded, so a missing SDK reaches the catch at the end of this method.
                if (MoatAnalyticsSingleton.getAnalyticsClass() != null) {
                    if (enableTracking) {
                        final MoatOptionsWrapper options = new MoatOptionsWrapper();
                        options.disableLocationServices = true; // NOTE 現状、位置情報は計測していない
                        // The instanceof check above is what makes this cast valid; start also
                        // sets status to EXISTS_AND_ENABLED itself, and the assignment below
                        // repeats it.
                        MoatAnalyticsSingleton.getInstance().start(options, (Application) context);
                        newStatus = MoatSdkStatus.EXISTS_AND_ENABLED;
                    } else {
                        // With tracking disabled nothing is started; the status only records that
                        // the SDK class was found.
                        newStatus = MoatSdkStatus.EXISTS_BUT_DISABLED;
                    }
                } else {
                    newStatus = MoatSdkStatus.NO_MOAT_SDK;
                }
                MoatTracker.status = newStatus;
            } else {
                // Any other Context, such as an Activity, is never passed to start, so tracking is
                // not attempted.
                status = MoatSdkStatus.NO_MOAT_SDK;
            }

        } catch (final MoatException e) {
            status = MoatSdkStatus.NO_MOAT_SDK;
        }
    }

    /**
     * メインスレッドで実行する処理。
     */
    public interface MoatRunnable {

        /**
         * 処理
         */
        void run() throws MoatException;

        /** エラーハンドリング */
        void handleError(final Throwable throwable);

    }

    /**
     * メインスレッドで任意の処理を実行する。
     */
    public static void runOnMainThread(final String description, final MoatRunnable runnable) {
        // The runnable is queued on a main-looper Handler, so this method returns before the
        // runnable runs, and it runs on the main thread even when called from a background thread.
        // Both catch branches pass whatever run throws to handleError instead of letting it escape
        // from this Runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (final MoatException e) {
                    runnable.handleError(e);
                } catch (final Throwable throwable) {
                    runnable.handleError(throwable);
                }
            }
        });
    }

    /**
     * MoatAntalyticsシングルトン(オリジナル:`MoatAnalytics.getInstance()`)
     */
    static class MoatAnalyticsSingleton {

        /**
         * Created lazily by getInstance under LOCK, so concurrent callers get the same object; the
         * wrapper holds no state of its own, and the SDK's own instance is looked up anew on every
         * start.
         */
        public static MoatAnalyticsSingleton instance;
        public static final Object LOCK = new Object();

        /**
         * インスタンスを取得する。
         */
        public static MoatAnalyticsSingleton getInstance() {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MoatAnalyticsSingleton();
                }
                return instance;
            }
        }

        /**
         * コンストラクタ
         */
        public MoatAnalyticsSingleton() {
            // 何もしない
        }

        /**
         * オリジナルクラス`MoatAnalytics`を取得する。
         * @return オリジナルクラス。
         */
        public static Class getAnalyticsClass() throws MoatException {
            try {
                // Loaded by name, so the app has no compile-time dependency on the SDK; any
                // Throwable, including ClassNotFoundException or a linkage error, is rethrown as
                // MoatException.
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAnalytics");
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * Moatトラッキングサービスを開始する。
         */
        public void start(final MoatOptionsWrapper options, final Application application) throws MoatException {
            final Object instance;
            try {
                // The SDK's static getInstance is invoked with a null receiver; a failure here,
                // such as a missing SDK class, is rethrown as MoatException before start is looked
                // up.
                instance = getAnalyticsClass().getMethod("getInstance").invoke(null);
            } catch (final Throwable throwable) {
                throw new MoatException(new MoatException(throwable));
            }
            try {
                // start is resolved by exact parameter types, the SDK options class and
                // Application, and receives a fresh options object built from this wrapper on each
                // call.
                instance.getClass().getMethod("start", MoatOptionsWrapper.getOptionsClass(), Application.class).invoke(instance, options.toMoatOptions(), application);
                status = MoatSdkStatus.EXISTS_AND_ENABLED;
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }


    /**
     * `MoatOptions`(オリジナル)
     */
    static class MoatOptionsWrapper {

        /**
         * Both flags default to false and are copied by toMoatOptions into a new SDK options
         * object; changing them after that object is built has no effect on it.
         */
        public boolean disableLocationServices = false;
        public boolean loggingEnabled = false;

        /**
         * コンストラクタ
         */
        public MoatOptionsWrapper() {
            // 何もしない
        }

        /**
         * オリジナルクラス`MoatOptions`を取得する。
         * @return オリジナルクラス。
         */
        public static Class getOptionsClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatOptions");
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * オリジナルの `MoatOptions` を生成して返す。
         */
        public Object toMoatOptions() throws MoatException {
            try {
                // Needs a public no-argument constructor and public boolean fields with these
                // exact names; if any one is missing, the whole conversion fails as MoatException.
                // autoTrackGMAInterstitials and disableAdIdCollection are always written as false,
                // whatever this wrapper holds.
                final Object options = getOptionsClass().getConstructor().newInstance();
                options.getClass().getField("autoTrackGMAInterstitials").setBoolean(options, false);
                options.getClass().getField("disableAdIdCollection").setBoolean(options, false);
                options.getClass().getField("disableLocationServices").setBoolean(options, this.disableLocationServices);
                options.getClass().getField("loggingEnabled").setBoolean(options, this.loggingEnabled);
                return options;
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }

    /**
     * `MoatFactory`(オリジナル)
     */
    public static class MoatFactoryHolder {

        /**
         * Null when the SDK factory class is missing or its static create fails, since the
         * constructor catches every Throwable and never throws.
         */
        public final Object moatFactory;

        /**
         * コンストラクタ
         */
        public MoatFactoryHolder() {
            Object instance;
            try {
                final Class clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatFactory");
                instance = clazz.getMethod("create").invoke(null);
            } catch (final Throwable throwable) {
                instance = null;
            }
            this.moatFactory = instance;
        }

        /**
         * 独自のトラッカーを生成して返す。
         */
        public MoatVideoTrackerWrapper createCustomTracker(final ReactiveVideoTrackerPluginHolder plugin) throws MoatException {
            final Class clazz;
            try {
                clazz = Class.forName("com.moat.analytics.mobile.fiv.MoatPlugin");
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
            try {
                // The method lookup runs before the plugin check, so a null moatFactory fails here
                // with NullPointerException. That case, a null plugin or a failed invoke all leave
                // this method as MoatException; a successful result is wrapped in
                // MoatVideoTrackerWrapper.
                final Method method = this.moatFactory.getClass().getMethod("createCustomTracker", clazz);
                if (plugin.plugin == null) {
                    throw new MoatException(null);
                }
                return new MoatVideoTrackerWrapper(method.invoke(this.moatFactory, plugin.plugin));
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }

    /**
     * `ReactiveVideoTrackerPlugin`
     */
    public static class ReactiveVideoTrackerPluginHolder {

        /**
         * Null when the plugin class cannot be loaded or has no public String constructor; the
         * outer catch also absorbs the MoatException thrown by the inner one, so this constructor
         * never throws.
         */
        public final Object plugin;

        public ReactiveVideoTrackerPluginHolder(final String partnerCode) {
            Object instance;
            try {
                final Class clazz;
                try {
                    clazz = Class.forName("com.moat.analytics.mobile.fiv.ReactiveVideoTrackerPlugin");
                } catch (final Throwable throwable) {
                    throw new MoatException(throwable);
                }
                instance = clazz.getConstructor(String.class).newInstance(partnerCode);
            } catch (final Throwable throwable) {
                instance = null;
            }
            this.plugin = instance;
        }
    }

    /**
     * `MoatVideoTracker`(独自)
     */
    public static class MoatVideoTrackerWrapper {

        /**
         * The SDK tracker object; each method below looks up its target method by name on the
         * runtime class at every call and wraps any failure, including a null target, as
         * MoatException.
         */
        public final Object target;

        /**
         * コンストラクタ
         */
        public MoatVideoTrackerWrapper(final Object target) {
            this.target = target;
        }

        /**
         * Moatトラッキングの停止。
         * 対象ビューの非表示時等で呼び出すことでリソースを解放する。
         */
        public void stopTracking() throws MoatException {
            try {
                this.target.getClass().getMethod("stopTracking").invoke(this.target);
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * 音量を設定する。
         * @param volume 音量([0]～[1])
         */
        public void setPlayerVolume(final Double volume) throws MoatException {
            try {
                // getMethod matches exact parameter types, so the SDK method must take a boxed
                // Double; a primitive double parameter would not be found.
                this.target.getClass().getMethod("setPlayerVolume", Double.class).invoke(this.target, volume);
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * 再生位置、状態等を補足。
         * @param adEvent メディアイベント
         */
        public void dispatchEvent(final MoatAdEventWrapper adEvent) throws MoatException {
            try {
                // The event is converted to a new SDK event on every dispatch, so one wrapper can
                // be reused after its playhead or volume changes.
                this.target.getClass().getMethod("dispatchEvent", MoatAdEventWrapper.getEventClass()).invoke(this.target, adEvent.toMoatEvent());
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * 広告動画のトラッキングを開始する。
         * @param videoMetadata 広告のメタデータ
         * @param adView 広告表示用ビュー
         * @return 広告動画のトラッキングを開始した場合は true、それ以外は false
         */
        public boolean trackVideoAd(final Map videoMetadata, final Integer player, final View adView) throws MoatException {
            try {
                // The reflective result is unboxed from Boolean; a null return would throw
                // NullPointerException, which the catch also turns into MoatException.
                return (boolean) this.target.getClass().getMethod("trackVideoAd", Map.class, Integer.class, View.class).invoke(this.target, videoMetadata, player, adView);
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }

    /**
     * 広告イベントを補足する`MoatAdEvent`(オリジナル)
     */
    public static class MoatAdEventWrapper {

        /**
         * eventType is required; playheadMillis and volume are optional and decide which SDK
         * constructor toMoatEvent picks.
         */
        public final MoatAdEventType eventType;
        public Integer playheadMillis = null;
        public Double volume = null;

        /**
         * Bounds of the 0 to 1 volume range used by setPlayerVolume and the volume field.
         */
        public static final Double ZERO_VOLUME = 0d;
        public static final Double FULL_VOLUME = 1d;

        /**
         * コンストラクタ
         */
        public MoatAdEventWrapper(final MoatAdEventType eventType) {
            this.eventType = eventType;
        }

        /**
         * コンストラクタ
         */
        public MoatAdEventWrapper(final MoatAdEventType eventType, final Integer playheadMillis) {
            this.eventType = eventType;
            this.playheadMillis = playheadMillis;
        }

        /**
         * オリジナルクラス`MoatAdEvent`を取得する。
         * @return オリジナルクラス。
         */
        public static Class getEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEvent");
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * オリジナルの `MoatAdEvent` を生成して返す。
         */
        public Object toMoatEvent() throws MoatException {
            try {
                // The constructor is chosen by which fields are set. With AD_EVT_VOLUME_CHANGE,
                // playheadMillis 1500 and volume FULL_VOLUME, all three go to the SDK. With volume
                // null, the two-argument form is used. With playheadMillis null, only the event
                // type is passed and any volume is dropped. A null eventType ends as
                // MoatException.
                if (this.eventType != null && this.playheadMillis != null && this.volume != null) {
                    return getEventClass().getConstructor(MoatAdEventType.getAdEventClass(), Integer.class, Double.class).newInstance(this.eventType.getEventValue(), this.playheadMillis, this.volume);
                } else if (this.eventType != null && this.playheadMillis != null) {
                    return getEventClass().getConstructor(MoatAdEventType.getAdEventClass(), Integer.class).newInstance(this.eventType.getEventValue(), this.playheadMillis);
                } else if (this.eventType != null) {
                    return getEventClass().getConstructor(MoatAdEventType.getAdEventClass()).newInstance(this.eventType.getEventValue());
                } else {
                    throw new RuntimeException();
                }
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }

    /**
     * 広告イベントのタイプ `MoatAdEventType`(オリジナル)
     */
    public enum MoatAdEventType {

        /** 再生完了 */
        AD_EVT_COMPLETE,

        /** 全画面表示 */
        AD_EVT_ENTER_FULLSCREEN,

        /** 全画面解除 */
        AD_EVT_EXIT_FULLSCREEN,

        /** 再生完了4分の1 */
        AD_EVT_FIRST_QUARTILE,

        /** 中間点 */
        AD_EVT_MID_POINT,

        /** 一時停止 */
        AD_EVT_PAUSED,

        /** 再生開始 */
        AD_EVT_PLAYING,

        /** スキップ */
        AD_EVT_SKIPPED,

        /** 開始 */
        AD_EVT_START,

        /** 停止 */
        AD_EVT_STOPPED,

        /** 再生完了4分の3 */
        AD_EVT_THIRD_QUARTILE,

        /** 音量変更 */
        AD_EVT_VOLUME_CHANGE,

        ;

        /**
         * オリジナルクラス`MoatAdEventType`を取得する。
         * @return オリジナルクラス。
         */
        public static Class getAdEventClass() throws MoatException {
            try {
                return Class.forName("com.moat.analytics.mobile.fiv.MoatAdEventType");
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

        /**
         * オリジナルクラスの項目を返す。
         */
        public Object getEventValue() throws MoatException {
            try {
                // Each constant maps to the SDK enum constant of the same name through
                // Enum.valueOf; if the SDK lacks that name, valueOf throws
                // IllegalArgumentException and it is rethrown as MoatException.
                switch (this) {
                    // 再生完了
                    case AD_EVT_COMPLETE:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_COMPLETE");
                    // 全画面表示
                    case AD_EVT_ENTER_FULLSCREEN:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_ENTER_FULLSCREEN");
                    // 全画面解除
                    case AD_EVT_EXIT_FULLSCREEN:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_EXIT_FULLSCREEN");
                    // 再生完了4分の1
                    case AD_EVT_FIRST_QUARTILE:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_FIRST_QUARTILE");
                    // 中間点
                    case AD_EVT_MID_POINT:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_MID_POINT");
                    // 一時停止
                    case AD_EVT_PAUSED:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_PAUSED");
                    // 再生開始
                    case AD_EVT_PLAYING:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_PLAYING");
                    // スキップ
                    case AD_EVT_SKIPPED:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_SKIPPED");
                    // 開始
                    case AD_EVT_START:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_START");
                    // 停止
                    case AD_EVT_STOPPED:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_STOPPED");
                    // 再生完了4分の3
                    case AD_EVT_THIRD_QUARTILE:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_THIRD_QUARTILE");
                    // 音量変更
                    case AD_EVT_VOLUME_CHANGE:
                        return Enum.valueOf(getAdEventClass(), "AD_EVT_VOLUME_CHANGE");
                    default:
                        throw new RuntimeException();
                }
            } catch (final Throwable throwable) {
                throw new MoatException(throwable);
            }
        }

    }

}
