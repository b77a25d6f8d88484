/*
 * Donation screen: it fetches a list of NGOs on every resume, shows them as selectable cards in a
 * horizontal list, and collects an amount, an optional message and an anonymity flag. The fetched
 * JSON fills ngoList, which the adapter shares by reference, and the first NGO's id becomes
 * donationId. Tapping a card icon changes both the selection and donationId, while a card's info
 * button opens a description panel with a banner image. The amount field reformats typed digits as
 * a two-decimal value, and validateAmount caps it at 10,000. Pressing Next validates the amount,
 * writes the donation fields into SessionStore.data and replaces this screen with
 * AccountSelectionFragment. A status update from the list request, or an empty list, shows a
 * dialog whose OK calls startActivityClearTask with HomeActivity.
 */
package app.donate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.session.SessionStore;
import app.ui.SelectableAdapter;

import com.android.volley.Request;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class DonateFragment extends BaseFragment {

    public EditText ngoInput, amountInput, remarkInput;
    public TextInputLayout remarkLayout;
    public Button nextButton;
    public ConstraintLayout descriptionLayout;
    public ImageView bannerImage;
    public TextView nameText, descriptionText;
    public ImageButton closeButton;
    public RecyclerView ngoRecyclerView;
    public CheckBox anonymousCheckBox;

    /**
     * Shared by reference with ngoAdapter, so the clear and add calls in parseNgoList change the
     * adapter's data directly, and notifyDataSetChanged must follow them.
     */
    public List<NgoItem> ngoList = new ArrayList<>();
    public NgoAdapter ngoAdapter = new NgoAdapter(ngoList);
    /**
     * Id of the NGO the donation goes to. It is set to the first item's id when the list is
     * parsed, replaced when a card icon is tapped, and stored under "donation_id" on Next. It
     * stays null until the first response is parsed.
     */
    public String donationId;

    /**
     * Clears any error shown on the anonymity box once it is checked; unchecking leaves it
     * unchanged.
     */
    public CompoundButton.OnCheckedChangeListener anonymousListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (getAnonymousCheckBox(DonateFragment.this).isChecked()) {
                getAnonymousCheckBox(DonateFragment.this).setError(null);
            }
        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next:
                    // Nothing is stored and no navigation happens unless validateAmount passes.
                    // The stored amount is the field's formatted text, e.g. "25.00".
                    if (isAmountValid(DonateFragment.this)) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        // All five values go into the shared SessionStore map before the screen is
                        // replaced; anonymity is stored as "1" or "0".
                        SessionStore.data.put("from", "donate");
                        SessionStore.data.put("donation_id", donationId);
                        SessionStore.data.put("Amount", getAmountInput(DonateFragment.this).getText().toString().trim());
                        SessionStore.data.put("message", getRemarkInput(DonateFragment.this).getText().toString().trim());
                        SessionStore.data.put("anonymity", getAnonymousCheckBox(DonateFragment.this).isChecked() ? "1" : "0");
                        replaceFragment(new AccountSelectionFragment(), true);
                    }
                    break;
                case R.id.imgbtn_close:
                    closeDescription(DonateFragment.this);
                    break;
            }
        }
    };

    // Treats the typed digits as cents and shows them as an amount with two decimals
    public TextWatcher amountWatcher = new TextWatcher() {

        // Last text this watcher wrote itself; comparing against it lets the watcher skip the
        // change event caused by its own setText.
        public String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(lastText)) {
                // The listener is detached while the field is rewritten, so the setText below does
                // not re-enter onTextChanged.
                getAmountInput(DonateFragment.this).removeTextChangedListener(this);
                // Separators are stripped so the whole string is read as a count of cents. Typing
                // 5 after "12.34" gives "12.345", cleaned to "12345", which becomes 123.45 and is
                // shown as "123.45". Deleting back to "12.3" gives 1.23.
                String cleanString = s.toString().replaceAll("[,.]", "");

                // Only up to seven digits are reformatted, at most 99999.99. With eight or more
                // digits the typed text stays as it is and only the cursor moves to the end.
                if (cleanString.length() < 8) {

                    // US symbols keep the decimal point a dot whatever the device locale, matching
                    // the separators stripped above and the Double.parseDouble calls elsewhere.
                    // The pattern has no grouping, so no commas are written.
                    NumberFormat formatter = new DecimalFormat("####0.00", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));

                    double parsed = 0;
                    try {
                        parsed = Double.parseDouble(cleanString);
                        double pow = Math.pow(10, 2);
                        parsed /= pow;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String formatted = formatter.format(parsed);

                    lastText = formatted;

                    getAmountInput(DonateFragment.this).setText(formatted);
                    // Cursor goes to the end so further digits keep shifting in from the right.
                    getAmountInput(DonateFragment.this).setSelection(formatted.length());

                } else {
                    getAmountInput(DonateFragment.this).setSelection(getAmountInput(DonateFragment.this).getText().toString().length());
                }
                // Re-attached after both branches so the next keystroke is handled.
                getAmountInput(DonateFragment.this).addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only acts on non-empty text that the reformatting step did not produce itself, such
            // as text left as typed in the eight-digit branch. Setting "10000.00" here runs
            // onTextChanged again, which cleans it to "1000000" and writes back "10000.00".
            if (!s.toString().equals(lastText) && !s.toString().isEmpty()) {
                if (Double.parseDouble(s.toString()) > 10000) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    getAmountInput(DonateFragment.this).setText("10000.00");
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen refetches the list and parseNgoList
        // resets donationId to the first NGO.
        loadNgoList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_donate, container, false);

        initViews(v);

        return v;
    }

    public final void hideDescription() {
        descriptionLayout.setVisibility(View.GONE);
        // Clears the banner image as well as hiding the panel, so a later showDescription starts
        // without the previous bitmap.
        bannerImage.setImageBitmap(null);
    }

    public final void showDescription(String name, String description, String bannerImageName) {
        descriptionLayout.setVisibility(View.VISIBLE);
        nameText.setText(name);
        descriptionText.setText(description);

        // Banner URL is api_domain + url_donation_banner + the item's banner file name; Glide fits
        // it inside a 500x500 target.
        String donationUrl = getResources().getString(R.string.api_domain);
        donationUrl = donationUrl.concat(getString(R.string.url_donation_banner));
        donationUrl = donationUrl.concat(bannerImageName);
        com.bumptech.glide.Glide.with(this).load(donationUrl).apply(new com.bumptech.glide.request.RequestOptions().fitCenter().override(500, 500)).into(bannerImage);
    }

    public final void loadNgoList() {
        HashMap<String, String> params = new HashMap<String, String>();

        // Results arrive through this callback: onMessage gets the body tagged with
        // "getDonationList", the fourth argument below, and onStatusUpdate gets a response code.
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String response, int responseCode, String apiName) {
                Log.i("responseCode", "" + responseCode);
                // Both branches show the same dialog, so whatever the code, pressing OK calls
                // startActivityClearTask with HomeActivity.
                if (responseCode == 404) {
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                } else {
                    showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        }
                    });
                }
            }

            @Override
            public void onMessage(String response, String UID) {
                try {
                    // Only responses tagged with the id passed to this request are handled.
                    if (UID.equalsIgnoreCase("getDonationList")) {
                        // An empty body or exactly "[]" shows the unavailable dialog instead of
                        // parsing. This also keeps parseNgoList from reading the first item of an
                        // empty list.
                        if (response.length() > 0 && !response.equals("[]")) {
                            showNgoList(DonateFragment.this, response);
                        } else {
                            showConfirmDialog("Service Temporary Unavailable", "Please try again later.", true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                            break;
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Catches anything thrown while handling the body, including an
                    // IndexOutOfBoundsException from parseNgoList, so a bad response only logs a
                    // stack trace.
                    e.printStackTrace();
                }


            }
        }, params, getResources().getString(R.string.api_get_donation_list), "getDonationList", Request.Priority.NORMAL);
    }

    public final void initViews(View v) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_donate));

        ngoInput = v.findViewById(R.id.edt_ngo);
        amountInput = v.findViewById(R.id.edt_donation_amount);
        remarkInput = v.findViewById(R.id.edt_remark);
        remarkLayout = v.findViewById(R.id.edt_remark_layout);

        LinearLayoutManager ngoLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        ngoRecyclerView = v.findViewById(R.id.recyclerview_ngo);
        ngoRecyclerView.setLayoutManager(ngoLayoutManager);
        ngoRecyclerView.setHasFixedSize(true);
        // Sized from ngoList when the views are built. On the first build this is zero, since the
        // list is only filled from the response requested in onResume.
        ngoRecyclerView.setItemViewCacheSize(ngoList.size());
        ngoRecyclerView.setScrollbarFadingEnabled(true);
        ngoRecyclerView.setAdapter(ngoAdapter);

        amountInput.addTextChangedListener(amountWatcher);

        // The NGO field is display only, with no keyboard input type and disabled;
        // onBindViewHolder writes the selected NGO's name into it.
        ngoInput.setInputType(InputType.TYPE_NULL);
        ngoInput.setEnabled(false);

        nextButton = v.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        descriptionLayout = v.findViewById(R.id.cl_description);
        nameText = v.findViewById(R.id.txt_name);
        descriptionText = v.findViewById(R.id.txt_description);
        bannerImage = v.findViewById(R.id.img_donation);

        closeButton = v.findViewById(R.id.imgbtn_close);
        closeButton.setOnClickListener(clickListener);

        anonymousCheckBox = v.findViewById(R.id.cb_send_annonymously);
        anonymousCheckBox.setOnCheckedChangeListener(anonymousListener);

        remarkLayout.setHint(getResources().getString(R.string.hint_message));

        // The layout's label uses hint_message. The field itself shows txt_hint_message only when
        // it is focused and empty, and drops it on losing focus.
        remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                switch (v.getId()) {
                    case R.id.edt_remark:
                        EditText remark = getRemarkInput(DonateFragment.this);
                        if (hasFocus) {
                            if (remark.getText().toString().equals("")) {
                                getRemarkInput(DonateFragment.this).setHint(getResources().getString(R.string.txt_hint_message));
                            }
                            ((BaseActivity) getActivity()).showKeyboard();
                        } else {
                            remark.setHint(null);
                        }

                        break;
                }
            }
        });

        // Position 0 is selected before any items exist. parseNgoList likewise sets donationId to
        // the first item, so both start on the first NGO.
        selectFirstNgo();
    }

    public final void parseNgoList(String response) {

        try {
            JSONArray ngoArray = new JSONArray(response);
            // Cleared first so the refetch on each resume replaces the list rather than appending
            // to it.
            ngoList.clear();
            for (int i = 0; i < ngoArray.length(); i++) {

                // Each object must have all five string keys. A missing key throws JSONException
                // midway, leaving the list only partly filled and the adapter not notified.
                ngoList.add(new NgoItem(
                        ngoArray.getJSONObject(i).getString("id"),
                        ngoArray.getJSONObject(i).getString("name"),
                        ngoArray.getJSONObject(i).getString("description"),
                        ngoArray.getJSONObject(i).getString("icon_img_name"),
                        ngoArray.getJSONObject(i).getString("banner_img_name")));
            }

            ngoAdapter.notifyDataSetChanged();

            // With an empty array, get(0) throws IndexOutOfBoundsException, which this catch does
            // not handle; the caller filters out "[]" and catches any Exception.
            donationId = ngoList.get(0).getId();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void selectFirstNgo() {
        selectNgo(0);
    }

    public final void selectNgo(int position) {

        // Clears an existing single selection before toggling position. With none, or two or more,
        // items selected, nothing is cleared first.
        if (ngoAdapter.getSelectedItemCount() == 1) {
            ngoAdapter.clearSelections();
        }

        ngoAdapter.toggleSelection(position);
    }

    /**
     * Returns true only when the field parses to a value above 0 and at most 10000. For example,
     * "0.00" sets the RM 0.00 error, while "10000.00" passes.
     */
    public final boolean validateAmount() {
        boolean isErr = false;
        try {
            // Empty text sets this error. The parse below then throws on the empty string, so the
            // catch returns false.
            if (amountInput.getText().toString().trim().isEmpty()) {
                amountInput.setError("Please Enter Donation Amount. ");
                isErr = true;
            }

            if (Double.parseDouble(amountInput.getText().toString().trim()) <= 0) {
                amountInput.setError("Amount cannot be RM 0.00");
                isErr = true;
            }

            // Above the cap the field is reset to "10000.00" and this press fails; pressing Next
            // again then passes with that value.
            if (Double.parseDouble(amountInput.getText().toString().trim()) > 10000) {
                showInfoDialog("", "Amount cannot be more than 10,000.");
                amountInput.setText("10000.00");
                isErr = true;
            }
        } catch (Exception e) {
            // Any parse failure counts as invalid, whatever errors were already set.
            e.printStackTrace();
            return false;
        }

        return !isErr;
    }

    /**
     * One NGO from the donation list response. The icon name feeds the card image URL and the
     * banner name feeds the description panel's image.
     */
    public class NgoItem {
        public String id;
        public String name;
        public String description;
        public String iconImageName;
        public String bannerImageName;

        public NgoItem(String id, String name, String description, String iconImageName, String bannerImageName) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.iconImageName = iconImageName;
            this.bannerImageName = bannerImageName;
        }

        public String getBannerImageName() {
            return bannerImageName;
        }

        public String getDescription() {
            return description;
        }

        public String getIconImageName() {
            return iconImageName;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Binds NgoItem cards and relays taps: the icon selects the NGO and sets donationId, and the
     * info button opens its description panel. Highlighting follows SelectableAdapter's
     * isSelected.
     */
    public class NgoAdapter extends SelectableAdapter<NgoAdapter.NgoViewHolder> {

        /**
         * Same list object as ngoList, so it reflects each parse without being reassigned.
         */
        public List<NgoItem> ngos;

        public NgoAdapter(List<NgoItem> ngos) {
            this.ngos = ngos;
        }

        private void onNgoClicked(int position, View v) {
            // Selects the position, then copies that item's id into donationId, the value stored
            // on Next.
            pickNgo(DonateFragment.this, position);
            donationId = ngos.get(position).getId();
        }

        private void onInfoClicked(NgoItem item, View v) {
            showNgoDescription(item.getName(), item.getDescription(), item.getBannerImageName());
        }

        public final void showNgoDescription(String name, String description, String banner) {

            displayDescription(DonateFragment.this, name, description, banner);

        }

        @NonNull
        @Override
        public NgoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_donate, parent, false);
            return new NgoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NgoViewHolder holder, int position) {

            NgoItem item = ngos.get(position);
            holder.titleText.setText(item.getName());

            // Icon URL is api_domain + url_donation_icon + the icon file name, loaded into a
            // 300x300 target; the second override replaces the first with the same size.
            String iconApiUrl = getResources().getString(R.string.api_domain);
            iconApiUrl = iconApiUrl.concat(getString(R.string.url_donation_icon));
            iconApiUrl = iconApiUrl.concat(item.getIconImageName());
            com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions();
            requestOptions = requestOptions.fitCenter().override(300).override(300, 300);
            com.bumptech.glide.Glide.with(getActivity()).load(iconApiUrl).apply(requestOptions).into(holder.iconImage);
            // The lambda captures the position at bind time; that position is passed to selectNgo
            // and used to read donationId.
            holder.iconImage.setOnClickListener(view -> onNgoClicked(position, view));

            // Each bind resets the NGO field's colour, and binding the selected card writes its
            // name into that field. The field therefore follows whichever selected card was bound
            // last.
            getNgoInput(DonateFragment.this).setTextColor(getResources().getColor(R.color.colorLightGold));
            if (isSelected(position)) {
                getNgoInput(DonateFragment.this).setText(item.getName());
                holder.titleText.setTextColor(getResources().getColor(R.color.colorPrimary));
                holder.infoButton.setTextColor(getResources().getColor(R.color.colorPrimary));

                holder.cardView.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.cardView.setStrokeWidth(2);
                holder.infoButton.setStrokeColorResource(R.color.colorPrimary);
                holder.infoButton.setStrokeWidth(2);

            } else {
                // Unselected cards get black text and no stroke. Both branches set every style,
                // since a recycled holder would otherwise keep the previous card's highlight.
                holder.titleText.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.infoButton.setTextColor(getResources().getColor(R.color.colorBlack));

                holder.cardView.setStrokeColor(null);
                holder.cardView.setStrokeWidth(0);
                holder.infoButton.setStrokeColor(null);
                holder.infoButton.setStrokeWidth(0);
            }

            // Info button opens the description panel with this card's name, description and
            // banner.
            holder.infoButton.setOnClickListener(view -> onInfoClicked(item, view));
        }

        @Override
        public int getItemCount() {
            return ngos.size();
        }

        public class NgoViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public ImageView iconImage;
            public MaterialButton infoButton;
            public MaterialCardView cardView;

            public NgoViewHolder(View v) {
                super(v);

                cardView = v.findViewById(R.id.materialCardView);
                ConstraintLayout layout = v.findViewById(R.id.cl_adapter);
                titleText = v.findViewById(R.id.txt_title);
                iconImage = v.findViewById(R.id.img_title);

                View selectedOverlay = v.findViewById(R.id.selected_overlay);

                infoButton = v.findViewById(R.id.btn_info);

            }
        }
    }

    /**
     * Static pass-throughs used by the listeners and the adapter to reach this fragment's views
     * and methods; each forwards to the given instance.
     */
    public static EditText getRemarkInput(DonateFragment donateFragment) {
        return donateFragment.remarkInput;
    }

    public static CheckBox getAnonymousCheckBox(DonateFragment donateFragment) {
        return donateFragment.anonymousCheckBox;
    }

    public static boolean isAmountValid(DonateFragment donateFragment) {
        return donateFragment.validateAmount();
    }

    public static EditText getAmountInput(DonateFragment donateFragment) {
        return donateFragment.amountInput;
    }

    public static void closeDescription(DonateFragment donateFragment) {
        donateFragment.hideDescription();
    }

    public static void showNgoList(DonateFragment donateFragment, String response) {
        donateFragment.parseNgoList(response);
    }

    public static EditText getNgoInput(DonateFragment donateFragment) {
        return donateFragment.ngoInput;
    }

    public static void displayDescription(DonateFragment donateFragment, String name, String description, String banner) {
        donateFragment.showDescription(name, description, banner);
    }

    public static void pickNgo(DonateFragment donateFragment, int position) {
        donateFragment.selectNgo(position);
    }
}
