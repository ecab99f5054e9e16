/*
 * Flattens a sectioned contents bean into one RecyclerView list of section titles, item rows and
 * ad slots, and binds each entry to a holder chosen by its view type. setData rebuilds the list.
 * It puts the header ad first, places the top and middle ad slots inside the first two quest
 * sections, and adds the footer ad after the first non-quest section. Each ad records its list
 * position, so the ad setters can later refresh just that row. Quest rows get a short pressed look
 * from PressTouchListener and from a click callback; both use one DelayedTask, and the ItemHolder
 * keeps the state saved before the press.
 */
package app.home.table;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.socdm.d.adgeneration.ADG;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.glide.DelayedTask;
import app.glide.GlideRequests;

import jp.veldalix.monst.HomeFragment;
import jp.veldalix.monst.R;
import jp.veldalix.monst.bean.AdItem;
import jp.veldalix.monst.bean.BaseItemBean;
import jp.veldalix.monst.bean.HomeTableContentsBean;

import util.StringUtils;
import popup.Toaster;
import app.core.ApiClient;
import util.DisplayUtil;

public class HomeTableAdapter extends RecyclerView.Adapter {
    /**
     * Read only when a Glide request is built in bindItemCard and bindItemView, where it is cast
     * to Fragment.
     */
    private WeakReference fragmentRef;  // WeakReferenceで参照を保持
    /**
     * Rows in display order, so a row's index here is its adapter position; every element must be
     * a BaseItemBean because getItemViewType and onBindViewHolder cast to it.
     */
    private List items = new ArrayList();
    /**
     * The same AdItem objects are kept across setData calls, so an ADG set before a reload stays
     * attached; a reload only changes their recorded index.
     */
    private AdItem headerAd = new AdItem();
    private AdItem footerAd = new AdItem();
    /**
     * Slots for the first quest section, used in order: slot 0 after the 10th item (or after the
     * last item when there are fewer than 10), slot 1 after the 20th, slot 2 after the 30th.
     */
    private AdItem[] topAds = new AdItem[]{new AdItem(), new AdItem(), new AdItem()};

    /**
     * Slots for the second quest section, used the same way, so at most two ads are placed there.
     */
    private AdItem[] middleAds = new AdItem[]{new AdItem(), new AdItem()};

    /**
     * Indexed by quest section number; addQuestItems reads row 0 or 1 and gives later quest
     * sections no ads.
     */
    private AdItem[][] adSlots = new AdItem[][]{
            topAds,
            middleAds
    };

    /**
     * One timer for every item row: each new press or click cancels whatever press or restore is
     * still pending.
     */
    private DelayedTask delayTimer = new DelayedTask();

    // 初期化時に親のFragment(Activity)を指定する
    public HomeTableAdapter(HomeFragment fragment) {
        super();
        this.fragmentRef = new WeakReference(fragment);
    }

    /**
     * Each ad setter stores the ADG view in its AdItem and then calls notifyItemChanged with the
     * position recorded through setIndex during setData, so only that row is rebound and
     * bindAdContainer moves the new view into it.
     */
    public void setTopAdOne(ADG adg) {
        topAds[0].setAdg(adg);
        notifyItemChanged(topAds[0].getIndex());
    }

    public void setTopAdTwo(ADG adg) {
        topAds[1].setAdg(adg);
        notifyItemChanged(topAds[1].getIndex());
    }

    public void setTopAdThree(ADG adg) {
        topAds[2].setAdg(adg);
        notifyItemChanged(topAds[2].getIndex());
    }

    public void setMiddleAdOne(ADG adg) {
        middleAds[0].setAdg(adg);
        notifyItemChanged(middleAds[0].getIndex());
    }

    public void setMiddleAdTwo(ADG adg) {
        middleAds[1].setAdg(adg);
        notifyItemChanged(middleAds[1].getIndex());
    }

    public void setHeaderAd(ADG adg) {
        this.headerAd.setAdg(adg);
        notifyItemChanged(headerAd.getIndex());
    }

    public void setFooterAd(ADG adg) {
        this.footerAd.setAdg(adg);
        notifyItemChanged(footerAd.getIndex());
    }

