/*
 * Builds every SDK component once in the constructor and wires shared objects into several
 * consumers at the same time: errorStatus, userConfig, the Random, the ad cache, the weak registry
 * and the executors. initialize must run next, once. It checks and cleans the file store, starts
 * the handler threads and restores stored ads and user settings. It then starts the executors and
 * registers a network listener. Connectivity events from either the broadcast receiver or the API
 * 28 callback end in resumeQueues. That method wakes the queues, flushes pending events and
 * beacons, and retries ad requests after a network error.
 */
package ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdListener;

import ad.cache.AdErrorCode;
import ad.cache.AdConditionSource;
import ad.cache.WeightedAdSelector;
import ad.cache.ConfigSerializer;
import ad.cache.ResponseParser;
import infeed.InFeedBus;
import infeed.BeaconFlushTask;
import resource.CacheManager;
import resource.ImageLoader;
import config.MoatConfig;
import config.ThirdPartyConfig;
import device.DeviceProperties;
import feed.EventBus;
import feed.EventFlushTask;
import http.HttpConnector;
import media.LooperPool;
import model.Ad;
import app.moat.MoatTracker;
import http.HttpClient;
import disk.CacheDirectory;
import disk.FileManager;
import disk.LoadedData;
import disk.ResourceFileNames;
import util.CacheResult;
import android.util.Pair;
import util.Result;
import util.TimeSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 広告 SDK の各コンポーネントを生成し、初期化とネットワーク状態の監視を行うクラスです。
 */
public class AdSdk {

    /**
     * Assigned only in initialize and only on API 28 and above, so it stays null on older devices
     * and before initialize.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    public boolean initialized = false;

    /**
     * ネットワークに接続されたらキューを再開するレシーバー（Android 9 未満）。
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Throwables are logged rather than thrown, so a failing check or resume never escapes the
        // broadcast callback.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The cast holds because deviceFacts is always constructed as a DeviceInfo in
                // the constructor.
                if (((DeviceInfo) deviceFacts).isNetworkConnected(context)) {
                    // This runs on every broadcast that finds a connection, so repeated broadcasts
                    // repeat the wake and flush. resumeQueues catches its own throwables, so this
                    // catch covers only the connectivity check.
                    resumeQueues();
                }
            } catch (Throwable e) {
                ErrorReporter.logException(e);
            }
        }
    };

    public final Context appContext;

    /**
     * SDK の利用者が設定する変数群をまとめているクラス。
     */
    public final FiveAdConfig config;

    public final LogDelegate logDelegate;
    public final HttpConnector httpConnector;

    /**
     * 発生したエラー状態をセットする場所のアトミックラッパー。
     */
    public final AtomicReference<AdErrorCode> errorStatus;

    /**
     * One Random is handed to both the condition evaluator and the weighted selector, so their
     * draws come from the same sequence.
     */
    public final Random random;

    /**
     * ユーザ設定値。
     */
    public final AtomicReference<AudioSettings> userConfig;

    /**
     * Always a DeviceInfo, which the receiver and AdUrlBuilder cast to.
     */
    public final DeviceFacts deviceFacts;
    public final HttpClient httpClient;
    public final TimeSource timeSource;
    /** Ticks the ad views every 200 ms while they play. */
    public final TickScheduler tickScheduler;
    /**
     * loadQueue has one worker and goes to AdCacheManager. prefetchQueue (one worker) and
     * backgroundQueue (three) go to the request controller, and backgroundQueue also to
     * configStore.load.
     */
    public final TaskExecutor loadQueue;
    public final TaskExecutor prefetchQueue;
    public final TaskExecutor backgroundQueue;
    public final FileManager storageManager;
    /**
     * Its handler thread is started in initialize, and load runs only after that handler exists.
     */
    public final CacheManager adCache;
    public final AdConditionSource conditionEvaluator;
    public final ResponseParser responseParser;
    /**
     * Always a DiskAdStorage, which initialize casts to for its directory, version file, ads and
     * config.
     */
    public final AdStorage adStorage;
    public final RequestBuilderProvider adRequestFactory;
    public final EventBus eventBus;
    public final InFeedBus beaconBus;
    public final AdCacheManager adCacheManager;
    public final AdLoader adLoader;
    public final EventDispatch eventTracker;
    public final SourceFallbackLoader configUpdater;
    /**
     * resumeQueues calls requestAds on this controller after it clears a network error.
     */
    public final AdRequestController loadScheduler;
    public final AdWebViewController sessionManager;
    public final ConfigStore configStore;
    public final ImageLoader imageLoader;
    public final LooperPool looperPool;

