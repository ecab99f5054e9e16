/*
 * Sends an abuse report to the server. submit turns the report bean into JSON with Gson and posts
 * it through the shared ApiClient. The listener hears back only when the response is successful.
 * AbuseReportReason pairs each reason with a numeric id and the string resource shown for it.
 */
package app.abuse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import jp.veldalix.monst.R;
import jp.veldalix.monst.bean.AbuseReportBean;

import app.core.ApiClient;

public abstract class AbuseReporter {

    /**
     * 通報理由
     */
    public enum AbuseReportReason {
        /**
         * Ids run 1 to 4 in declaration order, but the message resources do not follow that order:
         * TOO_MANY_BREAKUP has id 2 yet uses reason_4, so never derive one from the other.
         */
        CHARACTER_ROB(1) {
            @Override
            public int getMessageResId() {
                return R.string.common_tofu_abuse_report_reason_1;
            }
        },
        TOO_MANY_BREAKUP(2) {
            @Override
            public int getMessageResId() {
                return R.string.common_tofu_abuse_report_reason_4;
            }
        },
        FALSE_DECLARATION(3) {
            @Override
            public int getMessageResId() {
                return R.string.common_tofu_abuse_report_reason_2;
            }
        },
        ROLL_GOOD_JOB(4) {
            @Override
            public int getMessageResId() {
                return R.string.common_tofu_abuse_report_reason_3;
            }
        },
        ;

        private final int reasonId;

        AbuseReportReason(int reasonId) {
            this.reasonId = reasonId;
        }

        public int getReasonId() {
            return reasonId;
        }

        public abstract int getMessageResId();
    }

    public static void submit(final AbuseReportBean abuseReportBean, final AbuseReportListener listener) {
        // Field names become lower case with underscores, so a bean field named reasonId would be
        // sent as reason_id.
        final String json = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().toJson(abuseReportBean);
        ApiClient.getInstance().post("/api/v1/abuse_report", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so the response is closed at once; isSuccessful checks
                // only the status code, which is still available after closing.
                response.close();
                if (response.isSuccessful()) {
                    listener.onSuccess();
                }
            }
        });
    }

    public interface AbuseReportListener {
        void onSuccess();
    }
}
