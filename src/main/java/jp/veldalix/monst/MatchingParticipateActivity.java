/*
 * Runs the screen that joins a chosen recruitment listing. It reads the listing from the launching
 * intent and shows a banner with a cycling waiting image for three seconds. It then posts the
 * participate request, polls the waiting endpoint every five seconds and ticks a countdown every
 * second. A participate reply carrying a launch URL opens that URL and, once it has opened,
 * finishes with an abuse-report bean as the result; an error, a message or a missing URL shows the
 * result layout instead. The cancelled flag, the four DelayedTask timers and the waiting call are
 * shared state that resetTimers and cancelWaitingCall tear down together.
 */
package jp.veldalix.monst;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ads.bidding.BidAdLoader;
import app.glide.GlideRequests;
import app.glide.UidStore;
import app.glide.DelayedTask;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.socdm.d.adgeneration.ADG;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.veldalix.monst.bean.AbuseReportBean;
import jp.veldalix.monst.bean.RecruitConditionsBean;
import jp.veldalix.monst.bean.RecruitListBean;
import jp.veldalix.monst.bean.RecruitmentReceiptBean;
import jp.veldalix.monst.core.BaseAppCompatActivity;
import app.core.ApiClient;
import util.TintHelper;
import util.StringUtils;

public class MatchingParticipateActivity extends BaseAppCompatActivity implements BidAdLoader.LoadedCallback {
    public static final String TAG = MatchingParticipateActivity.class.getName();
    /**
     * Shared by all instances and only incremented; each poll takes the next value as a label that
     * WaitingCallback prints in its logs.
     */
    private static int waitingRequestCount = 0;

    public static String INTENT_KEY_LAST_PLAYED_REPORT = "INTENT_KEY_LAST_PLAYED_REPORT";

    /**
     * Request body for /api/v1/participate. Gson writes field names as JSON keys, so quest_info,
     * conditions and uid shape the posted JSON, and renaming them changes the request. The nested
     * beans start non-null so requestParticipate can fill them through the getters.
     */
    public static class ParticipateParams {

        private ParticipateParams.QuestInfoBean quest_info = new ParticipateParams.QuestInfoBean();
        private ParticipateParams.ConditionsBean conditions = new ParticipateParams.ConditionsBean();
        private String uid;

        protected ParticipateParams.QuestInfoBean getQuest_info() {
            return this.quest_info;
        }

        protected ParticipateParams.ConditionsBean getConditions() {
            return this.conditions;
        }

        public String getUid() {
            return this.uid;
        }

        public void setQuest_info(ParticipateParams.QuestInfoBean quest_info) {
            this.quest_info = quest_info;
        }

        public void setConditions(ParticipateParams.ConditionsBean conditions) {
            this.conditions = conditions;
        }

        protected void setUid(String uid) {
            this.uid = uid;
        }

        public static class ConditionsBean {
            private List<String> tags = new ArrayList<>();

            protected List<String> getTags() {
                return this.tags;
            }

            public void setTags(List<String> tags) {
                this.tags = tags;
            }
        }

        public static class QuestInfoBean {
            private String quest_name;
            private String subquest_name;

            protected String getQuest_name() {
                return this.quest_name;
            }

            protected String getSubquest_name() {
                return this.subquest_name;
            }

            protected void setQuest_name(String quest_name) {
                this.quest_name = quest_name;
            }

            protected void setSubquest_name(String subquest_name) {
                this.subquest_name = subquest_name;
            }
        }
    }