    /**
     * When set, a click on a legacy ad goes to SdkRegistry.sendIntent instead of opening the
     * creative's target.
     */
    public boolean hostHandlesClicks = false;

    /**
     * @param fiveAdConfig SDK の利用者が設定する変数群をまとめているクラス。
     */
    public AdSdk(Context context, FiveAdConfig fiveAdConfig) {
        // These helpers are built locally. logDelegate and httpConnector are also stored as
        // fields, while deviceProperties reaches only the URL builder.
        LogDelegate logDelegate = new LogDelegate();
        DeviceProperties deviceProperties = new DeviceProperties();
        HttpConnector httpConnector = new HttpConnector();

        // The application context is kept so that this long-lived object holds no shorter-lived
        // context passed in by the caller.
        this.appContext = context.getApplicationContext();
        this.config = fiveAdConfig;
        this.logDelegate = logDelegate;
        this.httpConnector = httpConnector;

        // Null means no error is recorded. initialize sets STORAGE_ERROR, and resumeQueues clears
        // only a network error.
        this.errorStatus = new AtomicReference<>(null);
        this.random = new Random();
        // Stays null until initialize has read user_config.txt.
        this.userConfig = new AtomicReference<>(null);

        // DeviceInfo is given appContext, so the appContext assignment above must come first.
        this.deviceFacts = new DeviceInfo(appContext);
        this.httpClient = new HttpClient(this.httpConnector);
        this.timeSource = new TimeSource();
        this.tickScheduler = new TickScheduler();
        // Workers are not started here. initialize starts the workers only
        // after stored state loads.
        this.loadQueue = new RetryExecutor(1, timeSource);
        this.prefetchQueue = new RetryExecutor(1, timeSource);
        this.backgroundQueue = new RetryExecutor(3, timeSource);

        // Both this cache directory and DiskAdStorage below are rooted in the app's internal files
        // directory.
        CacheDirectory fileManager = new CacheDirectory(appContext.getFilesDir(), this.logDelegate);
        this.storageManager = new FileManager(fileManager);
        this.adCache = new CacheManager(storageManager);
        // This single store is shared by the cache manager, the loader and configUpdater, so all
        // three see the same cached ads.
        WeakAdRegistry cachedAdStore = new WeakAdRegistry(adCache);

        // The same registry instance is shared by the selector, the cache manager and the loader.
        AdCache adRegistry = new AdCache();
        // The evaluator is built before the selector and the loader because both take it as an
        // argument.
        this.conditionEvaluator = new AdConditionEvaluator(appContext, fiveAdConfig, random, adCache, adRegistry);
        this.responseParser = new ResponseParser();
        this.adStorage = new DiskAdStorage(appContext.getFilesDir());
        this.adRequestFactory = new AdUrlBuilder(
                deviceProperties, appContext.getPackageName(), fiveAdConfig, deviceFacts, timeSource);

        // Both buses send through the same HttpConnector. Their handlers stay null until
        // initialize starts their threads.
        this.eventBus = new EventBus(this.logDelegate, adCache, this.httpConnector);
        this.beaconBus = new InFeedBus(adCache, this.httpConnector);
        // The policy shares errorStatus with the request controller and with this class.
        WeightedAdSelector selectionPolicy = new WeightedAdSelector(conditionEvaluator, random, errorStatus);
        // AdCacheManager holds the userConfig reference, so it sees the AudioSettings that
        // initialize publishes later without being rebuilt.
        this.adCacheManager =
                new AdCacheManager(
                        adStorage,
                        adCache,
                        cachedAdStore,
                        adRegistry,
                        loadQueue,
                        userConfig,
                        eventBus,
                        beaconBus);
        // AdLoader reads through the same weak registry, AdCache and selection policy, so its
        // picks reflect the state that AdCacheManager restores.
        this.adLoader =
                new AdLoader(
                        cachedAdStore,
                        adRegistry,
                        conditionEvaluator,
                        adCacheManager,
                        selectionPolicy,
                        eventBus,
                        beaconBus);
        this.eventTracker = new EventDispatch(adCacheManager);
        // The beacon bus gets its dispatch only after construction, because EventDispatch needs
        // adCacheManager and adCacheManager itself needs beaconBus. This assignment closes that
        // loop.
        this.beaconBus.dispatch = eventTracker;
        this.configUpdater = new SourceFallbackLoader(storageManager, cachedAdStore, adCache);
        // The controller receives the same errorStatus reference, so an error it records is what
        // resumeQueues later inspects.
        this.loadScheduler =
                new AdRequestController(
                        adRequestFactory,
                        responseParser,
                        adCacheManager,
                        conditionEvaluator,
                        httpClient,
                        prefetchQueue,
                        backgroundQueue,
                        configUpdater,
                        errorStatus,
                        timeSource);
        this.sessionManager =
                new AdWebViewController(
                        adCache, appContext, adCacheManager, adLoader, loadScheduler, adRequestFactory, httpClient);
        this.configStore = new ConfigStore();
        this.imageLoader = new ImageLoader(this.logDelegate, adCache);
        this.looperPool = new LooperPool(3);
    }

