/*
 * Shows a searchable dialog that lists CountryItem entries and reports the country id of the
 * tapped row to a ResultCallback. Callers set the countries, the listener and optionally
 * animationStyle, and only then call showDialog. showDialog inflates the layout, attaches a
 * CountryAdapter to a RecyclerView, and feeds each edit of the search box into the adapter's
 * CountryFilter. The filter matches on dial code and publishes its list both to the adapter and to
 * the outer filteredCountries field, so a click position always indexes the list on screen. A
 * click calls the listener and then closes the dialog.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.auth.ResultCallback;
import app.topup.MobileTopUpFragment2;
import mpay.apps.mpaywallet.R;

/**
 * Holds one dialog at a time in the dialog field. Each showDialog call builds a new one and
 * overwrites that field, so dismissIfShowing and the close button act only on the latest dialog.
 */
public class CountryPicker {

    /**
     * Supplies the builder context and the layout inflater for the dialog. It must still be alive
     * when showDialog runs.
     */
    public Activity activity;
    /**
     * Window animation style resource copied into the dialog window's attributes before the dialog
     * is shown. It stays 0 unless a caller assigns it, and any change after showDialog has no
     * effect on the dialog already shown.
     */
    public int animationStyle;
    /**
     * Receives the chosen country id and its position in the filtered list. It is called without a
     * null check, so it must be set before the user can tap a row.
     */
    public ResultCallback listener;
    public String title;
    /**
     * Stays null until showDialog has run, so dismissIfShowing and onCloseClicked must not be
     * reached before then.
     */
    public androidx.appcompat.app.AlertDialog dialog;

    /**
     * Full source list given to each new CountryAdapter. The adapter keeps this reference rather
     * than a copy, so changes made to the list elsewhere show through to the dialog.
     */
    public List<MobileTopUpFragment2.CountryItem> allCountries;
    /**
     * Always points at the list currently shown. The adapter constructor sets it to the full list
     * and each filter pass replaces it. The click handler reads it, so row positions and list
     * indexes stay in step.
     */
    public List<MobileTopUpFragment2.CountryItem> filteredCountries;

    /**
     * Keeps only the context and the title. The countries and the listener are supplied through
     * setters before showDialog.
     */
    public CountryPicker(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    /**
     * Wired to the close button. It dismisses without calling the listener, so closing the dialog
     * reports no selection.
     */
    private void onCloseClicked(View view) {
        dialog.dismiss();
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Guards against a second dismiss. It is used after a row click, where the dialog may already
     * have been closed.
     */
    public void dismissIfShowing() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Builds and shows a new dialog each time it is called. allCountries must be non-null by now,
     * because the adapter's getItemCount calls size() on it. The steps run in order: inflate, wire
     * the list and the close button, create the dialog, set the window animation, attach the
     * search watcher, then show.
     */
    public void showDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with a null parent because the AlertDialog becomes the view's container through
        // setView.
        View dialogView = inflater.inflate(R.layout.dialog_layout, null);
        TextView tvTitle = dialogView.findViewById(R.id.spinerTitle);
        tvTitle.setText(title);
        final EditText searchBox = dialogView.findViewById(R.id.searchBox);
        ImageButton buttonClose = dialogView.findViewById(R.id.close);
        // Uses a lambda so the handler reaches the dialog field at click time. The dialog is
        // created only further down.
        buttonClose.setOnClickListener(view -> onCloseClicked(view));
        RecyclerView rvCountries = dialogView.findViewById(R.id.recyclerview_country);
        rvCountries.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // The adapter is final so the TextWatcher below can call its filter. Creating it also
        // resets filteredCountries to the full list.
        final CountryAdapter adapter = new CountryAdapter(allCountries);
        rvCountries.setAdapter(adapter);
        // The touch listener gets the position of the tapped row within the list as it is
        // displayed, not its index in allCountries.
        rvCountries.addOnItemTouchListener(new RecyclerItemClickListener(activity, rvCountries, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position is looked up in filteredCountries, which holds the visible list.
                // Example: with the search narrowed to three rows, tapping the second row reports
                // that row's id and position 1, even if the same item sits at index 40 in
                // allCountries.
                listener.onResult(filteredCountries.get(position).getCountryId(), position);
                // Runs after the callback, so the listener sees the result while the dialog is
                // still open.
                dismissIfShowing();
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // The custom view replaces the builder's usual title and buttons. Title and close are
        // handled by views inside the layout.
        builder.setView(dialogView);
        dialog = builder.create();
        // Window attributes are read only after create(), since the builder has no window before
        // then. The animation style is written into them before show().
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.windowAnimations = animationStyle;
        // Allows back-press and outside-touch dismissal. Like the close button, these report
        // nothing to the listener.
        dialog.setCancelable(true);
        // Only afterTextChanged does work, so each edit filters once against the final text.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the text from searchBox rather than from s; both hold the same content
                // here. Android's Filter runs the matching off the main thread and posts
                // publishResults back to it.
                adapter.getFilter().filter(searchBox.getText().toString());
            }
        });
        // Shown last so the window animation and all listeners are in place before the dialog
        // first appears.
        dialog.show();

    }

