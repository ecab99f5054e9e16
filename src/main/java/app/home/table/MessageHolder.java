/*
 * Holds the views of the row that HomeTableAdapter inflates for TYPE_EMPTY; bindMessage fills both
 * text lines with fixed strings and uses root for their Context.
 */
package app.home.table;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.veldalix.monst.R;

public class MessageHolder extends RecyclerView.ViewHolder {
    RelativeLayout root;
    TextView primaryText;
    TextView secondaryText;

    public MessageHolder(View itemView) {
        super(itemView);
        root = itemView.findViewById(R.id.item_home_table_root);
        primaryText = itemView.findViewById(R.id.item_list_item_line_1);
        secondaryText = itemView.findViewById(R.id.item_list_item_line_2);
    }
}
