// Stand-in for cardslib's CardHeader (cardslib is not served).
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card header: a layout, a title (f_4) and a bind hook m().
 */
public class CardHeader {
    public Context context;
    public int layoutRes;
    public String f_4;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    public void h(String title) {
        f_4 = title;
    }

    public void m(ViewGroup parent, View view) {
    }
}
