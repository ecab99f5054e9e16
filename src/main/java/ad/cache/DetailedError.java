/*
 * Carries an error code with an optional message, throwable and parent error, so errors can wrap
 * one another in a chain; constructors that omit a part leave it null.
 */
package ad.cache;

import android.util.Log;

public class DetailedError {
    public final AdErrorCode code;
    public final DetailedError parent;
    public final String message;
    public final Throwable cause;

    public DetailedError(AdErrorCode errorCode, String info, Throwable throwable, DetailedError detailedError) {
        code = errorCode;
        message = info;
        cause = throwable;
        parent = detailedError;
    }

    /**
     * Recurses through the parent chain, nesting each parent's description in the cause slot and
     * writing "null" at the root. Example: an error wrapping A ends with "cause: " followed by A's
     * full text, which itself ends with "cause: null".
     */
    public String describe() {
        String s;
        DetailedError detailedError = parent;
        if (detailedError != null) {
            s = detailedError.describe();
        } else {
            s = "null";
        }
        return String.format("DetailedErrorCode: %s, information: %s, exception: %s, cause: %s", code.name(), String.valueOf(message), Log.getStackTraceString(cause), s);
    }

    public DetailedError(AdErrorCode errorCode) {
        code = errorCode;
        message = null;
        cause = null;
        parent = null;
    }

    public DetailedError(AdErrorCode errorCode, String info) {
        code = errorCode;
        message = info;
        cause = null;
        parent = null;
    }

    public DetailedError(AdErrorCode errorCode, String info, Throwable throwable) {
        code = errorCode;
        message = info;
        cause = throwable;
        parent = null;
    }

    public DetailedError(AdErrorCode errorCode, Throwable throwable) {
        code = errorCode;
        message = null;
        cause = throwable;
        parent = null;
    }
}
