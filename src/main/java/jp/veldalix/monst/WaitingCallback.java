/*
 * Handles each /api/v1/waiting reply on the network thread for one MatchingParticipateActivity.
 * When a successful reply has status 1, it keeps the smallest waiting count seen, stores the
 * server timeout, and then on the UI thread shows the waiting info and restarts the countdown,
 * unless the screen was cancelled. A failed request only runs the cancellation check.
 */
package jp.veldalix.monst;

import android.util.Log;
import android.view.View;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.Gson;

import java.io.IOException;

import jp.veldalix.monst.bean.ParticipateWaitingBean;

class WaitingCallback implements Callback {
    final MatchingParticipateActivity activity;
    final String waitingIndex;

    WaitingCallback(MatchingParticipateActivity activity, String waitingIndex) {
        this.activity = activity;
        this.waitingIndex = waitingIndex;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(MatchingParticipateActivity.TAG, "/api/v1/waiting  onResponse waitingIndex=" + this.waitingIndex);
        if (response.isSuccessful()) {
            ParticipateWaitingBean waitingBean = (new Gson()).fromJson(response.body().string(), ParticipateWaitingBean.class);
            if (waitingBean.getStatus() == 1) {
                int number = waitingBean.getNumber_of_waiting();
                // Keeps the smaller of the stored and new counts, so the shown number never rises:
                // stored 7 with a reply of 9 keeps 7, while a reply of 5 stores 5.
                MatchingParticipateActivity.setWaitingNumber(this.activity, MatchingParticipateActivity.getWaitingNumber(activity) > number ? number : MatchingParticipateActivity.getWaitingNumber(activity));
                MatchingParticipateActivity.setTimeoutSeconds(this.activity, waitingBean.getTimeout_seconds());
                Log.d(MatchingParticipateActivity.TAG, "/api/v1/waiting  number=" + number + "   waitingIndex= " + waitingIndex);
                this.activity.runOnUiThread(() -> updateWaitingView());
            }
        }
    }

    private void updateWaitingView() {
        // Restarting the countdown task does not reset waitingStartedAt, so the remaining time
        // still counts from the first visible tick.
        if (MatchingParticipateActivity.canContinueWaiting(this.activity)) {
            this.activity.waitingInfoLayout.setVisibility(View.VISIBLE);
            this.activity.countdownText.setVisibility(View.VISIBLE);
            this.activity.waitingNumberText.setText(String.valueOf(MatchingParticipateActivity.getWaitingNumber(activity)));
            MatchingParticipateActivity.getCountdownTimer(this.activity).cancel();
            MatchingParticipateActivity.triggerCountdown(this.activity);
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(MatchingParticipateActivity.TAG, "/api/v1/waiting  onFailure waitingIndex=" + this.waitingIndex);
        // The return value is unused; the call only tears down timers and calls when the screen
        // was cancelled.
        MatchingParticipateActivity.canContinueWaiting(this.activity);
    }
}