    RelativeLayout bannerLayout;
    RelativeLayout searchingLayout;
    RelativeLayout resultLayout;
    RelativeLayout adContainer;
    TextView retryButton;
    TextView closeButton;
    RelativeLayout waitingInfoLayout;
    ImageView bannerImage;
    TextView waitingNumberText;
    TextView countdownText;
    /**
     * Cleared in onDestroy; the participate callback checks it to tell whether the screen still
     * exists.
     */
    WeakReference activityRef;
    Toast toast;
    RecruitListBean.WantedListBean wantedItem;
    RecruitmentReceiptBean receipt;
    private ADG adgView;
    private BidAdLoader adLoader;
    /**
     * Starts at Integer.MAX_VALUE so any smaller polled count replaces it; later polls can only
     * lower it.
     */
    private int waitingNumber = Integer.MAX_VALUE;
    /**
     * True between onResume and onPause; the participate reply opens the launch URL automatically
     * only while this is set.
     */
    private boolean visible = false;
    // Pattern of waiting images cycled through while matching
    private int[] waitingImagePattern = new int[]{1, 2, 3, 2};
    /**
     * Starts at -1 so the first nextWaitingImageRes call moves to index 0.
     */
    private int imagePatternIndex = -1;
    /**
     * Seconds the countdown starts from; each successful waiting poll overwrites it with the
     * server's timeout.
     */
    private int timeoutSeconds = 90;
    private DelayedTask bannerTimer = new DelayedTask();
    private DelayedTask imageCycleTimer = new DelayedTask();
    private DelayedTask waitingPollTimer = new DelayedTask();
    private DelayedTask countdownTimer = new DelayedTask();
    /**
     * Set by resetTimers and not set back to false in this class, so once set, startParticipation
     * does nothing and isNotCancelled stops later polls.
     */
    private boolean cancelled = false;
    /**
     * Start of the countdown, set on the first visible tick and nulled by resetTimers.
     */
    private Long waitingStartedAt = null;
    private Call waitingCall;
    private boolean cancelledByUser;
    private boolean launchedApp;
    private AbuseReportBean resultReport = null;
    private long startTimeMillis;

    /**
     * These static accessors let WaitingCallback, in the same package, read and change private
     * state.
     */
    static int getWaitingNumber(MatchingParticipateActivity activity) {
        return activity.waitingNumber;
    }

    static void setWaitingNumber(MatchingParticipateActivity activity, int number) {
        activity.waitingNumber = number;
    }

    static void setTimeoutSeconds(MatchingParticipateActivity activity, int seconds) {
        activity.timeoutSeconds = seconds;
    }

    static boolean canContinueWaiting(MatchingParticipateActivity activity) {
        return activity.isNotCancelled();
    }

    static DelayedTask getCountdownTimer(MatchingParticipateActivity activity) {
        return activity.countdownTimer;
    }

    static void triggerCountdown(MatchingParticipateActivity activity) {
        activity.startCountdown();
    }

    /**
     * Clears timers and any waiting call before switching layouts, and wires retry to reopen the
     * receipt's launch URL.
     */
    private void showSearchingLayout() {
        this.resetTimers();
        this.cancelWaitingCall();
        this.searchingLayout.setVisibility(View.VISIBLE);
        this.bannerLayout.setVisibility(View.INVISIBLE);
        this.resultLayout.setVisibility(View.INVISIBLE);
        this.retryButton.setOnClickListener(it -> this.onRetryClicked(it));

    }

    private void startWaitingPolling() {
        // Replaces the field with a new task so that resetTimers cancels the one now running; it
        // polls every 5000 ms.
        this.waitingPollTimer = new DelayedTask("startWaitingNumber");
        this.waitingPollTimer.setInterval(5000L).postRepeating(() -> this.pollWaitingNumber());
    }

    private void resetTimers() {
        // Sets cancelled first so that a poll or countdown tick already queued sees it and stops
        // through isNotCancelled.
        this.cancelled = true;
        this.bannerTimer.cancel();
        this.imageCycleTimer.cancel();
        this.waitingPollTimer.cancel();
        this.countdownTimer.cancel();
        this.waitingStartedAt = null;
    }

    @Override
    public Integer getActionbarType() {
        return ACTION_BAR_TYPE_FULL_CUSTOM;
    }

    protected String getScreenTitle() {
        return this.getString(2131820582);
    }

    @Override
    public void onBackPressed() {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.resetTimers();
        this.cancelWaitingCall();
        // The result must be set before super.onBackPressed finishes the activity; the report
        // exists only after a participate reply carried a launch URL.
        if (this.resultReport != null) {
            Intent data = new Intent();
            data.putExtra(INTENT_KEY_LAST_PLAYED_REPORT, this.resultReport);
            this.setResult(RESULT_OK, data);
        }

        super.onBackPressed();
        // Any exit that did not come from finishAfterLaunch counts as a cancel and is logged with
        // the time since the banner started.
        if (!this.launchedApp) {
            this.cancelledByUser = true;
            this.trackCancelEvent();
        }

    }

