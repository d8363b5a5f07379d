/*
 * Recolours a menu item's icon from a colour resource; an item without an icon is left unchanged.
 */
package app.core.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null)
            return;
        // mutate() gives this icon its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, colorRes));
        // Set back on the item because wrap may return a different Drawable object from the one
        // the item held.
        item.setIcon(wrapped);
    }
}
