/*
 * Holds a waiting status reply: a message, how many are waiting, a status code and a timeout in
 * seconds. The int fields read 0 until set, so 0 cannot tell an unset value from a real zero.
 */
package jp.veldalix.monst.bean;

public class ParticipateWaitingBean {
    private String message;
    private int number_of_waiting;
    private int status;
    private int timeout_seconds;

    public String getMessage() {
        return message;
    }

    public int getNumber_of_waiting() {
        return number_of_waiting;
    }

    public int getStatus() {
        return status;
    }

    public int getTimeout_seconds() {
        return timeout_seconds;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumber_of_waiting(int number_of_waiting) {
        this.number_of_waiting = number_of_waiting;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTimeout_seconds(int timeout_seconds) {
        this.timeout_seconds = timeout_seconds;
    }
}
