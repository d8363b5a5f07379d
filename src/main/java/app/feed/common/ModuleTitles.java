package app.feed.common;

import android.content.Context;
import android.text.TextUtils;

import com.feed.explorer.R;

/**
 * The title shown for a module: its name, or the app name when it has none.
 */
public final class ModuleTitles {
    private ModuleTitles() {
    }

    public static String getTitle(Context context, String name) {
        return TextUtils.isEmpty(name) ? context.getString(R.string.app_name) : name.trim();
    }
}