    /**
     * Replaces the list with a single TYPE_EMPTY row, which onCreateViewHolder inflates as the
     * message layout and bindMessage fills with the retry texts, then shows a Toaster on the given
     * activity.
     */
    public void showMessageAndReload(Activity activity) {
        BaseItemBean messageBean = new BaseItemBean();
        messageBean.setItemViewType(BaseItemBean.TYPE_EMPTY);
        clearItems();
        items.add(messageBean);
        // clearItems has already reported an empty list, so this second notify is what makes the
        // new message row appear.
        notifyDataSetChanged();
        new Toaster(activity).show();
    }

    /**
     * Rebuilds from scratch: the header ad at position 0, then for each section its title row
     * followed by its items, with ads placed as the section kind allows. Example: a quest section
     * with 3 items and then two plain sections of 2 items each give header ad, title, 3 items, top
     * slot 0, title, 2 items, footer ad, title, 2 items.
     */
    public void setData(HomeTableContentsBean data) {
        clearItems();

        // ヘッダ広告
        items.add(headerAd.setIndex(items.size()));
        // getAndSet(false) returns true only on its first call. Quest sections and sections with a
        // null item list never reach it, so they do not use up the footer ad.
        AtomicBoolean addFooterAd = new AtomicBoolean(true);

        List<HomeTableContentsBean.SectionsBean> sections = data.getSections();
        // With no sections the list ends up holding only the header ad.
        if (sections == null) {
            return;
        }

        // 各セクションの要素を一列で格納していく
        int questSectionIndex = 0;
        for (HomeTableContentsBean.SectionsBean sec : sections) {
            // The section bean itself serves as the title row; its type is overwritten so
            // onCreateViewHolder picks the section title layout.
            sec.setItemViewType(BaseItemBean.TYPE_SECTION);
            items.add(sec);

            List<HomeTableContentsBean.SectionsBean.ItemsBean> itemsBeen = sec.getItems();
            // A section with a null item list adds only its title and is not counted as a quest
            // section.
            if (itemsBeen != null) {
                if (sec.isIs_quest()) {
                    // クエストセクションの場合
                    addQuestItems(itemsBeen, questSectionIndex);
                    // Counts only quest sections that reached addQuestItems, so the first two such
                    // sections get the top and middle slots even when plain sections sit between
                    // them.
                    questSectionIndex++;
                } else {
                    // クエスト以外のセクションでは位置固定の広告ではなく、フッタ広告を挿入する
                    // フッタ広告は最初のクエスト以外のセクションの後にだけ追加する (addSectionItems関数内でセットする)
                    addSectionItems(itemsBeen, addFooterAd.getAndSet(false));
                }
            }
        }

        notifyDataSetChanged();
    }

    // セクション (クエスト以外のセクション) について、フッタ広告の挿入を行う
    private void addSectionItems(List<HomeTableContentsBean.SectionsBean.ItemsBean> items, boolean isAlsoInsertAd) {
        // Appends each item of a plain section as a row and flags the first one, which makes the
        // binders hide its check icon. When isAlsoInsertAd is true, the footer ad gets the next
        // position and is appended even if the section has no items.
        for (int i = 0; i < items.size(); i++) {
            HomeTableContentsBean.SectionsBean.ItemsBean item = items.get(i);
            item.setFirstInSectionBean(i == 0);
            item.setItemViewType(BaseItemBean.TYPE_NORMAL);
            this.items.add(item);
        }

        if (isAlsoInsertAd) {
            this.items.add(footerAd.setIndex(this.items.size()));
        }
    }

