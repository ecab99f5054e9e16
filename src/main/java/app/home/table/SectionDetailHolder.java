/*
 * Holds four views of a section detail row, looked up by id when the holder is built: a title
 * text, a subtitle, a badge text and the LinearLayout around that badge.
 */
package app.home.table;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import jp.veldalix.monst.R;

public class SectionDetailHolder extends RecyclerView.ViewHolder {
    TextView titleText;
    TextView subtitleText;
    LinearLayout badgeLayout;
    TextView badgeText;

    public SectionDetailHolder(View itemView) {
        super(itemView);
        titleText = itemView.findViewById(R.id.textSectionTitle);
        subtitleText = itemView.findViewById(R.id.section_subtitle_ImageView);
        badgeLayout = itemView.findViewById(R.id.badge_container_LinearLayout);
        badgeText = itemView.findViewById(R.id.section_title_badge_TextView);
    }
}
