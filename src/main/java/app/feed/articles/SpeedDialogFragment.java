/*
 * Shows a single-choice list of layout names. Tapping one saves the matching layout value for
 * moduleId in the database, reports it to callback and closes the dialog. Callers set moduleId,
 * module and callback directly on the fields after newInstance, because no arguments are read.
 * module is used only to pre-check the current layout.
 */
package app.feed.articles;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.feed.explorer.R;

import java.util.Arrays;
import java.util.List;

import app.core.util.ErrorLogger;

/**
 * Lets the user pick the list layout of a module; the choice is stored for the module and handed to the callback.
 */
public class SpeedDialogFragment extends DialogFragment {
    public Long moduleId;
    public Module module;
    public Callback callback;
    private DialogInterface.OnDismissListener dismissListener;

    public static SpeedDialogFragment newInstance() {
        return new SpeedDialogFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.speed_dialog, container, false);
        // layout_values and layout_names are read as parallel arrays. The position tapped in the
        // names list picks the value that is saved, so both arrays must keep the same order and
        // length.
        final List<String> values = Arrays.asList(getResources().getStringArray(R.array.layout_values));
        ListView list = view.findViewById(R.id.speed_dialog_list);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.layout_names)));
        if (module != null && module.getLayout() != null)
            list.setItemChecked(values.indexOf(module.getLayout()), true);
        list.setOnItemClickListener((parent, v, position, id) -> choose(values.get(position)));
        return view;
    }

    private void choose(String layout) {
        try {
            // Without a moduleId nothing is saved, but the callback still receives the choice.
            if (moduleId != null)
                ((ApplicationContext) requireContext().getApplicationContext()).db.updateModuleLayout(moduleId, layout);
            if (callback != null)
                callback.onLayoutChanged(layout);
        } catch (Exception ex) {
            // A database or callback failure is only logged; the dialog is dismissed either way.
            ErrorLogger.log(ex);
        }
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Every dismissal is forwarded, whether it follows a choice or a cancel.
        if (dismissListener != null)
            dismissListener.onDismiss(dialog);
    }

    public interface Callback {
        void onLayoutChanged(String layout);
    }
}
