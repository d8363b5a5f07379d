// Stand-in for cardslib's CardViewNative (cardslib is not served).
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Draws a card's header and its rows.
 */
public class CardViewNative extends LinearLayout {
    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // Only a CardWithList gets drawn in this stub, and other cards leave the view empty;
        // cardslib draws a header and content for any Card.
        if (card instanceof CardWithList) {
            CardWithList listCard = (CardWithList) card;
            if (listCard.header != null) {
                View header = LayoutInflater.from(getContext()).inflate(listCard.header.layoutRes, this, false);
                listCard.header.setupInnerViewElements(this, header);
                addView(header);
            }
            LinearListView list = new LinearListView(getContext());
            list.setRows(listCard);
            addView(list);
        }
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
