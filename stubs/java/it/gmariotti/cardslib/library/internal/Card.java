// Stand-in for cardslib's Card (cardslib is not served).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * A card built for a context.
 */
public class Card {
    protected Context context;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
