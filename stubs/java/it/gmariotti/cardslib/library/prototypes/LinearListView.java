// Stand-in for cardslib's LinearListView (cardslib is not served).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One row per list object of a card, a tap calls the
 * object's listener.
 */
public class LinearListView extends LinearLayout {

    public LinearListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setRows(CardWithList card) {
        removeAllViews();
        for (int i = 0; i < card.objects.size(); i++) {
            final int position = i;
            final CardWithList.ListObject object = card.objects.get(i);
            View row = LayoutInflater.from(getContext()).inflate(card.getChildLayoutId(), this, false);
            row = card.setupChildView(position, object, row, this);
            row.setOnClickListener(v -> {
                if (object.getOnItemClickListener() != null) {
                    object.getOnItemClickListener().onItemClick(this, v, position, object);
                }
            });
            addView(row);
        }
    }
}
