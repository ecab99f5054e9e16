/*
 * Models the home table response that HomeFragment parses with Gson: a list of sections, each with
 * a title, a background image, a quest flag and a list of items. Gson matches JSON keys to field
 * names, hence the snake_case fields. It also uses the no-argument constructors, so every parsed
 * section gets TYPE_SECTION and every parsed item gets TYPE_NORMAL.
 */
package jp.veldalix.monst.bean;

import java.util.List;

public class HomeTableContentsBean {
    /**
     * Null when the response has no sections key.
     */
    private List<SectionsBean> sections;

    public List<SectionsBean> getSections() {
        return sections;
    }

    public void setSections(List<SectionsBean> sections) {
        this.sections = sections;
    }

    /**
     * A section is itself a list row, so sections and their items can share one adapter list and
     * be told apart by view type.
     */
    public static class SectionsBean extends BaseItemBean {
        private boolean is_quest;
        private String background_image_url;
        private String title;
        /**
         * Null if the section's JSON lacks items; the primitive is_quest flag defaults to false
         * instead.
         */
        private List<ItemsBean> items;

        public String getBackground_image_url() {
            return background_image_url;
        }

        public boolean isIs_quest() {
            return is_quest;
        }

        public List<ItemsBean> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }

        public void setBackground_image_url(String background_image_url) {
            this.background_image_url = background_image_url;
        }

        public void setIs_quest(boolean is_quest) {
            this.is_quest = is_quest;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Gson calls this constructor, which is why the view type needs no JSON field.
         */
        public SectionsBean() {
            super();

            this.setItemViewType(TYPE_SECTION);
        }


        public static class ItemsBean extends BaseItemBean {
            /**
             * All boolean flags are primitives and read false when their key is missing; their
             * getters keep the is prefix, giving names like isIs_ended.
             */
            private boolean is_after_tomorrow;
            /**
             * Typed as SectionsBean, so an item can reach its section's title, image and quest
             * flag.
             */
            private SectionsBean parentSectionBean;
            private boolean isFirstInSectionBean;
            private boolean is_splitter;
            private String image_url;
            private boolean is_available;
            private String detail_url;
            private String display_term;
            private String title;
            private boolean is_special;
            private boolean is_ended;
            /**
             * sticky and difficulty are kept as raw strings.
             */
            private String sticky;
            private String difficulty;

            public String getDetail_url() {
                return detail_url;
            }

            public String getDifficulty() {
                return difficulty;
            }

            public String getDisplay_term() {
                return display_term;
            }

            public String getImage_url() {
                return image_url;
            }

            public SectionsBean getParentSectionBean() {
                return parentSectionBean;
            }

            public String getSticky() {
                return sticky;
            }

            public String getTitle() {
                return title;
            }

            public boolean isFirstInSectionBean() {
                return isFirstInSectionBean;
            }

            public boolean isIs_after_tomorrow() {
                return is_after_tomorrow;
            }

            public boolean isIs_available() {
                return is_available;
            }

            public boolean isIs_ended() {
                return is_ended;
            }

            public boolean isIs_special() {
                return is_special;
            }

            public boolean isIs_splitter() {
                return is_splitter;
            }

            public void setDetail_url(String detail_url) {
                this.detail_url = detail_url;
            }

            public void setDifficulty(String difficulty) {
                this.difficulty = difficulty;
            }

            public void setDisplay_term(String display_term) {
                this.display_term = display_term;
            }

            /**
             * Unlike the snake_case setters, this one drops the is prefix.
             */
            public void setFirstInSectionBean(boolean firstInSectionBean) {
                isFirstInSectionBean = firstInSectionBean;
            }

            public void setImage_url(String image_url) {
                this.image_url = image_url;
            }

            public void setIs_after_tomorrow(boolean is_after_tomorrow) {
                this.is_after_tomorrow = is_after_tomorrow;
            }

            public void setIs_available(boolean is_available) {
                this.is_available = is_available;
            }

            public void setIs_ended(boolean is_ended) {
                this.is_ended = is_ended;
            }

            public void setIs_special(boolean is_special) {
                this.is_special = is_special;
            }

            public void setIs_splitter(boolean is_splitter) {
                this.is_splitter = is_splitter;
            }

            public void setParentSectionBean(SectionsBean parentSectionBean) {
                this.parentSectionBean = parentSectionBean;
            }

            public void setSticky(String sticky) {
                this.sticky = sticky;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            /**
             * Starts as TYPE_NORMAL; setItemViewType can change it later.
             */
            public ItemsBean() {
                super();

                this.setItemViewType(TYPE_NORMAL);
            }
        }
    }
}
