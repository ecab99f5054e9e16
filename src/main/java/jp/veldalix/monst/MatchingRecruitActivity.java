/*
 * Runs the recruitment screen. The user pastes clipboard text, which is posted to a check
 * endpoint. A successful check fills in the quest names and builds one radio button per
 * recommended tag. The congestion button then queries load for the selected tag and either asks
 * for confirmation (low level) or posts a recruit request at once. A successful recruit shows a
 * blurred overlay with a countdown that ticks every second from the check's expire seconds, and
 * opens the returned launch URL two seconds later. The screen state is shared through pastedBody,
 * the static selectedNumber, checkBean and receiptBean, so a check must succeed before congestion,
 * recruit or cancel can find a tag. Going back sets backPressed, which suppresses later toasts,
 * and sends a cancel request. An ad banner is requested in onStart and cancelled in onStop.
 */
package jp.veldalix.monst;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LineHeightSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.Gson;
import com.socdm.d.adgeneration.ADG;

import ads.bidding.BidAdLoader;

import app.glide.UidStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.veldalix.monst.bean.RecruitCheckBean;
import jp.veldalix.monst.bean.RecruitCongestionBean;
import jp.veldalix.monst.bean.RecruitmentReceiptBean;
import jp.veldalix.monst.core.BaseAppCompatActivity;
import jp.veldalix.monst.ui.FlowRadioGroup;

import popup.ChoiceDialog;
import popup.Toaster;

import app.core.ApiClient;
import util.DisplayUtil;
import util.HtmlUtils;
import util.TintHelper;

import jp.wasabeef.blurry.Blurry;
import util.StringUtils;
import convert.IntParser;

