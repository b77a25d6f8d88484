/*
 * Collects the first page of personal registration details, checks them, and copies them into the
 * shared SessionStore.values map before opening RegisterStep2Fragment. On view creation, bindViews
 * wires the fields to one click listener and one focus listener. loadOptions then fetches the
 * nationality, job specialisation and job level lists, whose display names feed a single shared
 * SelectionDialog. When that dialog closes, its handler picks the field that receives the choice
 * by checking which field holds focus, and reshapes the form: MALAYSIA switches the ID field to a
 * 12-digit number and hides the birth date, and five job levels hide the employer fields. Pressing
 * next runs isFormValid, which derives the birth date, checks the minimum age and only then lets
 * the values be stored.
 */
package app.register.personal;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.google.android.material.textfield.TextInputLayout;

import com.android.volley.Request;

import app.api.ApiRequests;
import app.accountselection.AppFragment;
import app.ui.SelectionDialog;
import app.session.SessionStore;
import app.auth.StatusCallback;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps its option lists, selected ids and birth date in fields, because the dialog, the listeners
 * and the validation each read values the others wrote.
 */
public class RegisterStep1Fragment extends AppFragment {

    /**
     * Nationality, job specialisation and job level get TYPE_NULL in bindViews, so they act as
     * pickers. The birth date field is filled only by the date picker or from the identity number.
     */
    private EditText edtFullName, edtEmail, edtNationality, edtIdentityCardNo, edtDob, edtJobSpecialisation, edtJobLevel,
            edtCompanyName, edtPromoCode;
    private Button btnNext, btnDone;
    private DatePickerDialog dobPickerDialog;
    /**
     * One dialog instance is reused for all three option lists; it is held as Dialog and cast to
     * SelectionDialog at each use.
     */
    private Dialog selectionDialog;
    private NumberPicker nationalityPicker;
    /**
     * Display names are built from the loaded JSON arrays in the same order, so a position chosen
     * in the dialog also indexes the matching array in the next field.
     */
    private String[] nationalities, jobSpecializations, jobLevels;
    private JSONArray nationalityArray, jobSpecializationArray, jobLevelArray;
    private TextInputLayout identityCardLayout, dobLayout, companyNameLayout, jobSpecialisationLayout;
    /**
     * The two ids come from the "id" key of the chosen JSON entry. dobValue holds the birth date
     * as yyyyMMdd once isFormValid has derived it.
     */
    private String nationalityId, dobValue, jobSpecializationId;

