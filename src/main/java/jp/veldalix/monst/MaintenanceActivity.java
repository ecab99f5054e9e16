/*
 * Shows a maintenance notice together with a local asset page in a WebView that has JavaScript on,
 * plus two routes to a Twitter account: a button and a clickable span inside the notice text.
 * show() starts the screen as the only activity of a new task. Both routes go through openTwitter,
 * which prefers the app and falls back to the web page.
 */
package jp.veldalix.monst;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import jp.veldalix.monst.core.BaseAppCompatActivity;

public class MaintenanceActivity extends BaseAppCompatActivity {

	/**
	 * From finger-down until up or cancel, the parent is kept from intercepting, so the WebView
	 * keeps the whole gesture; returning false lets the WebView still handle each event itself.
	 */
	private static boolean onWebViewTouch(WebView webView, View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				webView.getParent().requestDisallowInterceptTouchEvent(true);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				webView.getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return false;
	}

	@Override
	public Integer getActionbarType() {
		return ACTION_BAR_TYPE_NORMAL;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131427358);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeAsUpIndicator(2131165437);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Adds Twitter view.
		WebView webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/twitter.html");
		webView.setOnTouchListener((v, event) -> onWebViewTouch(webView, v, event));

		findViewById(R.id.twitter_button).setOnClickListener(v -> onTwitterButtonClick(v));

		String maintenanceMessage = getString(2131820687);
		String twitterLink = getString(2131820688);
		SpannableStringBuilder spanText = new SpannableStringBuilder(maintenanceMessage);

		// The link text must occur in the message, because indexOf returns -1 otherwise and
		// setSpan rejects the resulting range.
		int startIndex = maintenanceMessage.indexOf(twitterLink);
		spanText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openTwitter();
			}
		}, startIndex, startIndex + twitterLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		// Uses the same range as the clickable span, so only the link text is recolored.
		spanText.setSpan(new ForegroundColorSpan(getResources().getColor(2131034153)), startIndex, startIndex + twitterLink.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		TextView infoTextView = findViewById(R.id.maintenance_info_text);
		// Without LinkMovementMethod the ClickableSpan receives no taps.
		infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		infoTextView.setText(spanText);
	}

	public static void show(Context context) {
		Intent intent = new Intent(context, MaintenanceActivity.class);
		// CLEAR_TASK removes the task's existing activities, so back cannot return to them; it
		// works only together with NEW_TASK, which also allows starting from a non-activity
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onIdle() {
	}

	private void onTwitterButtonClick(View view) {
		openTwitter();
	}

	private void openTwitter() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=example_account"));
			PackageManager packageManager = getPackageManager();
			// When no activity answers the app URI, for example because the app is not installed,
			// the https profile URL is used instead.
			if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account"));
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (ActivityNotFoundException exception) {
			Log.e("Exception", exception.getMessage());
		}
	}

}
