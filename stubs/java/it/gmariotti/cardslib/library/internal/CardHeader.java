// Stand-in for cardslib's CardHeader (cardslib is not served).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card header: a layout, a title (mTitle) and a bind hook setupInnerViewElements().
 */
public class CardHeader {
    public Context context;
    public int layoutRes;
    public String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setupInnerViewElements(ViewGroup parent, View view) {
    }
}
