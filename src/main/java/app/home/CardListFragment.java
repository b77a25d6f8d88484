/*
 * Shows the user's enrolled bank cards as pages of a ViewPager2, read from the JSON stored under
 * the "pref_home_info" preference, with one extra "add card" page at the end. setupViews wires the
 * pager, page indicator and action buttons, then parseCards fills the cards list that CardAdapter
 * shares with the fragment. Pay, edit, remove or a tap on a card body first copies the current
 * card's fields into SessionStore.data, then opens another activity with a "from" key naming the
 * flow. onResume turns on editMode after a third-party card edit, so the adapter redraws that
 * card's images from session values; binding the last page turns it off again.
 */
package app.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.accountselection.AppFragment;
import app.util.Prefs;
import app.session.SessionStore;
import app.ui.RotateTransformation;

import androidx.viewpager2.widget.MarginPageTransformer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.EditOtherCardSelectionActivity;
import mpay.apps.mpaywallet.activities.EnrolCardActivity;
import mpay.apps.mpaywallet.activities.HomeMenuActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardListFragment extends AppFragment {

    public ViewPager2 viewPager;
    public Button payButton, editButton, removeButton;
    public CardAdapter adapter;
    /**
     * This is the same list instance the adapter holds, so parseCards clears and refills it in
     * place rather than replacing it. After a successful parse its last element is the add-card
     * entry.
     */
    public List<CardInfo> cards;
    public ScrollingPagerIndicator pageIndicator;
    // Set after returning from editing a third-party card; the edited card is then redrawn from session data
    public boolean editMode = false;

    /**
     * One listener shared by the pay, edit and remove buttons and by each real card's account
     * layout; onButtonClick tells them apart by view id.
     */
    public View.OnClickListener clickListener = (view) -> {
        onButtonClick(view);
    };
    /**
     * The card is taken from viewPager.getCurrentItem(), not from the clicked view, so a tap on a
     * card body acts on whichever page is currently selected.
     */
    private void onButtonClick(View view) {
        int position = viewPager.getCurrentItem();

        // Every card field is copied into the session before the switch so that each of the four
        // actions finds the same data. amount and cvv_2 are reset to empty so values from an
        // earlier flow are not carried into this one.
        SessionStore.data.put("accountId", cards.get(position).getAccountId());
        SessionStore.data.put("accountNo", cards.get(position).getAccountNo());
        SessionStore.data.put("expDate", cards.get(position).getExpDate());
        SessionStore.data.put("amount", "");
        SessionStore.data.put("cvv_2", "");
        SessionStore.data.put("acc_type_id", cards.get(position).getAccountTypeId());
        SessionStore.data.put("accountGroupID", cards.get(position).getAccountGroupId());

        SessionStore.data.put("bank_id", cards.get(position).getBankId());
        SessionStore.data.put("bank_name", cards.get(position).getBankName());

        SessionStore.data.put("card_type_id", cards.get(position).getCardTypeId());
        SessionStore.data.put("remark", cards.get(position).getRemark());
        SessionStore.data.put("background_frontcard_url", cards.get(position).getBackgroundUrl());
        SessionStore.data.put("bank_logo_url", cards.get(position).getBankLogoUrl());
        SessionStore.data.put("visamc_logo_url", cards.get(position).getVisamcLogoUrl());
        SessionStore.data.put("bank_card_type", cards.get(position).getBankCardType());

        switch (view.getId()) {
            case R.id.btn_pay:
                openPinForScan();
                break;
            case R.id.btn_edit:
                openEditCard();
                break;
            case R.id.btn_remove:
                confirmRemove();
                break;
            // A tap on the card body goes to HomeMenuActivity with from = "homeAccounts" and skips
            // the KYC check that pay and edit perform.
            case R.id.cl_account:
                SessionStore.data.put("from", "homeAccounts");
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeMenuActivity.class), false);
                break;
            default:
                break;
        }
    }

    /**
     * Only asks for confirmation; nothing is deleted here. The positive button hands off to
     * SecurityPinActivity with from = "delete_bank_card", relying on the card fields onButtonClick
     * already put in the session.
     */
    public final void confirmRemove() {
        showConfirmDialog(
                getString(R.string.title__remove_bank_card),
                getString(R.string.message_remove_bank_card),
                true,
                getString(R.string.btn_yes),
                true,
                getString(R.string.defaultDialogButton_NO),
                true,
                false,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other button leaves the session untouched apart from the card fields
                        // already copied, and starts nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SessionStore.data.put("from", "delete_bank_card");

                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                        }
                    }
                });
    }

    /**
     * When checkKycStatus(true) returns false nothing is started and "from" is not changed.
     * Otherwise the PIN screen opens in the "ScanQRPay" flow.
     */
    public final void openPinForScan() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            SessionStore.data.put("from", "ScanQRPay");

            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
        }
    }

    /**
     * Sets SessionStore.editing and from = "edit_thirdpartycard" before opening the edit screen.
     * When the user comes back, onResume sees that "from" value and switches this fragment into
     * editMode.
     */
    public final void openEditCard() {
        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
            SessionStore.editing = true;
            SessionStore.data.put("from", "edit_thirdpartycard");
            SessionStore.data.put("accountNo",SessionStore.data.get("accountNo"));
            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EditOtherCardSelectionActivity.class), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fragmentView = inflater.inflate(R.layout.fragment_home_bank_card_child, container, false);

        setupViews(fragmentView);

        return fragmentView;
    }

    /**
     * Order matters here: the adapter and page callback are installed before parseCards runs, so
     * its notifyDataSetChanged reaches a pager that is already listening.
     */
    public final void setupViews(View view) {
        viewPager = view.findViewById(R.id.vp_mpay_cards);
        payButton = view.findViewById(R.id.btn_pay);
        editButton = view.findViewById(R.id.btn_edit);
        removeButton = view.findViewById(R.id.btn_remove);
        cards = new ArrayList<>();
        adapter = new CardAdapter(cards);
        viewPager.setAdapter(adapter);
        // Keeps up to three pages on each side of the current one bound.
        viewPager.setOffscreenPageLimit(3);
        // Padding and page margin go through dpToPx, so the 24dp side padding and the 4dp gap
        // between pages stay the same size on every screen density.
        viewPager.setPadding(((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0, ((BaseActivity) getActivity()).dpToPx(24, getActivity()), 0);
        viewPager.setPageTransformer(new MarginPageTransformer(((BaseActivity) getActivity()).dpToPx(4, getActivity())));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The last page is the "add card" tile, which has no card actions
                if (position == lastIndex()){
                    payButton.setAlpha(0);
                    editButton.setAlpha(0);
                    removeButton.setAlpha(0);

                    payButton.setOnClickListener(null);
                    editButton.setOnClickListener(null);
                    removeButton.setOnClickListener(null);
                }else {
                    payButton.setAlpha(1);
                    editButton.setAlpha(1);
                    removeButton.setAlpha(1);

                    payButton.setOnClickListener(clickListener);
                    editButton.setOnClickListener(clickListener);
                    removeButton.setOnClickListener(clickListener);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            // Reads the fragment's cards field each time it is called, so it follows the list
            // after parseCards. Example: with two enrolled cards the list holds three entries and
            // lastIndex is 2, the add-card page.
            public int lastIndex() {
                return cards.size() - 1;
            }
        });

        pageIndicator = view.findViewById(R.id.scrolling_pager_indicator);
        pageIndicator.attachToPager(viewPager);
        pageIndicator.setDotCount(cards.size());

        // Runs last, once the pager, callback and indicator are in place. If the stored text is
        // not valid JSON, parseCards catches the exception and the list stays empty.
        parseCards(Prefs.get(getActivity(), "pref_home_info"));
    }

    /**
     * enrolled_card_list is read with optString and then parsed again, so it can be a JSON array
     * or a string holding one. If the key is missing, optString gives "", new JSONArray("")
     * throws, and the list is left as it was, because clear() comes after that parse.
     */
    public final void parseCards(String data) {
        try {
            JSONObject jsonObject;
            JSONArray jsonArray_enrolled_cards;
            jsonObject = new JSONObject(data);

            jsonArray_enrolled_cards = new JSONArray(jsonObject.optString("enrolled_card_list"));
            // If a later element is not a JSON object, the list is already cleared and partly
            // filled when the exception is caught. The add-card entry is then not added and the
            // adapter is not notified.
            cards.clear();

            for (int i = 0; i < jsonArray_enrolled_cards.length(); i++) {
                // optString turns missing keys into "" instead of null. onBindViewHolder depends
                // on this when it calls equals on a real card's URL and type fields.
                cards.add(new CardInfo(
                        jsonArray_enrolled_cards.getJSONObject(i).optString("accountNo"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("expDate"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("name"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("accountGroupID"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("accountId"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("accountType"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("accountTypeID"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("background_frontcard_url"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("bank_logo_url"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("visamc_logo_url"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("bank_id"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("bank_name"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("card_type_id"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("bank_card_type"),
                        jsonArray_enrolled_cards.getJSONObject(i).optString("remark")));
            }

            // Trailing entry shown as the "add card" page
            cards.add(new CardInfo(true));

            // A full rebind, because the whole list may have changed length and content.
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the fragment's own list rather than a copy, so changes made by parseCards show up here
     * once notifyDataSetChanged is called.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
        public List<CardInfo> cards;

        public CardAdapter(List<CardInfo> cards) {
            this.cards = cards;
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every page uses the same layout. onBindViewHolder shows either its account section
            // or its add-account section.
            return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_card_account, parent, false));
        }

        public class CardViewHolder extends RecyclerView.ViewHolder {

            public CardView balanceCard;
            public ConstraintLayout accountLayout, addAccountLayout;
            public TextView accountNumber, expiryDate, holderName, balance, balanceLabel;
            public ImageView bankLogo, eyeIcon, cardBackground, cardTypeIcon;

            public CardViewHolder(@NonNull View itemView) {
                super(itemView);

                CardView cardView = itemView.findViewById(R.id.cardview_childmpay);
                accountLayout = itemView.findViewById(R.id.cl_account);
                addAccountLayout = itemView.findViewById(R.id.cl_add_account);
                cardBackground = itemView.findViewById(R.id.img_card_background);
                accountNumber = itemView.findViewById(R.id.txt_acc_no);
                balance = itemView.findViewById(R.id.txt_balance);
                expiryDate = itemView.findViewById(R.id.txt_expiry_date);
                holderName = itemView.findViewById(R.id.txt_name);
                balanceLabel = itemView.findViewById(R.id.tv_balance);
                balanceCard = itemView.findViewById(R.id.cardview_balance);
                bankLogo = itemView.findViewById(R.id.img_bank_logo);
                cardTypeIcon = itemView.findViewById(R.id.bankcard_type);
                eyeIcon = itemView.findViewById(R.id.iv_eyes);
            }
        }

        public int lastIndex() {
            return cards.size() - 1;
        }

        /**
         * Same KYC gate and "EnrolOtherCard" flow as the add-card action in HomeFragment's options
         * menu.
         */
        private void openEnrolCard(View view) {
            if (((BaseActivity) getActivity()).checkKycStatus(true)){

                SessionStore.data.put("from", "EnrolOtherCard");

                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), EnrolCardActivity.class), false);
            }
        }

        /**
         * Visibilities are reset at the start of each bind, so a rebind after an edit starts from
         * the same state as the first one.
         */
        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, final int position) {
            CardInfo card = cards.get(position);

            holder.holderName.setVisibility(View.VISIBLE);
            holder.bankLogo.setVisibility(View.VISIBLE);
            holder.cardTypeIcon.setVisibility(View.VISIBLE);
            holder.balanceCard.setVisibility(View.GONE);
            holder.balance.setVisibility(View.INVISIBLE);
            holder.balanceLabel.setVisibility(View.GONE);

            holder.accountNumber.setText(card.getAccountNo());
            holder.holderName.setText(card.getName());
            holder.expiryDate.setText(card.getExpDate());
            holder.eyeIcon.setVisibility(View.GONE);

            // The add-card entry shows only its add-account section. INVISIBLE keeps the card
            // section's space, so this page is the same size as the others.
            if (card.isAddCard()){
                holder.accountLayout.setVisibility(View.INVISIBLE);
                holder.addAccountLayout.setVisibility(View.VISIBLE);
                holder.balanceLabel.setText(getString(R.string.txt_default_currency).concat(getResources().getString(R.string.txt_default_value)));
                holder.addAccountLayout.setOnClickListener((view) -> {
                    openEnrolCard(view);
                });
            }
            // Only the add-card entry, built with CardInfo(true), has a null accountNo. Parsed
            // cards hold at least "", so every parsed card enters this block and gets the
            // account-layout click listener.
            if (card.getAccountNo() != null){
                holder.accountLayout.setOnClickListener(clickListener);
                // With no image name the background comes from a bundled drawable: account type
                // "7" gives the Mastercard image and "8" the Visa one. Any other type sets no
                // image here. The grey text keeps the numbers readable on these images.
                if (card.getBackgroundUrl().equals("")){
                    switch (card.getAccountTypeId()){
                        case "7":
                            holder.cardBackground.setImageResource(R.drawable.mastercard_300x192_rotate);
                            break;
                        case "8":
                            holder.cardBackground.setImageResource(R.drawable.visa_300x192_rotate);
                            break;
                    }
                    holder.accountNumber.setTextColor(getResources().getColor(R.color.colorSemiGray));
                    holder.expiryDate.setTextColor(getResources().getColor(R.color.colorSemiGray));
                } else {
                    // After an edit, only the card whose accountId matches the session "acc_id" is
                    // reloaded. Its image names come from the session, because the CardInfo still
                    // holds the data parsed before the edit. Other cards load from their own data
                    // as usual.
                    if (editMode && card.getAccountId().equalsIgnoreCase(SessionStore.data.get("acc_id"))){
                            // Builds the URL as api_domain + card-logo path + the session's
                            // background_frontcard_url. If loading fails or the value is null,
                            // type "7" falls back to the Mastercard drawable and every other type
                            // to the Visa one.
                            Glide
                             .with(getActivity())
                             .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_card_logo) + SessionStore.data.get("background_frontcard_url")))
                             .apply(RequestOptions
                                     .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                     .override(300, 192)
                                     .dontAnimate()
                                     .error(card.getAccountTypeId().equals("7") ? R.drawable.mastercard_300x192_rotate : R.drawable.visa_300x192_rotate)
                                     .fallback(card.getAccountTypeId().equals("7") ? R.drawable.mastercard_300x192_rotate : R.drawable.visa_300x192_rotate))
                             .into(holder.cardBackground);

                            Glide
                                    .with(getActivity())
                                    .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_bank_logo) + SessionStore.data.get("bank_logo_url")))
                                    .apply(RequestOptions
                                            .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                            .override(150, 150)
                                            .dontAnimate())
                                    .into(holder.bankLogo);

                            Glide
                                    .with(getActivity())
                                    .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_visamc_logo) + SessionStore.data.get("visamc_logo_url")))
                                    .apply(RequestOptions
                                            .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                            .override(100, 100)
                                            .dontAnimate())
                                    .into(holder.cardTypeIcon);
                    } else {
                        // Same three loads as above, but the image names come from this card's
                        // parsed data. The requested sizes are 300x192 for the background, 150x150
                        // for the bank logo and 100x100 for the card-type icon.
                        Glide
                                .with(getActivity())
                                .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_card_logo) + card.getBackgroundUrl()))
                                .apply(RequestOptions
                                        .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                        .override(300, 192)
                                        .dontAnimate()
                                        .error(card.getAccountTypeId().equals("7") ? R.drawable.mastercard_300x192_rotate : R.drawable.visa_300x192_rotate)
                                        .fallback(card.getAccountTypeId().equals("7") ? R.drawable.mastercard_300x192_rotate : R.drawable.visa_300x192_rotate))
                                .into(holder.cardBackground);

                        Glide
                                .with(getActivity())
                                .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_bank_logo) + card.getBankLogoUrl()))
                                .apply(RequestOptions
                                        .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                        .override(150, 150)
                                        .dontAnimate())
                                .into(holder.bankLogo);

                        Glide
                                .with(getActivity())
                                .load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_visamc_logo) + card.getVisamcLogoUrl()))
                                .apply(RequestOptions
                                        .bitmapTransform(new RotateTransformation(requireContext(), 0))
                                        .override(100, 100)
                                        .dontAnimate())
                                .into(holder.cardTypeIcon);
                    }

                    // Card type "1" keeps the text colour from the layout. Every other type is
                    // switched to white for contrast on the downloaded background.
                    if (!card.getCardTypeId().equals("1")){
                        holder.accountNumber.setTextColor(getResources().getColor(R.color.colorWhite));
                        holder.expiryDate.setTextColor(getResources().getColor(R.color.colorWhite));
                    }
                }
            }

            // editMode stays true until the last position, the add-card page, is bound. Until
            // then, any rebind of the edited card keeps using the session image names.
            if (position == lastIndex()){
                editMode = false;
            }

        }

        @Override
        public int getItemCount() {
            return cards.size();
        }

        /**
         * Returning the position gives every page its own view type, so RecyclerView never reuses
         * one page's holder for another position. onCreateViewHolder ignores the type.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Data for one pager entry. The long constructor is used for parsed cards, where every field
     * is a string and possibly "". The boolean constructor makes the add-card marker, whose string
     * fields all stay null.
     */
    public class CardInfo {
        public String accountNo;
        public String accountId;
        public String accountTypeId;
        public String expDate;
        public String accountGroupId;
        public String bankId;
        public String bankName;

        public String cardTypeId;

        public String name;
        public String backgroundUrl, bankLogoUrl, visamcLogoUrl;
        public String bankCardType;
        public String remark;
        public boolean addCard;

        /**
         * Arguments are in a different order from the fields; parseCards passes its JSON keys in
         * exactly this constructor order.
         */
        public CardInfo(String accountNo, String expDate, String name, String accountGroupId, String accountId, String type1, String accountTypeId, String backgroundUrl, String bankLogoUrl, String visamcLogoUrl, String bankId, String bankName, String cardTypeId, String bankCardType, String remark) {
            this.accountTypeId = accountTypeId;
            this.accountNo = accountNo;
            this.expDate = expDate;
            this.name = name;
            this.accountGroupId = accountGroupId;
            this.accountId = accountId;

            this.backgroundUrl = backgroundUrl;
            this.bankLogoUrl = bankLogoUrl;
            this.visamcLogoUrl = visamcLogoUrl;
            this.bankId = bankId;
            this.bankName = bankName;
            this.cardTypeId = cardTypeId;
            this.bankCardType = bankCardType;
            this.remark = remark;
        }

        /**
         * Used only with true, for the trailing add-card page.
         */
        public CardInfo(boolean addCard) {
            this.addCard = addCard;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getAccountTypeId() {
            return accountTypeId;
        }

        public String getBackgroundUrl() {
            return backgroundUrl;
        }

        public String getBankCardType() {
            return bankCardType;
        }

        public String getBankId() {
            return bankId;
        }

        public String getBankLogoUrl() {
            return bankLogoUrl;
        }

        public String getBankName() {
            return bankName;
        }

        public String getVisamcLogoUrl() {
            return visamcLogoUrl;
        }

        public String getAccountNo() {
            return accountNo;
        }

        public String getAccountGroupId() {
            return accountGroupId;
        }

        public String getCardTypeId() {
            return cardTypeId;
        }

        public String getExpDate() {
            return expDate;
        }

        public String getName() {
            return name;
        }

        public String getRemark() {
            return remark;
        }

        public boolean isAddCard() {
            return addCard;
        }
    }

    /**
     * Checks for null first because switching on a null String throws. "from" is not cleared here,
     * so every resume keeps re-entering editMode while it still reads "edit_thirdpartycard".
     */
    @Override
    public void onResume() {
        super.onResume();

        if (SessionStore.data.get("from") != null){
            switch (SessionStore.data.get("from")){
                case "edit_thirdpartycard":
                    editMode = true;
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
