/*
 * Base for list rows, carrying the view type an adapter can switch on; the constants run from
 * 10001 to 10007. setItemViewType returns this typed as BaseItemBean, so chained calls lose the
 * subclass type.
 */
package jp.veldalix.monst.bean;

public class BaseItemBean {
    public static final int TYPE_NORMAL = 10001;
    public static final int TYPE_SECTION = 10002;
    public static final int TYPE_HEADER = 10003;
    public static final int TYPE_FOOTER = 10004;
    public static final int TYPE_EMPTY = 10005;
    public static final int TYPE_CONNECT_FAILED = 10006;
    public static final int TYPE_SERVER_MAINTENANCE = 10007;

    protected int itemViewType;

    public int getItemViewType() {
        return itemViewType;
    }

    public BaseItemBean setItemViewType(int itemViewType) {
        this.itemViewType = itemViewType;
        return this;
    }
}