    /**
     * Handles clicks for next, done, the birth date field and the three option fields, branching
     * on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_next: {
                    // Nothing is stored and the step does not advance unless every check passes;
                    // isFormValid also fills dobValue, which is read below.
                    if (isFormValid()) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        SessionStore.values.put("name", edtFullName.getText().toString().trim());
                        SessionStore.values.put("idno", edtIdentityCardNo.getText().toString().trim());
                        SessionStore.values.put("nationality", nationalityId);
                        SessionStore.values.put("email", edtEmail.getText().toString().trim());
                        // The email is stored twice, under email and under userid.
                        SessionStore.values.put("userid", edtEmail.getText().toString().trim());
                        SessionStore.values.put("dob", dobValue);
                        SessionStore.values.put("job_level", edtJobLevel.getText().toString().trim());

                        // For the five job levels Student, Unemployed, Retiree, Housewife and
                        // Tourists, the employer fields were hidden, so blank values are stored in
                        // their place. Any other level keeps the entered company name and the
                        // chosen specialisation id.
                        if (!edtJobLevel.getText().toString().trim().equalsIgnoreCase("Student") && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Unemployed")
                                && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Retiree") && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Housewife")
                                && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Tourists")) {
                            SessionStore.values.put("EmployerName", edtCompanyName.getText().toString().trim());
                            SessionStore.values.put("job_specialization", jobSpecializationId);
                        } else {
                            SessionStore.values.put("EmployerName", "");
                            SessionStore.values.put("job_specialization", "");
                        }

                        SessionStore.values.put("promo_code", edtPromoCode.getText().toString().trim());

                        // Control passes to the next step only after the map has been filled.
                        RegisterStep2Fragment registerStep2Fragment = new RegisterStep2Fragment();
                        ((BaseActivity) getActivity()).showFragment(registerStep2Fragment, true);
                    }
                }
                break;
                case R.id.edt_dob:
                    edtNationality.clearFocus();
                    dobPickerDialog.show();
                    break;
                case R.id.edt_nationality: {
                    // The dialog opens only once loadOptions has produced a non-empty list; a
                    // click before the response arrives does nothing.
                    if (nationalities != null && nationalities.length > 0) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(nationalities));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
                case R.id.edt_job_specialisation: {
                    // The job lists are checked only for null, so an empty loaded list still opens
                    // the dialog with no entries.
                    if (jobSpecializations != null) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(jobSpecializations));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
                case R.id.edt_job_level: {
                    if (jobLevels != null) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(jobLevels));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
                // Applies the value shown in nationalityPicker while the nationality field has
                // focus. It uses the same MALAYSIA versus passport branching as
                // onSelectionDismissed but does not set nationalityId.
                case R.id.btn_done: {
                    if (edtNationality.isFocused()) {
                        nationalityPicker.setVisibility(View.GONE);
                        btnNext.setVisibility(View.VISIBLE);

                        if (nationalities != null) {
                            // The picker's value is used directly as an index, matching the 0 to
                            // length-1 range set in loadOptions.
                            edtNationality.setText(nationalities[nationalityPicker.getValue()]);

                            if (edtNationality.getText().toString().trim().equalsIgnoreCase("MALAYSIA")) {
                                edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                                identityCardLayout.setHint(getResources().getString(R.string.hint_ic_no));

                                dobLayout.setVisibility(View.GONE);

                                // Twelve characters caps the number at the length isFormValid
                                // requires for MALAYSIA; other nationalities allow up to 20.
                                InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(12)};
                                edtIdentityCardNo.setFilters(filters);
                                // Clearing both fields drops any earlier passport number or picked
                                // date, since the birth date will instead come from the first six
                                // ID digits.
                                edtIdentityCardNo.setText("");
                                edtDob.setText("");
                            } else {
                                edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_TEXT);
                                identityCardLayout.setHint(getResources().getString(R.string.hint_passport_no));

                                dobLayout.setVisibility(View.VISIBLE);

                                InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(20)};
                                edtIdentityCardNo.setFilters(filters);
                            }

                            edtIdentityCardNo.requestFocus();
                        }

                        btnDone.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    };

    /**
     * Opens the shared dialog when an option field gains focus, so the tap that first focuses a
     * field also shows its list. Ids without a case, such as the identity card and email fields
     * that also use this listener, pass through the switch with no effect.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edt_nationality: {
                    if (hasFocus && nationalities != null && nationalities.length > 0) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(nationalities));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
                case R.id.edt_job_specialisation: {
                    if (hasFocus && jobSpecializations != null) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(jobSpecializations));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
                case R.id.edt_job_level: {
                    if (hasFocus && jobLevels != null) {
                        ((BaseActivity) getActivity()).hideKeyboard();

                        ((SelectionDialog) selectionDialog).setReasons(Arrays.asList(jobLevels));
                        ((SelectionDialog) selectionDialog).show();
                    }
                }
                break;
            }
        }
    };

    /**
     * Returns the whole years between a yyyyMMdd birth date and today as a string, or null when
     * parsing fails. The year difference drops by one while this year's birthday is still ahead:
     * month index 5 day 15, checked on month 5 day 10 thirty calendar years later, gives 30 - 1 =
     * 29.
     */
    public static String calculateAge(String birthdate) {
        try {
            // No locale is given and leniency stays on, so out-of-range parts roll over into the
            // next unit instead of failing.
            Date date = new SimpleDateFormat("yyyyMMdd").parse(birthdate);

            int month1, month2, years2;
            int day1, day2;

            // Create Calendar object
            Calendar today = Calendar.getInstance();
            Calendar birthDay = Calendar.getInstance();

            // Set Date to Calendar
            birthDay.setTime(date);

            // Get Years, Month and Day
            years2 = birthDay.get(Calendar.YEAR);
            month2 = birthDay.get(Calendar.MONTH);
            day2 = birthDay.get(Calendar.DAY_OF_MONTH);

            years2 = today.get(Calendar.YEAR) - years2;
            month1 = today.get(Calendar.MONTH);

            // A birth month later in the year than the current month means the birthday has not
            // come yet.
            if (month2 > month1) {
                years2--;
            } else if (month1 == month2) {
                day1 = today.get(Calendar.DAY_OF_MONTH);
                if (day2 > day1) {
                    years2--;
                }
            }

            return Integer.toString(years2);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs whenever the shared dialog closes; an empty selected value leaves every field
     * unchanged. The target field is chosen by focus, so the field that opened the dialog must
     * still hold focus when it closes.
     */
    private void onSelectionDismissed(DialogInterface dialog) {
        if (!((SelectionDialog) selectionDialog).getSelectedValue().isEmpty()) {
            if (edtNationality.isFocused()) {
                edtNationality.setText(((SelectionDialog) selectionDialog).getSelectedValue());
                try {
                    // The dialog position indexes nationalityArray directly, which relies on
                    // nationalities having been built in the same order. A failure is only printed
                    // and leaves nationalityId as it was.
                    nationalityId = nationalityArray.optJSONObject(((SelectionDialog) selectionDialog).getSelectedPosition()).optString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (edtNationality.getText().toString().trim().length() > 0) {

                    // MALAYSIA, in any letter case, switches to a 12-digit numeric ID with its own
                    // hint and hides the birth date, which is then read from the ID. Any other
                    // nationality needs a passport number of up to 20 characters and a picked
                    // birth date.
                    if (edtNationality.getText().toString().trim().equalsIgnoreCase("MALAYSIA")) {
                        edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                        identityCardLayout.setHint(getResources().getString(R.string.hint_ic_no));

                        dobLayout.setVisibility(View.GONE);

                        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(12)};
                        edtIdentityCardNo.setFilters(filters);
                        edtIdentityCardNo.setText("");
                        edtDob.setText("");
                    } else {
                        edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_TEXT);
                        identityCardLayout.setHint(getResources().getString(R.string.hint_passport_no));

                        dobLayout.setVisibility(View.VISIBLE);

                        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(20)};
                        edtIdentityCardNo.setFilters(filters);
                    }
                    // Moving focus to the ID field means a later dismiss is no longer routed to
                    // the nationality field.
                    edtIdentityCardNo.requestFocus();
                }
            } else if (edtJobSpecialisation.isFocused()) {
                edtJobSpecialisation.setText(((SelectionDialog) selectionDialog).getSelectedValue());
                try {
                    jobSpecializationId = jobSpecializationArray.optJSONObject(((SelectionDialog) selectionDialog).getSelectedPosition()).optString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                companyNameLayout.requestFocus();
            } else if (edtJobLevel.isFocused()) {
                edtJobLevel.setText(((SelectionDialog) selectionDialog).getSelectedValue());
                try {
                    jobLevelArray.optJSONObject(((SelectionDialog) selectionDialog).getSelectedPosition()).optString("id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The same five job levels checked in the click handler and isFormValid hide the
                // company and specialisation fields. Any other level shows them and moves focus to
                // the specialisation layout.
                if (edtJobLevel.getText().toString().trim().equalsIgnoreCase("Student") || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Unemployed")
                        || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Retiree") || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Tourists")
                        || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                    companyNameLayout.setVisibility(View.GONE);
                    jobSpecialisationLayout.setVisibility(View.GONE);
                } else {
                    jobSpecialisationLayout.setVisibility(View.VISIBLE);
                    companyNameLayout.setVisibility(View.VISIBLE);
                    jobSpecialisationLayout.requestFocus();
                }
            }
        }
    }

    /**
     * Returns the birth date as yyyyMMdd, or null. For MALAYSIA with a non-empty ID, the date is
     * read from the first six ID digits and also written into edtDob; otherwise a picker date in
     * dd-MM-yyyy is converted. An invalid or future ID date sets an error on the ID field and
     * returns null.
     */
    private String getDobFromIdentityCard() {
        // An ID shorter than six characters makes substring throw, and the catch in isFormValid
        // then fails the form.
        if (edtNationality.getText().toString().equalsIgnoreCase("MALAYSIA") && !edtIdentityCardNo.getText().toString().isEmpty()) {
            // The identity card number starts with the birth date as yyMMdd
            String dob = edtIdentityCardNo.getText().toString().substring(0, 6);

            // isValidIdentityDate parses strictly, so a month or day out of range is rejected here
            // rather than rolled over by the lenient formatter below.
            if (isValidIdentityDate(dob)) {
                DateFormat inputFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);

                DateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
                try {
                    // SimpleDateFormat places a two-digit year within 80 years before and 20 years
                    // after now, so the parsed date can still land ahead of today.
                    Date date = inputFormat.parse(dob);

                    Calendar dateToday = Calendar.getInstance();
                    Calendar getDate = Calendar.getInstance();
                    getDate.setTime(date);

                    // A two-digit year that lands in the future belongs to the previous century
                    if (getDate.after(dateToday)) {
                        // Moving back 100 years turns such a date into the previous century: a
                        // year resolving 5 years ahead becomes 95 years ago.
                        getDate.add(Calendar.YEAR, -100);
                        date = getDate.getTime();
                    }

                    String finalDate = format.format(date);

                    // After the shift, any date still ahead is rejected, so a successful return is
                    // never later than today.
                    if (date.after(dateToday.getTime())) {
                        edtIdentityCardNo.setError(getString(R.string.error_invalid_id_no));
                        return null;
                    } else {
                        edtDob.setText(finalDate);
                        return finalDate;
                    }
                } catch (Exception e) {
                    // A parse failure is only printed and falls through to the final null return.
                    e.printStackTrace();
                }
            } else {
                edtIdentityCardNo.setError(getString(R.string.error_invalid_id_no));
                return null;
            }
        } else if (!edtDob.getText().toString().isEmpty()) {
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            String date = edtDob.getText().toString();

            try {
                Date input = inputDateFormat.parse(date);

                String finalDate = format.format(input);
                return finalDate;
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Logs the year, month and day of dobValue, accepting either yyyy-MM-dd or yyyyMMdd, then
     * returns calculateAge. A value shorter than eight characters, such as an empty dobValue,
     * makes substring throw, and isFormValid's catch then fails the form.
     */
    private String getAge() {
        if (dobValue.matches("\\d{4}-\\d{2}-\\d{2}")) {
            Log.i("year", "" + Integer.parseInt(dobValue.substring(0, 4)));
            Log.i("month", "" + Integer.parseInt(dobValue.substring(5, 7)));
            Log.i("day", "" + Integer.parseInt(dobValue.substring(8, 10)));
        } else {
            Log.i("year", "" + Integer.parseInt(dobValue.substring(0, 4)));
            Log.i("month", "" + Integer.parseInt(dobValue.substring(4, 6)));
            Log.i("day", "" + Integer.parseInt(dobValue.substring(6, 8)));
        }
        return calculateAge(dobValue);
    }

    /**
     * Looks up and configures the views, attaches the shared listeners, and builds the date picker
     * and the selection dialog. It must run before loadOptions, whose response writes to
     * nationalityPicker.
     */
    private void bindViews(View v) {
        btnNext = v.findViewById(R.id.btn_next);
        btnNext.setOnClickListener(clickListener);

        btnDone = v.findViewById(R.id.btn_done);
        btnDone.setOnClickListener(clickListener);

        identityCardLayout = v.findViewById(R.id.edt_identity_card_layout);
        edtIdentityCardNo = v.findViewById(R.id.edt_identity_card);
        // The ID starts numeric, matching the MALAYSIA layout, until a nationality is chosen.
        edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_NUMBER);

        edtEmail = v.findViewById(R.id.edt_email);
        edtFullName = v.findViewById(R.id.edt_fullname);

        dobLayout = v.findViewById(R.id.edt_dob_layout);
        edtDob = v.findViewById(R.id.edt_dob);
        companyNameLayout = v.findViewById(R.id.edt_company_name_layout);

        edtCompanyName = v.findViewById(R.id.edt_company_name);
        jobSpecialisationLayout = v.findViewById(R.id.edt_job_specialisation_layout);

        edtPromoCode = v.findViewById(R.id.edt_promo_code);
        // setFilters replaces any filters already on the name and email fields with the whitespace
        // filter alone.
        edtFullName.setFilters(new InputFilter[]{createWhitespaceFilter()});
        edtEmail.setFilters(new InputFilter[]{createWhitespaceFilter()});

        // With no input type and no focus, the birth date field cannot be typed into and only
        // reacts to clicks, which open the date picker.
        edtDob.setInputType(InputType.TYPE_NULL);
        edtDob.setTextIsSelectable(false);
        edtDob.setFocusable(false);
        edtDob.setFocusableInTouchMode(false);
        edtDob.setOnClickListener(clickListener);
        companyNameLayout = v.findViewById(R.id.edt_company_name_layout);
        edtCompanyName = v.findViewById(R.id.edt_company_name);
        jobSpecialisationLayout = v.findViewById(R.id.edt_job_specialisation_layout);

        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        Calendar newCalendar = Calendar.getInstance();
        // The picker opens at today's date and writes the chosen date as dd-MM-yyyy, the format
        // getDobFromIdentityCard converts when no ID date applies.
        dobPickerDialog = new DatePickerDialog(getActivity(), R.style.datepicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // DatePicker months are zero-based, like Calendar's, so the month passes through
                // unchanged.
                newDate.set(year, month, dayOfMonth);
                edtDob.setText(dateFormatter.format(newDate.getTime()));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        nationalityPicker = v.findViewById(R.id.picker_nationality);
        nationalityPicker.setOnClickListener(clickListener);

        edtNationality = v.findViewById(R.id.edt_nationality);
        edtNationality.setInputType(InputType.TYPE_NULL);

        edtIdentityCardNo.setOnFocusChangeListener(focusListener);
        edtEmail.setOnFocusChangeListener(focusListener);
        edtNationality.setOnFocusChangeListener(focusListener);
        edtNationality.setOnClickListener(clickListener);

        edtJobSpecialisation = v.findViewById(R.id.edt_job_specialisation);
        edtJobSpecialisation.setInputType(InputType.TYPE_NULL);
        edtJobSpecialisation.setOnClickListener(clickListener);
        edtJobSpecialisation.setOnFocusChangeListener(focusListener);

        edtJobLevel = v.findViewById(R.id.edt_job_level);
        edtJobLevel.setInputType(InputType.TYPE_NULL);
        edtJobLevel.setOnClickListener(clickListener);
        edtJobLevel.setOnFocusChangeListener(focusListener);

        // Reapplies the nationality layout only when options are already loaded and the field has
        // text. This check compares exactly against MALAYSIA, while the other checks ignore letter
        // case.
        if (nationalities != null && edtNationality.getText().toString().length() > 0) {
            if (edtNationality.getText().toString().equals("MALAYSIA")) {
                edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_NUMBER);
                identityCardLayout.setHint(getResources().getString(R.string.hint_ic_no));

                dobLayout.setVisibility(View.GONE);

                InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(12)};
                edtIdentityCardNo.setFilters(filters);
            } else {
                edtIdentityCardNo.setInputType(InputType.TYPE_CLASS_TEXT);
                identityCardLayout.setHint(getResources().getString(R.string.hint_passport_no));

                dobLayout.setVisibility(View.VISIBLE);

                InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(20)};
                edtIdentityCardNo.setFilters(filters);
            }
            edtIdentityCardNo.requestFocus();
        }

        // A job level stored by an earlier press of next is restored from SessionStore.values.
        if (SessionStore.values.get("job_level") != null) {
            edtJobLevel.setText(SessionStore.values.get("job_level"));
        }

        if (jobLevels != null && edtJobLevel.getText().toString().length() > 0) {
            if (edtJobLevel.getText().toString().trim().equalsIgnoreCase("Student") || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Unemployed")
                    || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Retiree") || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Tourists")
                    || edtJobLevel.getText().toString().trim().equalsIgnoreCase("Housewife")) {
                companyNameLayout.setVisibility(View.GONE);
                jobSpecialisationLayout.setVisibility(View.GONE);
            } else {
                jobSpecialisationLayout.setVisibility(View.VISIBLE);
                companyNameLayout.setVisibility(View.VISIBLE);
                jobSpecialisationLayout.requestFocus();
            }
        }

        // The dialog is created last, and every close is routed to onSelectionDismissed.
        selectionDialog = new SelectionDialog(getActivity());
        ((SelectionDialog) selectionDialog).setOnDismissListener(dialog -> {
            onSelectionDismissed(dialog);
        });
    }