    /**
     * Appends a quest section's items and, for the first two quest sections, its ads. Example with
     * 25 items in quest section 0: slots 0 and 1 go after items 10 and 20, and the loop ends at
     * item 25 without reaching slot 2. With 7 items, only slot 0 is placed, after item 7.
     */
    private void addQuestItems(List<HomeTableContentsBean.SectionsBean.ItemsBean> items, int questSectionIndex) {
        // クエストセクションの場合
        // 広告枠が割り当てられるのは 0 番目と 1 番目のクエストセクションのみ
        AdItem[] sectionAds = null;
        // The third quest section and later ones get null here and therefore no ads.
        if (questSectionIndex <= 1) {
            sectionAds = adSlots[questSectionIndex];
        }

        // クエストでアイテムがない場合は広告を貼る
        if (items.isEmpty()) {
            // An empty quest section still gets one ad, always slot 0 of its array; section 0
            // compares 3 with 0 and section 1 compares 2 with 1, so both pass.
            if (sectionAds != null && sectionAds.length > questSectionIndex) {
                // setIndex receives the size before the add, which is exactly the position the ad
                // will occupy.
                this.items.add(sectionAds[0].setIndex(this.items.size()));
            }
            return;
        }

        // アイテムがある
        int sectionAdCount = 0;
        for (int i = 0; i < items.size(); i++) {
            HomeTableContentsBean.SectionsBean.ItemsBean item = items.get(i);
            // アイテムのバインド
            item.setFirstInSectionBean(i == 0);
            // 3 is the type that onCreateViewHolder and onBindViewHolder route to ItemHolder and
            // bindItemView.
            item.setItemViewType(3);
            this.items.add(item);

            // 広告の挿入
            // クエストが10個未満の場合は最後に1つ、それ以外は10個ごとに広告を貼る
            boolean shouldInsertAd;
            if (sectionAds == null) {
                shouldInsertAd = false;
            } else if (items.size() < 10) {
                // Fewer than 10 items: insert only after the last one, e.g. with 4 items only when
                // i = 3.
                shouldInsertAd = i + 1 == items.size();
            } else {
                // 10 or more items: insert after every tenth, at i = 9, 19, 29 and so on.
                shouldInsertAd = (i + 1) % 10 == 0;
            }

            // sectionAdCount stops insertion when the array runs out; e.g. a second quest section
            // of 40 items gets ads after items 10 and 20 only.
            if (shouldInsertAd && sectionAds.length > sectionAdCount) {
                this.items.add(sectionAds[sectionAdCount].setIndex(this.items.size()));
                sectionAdCount++;
            }
        }
    }

