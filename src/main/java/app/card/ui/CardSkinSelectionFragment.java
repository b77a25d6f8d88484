/*
 * Lets the user pick a card design from a horizontal list loaded from the server, choose a bank
 * with a NumberPicker, add a remark, and submit these choices for the enrolled card. Each resume
 * calls fetchCardTypes; its reply goes to onCardTypesLoaded, which fills cardItems, finds the row
 * matching the session card_type_id, then calls fetchBankList and selectCurrentCard, so banks are
 * requested only after the design list parses. Starting field values come from
 * SessionStore.SessionData, and a successful submit writes the card fields returned by the server
 * back into it. The adapter's selection and the selectedCardTypeId field together decide which
 * design id is sent.
 */
package app.card.ui;

import android.text.InputType;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.google.android.material.textfield.TextInputEditText;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.SelectableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardSkinSelectionFragment extends AppFragment {

    // views
    private RecyclerView cardRecycler;
    private TextInputEditText remarkInput;
    private TextInputEditText cardNameInput;
    private Button selectButton;
    private Button cancelButton;
    private Button creditButton;
    private FrameLayout doneFrame;
    private NumberPicker bankPicker;
    private EditText bankInput;

    // data
    private JSONArray cardTypes;
    private JSONArray bankList;
    /**
     * Parallel arrays filled in the same loop, so index i in both refers to the same bank entry
     * and one picker value indexes both.
     */
    private String[] bankNames;
    private String[] bankIds;
    /**
     * The same list object is handed to cardAdapter, so clearing and refilling it in
     * onCardTypesLoaded changes the adapter's data directly; notifyDataSetChanged has to follow
     * each refill.
     */
    private List<CardItem> cardItems = new ArrayList<>();
    private CardAdapter cardAdapter = new CardAdapter(cardItems);

    /**
     * Set when the current card is selected and when a selected row is bound in onBindViewHolder. While it stays null, submit falls
     * back to the session card_type_id.
     */
    private String selectedCardTypeId;
    private String remarkText;
    /**
     * Starts as the session bank_id and is replaced only when Done is pressed with the bank field
     * focused; validateForm blocks submit while it is null.
     */
    private String bankId;
    /**
     * Row position of the design whose id matches the session card_type_id; when no row matches,
     * it keeps its earlier value, which starts at 0, so the first design is then selected.
     */
    private int selectedIndex = 0;

    public CardSkinSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * Fills the inputs from session values, sets up the horizontal card list and attaches every
     * listener; it must run before populateBanks, which uses bankPicker assigned here. The casts
     * assume the host activity is a BaseActivity.
     */
    private void bindViews(View v) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(mpay.apps.mpaywallet.R.string.title_edit_card));

        creditButton = v.findViewById(mpay.apps.mpaywallet.R.id.button_credit);
        creditButton.setOnClickListener(clickListener);

        // bank input field
        bankInput = v.findViewById(mpay.apps.mpaywallet.R.id.selection_recipient_bank);
        bankInput.setText(SessionStore.SessionData.get("bank_name"));
        bankId = SessionStore.SessionData.get("bank_id");

        remarkInput = v.findViewById(mpay.apps.mpaywallet.R.id.edt_remark);
        remarkInput.setText(SessionStore.SessionData.get("remark"));

        cardNameInput = v.findViewById(mpay.apps.mpaywallet.R.id.edt_card_name);
        // The card name is display-only: it shows the session value at first and is later
        // overwritten from the selected row in onBindViewHolder.
        cardNameInput.setEnabled(false);
        cardNameInput.setInputType(InputType.TYPE_NULL);
        cardNameInput.setText(SessionStore.SessionData.get("bank_card_type"));

        ImageView creditImg = v.findViewById(mpay.apps.mpaywallet.R.id.img_creditcard);

        // Horizontal Recyclerview
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        cardRecycler = v.findViewById(mpay.apps.mpaywallet.R.id.creditcardRecyclerView);
        cardRecycler.setLayoutManager(horizontalLayoutManagaer);
        // Tells RecyclerView that adapter changes never alter its own size, so it can skip
        // relayout of itself on data changes.
        cardRecycler.setHasFixedSize(true);
        cardRecycler.setItemViewCacheSize(cardItems.size());
        cardRecycler.setScrollbarFadingEnabled(true);
        cardRecycler.setAdapter(cardAdapter);

        selectButton = v.findViewById(mpay.apps.mpaywallet.R.id.btn_selection);
        cancelButton = v.findViewById(mpay.apps.mpaywallet.R.id.btn_cancelation);
        doneFrame = v.findViewById(mpay.apps.mpaywallet.R.id.frame_done1);
        bankPicker = v.findViewById(mpay.apps.mpaywallet.R.id.picker_bank_selection);

        // TYPE_NULL keeps the soft keyboard from editing the bank name; the field works only as a
        // trigger that opens the picker through the click and focus listeners.
        bankInput.setInputType(InputType.TYPE_NULL);
        bankInput.setOnClickListener(clickListener);
        bankInput.setOnFocusChangeListener(focusListener);

        selectButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        // Taps on any row are turned into positions by CardTouchListener and routed to
        // selectCardItem; long presses are received but do nothing here.
        cardRecycler.addOnItemTouchListener(new CardTouchListener(getActivity(), cardRecycler, new CardClickListener() {
            @Override
            public void onCardClick(View view, int position) {
                selectCardItem(position);
            }

            @Override
            public void onCardLongClick(View view, int position) {
            }
        }));
    }

    /**
     * Expects a JSON object whose banklist value is an array of objects with bank_name and
     * bank_id; getString yields the array's text, which is parsed again. Example:
     * {"banklist":[{"bank_name":"A","bank_id":"7"},{"bank_name":"B","bank_id":"9"}]} gives names
     * [A, B], ids [7, 9] and a picker range of 0 to 1. A JSONException stops the method and leaves
     * earlier arrays and picker settings as they were.
     */
    public void populateBanks(String resultBankList) {

        try {
            JSONObject banks = new JSONObject(resultBankList);
            bankList = new JSONArray(banks.getString("banklist").toString());

            ArrayList<String> nameList = new ArrayList<>();
            ArrayList<String> idList = new ArrayList<>();

            for (int i = 0; i < bankList.length(); i++) {
                nameList.add(bankList.optJSONObject(i).getString("bank_name"));
                idList.add(bankList.optJSONObject(i).getString("bank_id"));
            }
            bankNames = nameList.toArray(new String[nameList.size()]);
            bankIds = idList.toArray(new String[idList.size()]);

            bankPicker.setMinValue(0);
            bankPicker.setMaxValue(bankNames.length - 1);
            bankPicker.setDisplayedValues(bankNames);

            // restore the saved picker position if there is one
            if (SessionStore.SessionData.get("picker_recipient_value") != null)
                bankPicker.setValue(Integer.valueOf(SessionStore.SessionData.get("picker_recipient_value")));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the id of the row at selectedIndex when that index lies inside the list, then marks
     * the same row selected in the adapter; the bounds check keeps an empty list from throwing
     * here.
     */
    private void selectCurrentCard() {
        if (selectedIndex < cardItems.size())
            selectedCardTypeId = cardItems.get(selectedIndex).getId();
        selectCardItem(selectedIndex);
    }

    /**
     * Keeps the list to a single choice: when exactly one row is already selected, that selection
     * is cleared before the tapped position is toggled.
     */
    private void selectCardItem(int position) {
        if (cardAdapter.getSelectedItemCount() == 1) {
            cardAdapter.clearSelections();
        }
        cardAdapter.toggleSelection(position);
    }

    /**
     * One listener serves the Done and Cancel buttons, the bank field and the submit button,
     * telling them apart by view id.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case mpay.apps.mpaywallet.R.id.btn_selection:

                    // Only when the bank field holds focus is the picker value copied into the
                    // bank text and bankId; the null and length checks cover the case where
                    // populateBanks has not filled the arrays yet. Example: picker value 1 with
                    // names [A, B] and ids [7, 9] sets text B and bankId 9.
                    if (bankInput.isFocused()) {
                        bankPicker.setVisibility(View.GONE);
                        creditButton.setVisibility(View.VISIBLE);
                        remarkInput.setVisibility(View.VISIBLE);
                        bankInput.setError(null);
                        if (bankNames != null && bankNames.length > 0)
                            bankInput.setText(bankNames[bankPicker.getValue()]);
                        if (bankIds != null && bankIds.length > 0)
                            bankId = bankIds[bankPicker.getValue()];
                    } else {
                        creditButton.setVisibility(View.VISIBLE);
                        remarkInput.setVisibility(View.VISIBLE);
                    }
                    doneFrame.setVisibility(View.GONE);
                    break;

                // Cancel closes the picker without reading its value, so the bank text and bankId
                // keep what they held before the picker opened.
                case mpay.apps.mpaywallet.R.id.btn_cancelation:
                    if (bankInput.isFocused()) {
                        bankPicker.setVisibility(View.GONE);
                        creditButton.setVisibility(View.VISIBLE);
                        remarkInput.setVisibility(View.VISIBLE);
                        bankInput.setError(null);
                    } else {
                        creditButton.setVisibility(View.VISIBLE);
                        remarkInput.setVisibility(View.VISIBLE);
                    }
                    doneFrame.setVisibility(View.GONE);

                    break;
                // A click on the bank field opens the picker and the Done frame and hides submit;
                // unlike the focus listener, it leaves the remark field visible.
                case mpay.apps.mpaywallet.R.id.selection_recipient_bank: // bank picker

                    ((BaseActivity) getActivity()).hideKeyboard();
                    bankPicker.setVisibility(View.VISIBLE);
                    doneFrame.setVisibility(View.VISIBLE);
                    creditButton.setVisibility(View.GONE);
                    bankInput.setError(null);
                    break;


                case mpay.apps.mpaywallet.R.id.button_credit: // submit credit card skin selection

                    // validateForm also stores the trimmed remark in remarkText, so it has to run
                    // before the request body is built.
                    if (!validateForm()) {
                        return;
                    } else {
                        CardSkinSelectionFragment.this.popAndResetStack();
                        HashMap<String, String> credBodyMap = new HashMap<String, String>();

                        credBodyMap.put("acc_id", SessionStore.SessionData.get("accountId"));
                        credBodyMap.put("remark", remarkText);
                        credBodyMap.put("bank_id", bankId);
                        // While no row has set selectedCardTypeId, the design id already stored in
                        // the session is sent unchanged.
                        credBodyMap.put("enrolledcardtype_id", selectedCardTypeId == null ? SessionStore.SessionData.get("card_type_id") : selectedCardTypeId);

                        new ApiRequests(new StatusCallback() {
                            @Override
                            public void onStatusUpdate(String status, final int code, String message) {
                                // Status updates carry HTTP-level results rather than a message
                                // body; only 401 is shown to the user.
                                popIfNeeded();
                                Log.i("responseCode", "" + code);
                                if (code == 401) {
                                    Toast.makeText(getActivity(), "Select Failed.", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onMessage(String message, String tag) {
                                try {
                                    JSONObject jsonObject = new JSONObject(message);

                                    String title = "";
                                    String msg = "";
                                    String okBttn = "";
                                    DialogInterface.OnClickListener ok = null;

                                    // Status 00 means success: the returned account, remark,
                                    // design, logo and bank fields replace the session values so
                                    // later screens show the edited card. Status 01 shows the
                                    // server's msg; any other status shows nothing.
                                    if (jsonObject.optString("status").equalsIgnoreCase("00")) {
                                        CardSkinSelectionFragment.this.popIfNeeded();

                                        SessionStore.SessionData.put("acc_id", jsonObject.optString("acc_id"));
                                        SessionStore.SessionData.put("remark", jsonObject.optString("remark"));
                                        SessionStore.SessionData.put("card_type_id", jsonObject.optString("card_type_id"));
                                        SessionStore.SessionData.put("bank_logo_url", jsonObject.optString("bank_logo_url"));
                                        SessionStore.SessionData.put("visamc_logo_url", jsonObject.optString("visamc_logo_url"));
                                        SessionStore.SessionData.put("background_frontcard_url", jsonObject.optString("background_frontcard_url"));
                                        SessionStore.SessionData.put("bank_id", jsonObject.optString("bank_id"));

                                        title = getString(mpay.apps.mpaywallet.R.string.title_successful);
                                        msg = getString(mpay.apps.mpaywallet.R.string.message_card_edited);
                                        okBttn = getResources().getString(mpay.apps.mpaywallet.R.string.defaultDialogButton_OK);
                                        ok = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                switch (i) {
                                                    // -1 is DialogInterface.BUTTON_POSITIVE; pressing OK
                                                    // returns to the previous screen.
                                                    case -1: // ok
                                                        getActivity().onBackPressed();
                                                        break;
                                                }
                                            }
                                        };
                                        showConfirmDialog(title, msg, true, okBttn, false, "", false, false, "", ok);
                                    } else if (jsonObject.optString("status").equalsIgnoreCase("01")) {
                                        CardSkinSelectionFragment.this.popIfNeeded();

                                        // Parses the same reply again to read its msg field.
                                        JSONObject errorObj = new JSONObject(message);
                                        title = "Unsuccessful";
                                        msg = errorObj.optString("msg");
                                        okBttn = getResources().getString(mpay.apps.mpaywallet.R.string.defaultDialogButton_OK);
                                        ok = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                switch (i) {
                                                    case -1: // ok
                                                        getActivity().onBackPressed();
                                                        break;
                                                }
                                            }
                                        };

                                        showConfirmDialog(title, msg, true, okBttn, false, "", false, false, "", ok);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, credBodyMap, getResources().getString(mpay.apps.mpaywallet.R.string.api_credit_card_skin_selection), "Credit card skin selection", Request.Priority.NORMAL);
                    }
                    break;
            }
        }
    };

    /**
     * Gaining focus on the bank field opens the picker and Done frame and hides submit and remark;
     * losing focus reverses all four. This works alongside the click listener, because a tap on an
     * unfocused field may first give it focus.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            switch (v.getId()) {
                case mpay.apps.mpaywallet.R.id.selection_recipient_bank: //bank_registered picker
                    if (hasFocus == true) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        bankPicker.setVisibility(View.VISIBLE);
                        doneFrame.setVisibility(View.VISIBLE);
                        creditButton.setVisibility(View.GONE);
                        remarkInput.setVisibility(View.GONE);
                    } else {
                        bankPicker.setVisibility(View.GONE);
                        doneFrame.setVisibility(View.GONE);
                        creditButton.setVisibility(View.VISIBLE);
                        remarkInput.setVisibility(View.VISIBLE);
                    }
                    break;
            }

        }
    };


    /**
     * Sends an empty body; the reply reaches populateBanks only when its tag is BankList, the same
     * tag passed with this request.
     */
    private void fetchBankList() {
        HashMap<String, String> body_map = new HashMap<String, String>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, final int code, String message) {

                popIfNeeded();
                Log.i("responseCode", "" + code);
                // 404 is reported as having no banks and 401 as unauthorized; other codes only
                // reach the log.
                if (code == 404) {
                    Toast.makeText(getActivity(), "No Bank Available.", Toast.LENGTH_LONG).show();
                } else if (code == 401) {
                    Toast.makeText(getActivity(), "Unauthorized.", Toast.LENGTH_LONG).show();

                }

            }

            @Override
            public void onMessage(String message, String tag) {
                try {
                    popIfNeeded();
                    if (tag.equalsIgnoreCase("BankList")) {
                        if (message != null) {
                            populateBanks(message);
                        }
                    }
                } catch (Exception e) {
                    popIfNeeded();
                    e.printStackTrace();
                }
            }
        }, body_map, getResources().getString(mpay.apps.mpaywallet.R.string.api_transferfund_bank_list), "BankList", Request.Priority.NORMAL);
    }

    /**
     * The remark may be empty; the only required value is bankId. Any exception while reading the
     * inputs counts as invalid.
     */
    private boolean validateForm() {
        boolean valid = true;

        try {
            remarkText = remarkInput.getText().toString().trim();

            if (bankId == null) {
                bankInput.setError("Please Select Bank");
                valid = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return valid;
    }

    /**
     * Card types, and through onCardTypesLoaded the bank list, are fetched again on every resume,
     * so returning to this screen reloads both.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchCardTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(mpay.apps.mpaywallet.R.layout.fragment_creaditcard_skin_selection, container, false);

        bindViews(v);

        return v;
    }

    /**
     * Sent with HIGH priority; every status update, whatever its code, is shown in an info dialog
     * with the code as title.
     */
    public void fetchCardTypes() {
        CardSkinSelectionFragment.this.popAndResetStack();
        HashMap<String, String> body_map = new HashMap<String, String>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String status, final int code, String message) {
                popIfNeeded();
                Log.i("responseCode", "" + code);
                showInfoDialog("Error Code: " + code, message);
            }

            @Override
            public void onMessage(String message, String tag) {
                try {
                    // The reply is accepted only under the EnrollCardTypeList tag used for this
                    // request.
                    if (tag.equalsIgnoreCase("EnrollCardTypeList")) {
                        onCardTypesLoaded(message);
                    }
                } catch (Exception e) {
                    popIfNeeded();
                    e.printStackTrace();
                }
            }

        }, body_map, getResources().getString(mpay.apps.mpaywallet.R.string.api_enroll_card_type_list), "EnrollCardTypeList", Request.Priority.HIGH);
    }

    /**
     * Expects a JSON array of objects with id, card_type_name and background_frontcard_url;
     * getString throws when one is missing, which ends the method before the adapter is notified
     * and before banks are fetched. Example: session card_type_id 5 and ids [3, 5] set
     * selectedIndex to 1; with duplicate ids the last match wins.
     */
    public void onCardTypesLoaded(String message) {
        try {
            cardTypes = new JSONArray(message);
            cardItems.clear();
            for (int i = 0; i < cardTypes.length(); i++) {
                cardItems.add(new CardItem(
                        cardTypes.optJSONObject(i).getString("id"),
                        cardTypes.optJSONObject(i).getString("card_type_name"),
                        cardTypes.optJSONObject(i).getString("background_frontcard_url")
                ));
                if (SessionStore.SessionData.get("card_type_id") != null) {
                    if (cardTypes.optJSONObject(i).getString("id").equals(SessionStore.SessionData.get("card_type_id"))) {
                        selectedIndex = i;
                    }
                }
            }
            cardAdapter.notifyDataSetChanged();
            fetchBankList();
            selectCurrentCard();
        } catch (JSONException e) {
            e.printStackTrace();

        }

    }

    /**
     * Immutable row data: the design id sent on submit, the name shown in the card name field and
     * the image path appended to the logo URL.
     */
    static class CardItem {
        private final String id;
        private final String name;
        private final String backgroundUrl;

        CardItem(String id, String name, String backgroundUrl) {
            this.id = id;
            this.name = name;
            this.backgroundUrl = backgroundUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getBackgroundUrl() {
            return backgroundUrl;
        }
    }

    class CardAdapter extends SelectableAdapter<CardAdapter.CardViewHolder> {
        private List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
            this.cards = cards;
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(mpay.apps.mpaywallet.R.layout.adapter_creditcard, parent, false);
            return new CardViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            final CardItem overview = cards.get(position);

            // Image URL is api_domain, then url_path_card_logo, then the row's background path,
            // resized to 300 by 192 pixels with no fade-in.
            Glide.with(getActivity())
                    .load(getResources().getString(mpay.apps.mpaywallet.R.string.api_domain).concat(getResources().getString(mpay.apps.mpaywallet.R.string.url_path_card_logo) +
                            overview.getBackgroundUrl()))
                    .apply(new RequestOptions().override(300, 192).dontAnimate())
                    .into(holder.cardImage);

            // The background drawable is the only visual sign of which row is selected.
            holder.cardLayout.setBackgroundResource(isSelected(position) ? mpay.apps.mpaywallet.R.drawable.corner_rounded_mobiletopup_item : mpay.apps.mpaywallet.R.drawable.corner_rounded_mobiletopup_unselected_item);

            // Binding a selected row also updates selectedCardTypeId.
            if (isSelected(position)) {
                selectedCardTypeId = overview.getId();
                // The card name field follows whichever selected row was bound last.
                cardNameInput.setText(overview.getName());
            }

        }

        @Override
        public int getItemCount() {
            return cards.size();
        }


        class CardViewHolder extends RecyclerView.ViewHolder {
            public ConstraintLayout cardLayout;
            public ImageView cardImage;

            public CardViewHolder(View itemView) {
                super(itemView);
                cardLayout = itemView.findViewById(mpay.apps.mpaywallet.R.id.cl_adapter_credit);
                cardImage = itemView.findViewById(mpay.apps.mpaywallet.R.id.img_creditcard);
                itemView.findViewById(mpay.apps.mpaywallet.R.id.selected_overlay_credit);
            }
        }
    }

    public interface CardClickListener {
        void onCardClick(View view, int position);

        void onCardLongClick(View view, int position);
    }

    public static class CardTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private CardClickListener listener;

        public CardTouchListener(FragmentActivity activity, final RecyclerView recyclerView, CardClickListener listener) {
            this.listener = listener;
            // Returning true from onSingleTapUp makes the detector report the tap on the finger-up
            // event, which is when onInterceptTouchEvent calls onCardClick.
            gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through the detector callback and are resolved to the
                    // row under the touch point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && listener != null) {
                        listener.onCardLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Every touch event is fed to the detector, but only one landing on a row and
            // completing a tap triggers onCardClick.
            View child = rv.findChildViewUnder(e.getX(), e.getY());

            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onCardClick(child, rv.getChildPosition(child));
            }
            // Always returns false so RecyclerView keeps handling scrolling; this listener only
            // observes taps.
            return false;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

}