public class MatchingRecruitActivity
        extends BaseAppCompatActivity
        implements BidAdLoader.LoadedCallback {

    /**
     * Extra key for a boolean that the close button puts into a RESULT_CANCELED result intent,
     * with the value true.
     */
    public static String                       INTENT_KEY_SHOULD_GO_TO_HOME = "shouldGoToHome";
    public static String                       Tag                  = "jp.veldalix.monst.MatchingRecruitActivity";
    /**
     * Choices offered by the person-count dialog, in display order. The first entry (3) is the
     * initial selection.
     */
    public static Integer[]                    numberOfPersonSelections = {3, 2, 1};
    /**
     * Static, so the chosen count is shared by every instance of this activity for the life of the
     * process. It is sent as wanted_persons in recruit and cancel requests and shown in
     * personCountText.
     */
    public static Integer                      selectedNumber = numberOfPersonSelections[0];
    /**
     * Most recent toast. It is cancelled before another is shown and on back press, so toasts do
     * not stack.
     */
    Toast toast;
    ScrollView        scrollView;
    TextView          pasteButton;
    TextView          messageText;
    TextView          descriptionText;
    LinearLayout      errorLayout;
    TextView          errorTitle;
    TextView          errorBody;
    TextView          closeButton;
    LinearLayout      contentLayout;
    LinearLayout      loadingLayout;
    RelativeLayout    overlayLayout;
    ImageView         loadingImage;
    FlowRadioGroup tagRadioGroup;
    TextView       questName;
    TextView       subquestName;
    TextView       personCountText;
    TextView       congestionButton;
    TextView expireText;
    TextView countdownText;
    TextView cancelRecruitButton;
    /**
     * Result of the latest successful check. updateCountdown reads its expire_seconds, so the
     * countdown depends on a check having completed.
     */
    private RecruitCheckBean       checkBean;
    private RecruitCongestionBean  congestionBean;
    /**
     * Set from the recruit response and cleared by sendCancelRequest, so a delayed openNativeApp
     * after a cancel finds null and does nothing.
     */
    private RecruitmentReceiptBean receiptBean;
    // チェック結果表示用領域
    LinearLayout      resultLayout;
    // 広告View
    private ADG       adView;
    private ViewGroup adContainer;
    // 広告読み込み用
    private BidAdLoader    adLoader;

    // 背面遷移フラグ
    private boolean        backPressed   = false;
    // 貼り付けテキスト保持用
    private String         pastedBody    = "";
    /**
     * Wall-clock millis recorded by startTimer. While it is null, updateCountdown shows 0.
     */
    private Long           startTime;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main looper and ticks may touch views directly.
     */
    private Handler       timerHandler = new Handler();    // タイマーハンドラ
    /**
     * Reposts itself every 1000 ms. The loop ends only when stopTimer removes it, which
     * updateCountdown does once the remaining time goes negative.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateCountdown();
            timerHandler.postDelayed(this, 1000);
        }
    };
    private Handler       delayHandler = new Handler();    // 遅延ハンドラ
    /**
     * Posted 2000 ms after a successful recruit response, giving the countdown overlay time to
     * show before the launch URL is opened.
     */
    private Runnable      returnRunnable = new Runnable() {
        @Override
        public void run() {
            openNativeApp();
        }
    };

    /* ************************************************** *
     *     public definition
     * ************************************************** */
    @Override
    public Integer getActionbarType() {
        return ACTION_BAR_TYPE_FULL_CUSTOM;
    }

    /* ************************************************** *
     *     protected definition
     * ************************************************** */
    protected String getScreenName() {
        return getString(R.string.screen_recruit_ad);
    }

    /* ************************************************** *
     *     protected definition
     * ************************************************** */
    @Override
    protected void onIdle() {
        // Records a screen view under the recruit-ad screen name from getScreenName.
        App app = (App) getApplication();
        app.logScreenView(getScreenName());
    }

    @Override
    public void onBackPressed() {
        // Set before anything else, so any network response that arrives after leaving skips its
        // toast. Each runOnUiThread block checks this flag.
        backPressed = true;
        if (toast != null) {
            toast.cancel();
        }

        super.onBackPressed();

        // The cancel uses the currently selected tag. If no check has produced tags yet, nothing
        // is sent.
        sendCancelRequest();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matching_recruit);
        initCustomActionBar(R.layout.actionbar_customized_recruit_ad);

        setTitle(R.string.recruit_title);

        // ActionBar 戻るボタン変更
        View actionbackbutton = toolbar.findViewById(R.id.toolbar_back_button);
        TintHelper.apply(actionbackbutton, 0.2F);
        actionbackbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // メインビュー取得
        scrollView       = findViewById(R.id.scroll_view_content_body);
        pasteButton      = findViewById(R.id.copy_paste_button);
        messageText      = findViewById(R.id.message_text);
        // Starts the message area with the padded-line span in place before anything is pasted.
        showBodyText("");
        messageText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down or moving on the message text, the outer ScrollView is
                // told not to intercept, so the text can scroll on its own. Up or cancel gives
                // control back. Returning false lets the TextView still handle the event.
                if((event.getAction() == MotionEvent.ACTION_DOWN) ||
                        (event.getAction() == MotionEvent.ACTION_MOVE)) {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                } else if((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
        descriptionText  = findViewById(R.id.description_text);
        String body = getString(R.string.recruit_notification_1);
        // The description is an HTML string resource, rendered through HtmlUtils.
        descriptionText.setText(HtmlUtils.fromHtml(body));
        errorLayout      = findViewById(R.id.error_layout);
        errorTitle       = findViewById(R.id.error_title_text);
        errorBody        = findViewById(R.id.error_body_text);
        closeButton      = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button on the error panel returns RESULT_CANCELED with
                // shouldGoToHome=true, so the caller can tell this exit apart from a plain back
                // press.
                Intent data = new Intent();
                data.putExtra(INTENT_KEY_SHOULD_GO_TO_HOME, true);
                setResult(RESULT_CANCELED, data);
                finish();
            }
        });
        contentLayout    = findViewById(R.id.content_layout);
        loadingLayout    = findViewById(R.id.loading_layout);
        resultLayout     = findViewById(R.id.result_layout);
        overlayLayout    = findViewById(R.id.overlay_layout);
        tagRadioGroup    = findViewById(R.id.tag_radio_group);
        questName        = findViewById(R.id.quest_name);
        subquestName     = findViewById(R.id.subquest_name);
        personCountText  = findViewById(R.id.person_count_text);
        congestionButton = findViewById(R.id.congestion_button);
        expireText       = findViewById(R.id.expire_text);
        countdownText    = findViewById(R.id.countdown_text);
        loadingImage     = findViewById(R.id.loading_image);
        cancelRecruitButton = findViewById(R.id.recruit_button);

        // Initial state: the loading area is visible, while the result area and the countdown
        // overlay stay hidden until a check or recruit succeeds.
        loadingLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        overlayLayout.setVisibility(View.GONE);

        // イベント設定
        setupCopyButton();
        setupNumberAndCongestion();
        // The listeners are wired before initServices creates the ad loader. onStart, which runs
        // after onCreate, is what first requests an ad.
        setupCancelRecruitButton();

        // 初期化
        initServices();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // カウントダウンとアプリ起動の遅延処理を破棄
        timerHandler.removeCallbacks(timerRunnable);
        // Removing both runnables stops countdown ticks from touching destroyed views and stops
        // the launch URL from opening after the screen is gone.
        delayHandler.removeCallbacks(returnRunnable);
        // 広告破棄
        if (adView != null) {
            // The banner is stopped, its listener detached and then destroyed.
            adView.stop();
            adView.setAdListener(null);
            adView.destroyAdView();
        }
    }

    // Callback
    @Override
    public void onLoadedAdg(ADG adgView) {
        // 既存の広告Viewがある場合
        if (adView != null) {
            // 広告親Viewを取得する
            ViewGroup parent = (ViewGroup) adView.getParent();

            // 親Viewがnullでなければ、広告Viewを削除する
            if (parent != null) {
                // The previous banner is detached from its parent and stopped before the new one
                // is added, so the container holds at most one banner from this callback.
                parent.removeView(adView);
            }

            adView.stop();
            adView = null;
        }

        // 新しい広告Viewを設定する
        adView = adgView;

        // 広告Viewを表示する
        adContainer.addView(adView);

        // 広告の配信を開始する
        adView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 広告を一時停止
        if (adView != null) {
            // Pauses the banner while the activity is not in the foreground; onResume restarts its
            // refresh timer.
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 広告を再開
        if (adView != null) {
            adView.resumeRefreshTimer();
        }
    }


    @Override
    protected void onStart(){
        super.onStart();

        // 広告の読み込みイベント
        if (adLoader != null) {
            // A bid is requested each time the screen becomes visible, with this activity as the
            // callback that receives the banner in onLoadedAdg.
            adLoader.requestBid("YOUR_AD_LOCATION_KEY", "YOUR_MEDIA_ID", MatchingRecruitActivity.this);
        }
    }

    @Override
    protected void onStop(){
        super.onStop();

        // 広告のキャンセル
        if (adLoader != null) {
            // Pending bid requests are cancelled while the screen is hidden; onStart requests
            // again.
            adLoader.cancelRequests();
        }
    }

    /* ************************************************** *
     *     private definition
     * ************************************************** */
    private void sendCancelRequest() {
        // 選択中の条件でキャンセルAPIをコールする
        receiptBean = null;
        // receiptBean is cleared just above, before this tag check. Even when no request is sent,
        // a pending openNativeApp therefore finds null and does nothing. The payload mirrors the
        // recruit request: uid, pasted body, wanted count and one tag.
        final String selectedTag = getSelectedTagText();
        if (StringUtils.isEmpty(selectedTag)) {
            return;
        }

        RecruitRequestParams params = new RecruitRequestParams();
        params.setUid(UidStore.getInstance().getUid());
        params.setBody(pastedBody);
        params.getConditions().setWanted_persons(selectedNumber);
        params.getConditions().getTags().add(selectedTag);
        Gson gson = new Gson();
        String payload = gson.toJson(params);

        // Sent as JSON through the shared ApiClient; the activity does not wait for a result.
        ApiClient.getInstance().postJson("/api/v1/cancel", payload, new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {

            }

            @Override
            public void onResponse(final Call call, final Response response) {

            }
        });
    }

    private String getSelectedTagText() {
        // getCheckedRadioButtonId gives -1 when nothing is checked, so both an empty group and no
        // selection return null. For example, after a check returning tags A and B, the first
        // button is checked and this returns "A".
        int checkedId = tagRadioGroup.getCheckedRadioButtonId();
        if (tagRadioGroup.getChildCount() > 0 && checkedId > 0) {
            RadioButton button = tagRadioGroup.findViewById(checkedId);
            if (button != null) {
                return button.getText().toString();
            }
        }
        return null;
    }

    private void initServices() {
        // 広告操作準備
        adLoader = new BidAdLoader(this);
        adContainer = findViewById(R.id.ad_layout);
    }

    private void setupCopyButton() {
        // 「コピーして貼り付け」ボタンの処理
        showBodyText(pastedBody);

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first item of the primary clip is read. A clip without text yields null
                // and falls back to the empty string.
                ClipboardManager cbm_clip = (ClipboardManager) getBaseContext().getSystemService(Context.CLIPBOARD_SERVICE);
                String targetString = "";

                // クリップボードにテキストが存在すれば
                if (cbm_clip.hasPrimaryClip()) {
                    CharSequence clipText = cbm_clip.getPrimaryClip().getItemAt(0).getText();
                    if (clipText != null) {
                        targetString = clipText.toString();
                    }
                }
                // The clipboard text is shown even when it repeats the last paste.
                showBodyText(targetString);

                // A non-empty paste identical to the previous one returns without a request. Empty
                // text always goes through: pasting with an empty clipboard twice sends two checks
                // with an empty body.
                if ("".equals(targetString) == false && pastedBody.equals(targetString)) {
                    // 前回分と同じなら処理しない
                    return;
                }
                // コピーした内容を保存しておく
                pastedBody = targetString;

                // レイアウト切り替え
                loadingLayout.setVisibility(View.VISIBLE);
                // The result area is hidden while the new check runs, so stale tags from an
                // earlier paste are not shown with the new text.
                resultLayout.setVisibility(View.GONE);

                // Each response path below closes this loading dialog, either directly or through
                // showNetworkError.
                showLoadingDialog();
                // コピー内容でcheck通信を実施
                CheckRequestParams params = new CheckRequestParams();
                params.setUid(UidStore.getInstance().getUid());
                params.setBody(pastedBody);
                Gson gson = new Gson();
                String payload = gson.toJson(params);
                // Request を実行(非同期実行となる)
                ApiClient.getInstance().postJson("/api/v1/check", payload, new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        // 通信エラーの場合
                        // ダイアログを閉じる
                        showNetworkError();
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // 通信成功の場合
                        if (response.isSuccessful()) {
                            // 取得戦データをCheckBeanに格納する
                            Gson gson = new Gson();
                            // The body is read and parsed on the callback thread, before switching
                            // to the main thread, because reading it is blocking I/O.
                            checkBean = gson.fromJson(response.body().string(), RecruitCheckBean.class);
                            // メインスレッドでDialogの解除、画面の更新を行う
                            MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // ローディングを閉じる
                                    closeLoadingDialog();
                                    // CheckBean内の処理
                                    // status:エラーによる処理を分岐する
                                    if (checkBean.getStatus() == 1) {
                                        // セレクトボタンを解放する
                                        tagRadioGroup.removeAllViews();
                                        // タグをセットする
                                        RecruitCheckBean.ConditionInfoBean conditionInfo = checkBean.getCondition_info();
                                        // Tags are rebuilt on each successful check;
                                        // removeAllViews above stops repeated checks from piling
                                        // up buttons. Each inflate attaches a button to the group,
                                        // so the last child is the new one. The first tag is
                                        // checked so getSelectedTagText has a value. With a null
                                        // or empty tag list the group stays empty, and congestion,
                                        // recruit and cancel then do nothing.
                                        if (conditionInfo != null && conditionInfo.getRecommended_tags() != null) {
                                            for (int i = 0; i < conditionInfo.getRecommended_tags().size(); i++) {
                                                String tag = conditionInfo.getRecommended_tags().get(i);
                                                getLayoutInflater().inflate(R.layout.layout_flow_radio_button, tagRadioGroup);

                                                // Relies on the inflated layout's root being the
                                                // RadioButton itself, since it is cast directly.
                                                RadioButton button = (RadioButton) tagRadioGroup.getChildAt(tagRadioGroup.getChildCount() - 1);
                                                button.setText(tag);
                                                if (i == 0) {
                                                    button.setChecked(true);
                                                }
                                            }
                                        }
                                        // クエスト関連をセットする
                                        RecruitCheckBean.QuestInfoBean questInfo = checkBean.getQuest_info();
                                        if (questInfo != null) {
                                            // Missing names are shown as empty text rather than
                                            // the string "null".
                                            questName.setText(StringUtils.nullToEmpty(questInfo.getQuest_name()));
                                            subquestName.setText(StringUtils.nullToEmpty(questInfo.getSubquest_name()));
                                        }
                                        // 募集人数を表示する
                                        String personCountFormat = getString(R.string.recruit_wanted_person);
                                        // Shows the current static count, which may have been
                                        // changed before this check, through the
                                        // recruit_wanted_person format.
                                        personCountText.setText(String.format(personCountFormat, selectedNumber));
                                        // 期限終了までを表示する
                                        String expireMessage = "";
                                        // Only a positive expire_seconds produces a message; zero
                                        // or less clears the text.
                                        if (checkBean.getExpire_seconds() > 0) {
                                            expireMessage = String.format(getString(R.string.expire_text), checkBean.getExpire_seconds());
                                        }
                                        expireText.setText(expireMessage);
                                        // レイアウト切り替え
                                        loadingLayout.setVisibility(View.GONE);
                                        // The results become visible only on status 1. Any other
                                        // status leaves the loading area showing and only toasts
                                        // the server message.
                                        resultLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        // status != 1
                                        // Toastを表示する
                                        if (toast != null) {
                                            // The old toast is cancelled even after back press,
                                            // but a new one is shown only while the screen is
                                            // still active.
                                            toast.cancel();
                                        }
                                        if (backPressed) return;

                                        Toaster toaster = new Toaster(MatchingRecruitActivity.this);
                                        toast = toaster.showMessage(checkBean.getMessage());
                                    }
                                }
                            });
                            // 異常系の場合
                        } else {
                            // ローディングを閉じる
                            showNetworkError();
                        }
                    }
                });
            }
        });
    }

    private void setupCancelRecruitButton() {
        // 募集取り消しボタンを押したら
        cancelRecruitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タイマーを停止する
                stopTimer();
                sendCancelRequest();
            }
        });
    }

    private void setupNumberAndCongestion() {
        // リストボタン「募集人数」
        personCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choices are copied into an Object list for ChoiceDialog, with the current
                // count passed as the preselected value.
                ArrayList<Object> arrayList = new ArrayList<>();
                arrayList.addAll(Arrays.asList(numberOfPersonSelections));
                new ChoiceDialog(MatchingRecruitActivity.this).show(arrayList, selectedNumber, new ChoiceDialog.OnChoiceListener() {
                    @Override
                    public void onChoice(ChoiceDialog.Choice selected, ChoiceDialog.Choice old) {
                        // The chosen value is converted through its string form by IntParser, then
                        // stored in the static field and shown in the label.
                        selectedNumber = IntParser.parse(String.valueOf(selected.value));
                        String personCountFormat = getString(R.string.recruit_wanted_person);
                        personCountText.setText(String.format(personCountFormat, selectedNumber));
                    }
                });
            }
        });
        // 混み合い状況チェック
        congestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // タグ選択時の処理
                String tag = getSelectedTagText();
                // A congestion query needs both pasted text and a selected tag, so nothing happens
                // before a successful check.
                if (StringUtils.isEmpty(pastedBody) || StringUtils.isEmpty(tag)) {
                    return;
                }
                // ローディングを開く
                showLoadingDialog();
                // 混雑状況の問い合わせパラメータ
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Unlike the other endpoints, this one is sent as a form. The key
                // conditions[tags][] uses bracket notation for an array parameter.
                params.put("body", pastedBody);
                params.put("conditions[tags][]", tag);
                params.put("uid", UidStore.getInstance().getUid());
                // Request を実行(非同期実行となる)
                ApiClient.getInstance().sendForm("/api/v1/congestion", params, new Callback() {
                    @Override
                    public void onFailure(final Call call, IOException e) {
                        // 通信エラーの場合
                        // ダイアログを閉じる
                        showNetworkError();
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // 通信成功の場合
                        if (response.isSuccessful()) {
                            // 取得戦データをCongestionBeanに格納する
                            Gson gson = new Gson();
                            // The response is parsed on the callback thread; only the dialog and
                            // toast work is moved to the main thread.
                            congestionBean = gson.fromJson(response.body().string(), RecruitCongestionBean.class);
                            // CongestionBean内の処理
                            // status:エラーによる処理を分岐する
                            if (congestionBean.getStatus() == 1) {
                                // Only the LOW level asks for confirmation. Every other level
                                // starts the recruit at once, with the loading dialog left open
                                // until the recruit response closes it.
                                if (congestionBean.getCongestion_level() == RecruitCongestionBean.LOW) {
                                    // 募集開始の確認アラートを表示する
                                    final AlertDialog.Builder builder = new AlertDialog.Builder( MatchingRecruitActivity.this, R.style.Theme_AppCompat_Dialog_Alert_Small);
                                    // The negative button starts the recruit. The positive button
                                    // calls onBackPressed, which also sends a cancel request and
                                    // leaves the screen.
                                    builder.setTitle("");
                                    builder.setMessage(getString(R.string.congestion_message));
                                    builder.setNegativeButton(R.string.recruit_start_button_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startRecruit();
                                        }
                                    });
                                    builder.setPositiveButton(R.string.congestion_cancel_button_text, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onBackPressed();
                                        }
                                    });
                                    // The dialog is built here but must be shown on the main
                                    // thread. The loading dialog is closed in the same step, so
                                    // the two never overlap.
                                    MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            builder.create().show();
                                            closeLoadingDialog();
                                        }
                                    });
                                } else {
                                    startRecruit();
                                }
                                // ステータスエラー
                            } else {
                                // Any status other than 1 closes the loading dialog and toasts the
                                // server message, if there is one.
                                closeLoadingDialog();
                                MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Toastを表示する
                                        if (!StringUtils.isEmpty(congestionBean.getMessage())) {
                                            if (toast != null) {
                                                toast.cancel();
                                            }
                                            if (backPressed) return;

                                            Toaster toaster = new Toaster(MatchingRecruitActivity.this);
                                            toast = toaster.showMessage(congestionBean.getMessage());
                                        }
                                    }
                                });
                            }
                            // 異常系の場合
                        } else {
                            showNetworkError();
                        }
                    }
                });
            }
        });
    }

    private void openNativeApp() {
        // 募集に正しく成功した場合、アプリを開きに行く
        if (receiptBean == null) { return; }
        // Opens only when a successful recruit has stored a receipt and no cancel has cleared it
        // since.
        String openUrl = receiptBean.getNative_app_launch_url();
        // A missing or empty launch URL leaves the screen as it is.
        if (StringUtils.isEmpty(openUrl))  { return; }

        // ネイティブアプリを起動する
        ApiClient.openUrl(this, openUrl);
    }

    private void updateCountdown() {
        // 残り時間を表示する
        long remain;
        // Remaining time is expire_seconds minus whole elapsed seconds. For example, 60 seconds
        // with a start 12.5 s ago gives 12500/1000 = 12, leaving 48. At exactly 0, "0" is still
        // shown.
        if (startTime == null) {
            remain = 0;
        } else {
            remain = checkBean.getExpire_seconds() - ((System.currentTimeMillis() - startTime) / 1000);
        }
        // When remaining is negative the timer stops and hides the overlay, and the text keeps its
        // last value.
        if (remain < 0) {
            stopTimer();
            return;
        }
        // TTL秒
        String timer = StringUtils.padLeft(String.valueOf(remain), 2, "0");
        // The number is padded on the left through StringUtils.padLeft with width 2 and "0" before
        // display.
        countdownText.setText(timer);
    }

    private void showBodyText(String body) {
        // 行の上下に余白を付けて本文を表示する
        final int topPadding    = DisplayUtil.dpToPx(9, this);
        final int bottomPadding = DisplayUtil.dpToPx(9, this);

        SpannableString spannedText = new SpannableString(body);
        spannedText.setSpan(
                new LineHeightSpan() {
                    @Override
                    public void chooseHeight(CharSequence text,
                                             int start,
                                             int end,
                                             int spanstartv,
                                             int lineHeight,
                                             Paint.FontMetricsInt fm)
                    {
                        Spanned spanned = (Spanned) text;

                        if (spanned.getSpanStart(this) == start) {
                            fm.top -= topPadding;
                        }

                        if (spanned.getSpanEnd(this) == end) {
                            fm.bottom += bottomPadding;
                        }
                    }
                }, 0, body.length(), 0);
        // The span is rebuilt on every call, so each new body gets its own padding span.
        messageText.setText(spannedText);
    }

    private void showNetworkError() {
        // The loading dialog is closed on the caller's thread. The connection-error toast is
        // posted to the main thread and skipped after back press.
        closeLoadingDialog();
        MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Toastを表示する
                if (backPressed) return;
                if (toast != null) {
                    toast.cancel();
                }
                Toaster   toaster = new Toaster(MatchingRecruitActivity.this);
                toast = toaster.showConnectionError();
            }
        });

    }

    private void showDetailedError(RecruitmentReceiptBean.DetailedError detailed_error) {
        // Replaces the whole content area with the server's titled error. The only way out from
        // there is the close button or back.
        errorTitle.setText(detailed_error.getTitle());
        errorBody.setText(detailed_error.getBody());

        errorLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * The recruit needs a selected tag, so it is a no-op before a successful check.
     */
    private void startRecruit() {
        // 募集開始処理
        String tag = getSelectedTagText();
        if (StringUtils.isEmpty(tag)) {
            return;
        }

        // 募集開始のイベントを送信する
        App application = (App) getApplication();
        // An analytics event carries the displayed quest name and the wanted count as its value.
        application.logEvent(
                "recruit_action",
                getString(R.string.analytics_category_common),
                getString(R.string.analytics_action_common),
                StringUtils.defaultIfEmpty(questName.getText().toString(), ""),
                selectedNumber
        );
        // The same fields as the cancel request, so both calls describe the same recruitment.
        RecruitRequestParams params = new RecruitRequestParams();
        params.setUid(UidStore.getInstance().getUid());
        params.setBody(pastedBody);
        params.getConditions().setWanted_persons(selectedNumber);
        params.getConditions().getTags().add(tag);

        // リクエストパラメータをJson形式に変換する
        Gson gson = new Gson();
        String payload = gson.toJson(params);

        // Request を実行(非同期実行となる)
        ApiClient.getInstance().postJson("/api/v1/recruit", payload, new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // 通信エラーの場合
                // ダイアログを閉じる
                showNetworkError();
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // 通信成功の場合
                if (response.isSuccessful()) {
                    // 取得戦データをReceiptBeanに格納する
                    Gson gson = new Gson();
                    // On status 1 the countdown starts and the launch URL opens 2000 ms later
                    // through returnRunnable. Any other status shows an error on the main thread.
                    receiptBean = gson.fromJson(response.body().string(), RecruitmentReceiptBean.class);
                    // ローディングを閉じる
                    closeLoadingDialog();
                    // Check電文での処理
                    // status:エラーによる処理を分岐する
                    if (receiptBean.getStatus() == 1) {
                        // タイマーを開始する
                        startTimer();
                        // アプリ開く処理を遅らせる
                        delayHandler.postDelayed(returnRunnable, 2000);
                    } else {
                        // エラーの場合
                        MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A detailed error takes precedence over a plain message. A plain
                                // message is toasted only when it is non-empty and the user has
                                // not left.
                                if (receiptBean.getDetailed_error() != null) {
                                    // 詳細エラーを表示する
                                    showDetailedError(receiptBean.getDetailed_error());
                                } else if (!StringUtils.isEmpty(receiptBean.getMessage())) {
                                    // Toastを表示する
                                    if (toast != null) {
                                        toast.cancel();
                                    }
                                    if (backPressed) return;

                                    Toaster toaster = new Toaster(MatchingRecruitActivity.this);
                                    toast = toaster.showMessage(receiptBean.getMessage());
                                }
                            }
                        });
                    }
                    // 異常系の場合
                } else {
                    // ダイアログを閉じる
                    showNetworkError();
                }
            }
        });
    }

    private void startTimer() {
        // Pending ticks are removed first, so a second recruit does not run two countdown loops at
        // once.
        timerHandler.removeCallbacks(timerRunnable);
        // The countdown restarts from now with the expire_seconds of the latest check.
        startTime = System.currentTimeMillis();
        MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Blurry asynchronously captures the scroll view with radius 10 and sampling 8
                // into loadingImage, which serves as the blurred background of the overlay.
                Blurry.with(MatchingRecruitActivity.this).radius(10).sampling(8).async().capture(scrollView).into(loadingImage);
                overlayLayout.setVisibility(View.VISIBLE);
                updateCountdown();
            }
        });
        // The first tick runs 100 ms from now, and timerRunnable then repeats every second.
        timerHandler.postDelayed(timerRunnable, 100);
    }

    private void stopTimer() {
        MatchingRecruitActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding the overlay is posted to the main thread because this may be called from
                // a click handler or from a timer tick.
                overlayLayout.setVisibility(View.GONE);
            }
        });
        timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Gson turns the field names into the JSON keys body, uid and conditions, with wanted_persons
     * and tags nested under conditions. For example: body "x", uid "u", wanted_persons 3, tags
     * ["A"].
     */
    public static class RecruitRequestParams {

        private String body;
        private String uid;

        /**
         * Created up front so callers can set the count and add tags without a null check.
         */
        private ConditionsBean conditions = new ConditionsBean();

        public String getBody() {
            return body;
        }

        public ConditionsBean getConditions() {
            return conditions;
        }

        public String getUid() {
            return uid;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setConditions(ConditionsBean conditions) {
            this.conditions = conditions;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public static class ConditionsBean {

            private int wanted_persons;
            /**
             * Starts empty; each request in this activity adds exactly one selected tag.
             */
            private List<String> tags = new ArrayList<>();

            public List<String> getTags() {
                return tags;
            }

            public int getWanted_persons() {
                return wanted_persons;
            }

            public void setTags(List<String> tags) {
                this.tags = tags;
            }

            public void setWanted_persons(int wanted_persons) {
                this.wanted_persons = wanted_persons;
            }
        }
    }

    /**
     * The payload for the check endpoint: only the uid and the pasted text, with no conditions.
     */
    public static class CheckRequestParams {

        private String body;
        private String uid;

        public String getBody() {
            return body;
        }

        public String getUid() {
            return uid;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