    private void trackCancelEvent() {
        App app = (App) this.getApplication();
        // Logs the quest name, or an empty string when the listing or its quest info is null,
        // along with milliseconds since startBannerLoad.
        app.logEvent("participate_action_cancel", this.getString(2131820577), this.getString(2131820575), this.wantedItem != null && this.wantedItem.getQuest_info() != null ? StringUtils.defaultIfNull(this.wantedItem.getQuest_info().getQuest_name(), "") : "", System.currentTimeMillis() - this.startTimeMillis);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131427359);
        this.initCustomActionBar(2131427489);
        this.setTitle(2131820571);
        this.activityRef = new WeakReference(this);
        this.visible = true;
        this.cancelledByUser = this.launchedApp = false;
        View cancelButton = this.toolbar.findViewById(2131231300);
        TintHelper.dimWhilePressed(cancelButton, 0.2F);
        cancelButton.setOnClickListener(it -> this.onCancelClicked(it));
        this.adContainer = this.findViewById(2131231141);
        this.searchingLayout = this.findViewById(2131231217);
        this.retryButton = this.findViewById(2131230843);
        this.resultLayout = this.findViewById(2131230934);
        this.closeButton = this.findViewById(2131230841);
        this.bannerLayout = this.findViewById(2131231333);
        this.waitingInfoLayout = this.findViewById(2131231334);
        this.bannerImage = this.bannerLayout.findViewById(2131231332);
        this.waitingNumberText = this.bannerLayout.findViewById(2131231282);
        this.countdownText = this.bannerLayout.findViewById(2131231283);
        this.countdownText.setText("");
        // All three layouts start hidden; startBannerLoad later reveals the banner.
        this.searchingLayout.setVisibility(View.INVISIBLE);
        this.resultLayout.setVisibility(View.INVISIBLE);
        this.bannerLayout.setVisibility(View.INVISIBLE);
        this.adLoader = new BidAdLoader(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A participate response still in flight then finds the activity gone.
        this.activityRef.clear();
        // Stops the banner, image, waiting and countdown timers however the screen ends.
        this.resetTimers();
        this.cancelWaitingCall();
        if (this.adLoader != null) {
            this.adLoader.cancelRequests();
        }

        if (this.adgView != null) {
            this.adgView.stop();
        }

    }

    @Override
    public void onLoadedAdg(ADG adg) {
        // An ad view already shown is detached from its parent and stopped before the new one is
        // added, because Android refuses to add a view that still has a parent.
        if (this.adgView != null) {
            ViewParent parent = this.adgView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.adgView);
            }

