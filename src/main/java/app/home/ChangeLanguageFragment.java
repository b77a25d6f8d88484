/*
 * Shows a fixed list of three languages in a RecyclerView and, when a row is tapped, switches the
 * app's resource locale to the language code for that row. A tap is mapped from the row's display
 * label to a code, which is stored in preferences and applied to the Resources configuration. The
 * home activity is then relaunched with its task cleared. A shared SessionStore flag is cleared
 * when the screen is built and set just before the relaunch, so other screens can tell that a
 * language change is under way.
 */
package app.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AppFragment;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;
import app.util.Prefs;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;

public class ChangeLanguageFragment extends AppFragment {

    /**
     * The adapter is given this same list instance, so changes made here appear once the adapter
     * is notified.
     */
    private List<LanguageItem> items;
    private LanguageAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_language, container, false);
        setupView(view);
        return view;
    }

    private void setupView(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_change_language));
        // Reset on every view creation so the flag is true only between a successful change and
        // the relaunch of the home screen.
        SessionStore.languageChanging = false;

        items = new ArrayList<>();
        adapter = new LanguageAdapter(items);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_language);
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(animator);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new ItemClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                // Dispatches on the visible label, so these strings must match the ones added in
                // loadLanguages exactly; a label with no matching case does nothing.
                switch (items.get(position).getName()) {
                    case "English":
                        setLanguage("en");
                        break;
                    case "中文":
                        setLanguage("zh");
                        break;
                    case "Malay":
                        setLanguage("ms");
                        break;
                }
            }
        }));
        // Must run after the adapter exists, because it calls notifyDataSetChanged on it.
        loadLanguages();
    }

    private void returnToHome() {
        // Set before the relaunch so the new home activity can see that it was started by a
        // language change.
        SessionStore.languageChanging = true;
        final Intent backIntent = new Intent(getActivity(), HomeMenuActivity.class);
        ((BaseActivity) getActivity()).startActivityClearTask(backIntent, false);
    }

    private void setLanguage(String language) {
        final Resources activityResources = getResources();
        final Configuration activityConfiguration = activityResources.getConfiguration();

        // Built from the language code alone, with no country. Locale.equals also compares
        // country, so if the current locale is en_US, tapping English gives Locale("en"), which is
        // not equal, and the preference is still written and the app relaunched.
        Locale myLocale = new Locale(language);
        /* if language was already selected previously, there is no need to update locale.*/
        if (!activityConfiguration.locale.equals(myLocale)) {
            /* write language selection to preferences */
            Prefs.putString(getActivity(), "language", language);
            activityConfiguration.setLocale(myLocale);
            // Changes the configuration of this Resources object only; the relaunch in
            // returnToHome is what rebuilds the screens with the new strings.
            activityResources.updateConfiguration(activityConfiguration, null);
            Toast.makeText(getActivity(), getString(R.string.toast_language_change), Toast.LENGTH_LONG).show();
            // Called only after the preference is saved and the configuration is updated, so the
            // relaunched activity starts with the new language.
            returnToHome();
        } else {
            Toast.makeText(getActivity(), getString(R.string.toast_language_already_select), Toast.LENGTH_LONG).show();
        }
    }

    private void loadLanguages() {
        // Clearing first keeps repeated calls from adding duplicate rows.
        items.clear();
        items.add(new LanguageItem("English"));
        items.add(new LanguageItem("中文"));
        items.add(new LanguageItem("Malay"));
        adapter.notifyDataSetChanged();
    }

    public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

        private List<LanguageItem> items;

        LanguageAdapter(List<LanguageItem> items) {
            this.items = items;
        }

        public class LanguageViewHolder extends RecyclerView.ViewHolder {

            private TextView title;
            private ImageView icon;

            LanguageViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.txt_menu);
                icon = view.findViewById(R.id.img_menu);
            }
        }

        @NonNull
        @Override
        public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Reuses the home menu row layout, whose image view is hidden in onBindViewHolder.
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_home_menu, parent, false);
            return new LanguageViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
            LanguageItem item = items.get(position);
            holder.title.setText(item.getName());
            // Items hold only a name, so the row's icon is removed rather than left empty.
            holder.icon.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class LanguageItem {
        private String name;

        /**
         * The argument becomes the label shown in the row and the key used for the click dispatch.
         */
        LanguageItem(String icon) {
            this.name = icon;
        }

        public String getName() {
            return name;
        }
    }
}