    /**
     * Must run before showDialog. Calling it while a dialog is open does not change that dialog's
     * adapter.
     */
    public void setCountries(List<MobileTopUpFragment2.CountryItem> countries) {
        this.allCountries = countries;
    }

    /**
     * Binds CountryItem rows to item views. It also keeps the outer filteredCountries field in
     * step with what it displays, which the picker's click handler depends on.
     */
    public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter.CountryViewHolder> implements Filterable {
        /**
         * Unfiltered source list. Every filter pass scans this list, so narrowing the search never
         * removes items from later searches.
         */
        public List<MobileTopUpFragment2.CountryItem> countries;
        /**
         * List the RecyclerView draws. getItemCount and onBindViewHolder both read it, and
         * publishResults replaces it.
         */
        public List<MobileTopUpFragment2.CountryItem> displayedCountries;
        /**
         * Created lazily by getFilter and then reused for every search.
         */
        public CountryFilter filter;

        public CountryAdapter(List<MobileTopUpFragment2.CountryItem> countries) {
            // Sets the outer field so that, before any search, the click handler indexes the same
            // full list that is displayed.
            filteredCountries = countries;
            displayedCountries = countries;
            this.countries = countries;
        }

        @Override
        public void onBindViewHolder(CountryViewHolder holder, int position) {
            // The position always comes from displayedCountries, which is the filtered view, never
            // from the full list.
            MobileTopUpFragment2.CountryItem items = displayedCountries.get(position);
            // nameView shows the dial code, which is also the field the filter matches against.
            holder.nameView.setText(items.getDialCode());
            // Adds a plus sign in front of the country id. Example: an id of "7" is shown as "+7".
            holder.codeView.setText("+".concat(items.getCountryId()));
            // getCountryName must not return null, because a switch on a null String throws
            // NullPointerException.
            String str = items.getCountryName();
            // Flag per country id; ids without a flag leave the image unchanged
            switch (str) {
                case "1":
                    holder.flagView.setImageResource(R.drawable.country_id_1);
                    break;

                case "2":
                    holder.flagView.setImageResource(R.drawable.country_id_2);
                    break;

                case "3":
                    holder.flagView.setImageResource(R.drawable.country_id_3);
                    break;

                case "4":
                    holder.flagView.setImageResource(R.drawable.country_id_4);
                    break;

                case "6":
                    holder.flagView.setImageResource(R.drawable.country_id_6);
                    break;

                case "7":
                    holder.flagView.setImageResource(R.drawable.country_id_7);
                    break;

                case "9":
                    holder.flagView.setImageResource(R.drawable.country_id_9);
                    break;

                case "10":
                    holder.flagView.setImageResource(R.drawable.country_id_10);
                    break;

                case "11":
                    holder.flagView.setImageResource(R.drawable.country_id_11);
                    break;

                case "12":
                    holder.flagView.setImageResource(R.drawable.country_id_12);
                    break;

                case "15":
                    holder.flagView.setImageResource(R.drawable.country_id_15);
                    break;

                case "16":
                    holder.flagView.setImageResource(R.drawable.country_id_16);
                    break;

                case "17":
                    holder.flagView.setImageResource(R.drawable.country_id_17);
                    break;

                case "18":
                    holder.flagView.setImageResource(R.drawable.country_id_18);
                    break;

                case "19":
                    holder.flagView.setImageResource(R.drawable.country_id_19);
                    break;

                case "20":
                    holder.flagView.setImageResource(R.drawable.country_id_20);
                    break;

                case "21":
                    holder.flagView.setImageResource(R.drawable.country_id_21);
                    break;

                case "22":
                    holder.flagView.setImageResource(R.drawable.country_id_22);
                    break;

                case "23":
                    holder.flagView.setImageResource(R.drawable.country_id_23);
                    break;

                case "24":
                    holder.flagView.setImageResource(R.drawable.country_id_24);
                    break;

                case "26":
                    holder.flagView.setImageResource(R.drawable.country_id_26);
                    break;

                case "28":
                    holder.flagView.setImageResource(R.drawable.country_id_28);
                    break;

                case "30":
                    holder.flagView.setImageResource(R.drawable.country_id_30);
                    break;

                case "34":
                    holder.flagView.setImageResource(R.drawable.country_id_34);
                    break;

                case "35":
                    holder.flagView.setImageResource(R.drawable.country_id_35);
                    break;

                case "36":
                    holder.flagView.setImageResource(R.drawable.country_id_36);
                    break;

                case "37":
                    holder.flagView.setImageResource(R.drawable.country_id_37);
                    break;

                case "38":
                    holder.flagView.setImageResource(R.drawable.country_id_38);
                    break;

                case "39":
                    holder.flagView.setImageResource(R.drawable.country_id_39);
                    break;

                case "40":
                    holder.flagView.setImageResource(R.drawable.country_id_40);
                    break;

                case "41":
                    holder.flagView.setImageResource(R.drawable.country_id_41);
                    break;

                case "43":
                    holder.flagView.setImageResource(R.drawable.country_id_43);
                    break;

                case "44":
                    holder.flagView.setImageResource(R.drawable.country_id_44);
                    break;

                case "47":
                    holder.flagView.setImageResource(R.drawable.country_id_47);
                    break;

                case "48":
                    holder.flagView.setImageResource(R.drawable.country_id_48);
                    break;

                case "49":
                    holder.flagView.setImageResource(R.drawable.country_id_49);
                    break;

                case "50":
                    holder.flagView.setImageResource(R.drawable.country_id_50);
                    break;

                case "52":
                    holder.flagView.setImageResource(R.drawable.country_id_52);
                    break;

                case "53":
                    holder.flagView.setImageResource(R.drawable.country_id_53);
                    break;

                case "56":
                    holder.flagView.setImageResource(R.drawable.country_id_56);
                    break;

                case "60":
                    holder.flagView.setImageResource(R.drawable.country_id_60);
                    break;

                case "61":
                    holder.flagView.setImageResource(R.drawable.country_id_61);
                    break;

                case "63":
                    holder.flagView.setImageResource(R.drawable.country_id_63);
                    break;

                case "64":
                    holder.flagView.setImageResource(R.drawable.country_id_64);
                    break;

                case "65":
                    holder.flagView.setImageResource(R.drawable.country_id_65);
                    break;

                case "69":
                    holder.flagView.setImageResource(R.drawable.country_id_69);
                    break;

                case "72":
                    holder.flagView.setImageResource(R.drawable.country_id_72);
                    break;

                case "74":
                    holder.flagView.setImageResource(R.drawable.country_id_74);
                    break;

                case "75":
                    holder.flagView.setImageResource(R.drawable.country_id_75);
                    break;

                case "79":
                    holder.flagView.setImageResource(R.drawable.country_id_79);
                    break;

                case "80":
                    holder.flagView.setImageResource(R.drawable.country_id_80);
                    break;

                case "81":
                    holder.flagView.setImageResource(R.drawable.country_id_81);
                    break;

                case "82":
                    holder.flagView.setImageResource(R.drawable.country_id_82);
                    break;

                case "84":
                    holder.flagView.setImageResource(R.drawable.country_id_84);
                    break;

                case "86":
                    holder.flagView.setImageResource(R.drawable.country_id_86);
                    break;

                case "89":
                    holder.flagView.setImageResource(R.drawable.country_id_89);
                    break;

                case "90":
                    holder.flagView.setImageResource(R.drawable.country_id_90);
                    break;

                case "91":
                    holder.flagView.setImageResource(R.drawable.country_id_91);
                    break;

                case "92":
                    holder.flagView.setImageResource(R.drawable.country_id_92);
                    break;

                case "93":
                    holder.flagView.setImageResource(R.drawable.country_id_93);
                    break;

                case "96":
                    holder.flagView.setImageResource(R.drawable.country_id_96);
                    break;

                case "100":
                    holder.flagView.setImageResource(R.drawable.country_id_100);
                    break;

                case "101":
                    holder.flagView.setImageResource(R.drawable.country_id_101);
                    break;

                case "103":
                    holder.flagView.setImageResource(R.drawable.country_id_103);
                    break;

                case "106":
                    holder.flagView.setImageResource(R.drawable.country_id_106);
                    break;

                case "107":
                    holder.flagView.setImageResource(R.drawable.country_id_107);
                    break;

                case "108":
                    holder.flagView.setImageResource(R.drawable.country_id_108);
                    break;

                case "109":
                    holder.flagView.setImageResource(R.drawable.country_id_109);
                    break;

                case "110":
                    holder.flagView.setImageResource(R.drawable.country_id_110);
                    break;

                case "111":
                    holder.flagView.setImageResource(R.drawable.country_id_111);
                    break;

                case "114":
                    holder.flagView.setImageResource(R.drawable.country_id_114);
                    break;

                case "115":
                    holder.flagView.setImageResource(R.drawable.country_id_115);
                    break;

                case "116":
                    holder.flagView.setImageResource(R.drawable.country_id_116);
                    break;

                case "117":
                    holder.flagView.setImageResource(R.drawable.country_id_117);
                    break;

                case "119":
                    holder.flagView.setImageResource(R.drawable.country_id_119);
                    break;

                case "121":
                    holder.flagView.setImageResource(R.drawable.country_id_121);
                    break;

                case "124":
                    holder.flagView.setImageResource(R.drawable.country_id_124);
                    break;

                case "125":
                    holder.flagView.setImageResource(R.drawable.country_id_125);
                    break;

                case "128":
                    holder.flagView.setImageResource(R.drawable.country_id_128);
                    break;

                case "129":
                    holder.flagView.setImageResource(R.drawable.country_id_129);
                    break;

                case "130":
                    holder.flagView.setImageResource(R.drawable.country_id_130);
                    break;

                case "132":
                    holder.flagView.setImageResource(R.drawable.country_id_132);
                    break;

                case "135":
                    holder.flagView.setImageResource(R.drawable.country_id_135);
                    break;

                case "139":
                    holder.flagView.setImageResource(R.drawable.country_id_139);
                    break;

                case "141":
                    holder.flagView.setImageResource(R.drawable.country_id_141);
                    break;

                case "143":
                    holder.flagView.setImageResource(R.drawable.country_id_143);
                    break;

                case "144":
                    holder.flagView.setImageResource(R.drawable.country_id_144);
                    break;

                case "145":
                    holder.flagView.setImageResource(R.drawable.country_id_145);
                    break;

                case "146":
                    holder.flagView.setImageResource(R.drawable.country_id_146);
                    break;

                case "147":
                    holder.flagView.setImageResource(R.drawable.country_id_147);
                    break;

                case "148":
                    holder.flagView.setImageResource(R.drawable.country_id_148);
                    break;

                case "149":
                    holder.flagView.setImageResource(R.drawable.country_id_149);
                    break;

                case "150":
                    holder.flagView.setImageResource(R.drawable.country_id_150);
                    break;

                case "151":
                    holder.flagView.setImageResource(R.drawable.country_id_151);
                    break;

                case "152":
                    holder.flagView.setImageResource(R.drawable.country_id_152);
                    break;

                case "155":
                    holder.flagView.setImageResource(R.drawable.country_id_155);
                    break;

                case "156":
                    holder.flagView.setImageResource(R.drawable.country_id_156);
                    break;

                case "157":
                    holder.flagView.setImageResource(R.drawable.country_id_157);
                    break;

                case "162":
                    holder.flagView.setImageResource(R.drawable.country_id_162);
                    break;

                case "163":
                    holder.flagView.setImageResource(R.drawable.country_id_163);
                    break;

                case "165":
                    holder.flagView.setImageResource(R.drawable.country_id_165);
                    break;

                case "166":
                    holder.flagView.setImageResource(R.drawable.country_id_166);
                    break;

                case "167":
                    holder.flagView.setImageResource(R.drawable.country_id_167);
                    break;

                case "168":
                    holder.flagView.setImageResource(R.drawable.country_id_168);
                    break;

                case "169":
                    holder.flagView.setImageResource(R.drawable.country_id_169);
                    break;

                case "170":
                    holder.flagView.setImageResource(R.drawable.country_id_170);
                    break;

                case "172":
                    holder.flagView.setImageResource(R.drawable.country_id_172);
                    break;

                case "173":
                    holder.flagView.setImageResource(R.drawable.country_id_173);
                    break;

                case "174":
                    holder.flagView.setImageResource(R.drawable.country_id_174);
                    break;

                case "175":
                    holder.flagView.setImageResource(R.drawable.country_id_175);
                    break;

                case "177":
                    holder.flagView.setImageResource(R.drawable.country_id_177);
                    break;

                case "178":
                    holder.flagView.setImageResource(R.drawable.country_id_178);
                    break;

                case "179":
                    holder.flagView.setImageResource(R.drawable.country_id_179);
                    break;

                case "181":
                    holder.flagView.setImageResource(R.drawable.country_id_181);
                    break;

                case "182":
                    holder.flagView.setImageResource(R.drawable.country_id_182);
                    break;

                case "184":
                    holder.flagView.setImageResource(R.drawable.country_id_184);
                    break;

                case "185":
                    holder.flagView.setImageResource(R.drawable.country_id_185);
                    break;

                case "188":
                    holder.flagView.setImageResource(R.drawable.country_id_188);
                    break;

                case "189":
                    holder.flagView.setImageResource(R.drawable.country_id_189);
                    break;

                case "191":
                    holder.flagView.setImageResource(R.drawable.country_id_191);
                    break;

                case "192":
                    holder.flagView.setImageResource(R.drawable.country_id_192);
                    break;

                case "197":
                    holder.flagView.setImageResource(R.drawable.country_id_197);
                    break;

                case "199":
                    holder.flagView.setImageResource(R.drawable.country_id_199);
                    break;

                case "200":
                    holder.flagView.setImageResource(R.drawable.country_id_200);
                    break;

                case "202":
                    holder.flagView.setImageResource(R.drawable.country_id_202);
                    break;

                case "204":
                    holder.flagView.setImageResource(R.drawable.country_id_204);
                    break;

                case "206":
                    holder.flagView.setImageResource(R.drawable.country_id_206);
                    break;

                case "209":
                    holder.flagView.setImageResource(R.drawable.country_id_209);
                    break;

                case "210":
                    holder.flagView.setImageResource(R.drawable.country_id_210);
                    break;

                case "211":
                    holder.flagView.setImageResource(R.drawable.country_id_211);
                    break;

                case "212":
                    holder.flagView.setImageResource(R.drawable.country_id_212);
                    break;

                case "214":
                    holder.flagView.setImageResource(R.drawable.country_id_214);
                    break;

                case "215":
                    holder.flagView.setImageResource(R.drawable.country_id_215);
                    break;

                case "216":
                    holder.flagView.setImageResource(R.drawable.country_id_216);
                    break;

                case "217":
                    holder.flagView.setImageResource(R.drawable.country_id_217);
                    break;

                case "219":
                    holder.flagView.setImageResource(R.drawable.country_id_219);
                    break;

                case "221":
                    holder.flagView.setImageResource(R.drawable.country_id_221);
                    break;

                case "222":
                    holder.flagView.setImageResource(R.drawable.country_id_222);
                    break;

                case "223":
                    holder.flagView.setImageResource(R.drawable.country_id_223);
                    break;

                case "224":
                    holder.flagView.setImageResource(R.drawable.country_id_224);
                    break;

                case "225":
                    holder.flagView.setImageResource(R.drawable.country_id_225);
                    break;

                case "227":
                    holder.flagView.setImageResource(R.drawable.country_id_227);
                    break;

                case "228":
                    holder.flagView.setImageResource(R.drawable.country_id_228);
                    break;

                case "229":
                    holder.flagView.setImageResource(R.drawable.country_id_229);
                    break;

                case "230":
                    holder.flagView.setImageResource(R.drawable.country_id_230);
                    break;

                case "231":
                    holder.flagView.setImageResource(R.drawable.country_id_231);
                    break;

                case "232":
                    holder.flagView.setImageResource(R.drawable.country_id_232);
                    break;

                case "236":
                    holder.flagView.setImageResource(R.drawable.country_id_236);
                    break;

                case "238":
                    holder.flagView.setImageResource(R.drawable.country_id_238);
                    break;

                case "239":
                    holder.flagView.setImageResource(R.drawable.country_id_239);
                    break;

                // Last listed value. Any value not matched by a case falls through the switch with
                // no default, so flagView keeps whatever image it already had.
                case "243":
                    holder.flagView.setImageResource(R.drawable.country_id_243);
                    break;

            }
        }


        @Override
        public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflated with attachToRoot false because the RecyclerView attaches the item view
            // itself.
            View view = inflater.inflate(R.layout.items_view, parent, false);
            return new CountryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Reads displayedCountries, so the count drops as the search narrows. It throws if the
            // picker was shown before setCountries.
            return displayedCountries.size();
        }

