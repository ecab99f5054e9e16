/*
 * Holds the fields of an abuse report: the recruit conditions and quest info involved, a reason
 * id, a uid and a launch URL for the reported party. It is Serializable, so it can be passed whole
 * in an Intent or Bundle, and KeepClassMembers keeps ProGuard from stripping or renaming its
 * members.
 */
package jp.veldalix.monst.bean;

import java.io.Serializable;

import proguard.annotation.KeepClassMembers;

@KeepClassMembers
public class AbuseReportBean implements Serializable {
    private RecruitConditionsBean conditions;
    private QuestInfoBean questInfo;
    private int reasonId;
    private String uid;
    private String violatorLaunchUrl;

    public RecruitConditionsBean getConditions() {
        return conditions;
    }

    public QuestInfoBean getQuestInfo() {
        return questInfo;
    }

    public int getReasonId() {
        return reasonId;
    }

    public String getUid() {
        return uid;
    }

    public String getViolatorLaunchUrl() {
        return violatorLaunchUrl;
    }

    public void setConditions(RecruitConditionsBean conditions) {
        this.conditions = conditions;
    }

    public void setQuestInfo(QuestInfoBean questInfo) {
        this.questInfo = questInfo;
    }

    public void setReasonId(int reasonId) {
        this.reasonId = reasonId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setViolatorLaunchUrl(String violatorLaunchUrl) {
        this.violatorLaunchUrl = violatorLaunchUrl;
    }
}
