/*
 * Shows a filterable list of recruitment postings in a RecyclerView, led by an ad header row, or
 * else a single state row for an empty, offline or failed load. setRecruitList stores the data and
 * calls rebuildItems, which filters the postings by the selected category and tag into the items
 * list and sends change notices; setFilter only records the choice, so rebuildItems must run after
 * it. Each row is a BaseItemBean whose view type picks both its layout in onCreateViewHolder and
 * its binder in onBindViewHolder. Row taps go back through Callbacks, and touch handling dims and
 * restores a pressed row through a shared DelayedTask.
 */
package app.home.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.glide.DelayedTask;
import app.glide.GlideRequests;
import app.util.CollectionUtils;

import com.socdm.d.adgeneration.ADG;

import java.util.ArrayList;
import java.util.List;

import jp.veldalix.monst.R;
import jp.veldalix.monst.bean.BaseItemBean;
import jp.veldalix.monst.bean.RecruitListBean;

import util.DisplayUtil;
import util.StringUtils;

public class RecruitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Callbacks listener;
    /**
     * Holds BaseItemBean rows; after a rebuild it is either the ad header followed by at least one
     * posting, or one state row.
     */
    private List items = new ArrayList();
    private RecruitListBean recruitList;

    /**
     * Values meaning no filter; they also head the lists returned by getQuestCategories and
     * getFilterTags.
     */
    private final String allCategory;
    private final String allTag;
    private String selectedCategory;
    private String selectedTag;

    private ADG adView;
    /**
     * One task runner shared by every row, used for the delayed dim and restore of a pressed row.
     */
    private DelayedTask delayer = new DelayedTask();

    public interface Callbacks {
        void onReload();
        void onQuestClick(RecruitListBean.WantedListBean bean);
        void onRetry();
        void onArticleClick(RecruitListBean.WantedListBean bean);
    }

    /**
     * The full refresh lets the header row bind again and place the new ad.
     */
    public void setAdView(ADG ad) {
        this.adView = ad;
        notifyDataSetChanged();
    }

    public RecruitListAdapter(Callbacks listener, String allCategory, String allTag) {
        this.listener = listener;
        this.allCategory = allCategory;
        this.selectedCategory = allCategory;
        this.allTag = allTag;
        this.selectedTag = allTag;
    }
    public void setFilter(String category, String tag) {
        selectedCategory = category;
        selectedTag = tag;
    }
    public String getSelectedCategory() {
        return selectedCategory;
    }
    public String getSelectedTag() {
        return selectedTag;
    }
    public RecruitListBean getRecruitList() {
        return recruitList;
    }
    /**
     * Must not be null, because rebuildItems iterates its wanted list directly.
     */
    public void setRecruitList(RecruitListBean recruitList) {
        this.recruitList = recruitList;
        rebuildItems();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * A posting passes when the category is empty, equal to allCategory or equal to its quest
     * category, and the tag is empty, equal to allTag or found in its condition tags; a posting
     * with null conditions passes only an unset or all tag. Example: five postings of which two
     * match give items [header, posting, posting], so newSize is 3.
     */
    public void rebuildItems() {
        int oldSize = items.size();
        clearItems();
        BaseItemBean headerAdItem = new BaseItemBean();
        headerAdItem.setItemViewType(4);
        items.add(headerAdItem);
        int count = 0;
        for (RecruitListBean.WantedListBean quest : recruitList.getWanted_list()) {
            if ((StringUtils.isEmpty(selectedCategory) || selectedCategory.equals(allCategory) || selectedCategory.equals(quest.getQuest_info().getCategory()))
                    &&
                (StringUtils.isEmpty(selectedTag) || selectedTag.equals(allTag) || (quest.getConditions() != null && quest.getConditions().getTags().contains(selectedTag)))) {
                quest.setItemViewType(3);
                items.add(quest);
                ++count;
            }
        }
        int newSize = items.size();
        // With no match, addEmptyItem also clears the header and leaves one empty row.
        if (count <= 0) {
            addEmptyItem();
        } else if (adView != null && oldSize > 1) {
            // the ad header stays at position 0, only the quest rows after it change; a list of
            // one row or none held a state row or nothing, not the header, so it changes whole below
            if (newSize >= oldSize) {
                // Example: going from 5 rows (header and 4) to 7, positions 1 to 4 are redrawn and
                // 5 to 6 inserted; going from 5 to 3, positions 1 to 2 are redrawn and 3 to 4
                // removed.
                notifyItemRangeChanged(1, oldSize - 1);
                notifyItemRangeInserted(oldSize, newSize - oldSize);
            } else {
                notifyItemRangeChanged(1, newSize - 1);
                notifyItemRangeRemoved(newSize, oldSize - newSize);
            }
        } else {
            // Covers the case with no ad set and the move away from a one-row state list, where
            // old and new positions do not line up.
            notifyDataSetChanged();
        }
    }

    private void clearItems() {
        items.clear();
    }

    /**
     * Returns an empty list until data with filter conditions is loaded; otherwise allCategory
     * comes first, followed by the categories from the data in their order.
     */
    public List getQuestCategories() {
        List items = new ArrayList();
        if (recruitList != null && recruitList.getFilter_conditions() != null) {
            List categories = recruitList.getFilter_conditions().getQuest_categories();
            items.add(allCategory);
            items.addAll(categories);
        }
        return items;
    }

    /**
     * Same shape as getQuestCategories, with allTag first.
     */
    public List getFilterTags() {
        List items = new ArrayList();
        if (recruitList != null && recruitList.getFilter_conditions() != null) {
            List tags = recruitList.getFilter_conditions().getTags();
            items.add(allTag);
            items.addAll(tags);
        }
        return items;
    }

    /**
     * Counts only posting rows (type 3), so the header and any state row are left out; an empty or
     * failed list gives 0.
     */
    public int getQuestCount() {
        int count = 0;
        for (BaseItemBean item : (List<BaseItemBean>) items) {
            if (3 == item.getItemViewType()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position)  {
        BaseItemBean item = (BaseItemBean) items.get(position);
        return item.getItemViewType();
    }

    //REGION:Empty List
    private void addEmptyItem() {
        // Replaces every row with a single empty row and refreshes the whole list; rebuildItems
        // uses it when no posting matches.
        BaseItemBean emptyItem = new BaseItemBean();
        emptyItem.setItemViewType(BaseItemBean.TYPE_EMPTY);
        clearItems();
        items.add(emptyItem);
        notifyDataSetChanged();
    }

    private void bindEmptyState(SectionDetailHolder holder) {
        holder.titleText.setVisibility(View.GONE);
        holder.subtitleText.setText(R.string.no_quests);
        holder.badgeLayout.setVisibility(View.GONE);
        // Cleared because this state holder may be reused from an offline or retry row whose badge
        // still carries a handler.
        holder.badgeLayout.setOnClickListener(null);
    }
    //ENDREGION:Empty List

    //REGION:Offline
    public void addOfflineItem() {
        // Shows one offline row in place of all content; its type value must match the ones
        // checked in onCreateViewHolder and onBindViewHolder.
        BaseItemBean item = new BaseItemBean();
            item.setItemViewType(10007);
        clearItems();
        items.add(item);
        notifyDataSetChanged();
    }

    private void bindOfflineState(SectionDetailHolder holder) {
        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(R.string.no_data_to_show);
        holder.subtitleText.setText(R.string.the_page_may_have_been_loaded_improperly);
        holder.badgeLayout.setVisibility(View.VISIBLE);
        holder.badgeText.setText(R.string.reload);
        holder.badgeLayout.setOnClickListener(v -> onReloadClick(v));
    }

    private void onReloadClick(View v) {
        listener.onReload();
    }
    //ENDREGION:Offline

    //REGION:Retry
    public void addRetryItem() {
        // Works like addOfflineItem, but with the connection-failed row, whose badge calls
        // onRetry.
        BaseItemBean emptyItem = new BaseItemBean();
        emptyItem.setItemViewType(BaseItemBean.TYPE_CONNECT_FAILED);
        clearItems();
        items.add(emptyItem);
        notifyDataSetChanged();
    }
    private void bindRetryState(SectionDetailHolder holder) {
        holder.titleText.setVisibility(View.VISIBLE);
        holder.titleText.setText(R.string.connection_failed);
        holder.subtitleText.setText(R.string.could_not_get_data);
        holder.badgeLayout.setVisibility(View.VISIBLE);
        holder.badgeText.setText(R.string.retry);
        holder.badgeLayout.setOnClickListener(v -> onRetryClick(v));
    }

    private void onRetryClick(View v) {
        listener.onRetry();
    }
    //ENDREGION:Retry

    @Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        BaseItemBean item = (BaseItemBean) items.get(position);

        if (itemViewType == BaseItemBean.TYPE_EMPTY) {
            bindEmptyState((SectionDetailHolder) holder);
        } else if (itemViewType == BaseItemBean.TYPE_CONNECT_FAILED) {
            bindRetryState((SectionDetailHolder) holder);
        } else if (itemViewType == 10007) {
            bindOfflineState((SectionDetailHolder) holder);
        } else if (itemViewType == 4) {
            bindAdView(holder);
        } else {
            // Any type not matched above is treated as a posting, so only rows of type 3 may reach
            // this cast.
            RecruitListBean.WantedListBean bean = (RecruitListBean.WantedListBean) item;
            bindQuestItem((QuestViewHolder) holder, bean, position);
        }
    }

    private void bindAdView(RecyclerView.ViewHolder holder) {
        RelativeLayout adContainerLayout = holder.itemView.findViewById(R.id.ad);
        // With no ad set, the container keeps whatever it already held.
        if (adView != null) {
            if (adContainerLayout.getChildCount() != 0) {
                adContainerLayout.removeAllViews();
            }
            // A view can have only one parent, so the ad is taken out of an earlier header's
            // container before it is added here; addView would throw otherwise.
            ViewParent adParent = adView.getParent();
            if (adParent instanceof ViewGroup) {
                ((ViewGroup) adParent).removeView(adView);
            }
            adContainerLayout.addView(adView);
        }
    }

    @Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
            switch (viewType) {
                case 4:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad2, parent, false);
                    // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; the
                    // header needs no fields because bindAdView looks up its container by id.
                    holder = new RecyclerView.ViewHolder(view) {
                    };
                    break;
                case BaseItemBean.TYPE_EMPTY:
                case BaseItemBean.TYPE_CONNECT_FAILED:
                case 10007:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_screen_state, parent, false);
                    holder = new SectionDetailHolder(view);
                    break;
                default:
                    // Posting rows (type 3) and any other type get the posting layout.
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_quest_table, parent, false);
                    holder = new QuestViewHolder(view);
                    break;
            }
        return holder;
    }

    private void bindQuestItem(QuestViewHolder holder, RecruitListBean.WantedListBean bean, int position) {
        Context c = holder.container.getContext();

        //divider
        if (position == 1) {
            // Position 1 is the first posting right under the ad header, and it alone has its
            // divider hidden.
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        RecruitListBean.WantedListBean.QuestInfoBean questInfoBean = bean.getQuest_info();
        holder.questName.setText(questInfoBean.getQuest_name());
        String subquestName = questInfoBean.getSubquest_name();
        if (subquestName == null) {
            // A missing subquest name shows as empty text and falls through to the battle icon
            // below.
            subquestName = "";
        }
        holder.subquestName.setText(subquestName);

        String typeQuest = c.getString(R.string.quest_category_quest);
        String typeImperialQuest = c.getString(R.string.quest_category_imperial_quest);
        String typeRaid = c.getString(R.string.quest_category_raid);
        String typeTrial = c.getString(R.string.quest_category_trial);
        String typeGuildBattle = c.getString(R.string.quest_category_guild_battle);
        String typeInfiniteDungeon = c.getString(R.string.quest_category_infinite_dungeon);
        String typeInfiniteGuildDungeon = c.getString(R.string.quest_category_infinite_guild_dungeon);

        // The icon is picked by comparing the subquest name with localized category strings, so
        // only exact matches get the quest, raid or trial icon; anything else gets the battle
        // icon.
        if (subquestName.equals(typeQuest) || subquestName.equals(typeImperialQuest)) {
            DisplayUtil.setTextDrawable(holder.subquestName, R.drawable.icon_quest);
        } else if (subquestName.equals(typeRaid) || subquestName.equals(typeTrial) || subquestName.equals(typeGuildBattle)) {
            DisplayUtil.setTextDrawable(holder.subquestName, R.drawable.icon_raid);
        } else if (subquestName.equals(typeInfiniteDungeon) || subquestName.equals(typeInfiniteGuildDungeon)) {
            DisplayUtil.setTextDrawable(holder.subquestName, R.drawable.icon_trial);
        } else {
            DisplayUtil.setTextDrawable(holder.subquestName, R.drawable.icon_battle);
        }

        String termRookieAndRonin = c.getString(R.string.tag_rookie_and_ronin);
        String termBasic = c.getString(R.string.tag_basic);
        String termHard = c.getString(R.string.tag_hard);

        RecruitListBean.WantedListBean.ConditionsBean conditions = bean.getConditions();
        List tags;
        if (conditions != null) {
            tags = conditions.getTags();
        } else {
            tags = new ArrayList();
        }
        holder.tagsText.setText(StringUtils.join(tags, ", "));

        // Only the first tag colors the whole tag line: basic is green, rookie-and-ronin yellow,
        // and hard or any other tag red. An empty tag list compares as an empty string and is red.
        String firstTag = CollectionUtils.isNullOrEmpty(tags) ? "" : (String)tags.get(0);
        if (firstTag.equals(termRookieAndRonin)) {
            DisplayUtil.setTextColorRes(holder.tagsText, R.color.yellow);
        } else if (firstTag.equals(termBasic)) {
            DisplayUtil.setTextColorRes(holder.tagsText, R.color.green);
        } else if (firstTag.equals(termHard)) {
            DisplayUtil.setTextColorRes(holder.tagsText, R.color.red);
        } else {
            DisplayUtil.setTextColorRes(holder.tagsText, R.color.red);
        }

        holder.recruitedText.setText(String.valueOf(bean.getRecruitment_number()));
        holder.participantsText.setText(String.valueOf(bean.getParticipation_number()));
        // The bar shows recruited against the sum of both counts; 3 recruited and 2 participants
        // give 3 of 5.
        int max = bean.getRecruitment_number() + bean.getParticipation_number();
        holder.progressBar.setMax(max);
        holder.progressBar.setProgress(bean.getRecruitment_number());

        // The article button and its handler appear only for a non-empty article URL.
        if (!StringUtils.isEmpty(questInfoBean.getArticle_url())) {
            holder.articleButton.setVisibility(View.VISIBLE);
            holder.articleButton.setOnClickListener(v -> onArticleClick(bean, v));
        } else {
            holder.articleButton.setVisibility(View.GONE);
        }

        // Listeners are set on every bind, so a reused holder calls back with the posting it now
        // shows.
        holder.container.setOnClickListener(v -> onItemClick(holder, bean, v));
        holder.container.setOnTouchListener((v, event) -> onItemTouch(holder, v, event));

        // The default icon shows while the image loads and when it fails.
        GlideRequests.getRequestsFromView(holder.icon).asDrawable().load(questInfoBean.getIcon_url())
                .centerCrop()
                .error(R.drawable.default_icon)
                .placeholder(R.drawable.default_icon)
                .into(holder.icon);
    }

    private void onArticleClick(RecruitListBean.WantedListBean bean, View v) {
        listener.onArticleClick(bean);
    }

    /**
     * The click comes after the touch-up has undimmed the row, so it dims it again and schedules
     * the restore 500 ms later before reporting the posting.
     */
    private void onItemClick(QuestViewHolder holder, RecruitListBean.WantedListBean bean, View v) {
        dimItem(holder);
        delayer.cancel();
        delayer.postDelayed(500, () -> restoreItemAfterDelay(holder));
        listener.onQuestClick(bean);
    }

    private boolean onItemTouch(QuestViewHolder holder, View v, MotionEvent event) {
            // On press the dim is only scheduled after 200 ms, so a brief touch at the start of a
            // scroll does not flash the row; touch-up or cancel cancels the pending task and
            // restores the row. Returning false passes the event on to the view, so clicks still
            // fire.
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                delayer.cancel();
                delayer.postDelayed(200, () -> dimItemAfterDelay(holder));
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                delayer.cancel();
                undimItem(holder);
            }
        return false;
    }

    private void dimItemAfterDelay(QuestViewHolder holder) {
        dimItem(holder);
    }

    private void dimItem(QuestViewHolder holder) {
        // Hides the divider, subquest name and progress bar with INVISIBLE rather than GONE, so
        // the row keeps its size.
        DisplayUtil.setBackgroundColorRes(holder.container, R.color.bg_gray2);
        holder.divider.setVisibility(View.INVISIBLE);
        holder.subquestName.setVisibility(View.INVISIBLE);
        holder.progressBar.setVisibility(View.INVISIBLE);
    }

    private void restoreItemAfterDelay(QuestViewHolder holder) {
        undimItem(holder);
    }

    private void undimItem(QuestViewHolder holder) {
        DisplayUtil.setBackgroundColorRes(holder.container, R.color.white);
        holder.divider.setVisibility(View.VISIBLE);
        holder.subquestName.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.VISIBLE);
    }

    public static class QuestViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        View divider;
        ImageView icon;
        LinearLayout articleButton;
        TextView questName;
        TextView subquestName;
        TextView tagsText;
        TextView recruitedText;
        TextView participantsText;
        ProgressBar progressBar;

        /**
         * Finds each child view once when the holder is created, so binding does no id lookups.
         */
        QuestViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            divider = itemView.findViewById(R.id.divider);
            icon = itemView.findViewById(R.id.quest_icon);
            articleButton = itemView.findViewById(R.id.btn_article);
            questName = itemView.findViewById(R.id.quest_name);
            subquestName = itemView.findViewById(R.id.subquest_name);
            tagsText = itemView.findViewById(R.id.tags);
            recruitedText = itemView.findViewById(R.id.recruited);
            participantsText = itemView.findViewById(R.id.participants);
            progressBar = itemView.findViewById(R.id.progress_bar);
        }
    }
}
