/*
 * Holds a two-level data structure with plain getters and setters and no logic. The top bean pairs
 * one FilterConditionsBean with a list of WantedListBean items, and each item holds a
 * ConditionsBean and a QuestInfoBean beside three int counters. Nothing is validated or copied:
 * every setter stores the reference or value it is given, and every getter returns it unchanged.
 */
package jp.veldalix.monst.bean;

import java.util.List;

public class RecruitListBean {

    /**
     * Null until setFilter_conditions is called, because no getter here creates a default
     * instance.
     */
    private FilterConditionsBean filter_conditions;
    /**
     * The list passed to setWanted_list is kept by reference, so changes the caller makes to it
     * later show through getWanted_list. A null list stays null.
     */
    private List<WantedListBean> wanted_list;

    public FilterConditionsBean getFilter_conditions() {
        return filter_conditions;
    }

    public void setFilter_conditions(FilterConditionsBean filter_conditions) {
        this.filter_conditions = filter_conditions;
    }

    public List<WantedListBean> getWanted_list() {
        return wanted_list;
    }

    public void setWanted_list(List<WantedListBean> wanted_list) {
        this.wanted_list = wanted_list;
    }

    /**
     * Its quest_categories and tags lists are separate fields. They share no storage with each
     * other or with the tags list inside ConditionsBean, even though one has the same name.
     */
    public static class FilterConditionsBean {

        private List<String> quest_categories;
        private List<String> tags;

        public List<String> getQuest_categories() {
            return quest_categories;
        }

        public void setQuest_categories(List<String> quest_categories) {
            this.quest_categories = quest_categories;
        }

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }
    }

    /**
     * Only the five fields below are declared here, on top of whatever BaseItemBean provides. The
     * nested ConditionsBean and QuestInfoBean are static, so they can be created without an item
     * instance.
     */
    public static class WantedListBean extends BaseItemBean {

        private ConditionsBean conditions;
        /**
         * The three int fields start at 0, so an item whose counters were never set cannot be told
         * apart from one where they were set to 0.
         */
        private int congestion;
        private int participation_number;
        private QuestInfoBean quest_info;
        private int recruitment_number;

        public ConditionsBean getConditions() {
            return conditions;
        }

        public void setConditions(ConditionsBean conditions) {
            this.conditions = conditions;
        }

        public int getCongestion() {
            return congestion;
        }

        public void setCongestion(int congestion) {
            this.congestion = congestion;
        }

        public int getParticipation_number() {
            return participation_number;
        }

        public void setParticipation_number(int participation_number) {
            this.participation_number = participation_number;
        }

        public QuestInfoBean getQuest_info() {
            return quest_info;
        }

        public void setQuest_info(QuestInfoBean quest_info) {
            this.quest_info = quest_info;
        }

        public int getRecruitment_number() {
            return recruitment_number;
        }

        public void setRecruitment_number(int recruitment_number) {
            this.recruitment_number = recruitment_number;
        }

        /**
         * Holds only its own tags list, which is null until set.
         */
        public static class ConditionsBean {

            private List<String> tags;

            public List<String> getTags() {
                return tags;
            }

            public void setTags(List<String> tags) {
                this.tags = tags;
            }
        }

        /**
         * All five fields are plain strings stored as given. The two url fields are not parsed or
         * checked as URLs here.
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

            public void setArticle_url(String article_url) {
                this.article_url = article_url;
            }

            public String getCategory() {
                return category;
            }

            public void setCategory(String category) {
                this.category = category;
            }

            public String getIcon_url() {
                return icon_url;
            }

            public void setIcon_url(String icon_url) {
                this.icon_url = icon_url;
            }

            public String getQuest_name() {
                return quest_name;
            }

            public void setQuest_name(String quest_name) {
                this.quest_name = quest_name;
            }

            public String getSubquest_name() {
                return subquest_name;
            }

            public void setSubquest_name(String subquest_name) {
                this.subquest_name = subquest_name;
            }
        }
    }
}
