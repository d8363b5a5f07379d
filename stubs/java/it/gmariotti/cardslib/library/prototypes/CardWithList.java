// Stand-in for cardslib's CardWithList (cardslib is not served).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/**
 * A card with a list: L() builds the header (N), the setup (M) and the
 * rows (O); E() is the row layout and V() binds one row.
 */
public abstract class CardWithList extends Card {
    public CardHeader header;
    public List<ListObject> objects;

    public CardWithList(Context context) {
        super(context);
    }

    public void L() {
        header = N();
        M();
        objects = O();
    }

    public abstract CardHeader N();

    public abstract void M();

    public abstract List<ListObject> O();

    public abstract int E();

    public abstract View V(int position, ListObject object, View convertView, ViewGroup parent);

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void a(LinearListView parent, View view, int position, ListObject object);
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
