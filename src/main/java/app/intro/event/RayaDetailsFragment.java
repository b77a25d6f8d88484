/*
 * Builds a screen where the user picks a greeting GIF, enters a recipient mobile or account
 * number, an amount and a greeting, and hears an event song chosen by the event id in
 * SessionStore. onResume fetches the GIF list into gifItems, which GifAdapter shows in a
 * horizontal list; binding the selected row copies its id and URL into gifId and gifUrl. Next sets
 * pendingValidation and calls validateAccountNo, whose response sets accountExists and
 * accountValid and then runs validateForm. That either sends an invitation for an unregistered
 * mobile number or stores the form in SessionStore and opens EventResultFragment. The static
 * mediaPlayer is created by prepareMusic, paused in onPause and released in onStop.
 */
package app.intro.event;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.SelectableAdapter;
import app.ui.SelectionDialog;
import app.util.Prefs;
import app.session.SessionStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the event id from SessionStore.data under "event_id" in onResume, prepareMusic,
 * showSampleDialog, sendInvite and validateAccountNo.
 */
public class RayaDetailsFragment extends AppFragment {

    /**
     * Declared before gifAdapter so the list already exists when the adapter field initializer
     * runs; the adapter keeps this same list, so clearing and refilling gifItems is what the
     * RecyclerView shows.
     */
    private List<GifItem> gifItems = new ArrayList<>();
    private GifAdapter gifAdapter = new GifAdapter(gifItems);
    /**
     * Set only in onBindViewHolder when the selected row is bound, not at tap time, and read by
     * sendInvite and the SessionStore hand-off.
     */
    private String gifId;
    private int selectedGifIndex = 0;
    private RecyclerView gifList;
    private EditText accountField, aliasField, amountField, greetingField;
    private RadioButton accountRadio, mobileRadio;
    private Button nextButton, doneButton, sampleButton;
    private ImageButton contactButton;
    /**
     * Filled by validateForm from the fields (recipientName comes from the validation response)
     * and read later by sendInvite and the SessionStore hand-off, so validateForm must run before
     * either.
     */
    private String destAccount, amountText, referenceText, aliasText, recipientName;
    private String recipientType;
    /**
     * pendingValidation is true only when Next started the current validation; accountExists and
     * accountValid record the last validation response and together decide between invite, next
     * screen or rejection.
     */
    private boolean accountExists, pendingValidation, accountValid;
    private NumberPicker accountPicker;
    private TextInputLayout recipientInputLayout;
    private Dialog selectionDialog;
    private String gifUrl;
    /**
     * Static, so one player is shared by every instance of this fragment; onStop sets it to null,
     * which is what makes onResume call prepareMusic again.
     */
    public static MediaPlayer mediaPlayer;

