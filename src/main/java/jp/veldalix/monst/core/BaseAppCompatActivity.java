/*
 * Base activity that subclasses extend to get a shared action bar setup, titles optionally colored
 * from a color resource, paired enter and exit animations, a loading dialog and, on Android 15 and
 * later, system bar insets applied as margins. Subclasses supply getActionbarType and onIdle, and
 * onCreate arranges for onIdle to run once when the main queue first goes idle. Every
 * setContentView overload runs the initContentView hook, then installs the inset listener on the
 * new content view. Titles go to a custom title TextView when initCustomActionBar found one and it
 * is visible, and otherwise to the standard action bar title.
 */
package jp.veldalix.monst.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.net.URISyntaxException;
import java.util.Locale;

import dialog.LoadingDialog;
import jp.veldalix.monst.R;
import jp.veldalix.monst.ui.BaseImageButton;

public abstract class BaseAppCompatActivity extends AppCompatActivity {
    private static final String TAG = BaseAppCompatActivity.class.getCanonicalName();

    /**
     * Only ACTION_BAR_TYPE_FULL_CUSTOM_BY_REPLACE is tested in this class, in initCustomActionBar,
     * and a null type takes the same branch as it.
     */
    public static final int ACTION_BAR_TYPE_NORMAL = 0;
    public static final int ACTION_BAR_TYPE_CUSTOM_TITLE = 1;
    public static final int ACTION_BAR_TYPE_FULL_CUSTOM = 2;
    public static final int ACTION_BAR_TYPE_FULL_CUSTOM_BY_REPLACE = 3;
    //ここにアクティビティバーの種類を追加して下さい

    public static final String KEY_TRANS_ANIM_TYPE = "transAnimType";

    /**
     * These values are stored under KEY_TRANS_ANIM_TYPE in the started activity's intent. When
     * that activity finishes it reads the value back to pick the matching exit animation. Any
     * other value, including the -1 default, leaves the system transition.
     */
    public static final int ANIM_SLIDE_IN_RIGHT = 1;
    public static final int ANIM_SLIDE_IN_BOTTOM = 3;

    /**
     * Set and cleared only on the UI thread, through showLoadingDialog and closeLoadingDialog.
     */
    protected LoadingDialog loadingDialog;

    /**
     * Holds a color resource id, not a color value, because buildColoredTitle resolves it with
     * ContextCompat.getColor. Null means titles are left uncolored.
     */
    Integer titleTextColor = null;

    //スタンダードの、Toolbar用
    protected Toolbar toolbar;
    //カスタムアクションバーのContentView
    protected TextView customTitleView;
    /**
     * Found by id in initCustomActionBar, and null when the layout lacks them. The show methods
     * check for null before using them.
     */
    protected BaseImageButton customHomeUpButton;
    protected BaseImageButton customHomeButton;

    /**
     * アクティビティバーの種類を返す。
     * ACTION_BAR_TYPE_XXX定数が使用可。
     */
    public abstract Integer getActionbarType();