            this.adgView.stop();
            this.adgView = null;
        }

        this.adgView = adg;
        this.adContainer.addView(adg);
        adg.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.visible = false;
        if (this.adgView != null) {
            this.adgView.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.visible = true;
        if (this.adgView != null) {
            this.adgView.resumeRefreshTimer();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start asks for a new bid; onLoadedAdg receives the loaded ad and onStop cancels
        // pending requests.
        if (this.adLoader != null) {
            this.adLoader.requestBid("YOUR_BID_AD_UNIT_ID", "YOUR_ADG_LOCATION_ID", this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.adLoader != null) {
            this.adLoader.cancelRequests();
        }

    }

    // Once the activity has been cancelled, stops all pending work and reports false
    private boolean isNotCancelled() {
        // For example, after a participate reply has run resetTimers, the next queued poll finds
        // cancelled true, cancels everything again and skips its request.
        if (this.cancelled && this.waitingPollTimer != null) {
            this.resetTimers();
            this.cancelWaitingCall();
            return false;
        } else {
            return true;
        }
    }

    private boolean isLeaving() {
        // True after the user cancelled or after the launch URL opened; participate failures are
        // then not shown.
        return this.cancelledByUser || this.launchedApp;
    }

    /**
     * Pairs the quest name, subquest and tags sent in the request with the receipt's launch URL
     * and the current uid; onBackPressed returns this as the activity result.
     */
    private AbuseReportBean buildAbuseReport(ParticipateParams params, RecruitmentReceiptBean receipt) {
        AbuseReportBean report = new AbuseReportBean();
        report.setViolatorLaunchUrl(receipt.getNative_app_launch_url());
        report.setQuestInfo(new jp.veldalix.monst.bean.QuestInfoBean(params.getQuest_info().getQuest_name(), params.getQuest_info().getSubquest_name()));
        report.setConditions(new RecruitConditionsBean(params.getConditions().getTags()));
        report.setUid(UidStore.getInstance().getUid());
        return report;
    }

    /**
     * Steps cyclically through waitingImagePattern, giving 1, 2, 3, 2, 1, and so on. Values 2 and
     * 3 map to their own drawables; any other value uses the default one.
     */
    private int nextWaitingImageRes() {
        ++this.imagePatternIndex;
        if (this.imagePatternIndex >= this.waitingImagePattern.length) {
            this.imagePatternIndex = 0;
        }

        int number = this.waitingImagePattern[this.imagePatternIndex];
        Log.d("======", "waitingOrder number=" + number);
        switch (number) {
            case 2:
                return 2131165453;
            case 3:
                return 2131165454;
            default:
                return 2131165452;
        }
    }

    /**
     * Records startTimeMillis for the cancel event and starts the 500 ms image cycle. The
     * promotion image skips memory and disk caches, so each visit fetches it again. Participation
     * starts after 3000 ms.
     */
    private void startBannerLoad() {
        this.bannerLayout.setVisibility(View.VISIBLE);
        this.waitingInfoLayout.setVisibility(View.INVISIBLE);
        this.countdownText.setVisibility(View.INVISIBLE);
        this.startTimeMillis = System.currentTimeMillis();
        this.startImageCycle();
        ImageView promo = this.findViewById(2131230977);
        ApiClient.bindLink(promo, "https://play.google.com/store/apps/details?id=com.example.partnerapp", "");
        GlideRequests.getRequestsFromActivity(this).asDrawable().load("https://images.example/app/promotion_banner_matching.png").skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter().error(2131165444).placeholder(2131165444).into(promo);
        this.bannerTimer.postDelayed(3000L, () -> this.startParticipation());
    }

    private void startParticipation() {
        // Skipped if the screen was torn down during the 3 s banner delay.
        if (!this.cancelled) {
            this.requestParticipate();
            this.startWaitingPolling();
            this.startCountdown();
        }
    }

    private void onCancelClicked(View v) {
        this.onUserBack();
    }

    private void showResultScreen() {
        this.searchingLayout.setVisibility(View.INVISIBLE);
        this.bannerLayout.setVisibility(View.INVISIBLE);
        this.resultLayout.setVisibility(View.VISIBLE);
    }

    private void onCloseClicked(View v) {
        this.onBackPressed();
    }

    private void onRetryClicked(View v) {
        // Needs receipt to be set; only showSearchingLayout wires this listener, and it runs only
        // after a receipt with a launch URL.
        this.openAppUrl(this.receipt.getNative_app_launch_url());
    }

    private void startImageCycle() {
        // Replaces the task and resets the index so each cycle begins at the first pattern entry.
        this.imageCycleTimer = new DelayedTask();
        this.imagePatternIndex = -1;
        this.imageCycleTimer.setInterval(500L).postRepeating(() -> this.updateWaitingImage());
    }

    private void updateWaitingImage() {
        this.bannerImage.setImageResource(this.nextWaitingImageRes());
    }

    private void pollWaitingNumber() {
        // The returned Call is stored so that cancelWaitingCall can cancel it.
        if (this.isNotCancelled()) {
            HashMap params = new HashMap();
            String uid = UidStore.getInstance().getUid();
            params.put("quest_info[quest_name]", this.wantedItem.getQuest_info().getQuest_name());
            params.put("quest_info[subquest_name]", this.wantedItem.getQuest_info().getSubquest_name());
            // Tags are sent as one comma-joined field.
            params.put("conditions[tags][]", StringUtils.join(this.wantedItem.getConditions().getTags(), ","));
            params.put("uid", uid);
            Log.d(TAG, "/api/v1/waiting  uid=" + uid);
            // Post-increment, so the first poll is labelled 0.
            String index = String.valueOf(waitingRequestCount++);
            this.waitingCall = ApiClient.getAsyncClient().get("/api/v1/waiting", params, new WaitingCallback(this, index));
        }
    }

    private void openAppUrl(String url) {
        // Finishes only when the URL actually opened; otherwise the screen stays up for retry.
        if (ApiClient.tryOpenUrl(this, url)) {
            this.finishAfterLaunch();
        }

    }

    private void onUserBack() {
        this.cancelledByUser = true;
        this.onBackPressed();
    }

    private void finishAfterLaunch() {
        this.launchedApp = true;
        this.onBackPressed();
    }

    private void updateCountdown() {
        // Ticks do nothing until the first successful waiting reply makes the text visible. For
        // example, with timeoutSeconds 90 and 95 s since the first visible tick, remaining is
        // max(90 - 95, 0) = 0.
        if (this.countdownText.getVisibility() == View.VISIBLE) {
            if (this.waitingStartedAt == null) {
                this.waitingStartedAt = System.currentTimeMillis();
            }

            long elapsed = (System.currentTimeMillis() - this.waitingStartedAt) / 1000L;
            long remaining = Math.max(this.timeoutSeconds - elapsed, 0L);
            String exp = String.format(this.getString(2131820807), remaining);
            this.countdownText.setText(exp);
        }
    }

    private void startCountdown() {
        // A fresh task each time, so the canceled earlier one is not reused.
        this.countdownTimer = new DelayedTask();
        this.countdownTimer.setInterval(1000L).postRepeating(() -> this.updateCountdown());
    }

    @Override
    protected void onIdle() {
        ((App) this.getApplication()).logScreenView(this.getScreenTitle());
        // The listing arrives as JSON in the intent; requestParticipate and pollWaitingNumber read
        // its quest info and conditions, so both must be present.
        String json = this.getIntent().getStringExtra("itemJsonString");
        this.wantedItem = new Gson().fromJson(json, RecruitListBean.WantedListBean.class);
        this.startBannerLoad();
    }

    private void requestParticipate() {
        ParticipateParams params = new ParticipateParams();
        params.getQuest_info().setQuest_name(this.wantedItem.getQuest_info().getQuest_name());
        params.getQuest_info().setSubquest_name(this.wantedItem.getQuest_info().getSubquest_name());
        params.getConditions().getTags().addAll(this.wantedItem.getConditions().getTags());
        params.setUid(UidStore.getInstance().getUid());
        String json = (new Gson()).toJson(params);
        // OkHttp runs these callbacks off the UI thread, so view changes go through runOnUiThread.
        ApiClient.getInstance().post("/api/v1/participate", json, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (MatchingParticipateActivity.this.activityRef.get() == null) {
                    Log.i(MatchingParticipateActivity.TAG, MatchingParticipateActivity.class.getName() + " has been destroyed!");
                } else {
                    // Any reply ends the waiting phase: timers and polls stop before the outcome
                    // is handled.
                    MatchingParticipateActivity.this.resetTimers();
                    MatchingParticipateActivity.this.cancelWaitingCall();
                    if (!response.isSuccessful()) {
                        MatchingParticipateActivity.this.showResultLayout();
                    } else {
                        Gson gson = new Gson();
                        MatchingParticipateActivity.this.receipt = gson.fromJson(response.body().string(), RecruitmentReceiptBean.class);
                        // A non-blank message and a blank launch URL both end on the result
                        // layout.
                        if (!StringUtils.isBlank(MatchingParticipateActivity.this.receipt.getMessage())) {
                            MatchingParticipateActivity.this.showResultLayout();
                        } else if (StringUtils.isBlank(MatchingParticipateActivity.this.receipt.getNative_app_launch_url())) {
                            MatchingParticipateActivity.this.showResultLayout();
                        } else {
                            MatchingParticipateActivity.this.resultReport = MatchingParticipateActivity.this.buildAbuseReport(params, MatchingParticipateActivity.this.receipt);
                            MatchingParticipateActivity.this.runOnUiThread(() -> {
                                MatchingParticipateActivity.this.showSearchingLayout();
                                // While paused, the URL is not opened automatically; the retry
                                // button on the searching layout opens it later.
                                if (MatchingParticipateActivity.this.visible) {
                                    MatchingParticipateActivity.this.openAppUrl(MatchingParticipateActivity.this.receipt.getNative_app_launch_url());
                                }

                            });
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A failure after the user cancelled or the app was launched is ignored.
                if (!MatchingParticipateActivity.this.isLeaving()) {
                    MatchingParticipateActivity.this.showResultLayout();
                }

            }
        });
    }

    private void showResultLayout() {
        // Called from network callbacks; only the layout switch is posted to the UI thread.
        this.resetTimers();
        this.cancelWaitingCall();
        this.runOnUiThread(() -> this.showResultScreen());
        this.closeButton.setOnClickListener(it -> this.onCloseClicked(it));
    }

    private void cancelWaitingCall() {
        if (this.waitingCall != null && !this.waitingCall.isCanceled()) {
            this.waitingCall.cancel();
        }

        // Also cancels every earlier waiting call: cancelAll acts on the client getAsyncClient() uses.
        ApiClient.getInstance().cancelAll();
    }
}
