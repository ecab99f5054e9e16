/*
 * Holds congestion data for a recruitment: level, message, participation and recruitment counts,
 * and status.
 */
package jp.veldalix.monst.bean;

public class RecruitCongestionBean {
    /**
     * congestion_level is compared with these: 1 to 3 rise from low to high and 99 marks
     * unavailable. They are not final, so they are not compile-time constants and cannot serve as
     * switch case labels.
     */
    public static int LOW = 1;
    public static int MIDDLE = 2;
    public static int HIGH = 3;
    public static int UNAVAILABLE = 99;

    /**
     * Reads 0 until set, which matches none of the levels above.
     */
    private int congestion_level;
    private String message;
    private int participation_number;
    private int recruitment_number;
    private int status;

    public int getCongestion_level() {
        return congestion_level;
    }

    public String getMessage() {
        return message;
    }

    public int getParticipation_number() {
        return participation_number;
    }

    public int getRecruitment_number() {
        return recruitment_number;
    }

    public int getStatus() {
        return status;
    }

    public void setCongestion_level(int congestion_level) {
        this.congestion_level = congestion_level;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setParticipation_number(int participation_number) {
        this.participation_number = participation_number;
    }

    public void setRecruitment_number(int recruitment_number) {
        this.recruitment_number = recruitment_number;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
