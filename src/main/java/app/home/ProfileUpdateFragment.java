/*
 * Collects a user's occupation and address details and posts them to a profile-update endpoint. On
 * creation it requests the nationality, job specialisation and job level lists; once that response
 * parses, it chains a state-list request. Those lists fill the JSON arrays and name arrays that
 * feed one shared SelectionDialog, and dismissing that dialog stores the chosen text and id on
 * whichever field still holds focus. The Next button runs validateInput, then submitForm, whose
 * reply is handled by onProfileUpdated. The session flags occupation_flag and address_flag decide
 * which sections are shown, which fields are checked and which parameters are sent.
 */
package app.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputLayout;

import com.android.volley.Request;

import app.auth.StatusCallback;
import app.ui.SelectionDialog;
import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and shared between the two listeners, the dismiss handler and the network
 * callbacks. Each names array is built in the same order as its JSON array, so a position picked
 * in the dialog indexes straight into the matching JSON object.
 */
public class ProfileUpdateFragment extends BaseFragment {

    public Button nextButton;
    public ConstraintLayout addressSection, occupationSection;
    public TextInputLayout jobSpecialisationLayout, employerLayout, stateLayout;
    public EditText jobSpecialisationField, jobLevelField, employerField, addressField, cityField, postcodeField, stateField, nationalityField;
    public JSONArray stateArray, nationalityArray, jobSpecialisationArray, jobLevelArray;
    /**
     * These start as empty arrays so that Arrays.asList in the listeners still works before the
     * lookups answer; until then the dialog simply gets an empty list.
     */
    public String[] stateNames = new String[0], nationalityNames = new String[0], jobSpecialisationNames = new String[0], jobLevelNames = new String[0];
    /**
     * Each id stays null until a picker selection sets it. While nationalityId is null,
     * "130".equalsIgnoreCase(nationalityId) is false, so the state field opens the keyboard
     * instead of the picker.
     */
    public String stateId, nationalityId, jobSpecialisationId, jobLevelId;
    /**
     * One dialog serves all four picker fields. It is created at the end of bindViews, and its
     * dismiss handler works out which field opened it only from which field is focused.
     */
    public Dialog pickerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_profile_update, container, false);
        // The lookup requests start before the views are bound. Until their callbacks run, the
        // names arrays stay empty and the JSON arrays stay null.
        fetchRegistrationInfo();
        // bindViews must run before any listener fires, because every listener branch casts and
        // shows pickerDialog, which bindViews creates.
        bindViews(root);
        return root;
    }

    /**
     * Opens the picker when a picker field gains focus (b is true); losing focus does nothing. A
     * touched EditText normally takes focus on the first tap, so this listener covers that tap and
     * clickListener covers later taps on a field that is already focused.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            switch (view.getId()) {
                case R.id.edt_job_level:
                    if (b) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(jobLevelNames));
                        pickerDialog.show();
                    }
                    break;
                case R.id.edt_job_specialisation:
                    if (b) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(jobSpecialisationNames));
                        pickerDialog.show();
                    }
                    break;
                case R.id.edt_address_nation:
                    if (b) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(nationalityNames));
                        pickerDialog.show();
                    }
                    break;
                case R.id.edt_address_state:
                    if (b) {
                        // Only nationality id "130" picks a state from the loaded list. Any other
                        // nationality calls showKeyboard instead, so the user types the value;
                        // when that nationality was chosen in the picker, onPickerDismissed has
                        // already switched the field to text input.
                        if ("130".equalsIgnoreCase(nationalityId)) {
                            ((BaseActivity) getActivity()).hideKeyboard();
                            ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(stateNames));
                            pickerDialog.show();
                        } else {
                            ((BaseActivity) getActivity()).showKeyboard();
                        }
                    }
                    break;

            }
        }
    };

    /**
     * Mirrors the focus listener for taps on fields that already have focus, and also handles the
     * Next button.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.edt_job_level:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(jobLevelNames));
                    pickerDialog.show();
                    break;
                case R.id.edt_job_specialisation:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(jobSpecialisationNames));
                    pickerDialog.show();
                    break;
                case R.id.edt_address_nation:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(nationalityNames));
                    pickerDialog.show();
                    break;
                case R.id.edt_address_state:
                    if ("130".equalsIgnoreCase(nationalityId)) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        ((SelectionDialog) pickerDialog).setReasons(Arrays.asList(stateNames));
                        pickerDialog.show();
                    } else {
                        ((BaseActivity) getActivity()).showKeyboard();
                    }
                    break;
                case R.id.btn_next:
                    // The form is sent only when validateInput returns true; it also returns false
                    // if any check throws, so a missing session flag blocks submission.
                    if (validateInput()) {
                        submitForm();
                    }
                    break;
            }
        }
    };

    // Country id "130" picks its state from the loaded list; other countries type a free-text province
    private void onPickerDismissed(DialogInterface dialog) {
        if (!((SelectionDialog) pickerDialog).getSelectedValue().isEmpty()) {
            if (jobLevelField.isFocused()) {
                jobLevelField.setText(((SelectionDialog) pickerDialog).getSelectedValue());
                try {
                    // If the position is out of range for jobLevelArray, the JSONException is only
                    // printed and jobLevelId keeps its previous value.
                    jobLevelId = jobLevelArray.getJSONObject(((SelectionDialog) pickerDialog).getSelectedPosition()).optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The five exempt levels are compared case-insensitively after trimming.
                // submitForm and validateInput repeat the same list, so all three places must
                // change together.
                if (jobLevelField.getText().toString().trim().equalsIgnoreCase("Student") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Unemployed")
                        || jobLevelField.getText().toString().trim().equalsIgnoreCase("Retiree") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Tourists") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                    employerLayout.setVisibility(View.GONE);
                    jobSpecialisationLayout.setVisibility(View.GONE);
                } else {
                    jobSpecialisationLayout.setVisibility(View.VISIBLE);
                    employerLayout.setVisibility(View.VISIBLE);
                    // Moving focus away from the job level field here also means later dismissals
                    // no longer match this branch.
                    employerField.requestFocus();
                }
            } else if (jobSpecialisationField.isFocused()) {
                jobSpecialisationField.setText(((SelectionDialog) pickerDialog).getSelectedValue());
                try {
                    jobSpecialisationId = jobSpecialisationArray.getJSONObject(((SelectionDialog) pickerDialog).getSelectedPosition()).optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Requesting focus on the job level field triggers its focus listener, which opens
                // the picker again with the job level names. Picking a specialisation therefore
                // leads straight into choosing a level.
                jobLevelField.requestFocus();
            }

            // Only one view holds focus at a time, so at most one of the branches in this method
            // applies on each dismissal.
            if (stateField.isFocused()) {
                stateField.setText(((SelectionDialog) pickerDialog).getSelectedValue());
                try {
                    // Catching Exception here, not only JSONException, also absorbs a null
                    // nationalityId; in that case stateId is left unchanged.
                    if(nationalityId.equalsIgnoreCase("130")) {
                        stateId = stateArray.getJSONObject(((SelectionDialog) pickerDialog).getSelectedPosition()).optString("id");
                    }
                    else{
                        // Every nationality other than "130" stores the fixed state id 19.
                        // submitForm sends the same value and puts the typed text in "province".
                        stateId =String.valueOf(19);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (nationalityField.isFocused()) {
                nationalityField.setText(((SelectionDialog) pickerDialog).getSelectedValue());
                try {
                    nationalityId = nationalityArray.getJSONObject(((SelectionDialog) pickerDialog).getSelectedPosition()).optString("id");
                    // The state text is cleared so that a state picked under the previous
                    // nationality is not carried over.
                    stateField.setText("");
                    if (!nationalityId.equals("130")) {
                        stateLayout.setHint("State/Province");
                        // With a nationality other than "130", the state field accepts typed text
                        // without suggestions and shows a State/Province hint, matching the
                        // keyboard branch in the listeners.
                        stateField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up every view, makes the picker fields non-typing, attaches the shared listeners, sets
     * section visibility from the session flags, and creates the dialog last.
     */
    public final void bindViews(View root) {
        addressSection = root.findViewById(R.id.cl_address);
        occupationSection = root.findViewById(R.id.cl_occupation);

        jobSpecialisationLayout = root.findViewById(R.id.edt_job_specialisation_layout);
        employerLayout = root.findViewById(R.id.edt_job_employer_layout);

        TextInputLayout addressFieldLayout = root.findViewById(R.id.edt_address_1_layout);
        TextInputLayout cityFieldLayout = root.findViewById(R.id.edt_address_city_layout);
        TextInputLayout postcodeFieldLayout = root.findViewById(R.id.edt_address_postcode_layout);
        stateLayout = root.findViewById(R.id.edt_address_state_layout);
        TextInputLayout nationalityFieldLayout = root.findViewById(R.id.edt_address_nation_layout);

        jobSpecialisationField = root.findViewById(R.id.edt_job_specialisation);
        // TYPE_NULL stops the field from taking typed input, so its value can only come from the
        // picker.
        jobSpecialisationField.setInputType(InputType.TYPE_NULL);
        jobSpecialisationField.setOnClickListener(clickListener);
        jobSpecialisationField.setOnFocusChangeListener(focusListener);

        jobLevelField = root.findViewById(R.id.edt_job_level);
        jobLevelField.setInputType(InputType.TYPE_NULL);
        jobLevelField.setOnClickListener(clickListener);
        jobLevelField.setOnFocusChangeListener(focusListener);

        employerField = root.findViewById(R.id.edt_job_employer);
        addressField = root.findViewById(R.id.edt_address_1);
        cityField = root.findViewById(R.id.edt_address_city);
        postcodeField = root.findViewById(R.id.edt_address_postcode);
        stateField = root.findViewById(R.id.edt_address_state);
        stateField.setOnClickListener(clickListener);
        stateField.setOnFocusChangeListener(focusListener);

        // The hint follows the session's countrylookup_id, not the nationality chosen in this
        // form.
        if (!SessionStore.data.get("countrylookup_id").equals("130")) {
            stateLayout.setHint("State/Province");
        }

        nationalityField = root.findViewById(R.id.edt_address_nation);
        nationalityField.setOnFocusChangeListener(focusListener);
        nationalityField.setOnClickListener(clickListener);

        nextButton = root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        employerField = root.findViewById(R.id.edt_job_employer);
        addressField = root.findViewById(R.id.edt_address_1);
        cityField = root.findViewById(R.id.edt_address_city);
        postcodeField = root.findViewById(R.id.edt_address_postcode);
        stateField = root.findViewById(R.id.edt_address_state);
        stateField.setInputType(InputType.TYPE_NULL);
        stateField.setOnClickListener(clickListener);
        stateField.setOnFocusChangeListener(focusListener);

        nationalityField = root.findViewById(R.id.edt_address_nation);
        nationalityField.setInputType(InputType.TYPE_NULL);
        nationalityField.setOnFocusChangeListener(focusListener);
        nationalityField.setOnClickListener(clickListener);

        // Visibility by flags: occupation "0" with address "1" hides occupation and shows address.
        // Occupation "1" shows occupation, and shows address only when address_flag is "1". Both
        // "0" shows occupation and makes address INVISIBLE, which keeps its layout space. Any
        // other combination leaves the layout defaults.
        if (SessionStore.data.get("occupation_flag").equals("0") && SessionStore.data.get("address_flag").equals("1")) {
            occupationSection.setVisibility(View.GONE);
            if (!SessionStore.data.get("address_flag").equals("1")) {
                addressSection.setVisibility(View.GONE);
            } else {
                addressSection.setVisibility(View.VISIBLE);
            }
        } else if (SessionStore.data.get("occupation_flag").equals("1")) {
            occupationSection.setVisibility(View.VISIBLE);
            if (!SessionStore.data.get("address_flag").equals("1")) {
                addressSection.setVisibility(View.GONE);
            } else {
                addressSection.setVisibility(View.VISIBLE);
            }
        } else if (SessionStore.data.get("occupation_flag").equals("0") && SessionStore.data.get("address_flag").equals("0")) {
            occupationSection.setVisibility(View.VISIBLE);
            addressSection.setVisibility(View.INVISIBLE);
        }

        nextButton = root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(clickListener);

        pickerDialog = new SelectionDialog(getActivity());
        // Every dismissal, including one without a selection, is forwarded to onPickerDismissed.
        pickerDialog.setOnDismissListener(di -> onPickerDismissed(di));
    }

    /**
     * Shows the loading state, fills params according to the two session flags, then sends them to
     * the update-profile endpoint at IMMEDIATE priority under the tag "updateProfile". A flag pair
     * outside the four handled cases sends an empty map.
     */
    public final void submitForm() {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        // With both flags "1", occupation and address values are sent. An exempt job level sends
        // empty strings for specialization and employer.
        if (SessionStore.data.get("occupation_flag").equals("1") && SessionStore.data.get("address_flag").equals("1")) {
            params.put("job_level", jobLevelId);

            if (jobLevelField.getText().toString().trim().equalsIgnoreCase("Student") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Unemployed")
                    || jobLevelField.getText().toString().trim().equalsIgnoreCase("Retiree") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Tourists") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                params.put("job_specialization", "");
                params.put("employer_name", "");
            } else {
                params.put("job_specialization", jobSpecialisationId);
                params.put("employer_name", employerField.getText().toString());
            }
            params.put("address", addressField.getText().toString());
            params.put("postcode", postcodeField.getText().toString());
            params.put("city", cityField.getText().toString());

            // Nationality "130" sends the picked stateId with an empty province. Any other
            // nationality sends state 19 and the typed text as province; for example, typed text
            // "North" becomes state "19" and province "North".
            if(nationalityId.equalsIgnoreCase("130")) {
                params.put("state", stateId);
                params.put("province", "");
            }else{
                params.put("state", String.valueOf(19));
                params.put("province", stateField.getText().toString());
            }

            params.put("add_country", nationalityId);


        } else if (SessionStore.data.get("occupation_flag").equals("1") && SessionStore.data.get("address_flag").equals("0")) {
            params.put("job_level", jobLevelId);
            if (jobLevelField.getText().toString().trim().equalsIgnoreCase("Student") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Unemployed")
                    || jobLevelField.getText().toString().trim().equalsIgnoreCase("Retiree") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Tourists") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                params.put("job_specialization", "");
                params.put("employer_name", "");
            } else {
                params.put("job_specialization", jobSpecialisationId);
                params.put("employer_name", employerField.getText().toString());
            }
            params.put("address", addressField.getText().toString() == null ? "" : addressField.getText().toString());
            params.put("postcode", postcodeField.getText().toString() == null ? "" : postcodeField.getText().toString());
            params.put("city", cityField.getText().toString() == null ? "" : cityField.getText().toString());
            if (nationalityId != null) {
                if (nationalityId.equalsIgnoreCase("130")) {
                    params.put("state", stateId == null ? "" : stateId);
                    // Unlike the both-flags branch, id "130" here also sends the state field text
                    // as province.
                    params.put("province", stateField.getText().toString() == null ? "" : stateField.getText().toString());
                } else {
                    params.put("state", String.valueOf(19));
                    params.put("province", stateField.getText().toString() == null ? "" : stateField.getText().toString());
                }
            }
            params.put("add_country", nationalityId != null ? nationalityId : "");
        } else if (SessionStore.data.get("occupation_flag").equals("0") && SessionStore.data.get("address_flag").equals("1")) {
            params.put("job_level", "");
            params.put("job_specialization", "");
            params.put("employer_name", "");
            params.put("address", addressField.getText().toString());
            params.put("postcode", postcodeField.getText().toString());
            params.put("city", cityField.getText().toString());
            params.put("state", nationalityId.equalsIgnoreCase("130") ? stateId : String.valueOf(19));
            params.put("province", stateField.getText().toString());
            params.put("add_country", nationalityId);
        } else if (SessionStore.data.get("occupation_flag").equals("0") && SessionStore.data.get("address_flag").equals("0")) {
            params.put("job_level", jobLevelId);
            if (jobLevelField.getText().toString().trim().equalsIgnoreCase("Student") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Unemployed")
                    || jobLevelField.getText().toString().trim().equalsIgnoreCase("Retiree") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Tourists") || jobLevelField.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                params.put("job_specialization", "");
                params.put("employer_name", "");
            } else {
                params.put("job_specialization", jobSpecialisationId);
                params.put("employer_name", employerField.getText().toString());
            }
            params.put("address", addressField.getText().toString() == null ? "" : addressField.getText().toString());
            params.put("postcode", postcodeField.getText().toString() == null ? "" : postcodeField.getText().toString());
            params.put("city", cityField.getText().toString() == null ? "" : cityField.getText().toString());
            if (nationalityId != null) {
                if (nationalityId.equalsIgnoreCase("130")) {
                    params.put("state", stateId == null ? "" : stateId);
                    params.put("province", stateField.getText().toString() != null ? stateField.getText().toString() : "");
                } else {
                    params.put("state", String.valueOf(19));
                    params.put("province", stateField.getText().toString() != null ? stateField.getText().toString() : "");
                }
            }
            params.put("add_country", nationalityId != null ? nationalityId : "");
        }

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String tag) {
                hideLoading();
                Log.i("responseCode",""+responseCode);
            }

            @Override
            public void onMessage(String message, String tag) {
                hideLoading();
                // Only replies carrying the "updateProfile" tag given below are handled; a null
                // message is ignored after loading is hidden.
                if (tag.equalsIgnoreCase("updateProfile")) {
                    if (message != null) {
                        onProfileUpdated(message);
                    }
                }
            }
        }, params, getResources().getString(R.string.api_update_profile), "updateProfile", Request.Priority.IMMEDIATE);
    }

    /**
     * Parses the server reply. On success, OK stores "occupation" in the session as specialisation
     * text, a hyphen, then level text (for example "Finance" and "Executive" give
     * "Finance-Executive"). It then starts HomeActivity through startActivityClearTask.
     */
    public final void onProfileUpdated(String message) {
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Only status "00" counts as success. Any other status shows the failure dialog, and
            // unparseable JSON shows it as well.
            if (jsonObject.optString("status").equals("00")) {
                showConfirmDialog("", "Update Profile Successful", true, "OK", false, "",false,false,"",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button stores the occupation and restarts
                        // HomeActivity; any other button just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            SessionStore.data.put("occupation", jobSpecialisationField.getText().toString() + "-" + jobLevelField.getText().toString());
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                        }
                    }
                });
            } else {
                showInfoDialog("", "Update Profile Failed");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showInfoDialog("", "Update Profile Failed");
        }
    }

    /**
     * Requests the lookup lists with an empty parameter map at HIGH priority. Any list key missing
     * from the reply leaves its names array as it was. Any exception, such as a node without
     * "name" or "id", ends the parse at that point, so later lists and the state request are
     * skipped.
     */
    public final void fetchRegistrationInfo() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String tag) {
            }

            @Override
            public void onMessage(String message, String tag) {
                try {
                    JSONObject jsonObject = new JSONObject(message);

                    nationalityArray = jsonObject.optJSONArray("nationality");
                    jobSpecialisationArray = jsonObject.optJSONArray("job_specialization");
                    jobLevelArray = jsonObject.optJSONArray("job_level");

                    if (nationalityArray != null) {
                        ArrayList<String> values = new ArrayList<>();
                        ArrayList<String> id = new ArrayList<>();
                        for (int i = 0; i < nationalityArray.length(); i++) {
                            JSONObject node = nationalityArray.getJSONObject(i);
                            values.add(node.getString("name"));
                            id.add(node.getString("id"));
                        }
                        // The names are assigned only after the whole array has been read, so a
                        // failure halfway leaves the previous names in place.
                        nationalityNames = values.toArray(new String[values.size()]);

                    }
                    if (jobSpecialisationArray != null) {
                        ArrayList<String> values = new ArrayList<>();
                        for (int i = 0; i < jobSpecialisationArray.length(); i++) {
                            values.add(jobSpecialisationArray.getJSONObject(i).getString("job_specialization_name"));
                        }
                        jobSpecialisationNames = values.toArray(new String[values.size()]);

                    }
                    if (jobLevelArray != null) {
                        ArrayList<String> values = new ArrayList<>();
                        for (int i = 0; i < jobLevelArray.length(); i++) {
                            values.add(jobLevelArray.getJSONObject(i).getString("job_level_name"));
                        }
                        jobLevelNames = values.toArray(new String[values.size()]);

                    }

                    // The state list is requested only after this response has parsed fully, so a
                    // failure here leaves stateNames empty.
                    fetchStateList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_nationality_job_specialise_level), "registration_info", Request.Priority.HIGH);
    }

    /**
     * The reply is expected to be a top-level JSON array whose objects each have a "name". It is
     * requested at LOW priority under the tag "State".
     */
    public final void fetchStateList() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String tag) {
            }

            @Override
            public void onMessage(String message, String tag) {
                try {
                    // If parsing throws, the exception is printed and stateArray and stateNames
                    // keep their previous values.
                    stateArray = new JSONArray(message);
                    if (stateArray != null) {
                        ArrayList<String> values = new ArrayList<>();
                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject node = stateArray.getJSONObject(i);
                            values.add(node.getString("name"));
                        }
                        stateNames = values.toArray(new String[values.size()]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_state_list), "State", Request.Priority.LOW);
    }

    /**
     * Runs every check instead of stopping at the first failure, so all field errors appear at
     * once. It returns true only when no check set an error and nothing threw.
     */
    public final boolean validateInput() {
        boolean hasError = false;
        try {
            // Occupation fields are checked only when occupation_flag is "1", so with both flags
            // "0" the visible occupation section is not validated.
            if (SessionStore.data.get("occupation_flag").equals("1")) {
                if (jobLevelField.getText().toString().trim().isEmpty()) {
                    jobLevelField.setError("Please Select Job Level. ");
                    hasError = true;
                } else {
                    jobLevelField.setError(null);
                }
                // The same five exempt levels appear here in a different order; for them, employer
                // and specialisation are not required.
                if (!jobLevelField.getText().toString().trim().equalsIgnoreCase("Student") && !jobLevelField.getText().toString().trim().equalsIgnoreCase("Unemployed") && !jobLevelField.getText().toString().trim().equalsIgnoreCase("Retiree") && !jobLevelField.getText().toString().trim().equalsIgnoreCase("Housewife") && !jobLevelField.getText().toString().trim().equalsIgnoreCase("Tourists")) {
                    if (employerField.getText().toString().trim().isEmpty()) {
                        employerField.setError(getString(R.string.error_company_name));
                        hasError = true;
                    } else {
                        employerField.setError(null);
                    }

                    if (jobSpecialisationField.getText().toString().trim().isEmpty()) {
                        jobSpecialisationField.setError(getString(R.string.error_select_job_spec));
                        hasError = true;
                    } else {
                        jobSpecialisationField.setError(null);
                    }
                }
            }

            if (SessionStore.data.get("address_flag").equals("1")) {
                if (addressField.getText().toString().trim().isEmpty()) {
                    addressField.setError("Please insert your address");
                    hasError = true;
                } else if (matchesPattern(addressField, "^(.*[a-zA-Z])([^-]|.*\\d)")) {
                    addressField.setError(null);
                } else {
                    addressField.setError("Please Enter A Valid Address");
                    hasError = true;
                }

                // The postcode is not trimmed. For nationality "130" its length must be exactly 5,
                // so "1234" fails and "12345" passes; other nationalities accept any non-empty
                // value.
                if (postcodeField.getText().toString().isEmpty()) {
                    postcodeField.setError("Please insert your postcode");
                    hasError = true;
                } else if ("130".equals(nationalityId) && postcodeField.getText().toString().length() != 5){
                    postcodeField.setError("Please insert valid Malaysia postcode");
                    hasError = true;
                }

                if (cityField.getText().toString().trim().isEmpty()) {
                    cityField.setError("Please insert city");
                    hasError = true;
                }
                if (stateField.getText().toString().isEmpty()) {
                    // The wording follows the session's countrylookup_id, not the nationality
                    // picked in this form.
                    String errorMsg = SessionStore.data.get("countrylookup_id").equals("130") ? "Please insert state/federal territory" : "Please insert state/province" ;
                    stateField.setError(errorMsg);
                    hasError = true;
                }
                // The nationality field is only filled through the picker, so this check fails
                // until a nationality has been selected.
                if (nationalityField.getText().toString().isEmpty()) {
                    nationalityField.setError("Please insert your country");
                    hasError = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !hasError;
    }
}