    /*---------------------------------------------
     * Ovverride Method
     ---------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //アイドル用
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                Log.i("IdleHandler", "queueIdle");
                // Looper.myQueue is the main thread's queue here because onCreate runs on that
                // thread. As a result, onIdle fires on the UI thread once the queue first has
                // nothing left to process after startup.
                BaseAppCompatActivity.this.onIdle();
                // return false : onlyOne
                // return true  : continuously
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the exit animation chosen from the launching intent
        // replaces the default one.
        overrideFinishTransition();
    }

    @Override
    public void finishActivity(int requestCode) {
        super.finishActivity(requestCode);
        overrideFinishTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item is handled as a back press and marked as consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // initContentView runs after the layout is attached, so subclass overrides can find its
        // views. The inset listener then goes on whatever view is now the first child of the
        // content frame.
        initContentView();
        applyWindowInsets();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initContentView();
        applyWindowInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initContentView();
        applyWindowInsets();
    }

    /**
     * ActionBar タイトル設定。
     * @param title タイトル
     */
    @Override
    public void setTitle(CharSequence title) {
        // In this branch the text is colored and shown only in customTitleView, and the activity's
        // own title is not updated.
        if (isShowCustomTitle()) {
            title = buildColoredTitle(title);
            customTitleView.setText(title);
        } else {
            setTitleInternal(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        if (isShowCustomTitle()) {
            // Goes through setTitle(CharSequence) so that the custom branch still applies
            // coloring.
            setTitle(getString(titleId));
        } else {
            setTitleInternal(getString(titleId));
        }
    }

    /*---------------------------------------------
     * BaseAppCompatActivity Original Method
     ---------------------------------------------*/

    /**
     * コントントの初期化処理
     */
    public void initContentView() {
    }

    /**
     * URIを開くActivityを開始する。該当ActivityがAppに無い場合は何もしない。
     */
    protected void startActivityFromUri(String uri) {
        try {
            // URI_INTENT_SCHEME accepts an intent: URI as well as a plain one. A parse failure or
            // a missing matching activity is only logged, and the method returns normally.
            Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            startActivity(intent);
        } catch (URISyntaxException e) {
            Log.e(TAG, e.getMessage());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * メッセージキューがアイドル状態になったときに一度だけ呼ばれる
     */
    protected abstract void onIdle();

    /**
     * Activity 変換アニメーションを使用してのActivity遷移処理
     * アニメーション種別は、ANIM_XXX定数値を指定
     * @param transAnimType アニメーション種別
     */
    public void startActivity(Intent intent, Integer transAnimType){
        startActivityWithTransition(intent, transAnimType);
    }

    /**
     * カスタムアクションバーを設定する
     */
    public Toolbar initCustomActionBar(int id) {
        ActionBar actionBar = getSupportActionBar();

        LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(id, null);
        // The layout is inflated with no parent, then made the action bar's custom view, filling
        // all its space.
        actionBar.setCustomView(v, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));
        // setDisplayOptions replaces the whole option mask, so the built-in title and home display
        // are switched off. The next line relies on the custom view's parent being a Toolbar and
        // zeroes its content insets so the view reaches both edges.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        // The toolbar and buttons are looked up only while toolbar is null. Later calls still
        // replace the custom view but keep the earlier references.
        if (toolbar == null) {
            // For BY_REPLACE or a null type, the custom view itself becomes the toolbar, so its
            // root must be a Toolbar or the cast throws ClassCastException.
            if (getActionbarType() != null && getActionbarType() != ACTION_BAR_TYPE_FULL_CUSTOM_BY_REPLACE) {
                toolbar = findViewById(R.id.toolbar);
            } else {
                if (getSupportActionBar().getCustomView() != null) {
                    toolbar = (Toolbar) getSupportActionBar().getCustomView();
                }
            }
            if (toolbar != null) {
                //Toolbar
                int toolbarTextColor = ContextCompat.getColor(this, 2131034945);
                // Title and subtitle get the same color, resolved from a fixed color resource.
                toolbar.setTitleTextColor(toolbarTextColor);
                toolbar.setSubtitleTextColor(toolbarTextColor);

                //カスタムActionbarのViewを取得
                customHomeUpButton = findViewById(R.id.custom_home_up);
                customHomeButton = findViewById(R.id.custom_home);
                //カスタムホームボタン
                showCustomHomeUp(false);
                showCustomHome(false);

                customTitleView = findViewById(R.id.custom_title);
                //カスタムタイトルを利用する場合
                if (customTitleView != null) { //レイアウトにカスタムタイトルxmlがはいっていない場合もある
                    // Showing the custom title also hides the built-in title, so later setTitle
                    // calls go to customTitleView.
                    showCustomTitle(true);
                }
            }
        }

        // アクションバーの影を消す
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
        }

        // May be null when no toolbar was found.
        return toolbar;
    }

    public boolean isShowCustomTitle(){
        // After showCustomTitle(false), this returns false, so setTitle falls back to the standard
        // action bar title.
        return customTitleView != null && customTitleView.getVisibility() == View.VISIBLE;
    }

    private void overrideFinishTransition() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        int transAnimType = intent.getIntExtra(KEY_TRANS_ANIM_TYPE, -1);
        switch (transAnimType) {
            case ANIM_SLIDE_IN_RIGHT:
                // Each case matches the same case in startActivityWithTransition. The two numbers
                // are passed to overridePendingTransition as the enter and exit animations.
                overridePendingTransition(2130837542, 2130837547);
                break;
            case ANIM_SLIDE_IN_BOTTOM:
                overridePendingTransition(2130837507, 2130837545);
                break;
        }
    }

    private void startActivityWithTransition(Intent intent, Integer transAnimType) {
        if (transAnimType != null) {
            // The type is put in the new activity's intent before it starts, so that activity's
            // finish can choose the matching exit animation. overridePendingTransition must follow
            // startActivity to affect this transition.
            intent.putExtra(KEY_TRANS_ANIM_TYPE, transAnimType);
            startActivity(intent);
            switch (transAnimType) {
                case ANIM_SLIDE_IN_RIGHT:
                    overridePendingTransition(2130837543, 2130837546);
                    break;
                case ANIM_SLIDE_IN_BOTTOM:
                    overridePendingTransition(2130837544, 2130837507);
                    break;
            }
        } else {
            // Without a type the activity starts with the default transition.
            startActivity(intent);
        }
    }

    private void setTitleInternal(CharSequence title) {
        title = buildColoredTitle(title);
        super.setTitle(title);
        // The activity title and the support action bar title both receive the same, possibly
        // colored, text.
        getSupportActionBar().setTitle(title);
    }

    public Integer getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(Integer titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public void showCustomTitle(boolean enabled) {
        if (customTitleView != null) {
            if (enabled) {
                customTitleView.setVisibility(View.VISIBLE);
                // The custom TextView and the built-in title are toggled opposite each other, so
                // only one of them shows.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            } else {
                customTitleView.setVisibility(View.GONE);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        }
    }

    public void showCustomHome(boolean enabled) {
        if (customHomeButton == null) {
            return;
        }
        if (enabled) {
            customHomeButton.setVisibility(View.VISIBLE);
            customHomeButton.setEnabled(true);
        } else {
            customHomeButton.setVisibility(View.GONE);
        }
    }

    public void showCustomHomeUp(boolean enabled) {
        if (customHomeUpButton == null) {
            return;
        }
        if (enabled) {
            customHomeUpButton.setVisibility(View.VISIBLE);
            customHomeUpButton.setEnabled(true);
            // A new listener is installed on every enable call, and a tap acts like the back key.
            customHomeUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseAppCompatActivity.this.onBackPressed();
                }
            });
        } else {
            // Hiding leaves the button enabled and keeps any click listener set earlier.
            customHomeUpButton.setVisibility(View.GONE);
        }
    }

