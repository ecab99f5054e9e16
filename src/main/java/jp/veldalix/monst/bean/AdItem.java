/*
 * Wraps an ADG ad object as a list row. Its constructor sets view type 4, outside BaseItemBean's
 * 10001 to 10007 range, and index stays -1 until setIndex is called.
 */
package jp.veldalix.monst.bean;

import com.socdm.d.adgeneration.ADG;

public class AdItem extends BaseItemBean {
    private ADG adg;
    private int index = -1;

    public ADG getAdg() {
        return adg;
    }

    public int getIndex() {
        return index;
    }

    public AdItem setAdg(ADG adg) {
        this.adg = adg;
        return this;
    }

    public AdItem setIndex(int index) {
        this.index = index;
        return this;
    }

    public AdItem() {
        super();

        this.setItemViewType(4);
    }
}