    /**
     * ストレージ・キャッシュ・キューを初期化し、ネットワーク状態の監視を開始する。
     *
     * @return 初期化の結果。
     */
    public CacheResult initialize() {
        // The steps run in this order: file store, version check, cache, handler threads, ad
        // directory, user config, saved state, tracker, workers, network listener.
        FileManager storage = storageManager;
        // Each later block runs only while result stays successful. The first failure is carried
        // down to the early return.
        CacheResult result = storage.holder.cache.initialize();
        if (result.success) {
            // SDK バージョンが保存されていない、または異なる場合は true
            Result versionChanged = storage.holder.cache.exists("sdk.version");
            // versionChanged is reused to carry either an error or the answer. A missing version
            // file counts as changed, as on a first run.
            if (versionChanged.success) {
                if (!((Boolean) versionChanged.value)) {
                    versionChanged = Result.success(Boolean.TRUE);
                } else {
                    // The file exists, so its content decides. Text equal to "20200423" gives
                    // false, and any other text, including one with a trailing newline, gives
                    // true.
                    Result savedVersion = storage.holder.cache.read("sdk.version");
                    if (!savedVersion.success) {
                        versionChanged = Result.failure(savedVersion.error);
                    } else {
                        // This text is compared without trimming. The ad directory check further
                        // down trims before comparing.
                        versionChanged = Result.success(
                                !((LoadedData) savedVersion.value).asString().equals("" + 20200423));
                    }
                }
            }
            // A failed exists or read becomes the result of initialize.
            if (!versionChanged.success) {
                result = CacheResult.failure(versionChanged.error);
            } else if ((Boolean) versionChanged.value) {
                // バージョンが変わった場合は種類 5 以外のファイルを削除してバージョンを書き込む
                Result fileNames = storage.holder.cache.list();
                if (fileNames.success) {
                    result = CacheResult.success();
                    for (String name : (List<String>) fileNames.value) {
                        // After a version change only files whose type ordinal is 5 survive. The
                        // first failing delete ends the loop and becomes the result, leaving the
                        // later files in place.
                        if (ResourceFileNames.typeOf(name).ordinal() != 5) {
                            CacheResult deleted = storage.deleteFile(name);
                            if (!deleted.success) {
                                result = deleted;
                                break;
                            }
                        }
                    }
                } else {
                    result = CacheResult.failure(fileNames.error);
                }
                if (result.success) {
                    // The version is written only when every delete succeeded. A partial cleanup
                    // therefore leaves the old version in place and is retried on the next start.
                    result = storage.holder.cache.write("sdk.version", ("" + 20200423).getBytes());
                    if (result.success) {
                        result = CacheResult.success();
                    }
                }
            } else {
                // 対応するファイルのないファイルと種類不明のファイルを削除する
                Result fileNames = storage.holder.cache.list();
                if (fileNames.success) {
                    Set<String> primaryFiles = new HashSet<>();
                    List<String> dependentFiles = new ArrayList<>();
                    for (String name : (List<String>) fileNames.value) {
                        int ordinal = ResourceFileNames.typeOf(name).ordinal();
                        // Ordinals 2 and 3 mark primary files, and ordinal 4 marks dependent
                        // files. A dependent file survives only when the name stripSuccessSuffix
                        // leaves is one of the primary names; any other dependent file is deleted.
                        if (ordinal == 2 || ordinal == 3) {
                            primaryFiles.add(name);
                        } else if (ordinal == 4) {
                            dependentFiles.add(name);
                        }
                    }
                    result = CacheResult.success();
                    // Primary names are gathered in full before this loop, so the order of the
                    // listing cannot delete a file whose primary appears later.
                    for (String name : dependentFiles) {
                        if (primaryFiles.contains(ResourceFileNames.stripSuccessSuffix(name))) {
                            continue;
                        }
                        CacheResult deleted = storage.deleteFile(name);
                        if (!deleted.success) {
                            result = deleted;
                            break;
                        }
                    }
                } else {
                    result = CacheResult.failure(fileNames.error);
                }
                if (result.success) {
                    // The names are listed again so that files already deleted above are not
                    // visited a second time.
                    Result allNames = storage.holder.cache.list();
                    if (allNames.success) {
                        result = CacheResult.success();
                        for (String name : (List<String>) allNames.value) {
                            // Files whose type is UNKNOWN are deleted with the same
                            // stop-at-first-failure rule.
                            if (ResourceFileNames.typeOf(name) == ResourceFileNames.ResourceType.UNKNOWN) {
                                CacheResult deleted = storage.deleteFile(name);
                                if (!deleted.success) {
                                    result = deleted;
                                    break;
                                }
                            }
                        }
                    } else {
                        result = CacheResult.failure(allNames.error);
                    }
                    if (result.success) {
                        result = CacheResult.success();
                    }
                }
            }
        }
        // Any failure before this point returns before the handler threads exist, so the handlers
        // stay null.
        if (!result.success) {
            return result;
        }

        CacheManager cache = adCache;
        // The thread is started before getLooper is called, because a HandlerThread that is not
        // running has no looper to give.
        cache.handlerThread.start();
        cache.handler = new Handler(cache.handlerThread.getLooper());
        // The cache is loaded only after its handler exists.
        CacheResult cacheLoaded = adCache.load();
        if (!cacheLoaded.success) {
            return cacheLoaded;
        }

        EventBus events = eventBus;
        // The event and beacon threads start only after the cache has loaded. If that load fails,
        // they stay unstarted and their handlers stay null.
        events.handlerThread.start();
        events.handler = new Handler(events.handlerThread.getLooper());
        InFeedBus beacons = beaconBus;
        beacons.handlerThread.start();
        beacons.handler = new Handler(beacons.handlerThread.getLooper());

        // This single timestamp is used for every availability check on stored ads below.
        long now = timeSource.now();

        // 広告保存用ディレクトリの作成
        File directory = ((DiskAdStorage) adStorage).directory;
        // This holds the directory check, then the version cleanup, then the parsed ads. Each step
        // replaces it only when the one before succeeded.
        Result storageResult;
        // Creation and permissions are attempted only when the directory is missing. An existing
        // directory is used as it is.
        if (!directory.exists()
                && (!directory.mkdirs()
                        || !directory.setReadable(true, false)
                        || !directory.setWritable(true, false)
                        || !directory.setExecutable(true, false))) {
            // Any failing call among mkdirs and the three permission calls fails the check. The
            // permission calls pass ownerOnly false, so they apply to all users, not only the
            // owner.
            storageResult = CacheResult.failure(AdErrorCode.STORAGE_ERROR);
        } else {
            storageResult = CacheResult.success();
        }

        Result loadResult;
        if (storageResult.success) {
            DiskAdStorage diskStorage = (DiskAdStorage) adStorage;
            // The version file is read only after the directory is known to exist.
            Result savedVersion = diskStorage.readFile("sdk.version");
            // A missing or unreadable version file counts as a mismatch, the same as a different
            // trimmed value.
            if (!savedVersion.success || !new String((byte[]) savedVersion.value).trim().equals("20200423")) {
                // バージョンが異なる場合はユーザ設定以外のファイルを削除する
                File[] files = diskStorage.directory.listFiles();
                // Null marks that no delete has failed. Files of both user config names are kept,
                // so the user's sound setting survives a version change.
                storageResult = null;
                // The first failed delete stops the loop and skips the version write. The next
                // start then sees the mismatch again and repeats the cleanup.
                for (File file : files) {
                    if (!file.getName().equals("user_config.txt")
                            && !file.getName().equals("user_config.txt_SUCCESS")
                            && !file.delete()) {
                        storageResult = CacheResult.failure(AdErrorCode.STORAGE_ERROR);
                        break;
                    }
                }
                if (storageResult == null) {
                    // The version is written only after every delete has succeeded.
                    storageResult = diskStorage.writeFile("20200423".getBytes(), "sdk.version");
                }
            } else {
                storageResult = CacheResult.success();
            }
            if (storageResult.success) {
                // loadAds parses the stored ads with the shared ResponseParser. Its value is a
                // list that may be null.
                storageResult = ((DiskAdStorage) adStorage).loadAds(responseParser);
                if (storageResult.success) {
                    List storedAds = (List) storageResult.value;
                    List<Ad> adList = new ArrayList<>();
                    // A null list is treated as no stored ads.
                    if (storedAds != null) {
                        for (Ad ad : (List<Ad>) storedAds) {
                            // Ads that are not available at now are deleted from disk as well as
                            // skipped.
                            if (!((AdConditionEvaluator) conditionEvaluator).isAvailable(ad, now)) {
                                ((DiskAdStorage) adStorage).removeAd(ad);
                                continue;
                            }
                            // Only ads available at now reach updateAdsAt.
                            adList.add(ad);
                        }
                    }

                    DiskAdStorage configStorage = (DiskAdStorage) adStorage;
                    Result userConfigText;
                    if (!configStorage.exists("user_config.txt")) {
                        // A missing file yields empty text, which leaves a default UserConfig.
                        userConfigText = Result.success("");
                    } else {
                        Result rawUserConfig = configStorage.readFile("user_config.txt");
                        if (!rawUserConfig.success) {
                            userConfigText = Result.failure(rawUserConfig.error);
                        } else {
                            // The bytes are decoded with the platform default charset.
                            userConfigText = Result.success(new String((byte[]) rawUserConfig.value));
                        }
                    }
                    if (userConfigText.success) {
                        // "キー:値" 形式の行を読み込む
                        String text = (String) userConfigText.value;
                        // Starts from the AudioSettings defaults. Later matching lines overwrite
                        // earlier ones, so with two valid soundEnabled lines the last one wins.
                        AudioSettings loadedUserConfig = new AudioSettings();
                        // Only lines that split into exactly two parts on ':' are read, so a value
                        // that itself contains ':' is ignored.
                        for (String line : text.split("\n")) {
                            // For example, "soundEnabled:X" splits into two parts and X is tried
                            // as a constant name, while "a:b:c" gives three parts and is skipped.
                            // A value ending in a carriage return keeps it, because only "\n" is
                            // split.
                            String[] parts = line.split(":");
                            if (parts.length == 2) {
                                String key = parts[0];
                                String value = parts[1];
                                if (key.equals("soundEnabled")) {
                                    try {
                                        // A value that is not an Ad.SoundMode constant name
                                        // leaves the default in place.
                                        loadedUserConfig.soundMode = Ad.SoundMode.valueOf(value);
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                        // The user config is published even if restoring the saved state below
                        // fails.
                        userConfig.set(loadedUserConfig);

                        // loadConfig yields a Pair of the saved timestamp and the ConfigSerializer
                        // state. If it fails, the stored ads are not restored, although userConfig
                        // is already set.
                        Result savedConfig = ((DiskAdStorage) adStorage).loadConfig(responseParser);
                        if (savedConfig.success) {
                            Pair pair = (Pair) savedConfig.value;
                            Long savedAt = (Long) pair.first;
                            ConfigSerializer cacheState = (ConfigSerializer) pair.second;
                            // The saved timestamp is passed along with the restored ads and cache
                            // state.
                            loadResult = adCacheManager.updateAdsAt(
                                    adList,
                                    cacheState.nextPlayableTimes,
                                    cacheState.slotWeights,
                                    cacheState.mediaConfig,
                                    savedAt);
                            // The value updateAdsAt returns is dropped; only its success is kept.
                            if (loadResult.success) {
                                loadResult = CacheResult.success();
                            }
                        } else {
                            // Every failure branch from here down carries the first error into
                            // loadResult unchanged.
                            loadResult = CacheResult.failure(savedConfig.error);
                        }
                    } else {
                        loadResult = CacheResult.failure(userConfigText.error);
                    }
                } else {
                    loadResult = CacheResult.failure(storageResult.error);
                }
            } else {
                loadResult = CacheResult.failure(storageResult.error);
            }
        } else {
            loadResult = CacheResult.failure(storageResult.error);
        }

        // The tracker is initialized whatever loadResult is. It is enabled only when every link in
        // the chain is non-null and enabled is true.
        config.AdConfig appConfig = adCacheManager.config;
        ThirdPartyConfig thirdParty;
        MoatConfig moat;
        boolean moatEnabled;
        // The assignments inside the condition walk the chain. Any null link or a false enabled
        // flag gives false.
        if (appConfig != null
                && (thirdParty = appConfig.thirdParty) != null
                && (moat = thirdParty.moat) != null
                && moat.enabled) {
            moatEnabled = true;
        } else {
            moatEnabled = false;
        }
        // MoatTracker.init runs on both the success and the failure path of loadResult.
        MoatTracker.init(appContext, moatEnabled);

        // From here on, failures are reported through errorStatus instead of the return value,
        // which is always ok.
        if (loadResult.success) {
            ((RetryExecutor) loadQueue).startWorkers();
            // AdCacheManager is marked started only on this success path. After a storage failure
            // it stays unset and no worker is started.
            adCacheManager.started.set(true);
            ((RetryExecutor) prefetchQueue).startWorkers();

            // The identity check prevents starting the same executor's workers twice if both
            // fields ever refer to one instance.
            if (prefetchQueue != backgroundQueue) {
                ((RetryExecutor) backgroundQueue).startWorkers();
            }
            // configStore.load receives backgroundQueue, whose workers were started just above.
            configStore.load((AdUrlBuilder) adRequestFactory, httpClient, backgroundQueue);
        } else {
            // resumeQueues clears only a network error, so this STORAGE_ERROR stays set for the
            // life of this instance.
            errorStatus.set(AdErrorCode.STORAGE_ERROR);
        }

        // Below API 28 the connectivity broadcast is used, and from 28 up the default network
        // callback is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // The listener is registered on both the success and the STORAGE_ERROR paths.
            appContext.registerReceiver(
                    connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );
        } else {
            networkCallback = new NetworkAvailabilityCallback(this);
            final ConnectivityManager manager =
                    (ConnectivityManager) appContext.getSystemService(
                            Context.CONNECTIVITY_SERVICE
                    );
            // Only this branch assigns networkCallback. The callback is given this AdSdk instance.
            manager.registerDefaultNetworkCallback(networkCallback);
        }

        return CacheResult.success();
    }

    /**
     * ネットワークが利用可能になったときに呼ばれる。
     * 待機中のワーカーを起こし、送信待ちのイベントを送る。
     * ネットワークエラーで止まっていた場合は広告のリクエストをやり直す。
     */
    public final void resumeQueues() {
        // Handlers are assigned only in initialize, so any failure of a step is logged rather than
        // propagated.
        try {
            ((RetryExecutor) prefetchQueue).notifyWorkers();
            ((RetryExecutor) backgroundQueue).notifyWorkers();

            // EventFlushTask and BeaconFlushTask are posted to each bus's own handler thread, so
            // the flushes run there and not on the caller's thread.
            EventBus events = eventBus;
            events.handler.post(new EventFlushTask(events));
            InFeedBus beacons = beaconBus;
            beacons.handler.post(new BeaconFlushTask(beacons));

            // Only a network error is cleared and followed by a new ad request. Other errors such
            // as STORAGE_ERROR remain set.
            if (errorStatus.get() != null
                    && AdErrorCode.toErrorCode(errorStatus.get()) == FiveAdListener.ErrorCode.NETWORK_ERROR) {
                // toErrorCode maps the stored code to the listener's public code, and only
                // NETWORK_ERROR leads here. The error is cleared before requestAds runs.
                errorStatus.set(null);
                loadScheduler.requestAds();
            }
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }
}