    // タイトル文字色が設定されていれば、タイトルをその色の HTML に変換する
    private CharSequence buildColoredTitle(CharSequence title) {
        if (getTitleTextColor() != null) {
            // Alpha is set to 0 and masked off, leaving six hex digits of red, green and blue. For
            // example, a resolved color 0xFF3366CC gives "#3366CC".
            String color = String.format(Locale.US, "#%06X",
                    0xFFFFFF & android.graphics.Color.argb(0, Color.red(ContextCompat.getColor(this, getTitleTextColor())), Color.green(ContextCompat.getColor(this, getTitleTextColor())), Color.blue(ContextCompat.getColor(this, getTitleTextColor()))));
            // The title is inserted without escaping, so any HTML markup in it is interpreted as
            // well.
            String coloredTitle = "<font color=\"" + color + "\">" + title + "</font>";

            // The overload that takes flags exists only from API 24, so older versions use the
            // single-argument form.
            title = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(coloredTitle, Html.FROM_HTML_MODE_LEGACY)
                    : Html.fromHtml(coloredTitle);
        }
        return title;
    }
    
    public void showLoadingDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a fresh dialog and stores it in the field. The work is posted
                // to the UI thread, so callers on background threads can use this method.
                loadingDialog = new LoadingDialog(BaseAppCompatActivity.this);// 処理中画面の表示
                loadingDialog.show();
            }
        });
    }

    public void closeLoadingDialog() {
        // Checked on the UI thread, after a show posted from another thread has run.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes extra calls do nothing, and clearing the field lets the
                // next show start fresh.
                if (loadingDialog != null) {
                    loadingDialog.dismiss(); //処理中画面を閉じる
                    loadingDialog = null;
                }
            }
        });
    }

    private void applyWindowInsets() {
        // Android 15 (API 35) 未満では何もしない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return;

        // android.R.id.content の最初の子 View を取得
        ViewGroup root = findViewById(android.R.id.content);
        if (root == null) return;

        View contentView = root.getChildAt(0);
        // If the content frame has no child yet, no listener is installed.
        if (contentView == null) return;

        // WindowInsets を contentView の margin に適用
        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Margins cover the status and navigation bars plus any display cutout. The cast
                // below needs the content view's layout params to extend MarginLayoutParams.
                Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

                Insets navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

                // v はcontentViewと同じ
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                layoutParams.topMargin = systemInsets.top;
                layoutParams.leftMargin = systemInsets.left;
                // The bottom margin takes the larger of the two bottom insets. For example, a
                // system bottom of 0 with a navigation bottom of 48 gives bottomMargin 48.
                layoutParams.bottomMargin = Math.max(systemInsets.bottom, navigationInsets.bottom);
                layoutParams.rightMargin = systemInsets.right;
                v.setLayoutParams(layoutParams);

                // Returning CONSUMED means child views receive no further insets, so they do not
                // add the same space a second time.
                return WindowInsetsCompat.CONSUMED; // 消費済みのインセットを返す
            }
        });
    }

}
