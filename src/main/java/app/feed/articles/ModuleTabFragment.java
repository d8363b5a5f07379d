/*
 * Shows one module inside a tab. The fragment's view is an empty FrameLayout that it fills with a
 * child chosen by the module's type: a forum account page for "Forum", an article list for any
 * other type. newInstance stores the id under "ModuleId", onCreate reads it back, and reload looks
 * the module up in the app database to build the child. On each resume it asks MainActivity to
 * select this module's tab and shows the module's title.
 */
package app.feed.articles;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.feed.explorer.R;

import app.feed.common.ModuleTitles;
import app.forum.account.ForumAccountFragment;

/**
 * One module's tab page: hosts the module's article list, or its forum account page, as a child.
 */
public class ModuleTabFragment extends Fragment {
    public Long moduleId;

    public static ModuleTabFragment newInstance(Long moduleId) {
        ModuleTabFragment fragment = new ModuleTabFragment();
        Bundle args = new Bundle();
        // putLong unboxes the Long, so moduleId must not be null.
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    /** The fragment that shows a module of the given type. */
    public static Fragment createContent(String type, Long moduleId, boolean hideTabStrip) {
        Bundle args = new Bundle();
        Fragment fragment;
        // The forum page reads its id from "ARG_MODULE_ID", while the list reads "ModuleId"
        // together with its display type and tab-strip flag.
        if ("Forum".equals(type)) {
            fragment = new ForumAccountFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            fragment = new FeedItemListFragment();
            args.putString("DisplayType", type);
            args.putLong("ModuleId", moduleId);
            args.putBoolean("HideTabStrip", hideTabStrip);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getArguments().getLong("ModuleId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fixed id is how the child transactions and the restore check in onViewCreated locate
        // the container.
        frame.setId(R.id.module_tab_container);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After recreation the child fragment manager restores the previous child by itself, so
        // reload runs only on an empty container and a second child is not stacked on top.
        if (getChildFragmentManager().findFragmentById(R.id.module_tab_container) == null)
            reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.selectModuleTab(moduleId);
        // Titles come from ModuleTitles, which falls back to the app name for an empty module
        // name; an unknown module keeps the current title.
        Module module = mainActivity.appContext.db.getModule(moduleId);
        if (module != null)
            mainActivity.setToolbarTitle(ModuleTitles.getTitle(mainActivity, module.getName()));
    }

    /** Puts a new content fragment for the module in place, the old one's views gone first (a forum page finds its cards by id). */
    public void reload() {
        Module module = ((ApplicationContext) getActivity().getApplicationContext()).db.getModule(moduleId);
        // A module no longer in the database leaves whatever child is showing.
        if (module == null)
            return;
        FragmentManager fm = getChildFragmentManager();
        Fragment old = fm.findFragmentById(R.id.module_tab_container);
        if (old != null)
            fm.beginTransaction().remove(old).commitNow();
        fm.beginTransaction().add(R.id.module_tab_container, createContent(module.getType(), moduleId, false)).commit();
    }
}
