/*
 * Carries a status code, a message, two launch URL strings, an expiry in seconds and an optional
 * nested DetailedError with a title and a body. It does this through plain getters and setters
 * that perform no checks.
 */
package jp.veldalix.monst.bean;

public class RecruitmentReceiptBean {
    /**
     * Null unless a DetailedError is set, because nothing here builds one automatically.
     */
    private DetailedError detailed_error;
    /**
     * Both int fields default to 0 when never set.
     */
    private int expire_seconds;
    private String launch_url;
    private String message;
    private String native_app_launch_url;
    private int status;

    public DetailedError getDetailed_error() {
        return detailed_error;
    }

    public int getExpire_seconds() {
        return expire_seconds;
    }

    public String getLaunch_url() {
        return launch_url;
    }

    public String getMessage() {
        return message;
    }

    public String getNative_app_launch_url() {
        return native_app_launch_url;
    }

    public int getStatus() {
        return status;
    }

    public void setDetailed_error(DetailedError detailed_error) {
        this.detailed_error = detailed_error;
    }

    public void setExpire_seconds(int expire_seconds) {
        this.expire_seconds = expire_seconds;
    }

    public void setLaunch_url(String launch_url) {
        this.launch_url = launch_url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNative_app_launch_url(String native_app_launch_url) {
        this.native_app_launch_url = native_app_launch_url;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Declared as a non-static inner class, so each DetailedError is tied to an enclosing
     * RecruitmentReceiptBean and must be created through one, as in receipt.new DetailedError().
     */
    public class DetailedError{
        private String body;
        private String title;

        public String getBody() {
            return body;
        }

        public String getTitle() {
            return title;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
