// Stand-in for cardslib's CardWithList (cardslib is not served).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card with a list: init() builds the header (initCardHeader), the setup (initCard) and the
 * rows (initChildren); getChildLayoutId() is the row layout and setupChildView() binds one row.
 */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> objects;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        header = initCardHeader();
        initCard();
        objects = initChildren();
    }

    public abstract CardHeader initCardHeader();

    public abstract void initCard();

    public abstract List<ListObject> initChildren();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int position, ListObject object, View convertView, ViewGroup parent);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        public Card parentCard;
        private OnItemClickListener listener;

        public DefaultListObject(Card parentCard) {
            this.parentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }
}