    /**
     * Parses the six ID digits as yyMMdd with leniency off, so a month of 13 or a day of 32 fails.
     * On failure it sets the ID error and returns false.
     */
    private boolean isValidIdentityDate(String identityDate) {
        DateFormat inputFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        inputFormat.setLenient(false);
        try {
            inputFormat.parse(identityDate);
        } catch (ParseException e) {
            edtIdentityCardNo.setError(getString(R.string.error_invalid_id_no));
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_step1, container, false);

        bindViews(v);
        // Autofill is turned off only on Android 8.0 (API 26) and later, where the autofill
        // framework exists.
        loadOptions();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((BaseActivity) getActivity()).disableAutofill();
        }

        return v;
    }

    /**
     * Requests the registration option lists, with no parameters, from the endpoint named in
     * resources, tagged registration_info at high priority; onMessage receives the JSON body.
     */
    private void loadOptions() {
        HashMap<String, String> params = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int status, String token) {

            }

            @Override
            public void onMessage(String message, String requester) {
                JSONObject json = null;
                try {
                    json = new JSONObject(message);

                    // Each array is optional; a missing one leaves its display array null, which
                    // keeps its dialog from opening.
                    nationalityArray = json.optJSONArray("nationality");
                    jobSpecializationArray = json.optJSONArray("job_specialization");
                    jobLevelArray = json.optJSONArray("job_level");

                    if (nationalityArray != null) {
                        List<String> nationalityList = new ArrayList<String>();
                        for (int i = 0; i < nationalityArray.length(); i++) {
                            // A missing name key or a non-object entry throws, and the catch below
                            // then leaves any list not yet built unset.
                            nationalityList.add(nationalityArray.optJSONObject(i).getString("name"));
                        }
                        nationalities = nationalityList.toArray(new String[nationalityList.size()]);

                        nationalityPicker.setMinValue(0);
                        // The range 0 to length-1 matches the array indexes the done button reads
                        // back.
                        nationalityPicker.setMaxValue(nationalities.length - 1);
                        nationalityPicker.setDisplayedValues(nationalities);
                    }

                    if (jobSpecializationArray != null) {
                        List<String> jobSpecializationList = new ArrayList<String>();
                        for (int i = 0; i < jobSpecializationArray.length(); i++) {
                            jobSpecializationList.add(jobSpecializationArray.optJSONObject(i).getString("job_specialization_name"));
                        }
                        jobSpecializations = jobSpecializationList.toArray(new String[jobSpecializationList.size()]);
                    }

                    if (jobLevelArray != null) {
                        List<String> jobLevelList = new ArrayList<String>();
                        for (int i = 0; i < jobLevelArray.length(); i++) {
                            jobLevelList.add(jobLevelArray.optJSONObject(i).getString("job_level_name"));
                        }
                        jobLevels = jobLevelList.toArray(new String[jobLevelList.size()]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_nationality_job_specialise_level), "registration_info", Request.Priority.HIGH);
    }

    /**
     * Checks every field without stopping at the first failure, so each invalid field shows its
     * error at once, and returns true only when none failed. It also sets dobValue, and any
     * exception thrown along the way makes it return false.
     */
    private boolean isFormValid() {
        boolean hasErrors = false;
        try {
            if (edtFullName.getText().toString().trim().isEmpty()) {
                edtFullName.setError(getString(R.string.error_enter_full_name));
                hasErrors = true;
            }

            if (!edtFullName.getText().toString().trim().isEmpty()) {
                // Accepts letter-only words joined by single spaces: "Ann Lee" matches, while
                // "Ann2" or a hyphenated name does not.
                if (!matchesPattern(edtFullName, "^([A-Za-z]+ )+[A-Za-z]+$|^[A-Za-z]+$")) {
                    edtFullName.setError(getString(R.string.error_valid_name));
                    hasErrors = true;
                } else {
                    edtFullName.setError(null);
                }
            }

            // An empty ID gets an error here; a non-empty ID is checked below against the chosen
            // nationality.
            if (edtIdentityCardNo.getText().toString().trim().isEmpty()) {
                edtIdentityCardNo.setError(getString(R.string.error_enter_ic_no));
                hasErrors = true;
            }

            if (edtNationality.getText().toString().trim().isEmpty()) {
                edtNationality.setError(getString(R.string.error_select_nationality));
                hasErrors = true;
            } else {
                edtNationality.setError(null);
            }

            if (!edtIdentityCardNo.getText().toString().trim().isEmpty()) {
                if (edtNationality.getText().toString().trim().equalsIgnoreCase("MALAYSIA")) {
                    // MALAYSIA requires exactly twelve digits: a 12-digit string passes, and 11
                    // digits or any letter fail.
                    if (!matchesPattern(edtIdentityCardNo, "^(?=.*\\d)[\\d]{12,12}$")) {
                        edtIdentityCardNo.setError(getString(R.string.error_invalid_id_no));
                        hasErrors = true;
                    } else {
                        edtIdentityCardNo.setError(null);
                    }
                } else {
                    // Any other nationality accepts letters and digits only, with no spaces or
                    // symbols.
                    if (!matchesPattern(edtIdentityCardNo, "^[a-zA-Z0-9]+$")) {
                        edtIdentityCardNo.setError(getString(R.string.error_invalid_passport_no));
                        hasErrors = true;
                    } else {
                        edtIdentityCardNo.setError(null);
                    }
                }
            }

            if (edtJobLevel.getText().toString().trim().isEmpty()) {
                edtJobLevel.setError(getString(R.string.error_select_job_level));
                hasErrors = true;
            } else {
                edtJobLevel.setError(null);
            }

            // The employer fields are required only outside the five job levels that hide them.
            if (!edtJobLevel.getText().toString().trim().equalsIgnoreCase("Student") && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Unemployed")
                    && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Retiree") && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Housewife")
                    && !edtJobLevel.getText().toString().trim().equalsIgnoreCase("Tourists")) {

                if (edtCompanyName.getText().toString().trim().isEmpty()) {
                    edtCompanyName.setError(getString(R.string.error_company_name));
                    hasErrors = true;
                }

                if (!edtCompanyName.getText().toString().trim().isEmpty()) {
                    if (!matchesPattern(edtCompanyName, "^([A-Za-z]+ )+[A-Za-z]+$|^[A-Za-z]+$")) {
                        edtCompanyName.setError(getString(R.string.error_valid_company_name));
                        hasErrors = true;
                    } else {
                        edtCompanyName.setError(null);
                    }
                }

                if (edtJobSpecialisation.getText().toString().trim().isEmpty()) {
                    edtJobSpecialisation.setError(getString(R.string.error_select_job_spec));
                    hasErrors = true;
                } else {
                    edtJobSpecialisation.setError(null);
                }
            }

            if (edtEmail.getText().toString().trim().isEmpty()) {
                edtEmail.setError(getString(R.string.error_enter_email));
                hasErrors = true;
            }

            if (!edtEmail.getText().toString().trim().isEmpty()) {
                // Requires a local part, an @, a domain, and a final label of two or more letters;
                // a final label of one letter fails.
                if (!matchesPattern(edtEmail, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                    edtEmail.setError(getString(R.string.error_invalid_email));
                    hasErrors = true;
                } else {
                    edtEmail.setError(null);
                }
            }

            // dobValue starts as the picker text and is replaced by the derived yyyyMMdd value
            // when one exists. getDobFromIdentityCard runs twice here, and each run may rewrite
            // edtDob or set the ID error.
            dobValue = edtDob.getText().toString().trim();
            if (getDobFromIdentityCard() != null) {
                dobValue = getDobFromIdentityCard();
            }
            // An empty value sets the date error; getAge below then throws on it, and the catch
            // returns false.
            if (dobValue.isEmpty()) {
                edtDob.setError(getString(R.string.error_enter_dob));
                hasErrors = true;
            } else {
                edtDob.setError(null);
            }

            Log.i("age", getAge());
            // An age of 11 or less shows the dialog and fails the form, so 12 is the lowest
            // accepted age. A null age from calculateAge makes parseInt throw, which the catch
            // below turns into false.
            if (Integer.parseInt(getAge()) <= Integer.parseInt("11")) {
                showConfirmDialog("", "The user must be 12 years of age and above.", true, "OK", false, "", true, false, "", (dialog, position) -> {
                });

                hasErrors = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !hasErrors;
    }
}
