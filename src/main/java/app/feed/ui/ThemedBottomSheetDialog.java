package app.feed.ui;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * A bottom sheet dialog opened with a given theme (dark or light sheet style).
 */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
