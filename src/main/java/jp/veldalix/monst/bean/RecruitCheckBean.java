/*
 * Holds the result of a recruit check: status, message, seconds until expiry, recommended tags
 * under condition_info, and the quest in quest_info. It follows the snake_case style of the other
 * response beans.
 */
package jp.veldalix.monst.bean;

import java.util.List;

public class RecruitCheckBean {
    private ConditionInfoBean condition_info;
    /**
     * Starts at 0, the same as an int field with no initializer, so an absent value reads as zero
     * seconds.
     */
    private int expire_seconds = 0;
    private String message;
    /**
     * QuestInfoBean here means the nested class below, which hides the package's top-level
     * QuestInfoBean; the two are not interchangeable.
     */
    private QuestInfoBean quest_info;
    private int status;

    public ConditionInfoBean getCondition_info() {
        return condition_info;
    }

    public int getExpire_seconds() {
        return expire_seconds;
    }

    public String getMessage() {
        return message;
    }

    public QuestInfoBean getQuest_info() {
        return quest_info;
    }

    public int getStatus() {
        return status;
    }

    public void setCondition_info(ConditionInfoBean condition_info) {
        this.condition_info = condition_info;
    }

    public void setExpire_seconds(int expire_seconds) {
        this.expire_seconds = expire_seconds;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setQuest_info(QuestInfoBean quest_info) {
        this.quest_info = quest_info;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static class ConditionInfoBean {
        /**
         * Null until set.
         */
        private List<String> recommended_tags;

        public List<String> getRecommended_tags() {
            return recommended_tags;
        }

        public void setRecommended_tags(List<String> recommended_tags) {
            this.recommended_tags = recommended_tags;
        }
    }

    /**
     * Carries the same five quest fields as the top-level QuestInfoBean, but in snake_case, not
     * Serializable, and with the default no-argument constructor.
     */
    public static class QuestInfoBean {
        private String article_url;
        private String category;
        private String icon_url;
        private String quest_name;
        private String subquest_name;

        public String getArticle_url() {
            return article_url;
        }

        public String getCategory() {
            return category;
        }

        public String getIcon_url() {
            return icon_url;
        }

        public String getQuest_name() {
            return quest_name;
        }

        public String getSubquest_name() {
            return subquest_name;
        }

        public void setArticle_url(String article_url) {
            this.article_url = article_url;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setIcon_url(String icon_url) {
            this.icon_url = icon_url;
        }

        public void setQuest_name(String quest_name) {
            this.quest_name = quest_name;
        }

        public void setSubquest_name(String subquest_name) {
            this.subquest_name = subquest_name;
        }
    }
}