    /**
     * Notifies at once, so the adapter reports an empty list before the caller adds new rows.
     */
    private void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each row carries its own type, set when it was added; since type 4 is cast to AdItem, ad
        // rows must report that type.
        return ((BaseItemBean) items.get(position)).getItemViewType();
    }

    /**
     * Uses the same view types as onCreateViewHolder, so each cast matches the holder class
     * created for that type; any type not matched falls through to the item card branch.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        BaseItemBean item = ((BaseItemBean) items.get(position));

        if (viewType == BaseItemBean.TYPE_SECTION) {
            HomeTableContentsBean.SectionsBean section = (HomeTableContentsBean.SectionsBean) item;
            bindSectionTitle((SectionTitleHolder) viewHolder, section);
        } else if (viewType == 3) {
            HomeTableContentsBean.SectionsBean.ItemsBean bean = (HomeTableContentsBean.SectionsBean.ItemsBean) item;
            bindItemView((ItemHolder) viewHolder, bean);
        } else if (viewType == BaseItemBean.TYPE_EMPTY) {
            bindMessage((MessageHolder) viewHolder);
        } else if (viewType == 4) {
            AdItem adItem = (AdItem) item;
            bindAdContainer((AdContainerHolder) viewHolder, adItem);
        } else {
            // アイテムカードの場合
            HomeTableContentsBean.SectionsBean.ItemsBean bean = (HomeTableContentsBean.SectionsBean.ItemsBean) item;
            bindItemCard((ItemCardHolder) viewHolder, bean);
        }
    }

    /**
     * These branches must stay in step with onBindViewHolder, which casts the holder by the same
     * view types.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType毎にViewHolderを生成する
        RecyclerView.ViewHolder holder;
        if (viewType == BaseItemBean.TYPE_SECTION) {
            // セクションタイトル
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_table_section_title, parent, false);
            holder = new SectionTitleHolder(view);
        } else if (viewType == 3) {
            // クエストのアイテム一覧
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_table_item, parent, false);
            holder = new ItemHolder(view);
        } else if (viewType == BaseItemBean.TYPE_EMPTY) {
            // 再読み込みを促すメッセージ
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_table_message, parent, false);
            holder = new MessageHolder(view);
        } else if (viewType == 4) {
            // 広告を表示するエリア
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_table_ad_container, parent, false);
            holder = new AdContainerHolder(view);
        } else {
            // アイテムカード
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_home_table_item_card, parent, false);
            holder = new ItemCardHolder(view);
        }
        return holder;
    }

    /**
     * Emptying the container first means a recycled holder never keeps showing a previous ad.
     */
    private void bindAdContainer(AdContainerHolder holder, AdItem adItem) {
        final ViewGroup container = holder.container;
        View view = adItem.getAdg();

        // 一旦全削除する
        container.removeAllViews();

        // 広告インスタンスが null の場合は一度削除してreturnする
        if (view == null) {
            return;
        }

        // 重複を避けるため、親の削除をする
        ViewGroup parent = (ViewGroup) view.getParent();
        // A View can have only one parent, and addView throws if it already has one. The ad is
        // therefore detached from whichever container held it before, for example after the row
        // was recycled or refreshed.
        if (parent != null) {
            parent.removeView(view);
        }

        // コンテナに追加する
        container.addView(view);
    }

    private void bindMessage(MessageHolder holder) {
        // The bean is not read; both texts are fixed string resources.
        Context context = holder.root.getContext();
        holder.primaryText.setText(context.getString(R.string.info_cannot_load_try_again));
        holder.secondaryText.setText(context.getString(R.string.info_cannot_load_try_again_detail));
    }

    /**
     * Binds the card layout used for types not matched earlier. Tapping the container opens the
     * detail URL through ApiClient.bindLink, and Glide loads the thumbnail with the placeholder
     * shown both while loading and on error.
     */
    private void bindItemCard(ItemCardHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean bean) {
        // 詳細リンクの設定
        ApiClient.bindLink(holder.container, bean.getDetail_url(), R.string.error_internet_disconnected);

        // セクションの一番目でないときにチェックアイコンを表示
        if (bean.isFirstInSectionBean()) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // タイトル
        holder.titleText.setText(bean.getTitle());

        // サムネイル
        GlideRequests.getRequestsFromFragment((Fragment) fragmentRef.get())
                .asDrawable()
                .load(bean.getImage_url())
                .centerCrop()
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.thumbnail);
    }

    /**
     * Each property is set in every branch because holders are recycled; any view left untouched
     * would keep the look of the item bound before.
     */
    private void bindItemView(ItemHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean item) {
        Context context = holder.container.getContext();

        // セクションの一番目でないときにチェックアイコンを表示
        if (item.isFirstInSectionBean()) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            // Ended quests get a different icon color from open ones.
            DisplayUtil.setBackgroundColor(holder.iconView, item.isIs_ended() ? R.color.text_decoration : R.color.text_dark_gray);
        }

        // Card BG (状態に合わせた背景の選択・設定)
        String basicText = context.getString(R.string.section_title_basic);

        // Order of precedence: ended comes first, then missing difficulty, then the basic
        // difficulty text, then any other difficulty. Example: an ended item whose difficulty
        // equals the basic text still gets the ended background.
        if (item.isIs_ended()) {
            // 受付終了時
            DisplayUtil.setBackgroundResource(holder.container, R.drawable.bg_table_item_ended);
        } else if (StringUtils.isEmpty(item.getDifficulty())) {
            // 難易度なし時
            DisplayUtil.setBackgroundResource(holder.container, R.drawable.bg_table_item_special);
        } else if (basicText.equals(item.getDifficulty())) {
            // 難易度が基本のとき
            DisplayUtil.setBackgroundResource(holder.container, R.drawable.bg_table_item_basic);
        } else {
            // それ以外の難易度のとき
            DisplayUtil.setBackgroundResource(holder.container, R.drawable.bg_table_item_advanced);
        }

        /*
         StatusText (受付状態の表示)
         is_available => 開催中
         is_ended => 受付終了
         それ以外 => 非表示
        */
        if (item.isIs_available()) {
            // クエスト受付中
            holder.statusText.setVisibility(View.VISIBLE);
            DisplayUtil.setBackgroundResource(holder.statusText, R.drawable.bg_table_status_available);
            holder.statusText.setText(context.getString(R.string.detail_status_available));
        } else if (item.isIs_ended()) {
            // クエスト終了時
            holder.statusText.setVisibility(View.VISIBLE);
            DisplayUtil.setBackgroundResource(holder.statusText, R.drawable.bg_table_status_ended);
            holder.statusText.setText(context.getString(R.string.detail_status_ended));
        } else {
            // それ以外 (開始予定など)
            holder.statusText.setVisibility(View.GONE);
        }

        /*
         Difficulty (難易度周回マーク or 特殊マーク)
         is_ended => 表示しない
         特殊ではない(難易度が存在する) => 難易度
         特殊(難易度が存在しない) => 特殊マークを表示
         */
        holder.difficultyText.setVisibility(View.INVISIBLE);
        // The label was just reset to INVISIBLE, which keeps its space in the layout; ended items
        // leave it that way.
        if (!item.isIs_ended()) {
            String diff = item.getDifficulty();
            if (!StringUtils.isEmpty(diff)) {
                // 難易度あり -> 表示
                holder.difficultyText.setVisibility(View.VISIBLE);

                // The difficulty is compared with the localized basic string, so it must match
                // that resource text exactly.
                if (basicText.equals(diff)) {
                    // 通常の場合
                    DisplayUtil.setTextColor(holder.difficultyText, R.color.difficulty_basic);
                } else {
                    // 周回の場合
                    DisplayUtil.setTextColor(holder.difficultyText, R.color.accent_main);
                }

                holder.difficultyText.setText(diff);
            } else if (item.isIs_special() && item.isIs_available()) {
                // 特殊 -> 表示 (受付中のみ表示)
                holder.difficultyText.setVisibility(View.VISIBLE);
                // The special mark shows only when there is no difficulty and the item is both
                // special and available.
                DisplayUtil.setTextColor(holder.difficultyText, R.color.text_darkest_gray);
                holder.difficultyText.setText(context.getString(R.string.detail_status_special));
            }
        }

        // 表示期間
        holder.termText.setText(item.getDisplay_term());

        // 表示期間 テキスト色
        int textColorGray = item.isIs_ended() ? R.color.text_hidden : R.color.text_darkest_gray;
        DisplayUtil.setTextColor(holder.termText, textColorGray);

        /*
         クエスト名
         is_ended => text_hidden
         それ以外 => text_darkest_gray
         */
        holder.titleText.setText(item.getTitle());
        // クエスト名 色
        int titleTextColor = item.isIs_ended() ? R.color.text_hidden : R.color.text_darkest_gray;
        DisplayUtil.setTextColor(holder.titleText, titleTextColor);

        /*
        スティッキーテキスト
         */
        if (StringUtils.isEmpty(item.getSticky())) {
            // INVISIBLE rather than GONE keeps the label's space in the row.
            holder.stickyText.setVisibility(View.INVISIBLE);
        } else {
            holder.stickyText.setVisibility(View.VISIBLE);
            // ステータスおよび受付チェック
            int acceptanceBg;
            boolean available = item.isIs_available();
            boolean tomorrow = item.isIs_after_tomorrow();
            if (available || tomorrow) {
                // 受付中または開催予定 (bg_double_rounded_skyblue)
                acceptanceBg = R.drawable.bg_double_rounded_skyblue;
            } else {
                // それ以外は薄い色
                acceptanceBg = R.drawable.bg_double_rounded_lightgray;
            }
            DisplayUtil.setBackgroundResource(holder.stickyText, acceptanceBg);

            // set text
            String text = item.getSticky();
            holder.stickyText.setText(text);
        }

        /*
         Splitter (区切りに使う線)
         is_splitter ? 線の色を変える : 非表示
        */
        // スプリッター
        if (item.isIs_splitter()) {
            holder.splitterView.setVisibility(View.VISIBLE);
            // 受付中・開催予定以外は明るい色の線を引く
            int color = item.isIs_available() || item.isIs_after_tomorrow() ?
                    R.color.accent_main : R.color.splitter_light;
            DisplayUtil.setBackgroundColor(holder.splitterView, color);
        } else {
            // 非表示
            holder.splitterView.setVisibility(View.INVISIBLE);
        }

        // 押した時の動作の設定
        ApiClient.bindLinkWithCallback(holder.container, item.getDetail_url(), R.string.error_internet_disconnected, view -> onItemClick(holder, item, view));
        // The container has two handlers. The touch listener shows the pressed look after 200 ms
        // of holding and clears it on release. The callback given to bindLinkWithCallback runs
        // onItemClick, which shows the look for 500 ms.
        holder.container.setOnTouchListener(new PressTouchListener(this, holder, item));

        // サムネ
        GlideRequests.getRequestsFromFragment((Fragment) fragmentRef.get())
                .asDrawable()
                .load(item.getImage_url())
                .centerCrop()
                .error(R.drawable.img_placeholder)
                .placeholder(R.drawable.img_placeholder)
                .into(holder.thumbnail);
    }

    // 押下から一定時間経過した時に押下状態にする
    static void pressItemDelayed(HomeTableAdapter adapter, ItemHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean item) {
        // Lets PressTouchListener reach the private applyPressedState from the same package.
        adapter.applyPressedState(holder, item);
    }

    // アイテムが押された時の挙動
    private void applyPressedState(ItemHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean item) {
        ////////////////////
        // ItemHolderの準備 //
        ////////////////////

        // 現状の表示状態を把握
        holder.wasIconVisible = holder.iconView.getVisibility() == View.VISIBLE;
        // Saves the current look into the holder before changing it; restoreItemState reads
        // exactly these fields, so this must run first. The saved state belongs to the view
        // holder, not to the item.
        holder.wasSplitterVisible = holder.splitterView.getVisibility() == View.VISIBLE;
        holder.wasStickyVisible = holder.stickyText.getVisibility() == View.VISIBLE;
        holder.wasStatusVisible = holder.statusText.getVisibility() == View.VISIBLE;

        // 色を変えるもの一覧
        holder.containerBackground = holder.container.getBackground();
        // The saved Drawables are the objects currently set, and restoreItemState puts these same
        // objects back.
        holder.stickyBackground = holder.stickyText.getBackground();
        holder.statusBackground = holder.statusText.getBackground();

        ////////////////////
        // ItemHolderの設定 //
        ////////////////////

        // コンテナの枠
        if (item.isIs_ended()) {
            // 受付終了時
            DisplayUtil.setBackgroundColor(holder.container, R.color.bg_dark_selected);
        } else {
            // 受付終了時以外
            DisplayUtil.setBackgroundColor(holder.container, R.color.bg_main_selected);
        }

        // チェックアイコン
        if (holder.wasIconVisible) {
            // INVISIBLE keeps the icon's space, so the row does not reflow while pressed.
            holder.iconView.setVisibility(View.INVISIBLE);
        }

        // スプリッター
        if (holder.wasSplitterVisible) {
            holder.splitterView.setVisibility(View.INVISIBLE);
        }

        // スティッキーテキスト
        if (holder.wasStickyVisible) {
            // Only the backgrounds of the sticky and status labels are cleared; their texts stay.
            DisplayUtil.setBackgroundColor(holder.stickyText, android.R.color.transparent);
        }

        // 受付ステータス
        if (holder.wasStatusVisible) {
            DisplayUtil.setBackgroundColor(holder.statusText, android.R.color.transparent);
        }
    }

    // クリック後の遅延が終わった時の動作
    private void onPressTimeout(ItemHolder holder) {
        // Runs on the shared timer 500 ms after a click.
        restoreItemState(holder);
    }

    // アイテムをクリックした時の動作
    private void onItemClick(ItemHolder holder, HomeTableContentsBean.SectionsBean.ItemsBean bean, View view) {
        // 一瞬だけ押下状態にさせる演出用 (0.5秒)
        applyPressedState(holder, bean);

        // 遅延開始
        delayTimer.cancel();
        // Cancelling first drops any pending 200 ms press or earlier restore, so the timer holds
        // only this row's restore.
        delayTimer.postDelayed(500, () -> onPressTimeout(holder));
    }

    // アイテムの状態を元に戻す
    private void restoreItemState(ItemHolder holder) {
        // The container background is always put back; the other views are touched only if they
        // were visible when applyPressedState saved them.
        DisplayUtil.setBackground(holder.container, holder.containerBackground);
        // チェックアイコン
        if (holder.wasIconVisible) {
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // スプリッター
        if (holder.wasSplitterVisible) {
            holder.splitterView.setVisibility(View.VISIBLE);
        }

        // スティッキーテキスト
        if (holder.wasStickyVisible) {
            DisplayUtil.setBackground(holder.stickyText, holder.stickyBackground);
        }

        // 受付ステータス
        if (holder.wasStatusVisible) {
            DisplayUtil.setBackground(holder.statusText, holder.statusBackground);
        }
    }

    static DelayedTask getDelayTimer(HomeTableAdapter adapter){
        // Gives PressTouchListener the shared timer so it can cancel and schedule on it.
        return adapter.delayTimer;
    }

    // アイテムを離した/タッチがキャンセルされた時に状態を元に戻す
    static void releaseItemPress(HomeTableAdapter adapter, ItemHolder holder) {
        // Called on ACTION_UP and ACTION_CANCEL after the pending press is cancelled.
        adapter.restoreItemState(holder);
    }

    /**
     * セクション title
     * view_home_table_section_title.xml
     */
    private void bindSectionTitle(SectionTitleHolder holder, HomeTableContentsBean.SectionsBean sec) {
        holder.titleView.setText(sec.getTitle());
    }

    public static class AdContainerHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        AdContainerHolder(View itemView) {
            super(itemView);
            // rl_back is the layout that bindAdContainer empties and fills with the ad view.
            container = itemView.findViewById(R.id.rl_back);
        }
    }

    public static class SectionTitleHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        SectionTitleHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.section_title_tv);
        }
    }

    /**
     * Holds the views of a quest row plus the fields that applyPressedState writes and
     * restoreItemState reads.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;

        // チェックアイコン
        View iconView;
        /**
         * These flags and the saved Drawables below are meaningful only after applyPressedState
         * has run on this holder.
         */
        boolean wasIconVisible;

        // スプリッター (セパレータ)
        View splitterView;
        boolean wasSplitterVisible;

        // 受付中・受付終了ステータス
        TextView statusText;
        boolean wasStatusVisible;
        Drawable statusBackground;

        // スティッキーテキスト
        TextView stickyText;
        boolean wasStickyVisible;
        Drawable stickyBackground;

        // サムネイル
        ImageView thumbnail;

        // 表示期間
        TextView termText;

        // 難易度表示
        TextView difficultyText;

        // コンテナ
        Drawable containerBackground;

        // クエスト名
        TextView titleText;


        ItemHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_home_table_root);
            iconView = itemView.findViewById(R.id.item_home_table_check);
            splitterView = itemView.findViewById(R.id.item_home_table_splitter);
            stickyText = itemView.findViewById(R.id.item_home_table_sticky);
            thumbnail = itemView.findViewById(R.id.item_home_table_image);
            termText = itemView.findViewById(R.id.item_home_table_title_sub);
            titleText = itemView.findViewById(R.id.item_home_table_title);
            difficultyText = itemView.findViewById(R.id.item_home_table_abnormal);
            statusText = itemView.findViewById(R.id.item_home_table_status);
        }
    }

    /**
     * Uses the same root, check and image ids as ItemHolder; the title is looked up under
     * section_title_tv in the card layout.
     */
    public static class ItemCardHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        View iconView;
        ImageView thumbnail;
        TextView titleText;

        ItemCardHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_home_table_root);
            iconView = itemView.findViewById(R.id.item_home_table_check);
            thumbnail = itemView.findViewById(R.id.item_home_table_image);
            titleText = itemView.findViewById(R.id.section_title_tv);
        }
    }

}