        @Override
        public Filter getFilter() {
            // Creates the filter once, on first use. Later searches reuse the same instance.
            if (filter == null) {
                filter = new CountryFilter();
            }
            return filter;
        }

        /**
         * Caches the three views that onBindViewHolder fills, so findViewById runs once per item
         * view instead of on every bind.
         */
        public class CountryViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView, codeView;
            public ImageView flagView;

            public CountryViewHolder(View view) {
                super(view);
                // The row's container is looked up but nothing in this class uses it.
                ConstraintLayout relativeLayout = view.findViewById(R.id.cl_country);
                nameView = view.findViewById(R.id.txt_country_name);
                codeView = view.findViewById(R.id.txt_country_code);
                flagView = view.findViewById(R.id.img_flag);
            }
        }

        /**
         * Matches on dial code without regard to case and always starts from the adapter's full
         * list.
         */
        public class CountryFilter extends Filter {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query skips the loop and returns the full list. So clearing the
                // search box restores every row.
                if (constraint != null && constraint.length() > 0) {
                    List<MobileTopUpFragment2.CountryItem> filteredList = new ArrayList<>();
                    for (int i = 0; i < countries.size(); i++) {
                        // Both sides are uppercased before the substring test. Example: the query
                        // "ab" matches a dial code "xAbc", because "XABC" contains "AB". Matches
                        // keep their original order.
                        if (countries.get(i).getDialCode().toUpperCase().contains(constraint.toString().toUpperCase())) {
                            filteredList.add(countries.get(i));
                        }
                    }

                    // The count is set for the FilterResults contract; publishResults only uses
                    // values.
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                } else {
                    // Passes the same list reference, not a copy. After publishing,
                    // displayedCountries and countries are the same list again.
                    filterResults.count = countries.size();
                    filterResults.values = countries;
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering only ever stores a List of CountryItem.
                displayedCountries = (List<MobileTopUpFragment2.CountryItem>) results.values;
                // Keeps the outer field pointing at the same list as the adapter, so a later tap
                // resolves its position against the rows now on screen.
                filteredCountries = displayedCountries;
                // Rebinds every row, because the new list can differ from the old one in any
                // position.
                notifyDataSetChanged();
            }
        }
    }

}
