/*
 * Serializable, ProGuard-kept record of a quest: names, category, and icon and article URLs, with
 * camelCase names.
 */
package jp.veldalix.monst.bean;

import java.io.Serializable;

import proguard.annotation.KeepClassMembers;

@KeepClassMembers
public class QuestInfoBean implements Serializable {
    private String articleUrl;
    private String category;
    private String iconUrl;
    private String questName;
    private String subquestName;

    public String getArticleUrl() {
        return articleUrl;
    }

    public String getCategory() {
        return category;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getQuestName() {
        return questName;
    }

    public String getSubquestName() {
        return subquestName;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setQuestName(String questName) {
        this.questName = questName;
    }

    public void setSubquestName(String subquestName) {
        this.subquestName = subquestName;
    }

    /**
     * The only constructor takes the quest and subquest names. The other three fields stay null
     * until their setters run, and because there is no no-argument constructor the class cannot be
     * built with new QuestInfoBean(). RecruitCheckBean.QuestInfoBean is a separate type with
     * snake_case fields.
     */
    public QuestInfoBean(String questName, String subquestName) {
        this.questName = questName;
        this.subquestName = subquestName;
    }
}