    public RayaDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedState) {
        // All views and listeners are wired once here, before onResume touches greetingField or
        // the player.
        View view = inflater.inflate(R.layout.fragment_raya_details, root, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The GIF list is requested again on every resume, and the response replaces gifItems.
        String eventID = SessionStore.data.get("event_id");
        fetchGifList(eventID);
        // onStop releases the player, so it is prepared again on return.
        if (mediaPlayer == null) {
            prepareMusic();
        }
        // Exceptions from the player calls are printed and ignored, so the screen still works when
        // no song is set.
        try {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(100f, 100f);
            mediaPlayer.start();
            Log.i("player", "player initialize");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restores normal text input, since the sample button switches greetingField to TYPE_NULL.
        greetingField.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Posts the event id as transferTypeID at high priority; a 401, 400 or 500 status shows a
     * dialog whose OK button returns to HomeActivity, and other status codes do nothing here.
     */
    private void fetchGifList(String eventID) {
        showProgress();
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("transferTypeID", eventID);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String line, int statusCode, String message) {
                popIfNeeded();
                if (statusCode == 401) {
                    showConfirmDialog("Error Code :" + statusCode, message != null ? message : getResources().getString(R.string.response_code_401),
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });
                } else if (statusCode == 400) {
                    showConfirmDialog("Error Code :" + statusCode, message != null ? message : "Get Raya GIF List Failed",
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });

                } else if (statusCode == 500) {
                    showConfirmDialog("Error Code :" + statusCode, message != null ? message : getResources().getString(R.string.response_code_500),
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onMessage(String response, String apiName) {
                popIfNeeded();
                try {
                    // The callback is tied to the "Raya_GIF_List" API name passed at the end of
                    // the request.
                    if (apiName.equalsIgnoreCase("Raya_GIF_List")) {
                        if (response != null) {
                            // Expects a JSON array of objects with "id", "URL" and "GifName"; a
                            // missing key throws, the catch prints it, and the items added before
                            // that point stay in the list.
                            JSONArray jsonArray = new JSONArray(response);
                            gifItems.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                gifItems.add(new GifItem(jsonArray.getJSONObject(i).getString("id"), jsonArray.getJSONObject(i).getString("URL"), jsonArray.getJSONObject(i).getString("GifName")));
                            }
                            // Rebinding all rows is also what fills gifId and gifUrl for the row
                            // already marked selected by selectInitialGif.
                            gifAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, requestData, getResources().getString(R.string.api_get_gif), "Raya_GIF_List", Request.Priority.HIGH);
    }

    /**
     * Wires the input fields, both radio buttons and the action buttons to the two shared
     * listeners, sets up the GIF list and sample dialog, and starts in mobile-number mode.
     */
    private void bindViews(View view) {
        recipientInputLayout = view.findViewById(R.id.tv_recipient_no);
        gifList = view.findViewById(R.id.rv_raya_gif);
        accountField = view.findViewById(R.id.edt_receipient_account);
        aliasField = view.findViewById(R.id.edt_alias);
        amountField = view.findViewById(R.id.edt_amount);
        greetingField = view.findViewById(R.id.edt_greeting_msg);
        mobileRadio = view.findViewById(R.id.radioMobileNo);
        accountRadio = view.findViewById(R.id.radioAccountNo);
        nextButton = view.findViewById(R.id.btn_next);
        doneButton = view.findViewById(R.id.btn_done);
        FrameLayout frameDone = view.findViewById(R.id.frame_done);
        accountPicker = view.findViewById(R.id.picker_acc_sel);
        sampleButton = view.findViewById(R.id.btn_sample);
        contactButton = view.findViewById(R.id.imgbtn_contact);

        // Text input is set here so the greeting field begins editable before any sample dialog
        // has run.
        greetingField.setInputType(InputType.TYPE_CLASS_TEXT);

        amountField.addTextChangedListener(amountWatcher);
        accountField.setOnFocusChangeListener(focusChangeListener);
        accountField.setOnClickListener(buttonClickListener);
        greetingField.setOnClickListener(buttonClickListener);
        greetingField.setOnFocusChangeListener(focusChangeListener);

        accountPicker.setOnClickListener(buttonClickListener);

        nextButton.setOnClickListener(buttonClickListener);
        doneButton.setOnClickListener(buttonClickListener);
        accountRadio.setOnClickListener(buttonClickListener);
        mobileRadio.setOnClickListener(buttonClickListener);
        sampleButton.setOnClickListener(buttonClickListener);
        contactButton.setOnClickListener(buttonClickListener);


        // The mobile radio is checked just before the test, so recipientType starts as "1" and the
        // contact button keeps its layout visibility.
        mobileRadio.setChecked(true);
        if (accountRadio.isChecked()) {
            recipientType = "0";
        } else if (mobileRadio.isChecked()) {
            recipientType = "1";
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        gifList.setLayoutManager(layoutManager);
        gifList.setHasFixedSize(true);
        // Keeps up to 30 off-screen rows built, so scrolling back does not rebind them and reload
        // their images.
        gifList.setItemViewCacheSize(30);
        gifList.setDrawingCacheEnabled(true);
        gifList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        gifList.setScrollbarFadingEnabled(true);
        gifList.setAdapter(gifAdapter);
        // Taps go to selectGif; long presses are received but ignored.
        gifList.addOnItemTouchListener(new GifTouchListener(getActivity(), gifList, new GifClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectGif(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
        // Marks index 0 before the list has loaded, so the first GIF becomes the selected one once
        // its row is bound.
        selectInitialGif();
        prepareMusic();
        // One dialog is reused for every sample request; on dismiss its chosen text may be copied
        // into the greeting.
        selectionDialog = new SelectionDialog(getActivity());
        selectionDialog.setOnDismissListener(dialog -> onDialogDismiss(dialog));
    }

    /**
     * Called only from the unregistered-number dialog, which is reached only in mobile mode, so
     * recipientType is sent as "1" here.
     */
    private void sendInvite() {
        showProgress();
        HashMap<String, String> data = new HashMap<>();
        data.put("srcAcc", "");
        data.put("destAcc", destAccount);
        data.put("amount", amountText);
        // The greeting text goes out under "reference", and the alias field (or the username
        // fallback from validateForm) goes out under "alias".
        data.put("reference", aliasText);
        data.put("recipientType", "1");
        data.put("alias", referenceText);
        data.put("grettingGifId", gifId);
        data.put("transferTypeID", SessionStore.data.get("event_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String line, int statusCode, String message) {
                popIfNeeded();
                Log.i("responseCode", statusCode + "");

                if (statusCode == 401) {
                    showConfirmDialog("Error Code :" + statusCode,
                            message != null ? message : getResources().getString(R.string.response_code_401), true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });
                } else if (statusCode == 400) {
                    showConfirmDialog("Error Code :" + statusCode, message != null ? message : "Event Invite Failed",
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });

                } else if (statusCode == 500) {
                    showConfirmDialog("Error Code :" + statusCode, message != null ? message : getResources().getString(R.string.response_code_500),
                            true, getResources().getString(R.string.defaultDialogButton_OK),
                            false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                                    }
                                }
                            });
                }
            }

            @Override
            public void onMessage(String response, String apiName) {
                popIfNeeded();
                try {

                    if (apiName.equalsIgnoreCase("event_invite_user")) {
                        if (response != null) {
                            // Only the exact body "Success" shows the confirmation; any other body
                            // is ignored without a message.
                            if (response.equals("Success"))
                                showConfirmDialog(response, "Invitation sent successfully", true, getResources().getString(R.string.defaultDialogButton_OK),
                                        false, "", false, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    // Leaves this screen once the user confirms the
                                                    // invitation was sent.
                                                    getActivity().onBackPressed();
                                                }
                                            }
                                        });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, data, getResources().getString(R.string.api_invite_raya), "event_invite_user", Request.Priority.HIGH);
    }

    /**
     * Uses selectedGifIndex, which starts at 0 and is never changed in this class.
     */
    private void selectInitialGif() {
        selectGif(selectedGifIndex);
    }

    /**
     * Replaces the static player without releasing an existing one, so it is called only when the
     * player is null (onResume) or when the view is first built.
     */
    private void prepareMusic() {
        String eventID = SessionStore.data.get("event_id");
        // Only event ids "3" and "4" create a player. Any other id clears mediaPlayer.
        switch (eventID) {
            case "3":
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.cny_song);
                break;
            case "4":
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.selamat_hari_raya_02);
                break;
            default:
                mediaPlayer = null;
                break;
        }
    }

    /**
     * Calls clearSelections before toggleSelection so the toggle starts from an empty selection
     * whenever one row was already marked.
     */
    private void selectGif(int position) {
        // Only one GIF can be selected at a time
        if (gifAdapter.getSelectedItemCount() == 1) {
            gifAdapter.clearSelections();
        }
        gifAdapter.toggleSelection(position);
    }

    /**
     * Hides the keyboard first so it does not cover the dialog; only event ids "3" and "4" have
     * sample lists, and for any other id nothing is shown.
     */
    private void showSampleDialog() {
        ((BaseActivity) getActivity()).hideKeyboard();
        String eventID = SessionStore.data.get("event_id");
        switch (eventID) {
            case "3":
                ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.cny_sample)));
                selectionDialog.show();
                break;
            case "4":
                ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.raya_sample)));
                selectionDialog.show();
                break;
        }
    }

    /**
     * Holds the id and URL of one GIF; the name passed to the constructor is not kept.
     */
    private class GifItem {

        private String id;
        private String url;

        public GifItem(String id, String url, String gifName) {
            this.id = id;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Shares the fragment's gifItems list and writes the selected row's id and URL back into the
     * fragment's gifId and gifUrl fields.
     */
    private class GifAdapter extends SelectableAdapter<GifAdapter.GifViewHolder> {

        private List<GifItem> items;

        public GifAdapter(List<GifItem> items) {
            this.items = items;
        }

        @Override
        public GifViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_raya_gif_list, parent, false);
            return new GifViewHolder(view);
        }

        /**
         * Selection state comes from SelectableAdapter.isSelected, so only the row bound while
         * selected updates gifId and gifUrl.
         */
        @Override
        public void onBindViewHolder(GifViewHolder holder, int position) {
            GifItem item = this.items.get(position);
            // Glide loads each GIF resized to 300 pixels into the holder's image view.
            Glide.with(getActivity()).load(item.getUrl()).apply(new RequestOptions().override(300)).into(holder.gifView);
            if (isSelected(position)) {
                gifId = item.getId();
                gifUrl = item.getUrl();
                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor((getResources()).getColor(R.color.colorPrimary));
            } else {
                // Recycled holders may still carry a highlight from another position, so
                // unselected rows reset the stroke explicitly.
                holder.cardView.setStrokeWidth(0);
                holder.cardView.setStrokeColor(null);
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        /**
         * The ConstraintLayout lookup result is not stored; only the card and image views are
         * kept.
         */
        private class GifViewHolder extends RecyclerView.ViewHolder {

            private ImageView gifView;
            private MaterialCardView cardView;

            public GifViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.mcv_adapter);
                ConstraintLayout constraintLayout = view.findViewById(R.id.cl_adapter);
                gifView = view.findViewById(R.id.wv_gif);
            }
        }

    }

    /**
     * Handles both radio buttons, Next, the greeting field, the sample button and the contact
     * button in a single switch on view id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One length filter replaces any earlier one on accountField, so switching modes
            // changes the limit instead of stacking limits.
            InputFilter[] filterz = new InputFilter[1];
            switch (v.getId()) {
                case R.id.radioAccountNo:
                    contactButton.setVisibility(View.GONE);
                    recipientType = "0";
                    accountRadio.setChecked(true);
                    mobileRadio.setChecked(false);
                    recipientInputLayout.setHint(getResources().getString(R.string.txt_recipient_acc_no));
                    accountField.setHint(getResources().getString(R.string.hint_account_no));
                    // In account mode the contact picker is hidden and input is capped at 16
                    // characters, against 20 in mobile mode.
                    filterz[0] = new InputFilter.LengthFilter(16); //Filter to 16 characters
                    accountField.setFilters(filterz);
                    accountField.requestFocus();
                    break;
                case R.id.radioMobileNo:
                    contactButton.setVisibility(View.VISIBLE);
                    recipientType = "1";
                    accountRadio.setChecked(false);
                    mobileRadio.setChecked(true);
                    recipientInputLayout.setHint(getResources().getString(R.string.txt_recipient_mobile_no));
                    accountField.setHint(getString(R.string.hint_mobile_no));
                    filterz[0] = new InputFilter.LengthFilter(20); //Filter to 20 characters
                    accountField.setFilters(filterz);
                    accountField.requestFocus();
                    break;
                // Marks this validation as user-started, so its response may go on to validateForm
                // and navigation.
                case R.id.btn_next:
                    pendingValidation = true;
                    validateAccountNo();
                    break;
                case R.id.edt_greeting_msg:
                    greetingField.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                // Focus is moved to the greeting field because onDialogDismiss only copies the
                // sample when that field is focused; TYPE_NULL stops the soft keyboard from
                // opening while the dialog is up.
                case R.id.btn_sample:
                    showSampleDialog();
                    greetingField.requestFocus();
                    greetingField.setInputType(InputType.TYPE_NULL);
                    break;
                case R.id.imgbtn_contact:
                    pickContact();
                    break;
            }
        }
    };

    /**
     * Only the recipient field is handled; the greeting field also uses this listener but has no
     * case here.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            switch (view.getId()) {
                case R.id.edt_receipient_account:
                    // Validate the recipient as soon as the field loses focus
                    if (!b) {
                        accountField.setHint(null);
                        // An empty field is not sent for validation, so clearing the number leaves
                        // the previous result flags as they were.
                        if (!accountField.getText().toString().isEmpty()) {
                            // Focus-loss checks only refresh the flags and error text; they never
                            // start the invite or open the next screen.
                            pendingValidation = false;
                            validateAccountNo();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Posts the field text with the current recipientType and sender_acc_type "0" at normal
     * priority; the reply sets accountExists and accountValid, which validateForm and the invite
     * choice depend on.
     */
    private void validateAccountNo() {
        showProgress();
        HashMap<String, String> result = new HashMap<>();
        result.put("account_number", accountField.getText().toString());
        result.put("recipient_type", recipientType);
        result.put("sender_acc_type", "0");

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String line, int statusCode, String message) {
                popIfNeeded();
                Log.i("responseCode", statusCode + "");
                if (statusCode == 401 || statusCode == 400 || statusCode == 500) {
                    // 401, 400 and 500 are shown to the user. Other status codes are only logged.
                    Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String apiName) {
                popIfNeeded();
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    // For example, user_exist "0" in mobile mode gives exists false and valid
                    // false, which leads to the invite dialog; in account mode it gives exists
                    // false and valid true, so validateForm rejects the form; any other reply sets
                    // both true.
                    if (jsonObject.has("user_exist") && jsonObject.getString("user_exist").equalsIgnoreCase("0")) {
                        if (mobileRadio.isChecked()) {
                            accountValid = false;
                        } else {
                            // Keeps validateForm from accepting an unknown account.
                            accountValid = true;
                            // Reached only when the mobile radio is unchecked, so the second
                            // message appears only if neither radio is checked.
                            if (accountRadio.isChecked()) {
                                accountField.setError("Invalid Account No");
                            } else {
                                accountField.setError("User Does Not Have Valid Account");
                            }
                        }
                        accountExists = false;
                    } else {
                        // Any reply without user_exist "0" counts as an existing user, and a
                        // missing "name" gives an empty recipient name.
                        recipientName = jsonObject.optString("name");
                        accountField.setError(null);
                        accountField.clearFocus();
                        accountExists = true;
                        accountValid = true;
                    }

                    // Runs only for validations started by Next or by the branches that leave
                    // pendingValidation true; focus-loss and contact-pick validations stop here.
                    if (pendingValidation) {
                        if (validateForm()) {
                            ((BaseActivity) getActivity()).hideKeyboard();
                            // accountValid is false only for an unregistered mobile number, so
                            // this branch asks to invite instead of opening the next screen.
                            if (!accountValid) {
                                // The message text depends on whether the event id is "4".
                                showConfirmDialog("This phone number is not registered", SessionStore.data.get("event_id").equals("4") ? "Zentro will send an invitation to recipient to install the Zentro Walet for Duit Raya receiving." :
                                                "Zentro will send an invitation to recipient to install the Zentro Walet for Ang Pow receiving.",
                                        true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false,
                                        "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    sendInvite();
                                                }
                                            }
                                        });
                            } else {
                                // Hands the validated form to EventResultFragment through
                                // SessionStore instead of through fragment arguments.
                                SessionStore.data.put("recipientType", recipientType);
                                SessionStore.data.put("recipientAccNo", destAccount);
                                SessionStore.data.put("event_recipient_amount", amountText);
                                SessionStore.data.put("greeting", aliasText);
                                SessionStore.data.put("recipient_name", recipientName);
                                SessionStore.data.put("alias", referenceText);
                                SessionStore.data.put("url", gifUrl);
                                SessionStore.data.put("grettingGifId", gifId);
                                SessionStore.data.put("transferTypeID", SessionStore.data.get("event_id"));
                                SessionStore.data.put("from", "event");
                                replaceFragment(new EventResultFragment(), true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not a JSON object also lands here, so the account is treated
                    // as not existing.
                    popIfNeeded();
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Get Account Details Failed.", Toast.LENGTH_LONG).show();
                    accountExists = false;
                }
            }
        }, result, getResources().getString(R.string.api_validate_acc_no), "ValidateAccNo", Request.Priority.NORMAL);
    }

    /**
     * Copies the chosen sample only when one was picked and the greeting field still holds focus.
     */
    private void onDialogDismiss(DialogInterface dialogInterface) {
        if (!((SelectionDialog) selectionDialog).getSelectedValue().isEmpty() && greetingField.isFocused()) {
            greetingField.setText(((SelectionDialog) selectionDialog).getSelectedValue());
        }
    }

    // Digits are read as cents and shown with two decimals
    private TextWatcher amountWatcher = new TextWatcher() {
        // Holds the last text this watcher wrote, so a change equal to it is recognised as the
        // watcher's own output.
        String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The listener is removed during its own setText so the rewrite does not call back
            // into this watcher.
            if (!charSequence.toString().equals(lastText)) {

                amountField.removeTextChangedListener(this);
                // Separators are stripped so the digits shift on each keystroke: with "12.34"
                // shown, typing 5 gives "12.345", then "12345", which shows as 123.45.
                String cleanString = charSequence.toString().replaceAll("[,.]", "");
                // Only up to seven digits are reformatted, which tops out at 99999.99; with eight
                // or more the text is left as typed and only the cursor moves to the end.
                if (cleanString.length() < 8) {
                    NumberFormat formatter = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double value = 0;
                    try {
                        // Text with no digits fails to parse and the value stays 0, so clearing
                        // the field shows "0.00".
                        value = Double.parseDouble(cleanString) / (long) Math.pow(10, 2);
                    } catch (Exception e) {
                    }

                    // The US locale forces a dot as decimal separator, which Double.parseDouble in
                    // afterTextChanged and validateForm needs.
                    lastText = formatter.format(value);
                    amountField.setText(lastText);
                    amountField.setSelection(lastText.length());
                } else {
                    amountField.setSelection(amountField.getText().toString().length());
                }
                // The listener is attached again on both branches, so later edits keep being
                // formatted.
                amountField.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The check runs only when the field's text differs from the last formatted value and
            // is not empty; above 10000 it warns and sets the field to "10000.00".
            if (!editable.toString().equals(lastText) && !editable.toString().isEmpty()) {
                if (Double.parseDouble(editable.toString()) > 10000) {
                    showInfoDialog("", "Amount cannot be more than 10,000.");
                    amountField.setText("10000.00");
                }
            }
        }
    };

    /**
     * Returns true only when every check passes; the local flag named valid is set to true by each
     * failed check, and the method returns its negation.
     */
    private boolean validateForm() {

        try {
            boolean valid = false;
            // These reads fill the fields that sendInvite and the SessionStore hand-off send, so
            // they happen before any check can fail.
            destAccount = accountField.getText().toString();
            amountText = amountField.getText().toString().trim();
            referenceText = aliasField.getText().toString().trim();
            aliasText = greetingField.getText().toString().trim();

            if (mobileRadio.isChecked()) {
                if ((accountField.getText().toString().trim()).isEmpty()) {
                    accountField.setError("Please Enter Mobile No. ");
                    valid = true;
                }

                // Later checks overwrite the error text of earlier ones: for "0123" the length
                // check sets "Invalid Mobile Number", then the leading-zero check replaces it with
                // the country-code message.
                if ((accountField.getText().toString().trim()).length() < 10) {
                    accountField.setError("Invalid Mobile Number");
                    valid = true;
                }

                if ((accountField.getText().toString().trim()).startsWith("0")) {
                    accountField.setError("Please Enter Country Code for Mobile Number.");
                    valid = true;
                }

                // matchesPattern is only called on non-empty text and requires digits only, so
                // spaces or a plus sign fail.
                if (!(accountField.getText().toString().trim()).isEmpty())
                    if (!matchesPattern(accountField, "^[0-9]+$")) {
                        accountField.setError("Invalid Mobile Number");
                        valid = true;
                    }
            }


            if (destAccount.isEmpty()) {
                accountField.setError("Please Enter Recipient Account Number");
                valid = true;
            }

            if (amountText.isEmpty()) {
                amountField.setError("Please Enter Amount to Transfer");
                valid = true;
            }

            // An empty alias falls back to the username stored in Prefs.
            if (referenceText.isEmpty() || referenceText.equals("")) {
                referenceText = Prefs.getValue(getActivity(), "username");
            }

            // An empty amount makes parseDouble throw, and the catch below returns false, so an
            // empty amount always fails.
            if (Double.parseDouble(amountText) <= 0) {
                amountField.setError("Amount cannot be RM 0.00");
                valid = true;
            }

            // Resets the field to "10000.00" but leaves amountText as it was read above.
            if (Double.parseDouble(amountText) >= 10000) {
                amountField.setText("10000.00");
            }

            if (greetingField.getText().toString().trim().isEmpty()) {
                greetingField.setError("Kindly add a greetings message");
                valid = true;
            }

            // Rejects a number that the server reported as missing while accountValid stays true,
            // as happens in account mode.
            if (!accountExists && accountValid) {
                valid = true;
            }

            return !valid;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Detects taps on the GIF list through a GestureDetector and reports the child under the touch
     * point along with its position.
     */
    private static class GifTouchListener implements RecyclerView.OnItemTouchListener {

        GestureDetector gestureDetector;
        private GifClickListener listener;

        public GifTouchListener(Context context, final RecyclerView recyclerView, GifClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true is what makes gestureDetector.onTouchEvent report a completed
                    // single tap to onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // A tap fires onItemClick only when a child lies under the touch point and the
            // detector recognised a single tap up.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Never intercepts, so the RecyclerView keeps getting the events and can still scroll.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    private interface GifClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Pauses but keeps the player, so onResume can continue the same track; with no player the
     * exception is caught and printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The player is stopped, released and cleared, so onResume prepares a new one.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 with RESULT_OK (-1) takes the picked contact's number into the recipient
     * field.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 0 && resultCode == -1) {
            String returnedNumber = getContactPhoneNumber(data);
            accountField.setText(returnedNumber);
            pendingValidation = false;
            // Validates the picked number right away without setting pendingValidation, so only
            // the flags and error text are updated.
            validateAccountNo();
        }
    }
}
