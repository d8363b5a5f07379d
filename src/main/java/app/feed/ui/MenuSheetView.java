/*
 * Builds a vertical column of text rows from a menu resource. The constructor adds an optional
 * title row. inflateMenu then inflates the resource through a PopupMenu to obtain MenuItem
 * objects, and adds one clickable row for each visible item not listed in hiddenIds. Each row
 * hands its MenuItem to the listener. All rows use the dark or light title colour chosen by the
 * flag given at construction.
 */
package app.feed.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.feed.explorer.R;

import java.util.List;

import app.feed.util.DisplayUtils;

/**
 * The item menu sheet: one row per visible entry of a menu resource; tapping a row hands its MenuItem to the listener.
 */
public class MenuSheetView extends LinearLayout {
    private final OnMenuItemClickListener listener;
    private final boolean dark;

    public MenuSheetView(Context context, MenuType type, CharSequence title, OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        this.dark = dark;
        setOrientation(VERTICAL);
        // The title row is larger (18sp against 16sp for entries) and disabled, so it is not
        // treated as a menu entry.
        if (title != null)
            addRow(title, 18).setEnabled(false);
    }

    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        // The PopupMenu only supplies a Menu and an inflater. It is never shown.
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            // A null hiddenIds hides nothing beyond the items that are already invisible in the
            // resource.
            if (item.isVisible() && (hiddenIds == null || !hiddenIds.contains(item.getItemId())))
                addRow(item.getTitle(), 16).setOnClickListener(v -> listener.onMenuItemClick(item));
        }
    }

    private TextView addRow(CharSequence text, int sp) {
        TextView row = new TextView(getContext());
        // The padding is 16dp on every side, for example 32px at density 2.0.
        int pad = DisplayUtils.dpToPx(getContext(), 16);
        row.setPadding(pad, pad, pad, pad);
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        row.setTextColor(ContextCompat.getColor(getContext(), dark ? R.color.theme_dark_title : R.color.theme_light_title));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    public enum MenuType {LIST}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }
}
