/*
 * Collects the address step of account verification: mother's maiden name, address, postcode,
 * city, state, country and a photo of a utility bill. On view creation it binds the widgets and
 * fetches the state list. That callback then fetches nationalities and prefills the address fields
 * from OCR address text held in SessionStore. The state and country fields share one
 * SelectionDialog, whose dismiss handler writes back the chosen name and its id. The finish button
 * validates the form, copies the fields into SessionStore and routes the user by the age worked
 * out from the stored date of birth.
 */
package account.verification;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.core.content.FileProvider;

import com.android.volley.Request;

import com.google.android.material.textfield.TextInputLayout;

import app.accountselection.AppFragment;
import app.accountselection.BaseFragment;
import app.accountselection.RecaptchaFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.session.SessionStore;
import app.ui.SelectionDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UtilityVerificationFragment extends BaseFragment {

    public EditText motherMaidenEdit;
    public EditText addressLine1Edit;
    public EditText postcodeEdit;
    public EditText cityEdit;
    public EditText stateEdit;
    public EditText nationEdit;
    public Button finishButton;
    public NumberPicker statePicker;
    public TextInputLayout stateLayout;
    public Button verifyUtilityBillButton;
    public Button doneStep3Button;

    /**
     * Set by takePhoto before the camera starts and read again in onActivityResult to find the
     * captured file, so it must keep its value between the two calls.
     */
    public Uri photoUri;
    /**
     * Base64 text of the scaled, watermarked bill photo; stays empty until a photo comes back, and
     * submitForm stores whatever it holds.
     */
    public String utilityImage = "";
    /**
     * stateId and countryId hold the "id" field of the chosen JSON entries, not the displayed
     * names; countryId stays null until a nationality is prefilled or picked, which validateForm
     * reports as a missing country.
     */
    public String dateOfBirth,stateId,countryId;
    /**
     * Raw arrays from the two requests; stateNames and nationalityNames are built from them in the
     * same order, so index i names entry i and dialog positions can be used to index these arrays.
     */
    public JSONArray stateList,nationalityList;
    public String[] stateNames;
    public String[] nationalityNames;
    public int photoCaptured = 0;
    /**
     * Defaults to adult; navigateByAge lowers it to "0" for users under 18, and nothing in this
     * class sets it back to "1".
     */
    public String isAdult = "1";
    /**
     * Read once when the fragment object is built, so takePhoto sees the storage state from that
     * moment rather than from the time of the click.
     */
    public final String externalStorageState = Environment.getExternalStorageState();
    /**
     * One dialog serves both the state and the nationality lists; which field receives the choice
     * is decided by focus when the dialog closes.
     */
    public Dialog selectionDialog;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleClick(view);
        }
    };

    /**
     * Gaining focus repeats the click behaviour, so reaching these fields by focus alone still
     * opens the picker or switches the field to free text.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()) {
                case R.id.edt_nation:
                    if (hasFocus) {
                        if (nationalityNames != null && nationalityNames.length > 0) {
                            ((BaseActivity) getActivity()).hideKeyboard();
                            ((SelectionDialog)selectionDialog).setReasons(Arrays.asList(nationalityNames));
                            selectionDialog.show();
                        }
                    }
                    break;
                case R.id.edt_state:
                    if (hasFocus) {
                        // For country 130 the state must come from the loaded list; any other
                        // country makes the field plain free text.
                        if("130".equalsIgnoreCase(countryId)) {
                            // It is Malaysia
                            if (stateNames != null && stateNames.length > 0) {
                                ((BaseActivity) getActivity()).hideKeyboard();
                                ((SelectionDialog)selectionDialog).setReasons(Arrays.asList(stateNames));
                                selectionDialog.show();
                            }
                        } else {
                            // Clears the field on every focus gain while the country is not 130,
                            // so a previously typed province has to be entered again.
                            stateEdit.setText("");
                            stateEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            ((BaseActivity) getActivity()).showKeyboard();
                        }
                    }
                    break;
            }
        }
    };

    private void handleClick(View view) {
        switch (view.getId()) {
            case R.id.btn_acc_info_verify_utility_bil:
                // The camera starts only when both permission checks return true; otherwise this
                // click does nothing further.
                if (((BaseActivity) getActivity()).ensurePermission(3) && ((BaseActivity) getActivity()).ensurePermission(2)) {
                    takePhoto();
                }
                break;
            case R.id.btn_kyc_finish:
                if (validateForm()) {
                    submitForm();
                }
                break;
            case R.id.btn_done_step3:
                // Acts only while the state field has focus; the picker value is an index into
                // stateNames because loadStates set the picker range to 0..length-1.
                if (stateEdit.isFocused()) {
                    statePicker.setVisibility(View.GONE);
                    finishButton.setVisibility(View.VISIBLE);
                    if (stateNames != null) {
                        stateEdit.setText(stateNames[statePicker.getValue()]);
                    }
                    doneStep3Button.setVisibility(View.GONE);
                }
                break;
            case R.id.edt_state:
                if("130".equalsIgnoreCase(countryId)) {
                    // It is Malaysia
                    if (stateNames != null && stateNames.length > 0) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        // TYPE_NULL stops keyboard input, so for country 130 the state text can
                        // come only from the dialog.
                        stateEdit.setInputType(InputType.TYPE_NULL);

                        ((SelectionDialog)selectionDialog).setReasons(Arrays.asList(stateNames));
                        selectionDialog.show();
                    }
                } else {
                    stateEdit.setText("");
                    stateEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    ((BaseActivity) getActivity()).showKeyboard();
                }
                break;
            case R.id.edt_nation:
                if (nationalityNames != null && nationalityNames.length > 0) {
                    ((BaseActivity) getActivity()).hideKeyboard();
                    ((SelectionDialog)selectionDialog).setReasons(Arrays.asList(nationalityNames));
                    selectionDialog.show();
                }
                break;
        }
    }

    /**
     * Case-insensitive linear search that returns the first match or -1. It needs nationalityNames
     * to be loaded and searchItem to be non-null; for example, with names ["A","B"], "b" gives 1.
     */
    public final int getNationalityIndex(String searchItem) {
        int index = -1;
        for (int i=0; i<nationalityNames.length; i++) {
            if (searchItem.equalsIgnoreCase(nationalityNames[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same search over stateNames; validateForm and the prefill both use -1 to mean the name is
     * not in the loaded list.
     */
    public final int getStateIndex(String searchItem) {
        int index = -1;
        for (int i=0; i<stateNames.length; i++) {
            if (searchItem.equalsIgnoreCase(stateNames[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Second request in the chain, started from loadStates once stateList exists. It fills
     * nationalityNames and, when an OCR address is stored, splits that text into address,
     * postcode, city, state and country fields.
     */
    public final void loadNationalityAndPrefill() {
        popAndResetStack();
        final HashMap<String, String> postDetails = new HashMap<>();
        ApiRequests apiReq = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String url, int requestcode, String response) {
                popIfNeeded();
            }

            @Override
            public void onMessage(String response, String from) {

                popIfNeeded();

                String[] parts = null;
                try {
                    JSONObject responseObj = new JSONObject(response);
                    nationalityList = responseObj.optJSONArray("nationality");
                    if (nationalityList == null)
                        return;

                    List<String> values = new ArrayList<>();
                    for (int i = 0; i < nationalityList.length(); i++) {
                        JSONObject stateObj = nationalityList.getJSONObject(i);
                        values.add(stateObj.getString("name"));
                    }

                    nationalityNames = values.toArray(new String[values.size()]);

                    // Without OCR address text only the lists are filled, and the fields keep
                    // whatever the user entered.
                    if (SessionStore.sessionData.get("ocr_data_address") == null)
                        return;

                    // Splits on CRLF, CR or LF, so OCR text using any of these line endings gives
                    // the same lines.
                    parts = SessionStore.sessionData.get("ocr_data_address").split("\r\n|\r|\n");

                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                String address1 = "";
                try {
                    // Every line except the last two forms the street address; the second-to-last
                    // line holds postcode and city, and the last line holds the state. With lines
                    // ["L1","L2","50000 C","S"], the loop builds "L1\nL2\n".
                    for (int i = 0; i < parts.length - 2; i++) {
                        address1 += parts[i] + "\n";
                    }
                    // Line breaks become " , ", then the cut at one character before the last
                    // comma drops the trailing separator: "L1 , L2 , " becomes "L1 , L2".
                    address1 = address1.replace("\r\n", " , ").replace("\r", " , ").replace("\n", " , ");
                    address1 = address1.substring(0, address1.lastIndexOf(",") - 1).trim();
                    addressLine1Edit.setText(address1);
                    // Splits only at the first run of whitespace, so "50000 Some City" gives
                    // postcode "50000" and city "Some City".
                    String[] cityAndState = parts[parts.length - 2].split("\\s+", 2);
                    postcodeEdit.setText(cityAndState[0]);
                    cityEdit.setText(cityAndState[1]);
                    // The state is matched by name. A name not in the list gives index -1,
                    // getJSONObject throws, and the catch below stops the prefill; fields already
                    // set keep their text.
                    stateEdit.setText(stateList.getJSONObject(getStateIndex(parts[parts.length - 1])).optString("name"));
                    stateId = stateList.getJSONObject(getStateIndex(parts[parts.length - 1])).optString("id");

                    // The nationality is read from the session key exactly as written. countryId
                    // is set from the matched entry, so later checks for 130 apply to the
                    // prefilled country as well.
                    countryId = nationalityList.getJSONObject(getNationalityIndex(SessionStore.sessionData.get("ocr_data_nationaility"))).optString("id");
                    nationEdit.setText(nationalityList.getJSONObject(getNationalityIndex(SessionStore.sessionData.get("ocr_data_nationaility"))).optString("name"));

                } catch (Exception e) {

                    try {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }, postDetails, getResources().getString(R.string.api_nationality_job_specialise_level), "registration_info", Request.Priority.HIGH);
    }

    /**
     * First request, started from onCreateView. On success it fills stateNames and the picker with
     * the state names and then calls loadNationalityAndPrefill; if parsing throws, the chain stops
     * and nationalities are never loaded.
     */
    public final void loadStates() {
        popAndResetStack();
        final HashMap<String, String> postDetails = new HashMap<>();
        ApiRequests apiReq = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String url, int requestcode, String response) {
                popIfNeeded();
            }

            @Override
            public void onMessage(String response, String from) {

                popIfNeeded();

                try {
                    stateList = new JSONArray(response);
                    if (stateList != null) {
                        List<String> values = new ArrayList<>();
                        for (int i = 0; i < stateList.length(); i++) {
                            JSONObject stateObj = stateList.getJSONObject(i);
                            values.add(stateObj.getString("name"));
                        }

                        stateNames = values.toArray(new String[values.size()]);

                        // The picker range 0..length-1 matches stateNames indexes, which the done
                        // button relies on when it reads getValue.
                        statePicker.setMinValue(0);
                        statePicker.setMaxValue(stateNames.length - 1);
                        statePicker.setDisplayedValues(stateNames);
                    }

                    // Chained here rather than in parallel because the prefill looks up states in
                    // stateList and stateNames.
                    loadNationalityAndPrefill();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, postDetails, getResources().getString(R.string.api_state_list), "State", Request.Priority.HIGH);
    }

    /**
     * Reached only after validateForm passes, so countryId is non-empty here. It copies the
     * trimmed fields into SessionStore for later screens and then routes by age.
     */
    public final void submitForm() {


        SessionStore.sessionData.put("utilityImgString", utilityImage != null ? utilityImage : "");


        // Stored as "1" at this point; navigateByAge stores it again after it may have changed it.
        SessionStore.sessionData.put("isAdult", isAdult);
        SessionStore.sessionData.put("motherMaidenName",motherMaidenEdit.getText().toString().trim());
        SessionStore.sessionData.put("address",addressLine1Edit.getText().toString().trim());
        SessionStore.sessionData.put("postcode",postcodeEdit.getText().toString().trim());
        SessionStore.sessionData.put("city",cityEdit.getText().toString().trim());
        // Only country 130 sends a real state id; every other country sends "19", and the typed
        // text goes under "province".
        SessionStore.sessionData.put("state",countryId.equalsIgnoreCase("130") ? stateId : "19" );
        SessionStore.sessionData.put("province",stateEdit.getText().toString());
        SessionStore.sessionData.put("add_country",countryId);
        SessionStore.sessionData.put("doc_nationality",countryId);
        navigateByAge("");
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once;
     * returns true only when no check set hasErrors.
     */
    public final boolean validateForm() {
        boolean hasErrors = false;
        if (motherMaidenEdit.getText().toString().trim().isEmpty()) {
            motherMaidenEdit.setError("Please Enter Your Mother's Maiden Name");
            hasErrors = true;
        } else {
            // Accepts letter-only words separated by single spaces. For example, "Mary Ann"
            // passes, while "Mary-Ann" and names with digits fail.
            if (matchesPattern(motherMaidenEdit,"^([A-Za-z]+ )+[A-Za-z]+$|^[A-Za-z]+$")) {
                motherMaidenEdit.setError(null);
            } else {
                motherMaidenEdit.setError("Please Enter Valid Mother's Maiden Name");
                hasErrors = true;
            }
        }
        if (cityEdit.getText().toString().trim().isEmpty()) {
            cityEdit.setError("Please Enter Your City");
            hasErrors = true;
        } else {
            cityEdit.setError(null);
        }

        if (postcodeEdit.getText().toString().trim().isEmpty()) {
            postcodeEdit.setError("Please Enter Your City Postcode");
            hasErrors = true;
        } else {
            postcodeEdit.setError(null);
        }

        if (stateEdit.getText().toString().trim().isEmpty()) {
            stateEdit.setError("Please Enter Your State");
            hasErrors = true;
        } else {
            stateEdit.setError(null);
        }

        // For country 130 the typed state must equal a loaded state name, ignoring case; for any
        // other country any non-empty state passes.
        if (countryId != null && !countryId.isEmpty()) {
            if(countryId.equalsIgnoreCase("130")) {
                // It is Malaysia
                if (getStateIndex(stateEdit.getText().toString().trim()) != -1) {
                    stateEdit.setError(null);
                } else {
                    stateEdit.setError("Invalid State ");
                    hasErrors = true;
                }
            }
        } else {
            nationEdit.setError("Please Select Your Country");
            hasErrors = true;
        }

        // Country 130 also needs a postcode of exactly five characters after trimming: "50000"
        // passes and "5000" fails. A missing country sets the same nation error again here.
        if (countryId != null && !countryId.isEmpty()) {
            if (!countryId.equalsIgnoreCase("130")) {
                nationEdit.setError(null);
            } else {
                if (postcodeEdit.getText().toString().trim().length() != 5) {
                    postcodeEdit.setError("Please Enter A Valid Malaysia City Postcode");
                    hasErrors = true;
                }
            }
        } else {
            nationEdit.setError("Please Select Your Country");
            hasErrors = true;
        }

        if (addressLine1Edit.getText().toString().trim().isEmpty()) {
            addressLine1Edit.setError("Please Enter Your Address");
            hasErrors = true;
        } else {
            // The pattern requires at least a letter followed by one more character, so an address
            // made only of digits or symbols is rejected.
            if (matchesPattern(addressLine1Edit,"^(.*[a-zA-Z])([^-]|.*\\d)")) {
                addressLine1Edit.setError(null);
            } else {
                addressLine1Edit.setError("Please Enter A Valid Address");
                hasErrors = true;
            }
        }

        return !hasErrors;
    }

    /**
     * Handles the camera result started by takePhoto with request code 1; cancelled or failed
     * captures leave the earlier photo state unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // Resolves the file behind photoUri, which may be a content or a file URI depending on
            // what takePhoto chose.
            String currentPhotoPath = FilePathResolver.getPath(getActivity(), photoUri);

            Bitmap scaledPhoto = BitmapUtils.loadScaledWatermarkedBitmap(getActivity(), currentPhotoPath);

            if (requestCode == 1) {
                utilityImage = BitmapUtils.encodeBase64(scaledPhoto);
                BitmapUtils.scaleThumbnail(scaledPhoto);
                // Marks that a bill photo exists; the block below relies on this to show the file
                // name.
                photoCaptured = 1;
            }

            if (requestCode == 1 && photoCaptured == 1) {
                // Shows only the part after the last "/", so ".../Pictures/IMG_1.jpg" becomes
                // "IMG_1.jpg"; clearing the error removes any earlier prompt on the button.
                String fileName = currentPhotoPath.substring(currentPhotoPath.lastIndexOf("/") + 1, currentPhotoPath.length());

                verifyUtilityBillButton.setText(fileName);
                verifyUtilityBillButton.setError(null);
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // bindViews must run before loadStates because the state callback writes to statePicker
        // and the other fields.
        final View view = inflater.inflate(R.layout.fragment_account_verification_utility, container, false);
        bindViews(view);
        loadStates();
        return view;
    }

    public final void takePhoto() {
        enableStrictMode();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Asks for the back camera through an intent extra; the capture itself is done by
        // whichever camera app handles ACTION_IMAGE_CAPTURE.
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);

        File photoFile = null;

        try {
            // If creating the file throws, photoFile stays null and the camera is not launched.
            photoFile = BitmapUtils.createImageFile();

            // While external storage is not mounted, a plain file URI is used even on newer releases;
            // FileProvider is only used when it is mounted.
            if (!(Environment.MEDIA_MOUNTED.equals(externalStorageState)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState))) {
                photoUri = Uri.fromFile(photoFile);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                } else {
                    photoUri = Uri.fromFile(photoFile);
                }
                if (photoUri == null) {
                    photoUri = Uri.fromFile(photoFile);
                }
            }

        } catch (IOException ex) {
            // Error occurred while creating the File
            Log.d("unable to make file", "take photo");
            ex.printStackTrace();
        }

        if (photoFile != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Request code 1 is the value onActivityResult checks for the bill photo.
            startActivityForResult(takePictureIntent, 1);
        }

    }

    /**
     * Parses dateOfBirth at fixed offsets, so it needs a "from" session value and a non-null date
     * of birth. After "register_completed" the date is compact, "19900115" giving 1990/1/15;
     * otherwise separators are expected, "1990-01-15" giving the same values.
     */
    public final void navigateByAge(String str) {

        AppFragment fragment;

        int year;
        int month;
        int day;
        if (SessionStore.sessionData.get("from").equals("register_completed")) {
            year = Integer.parseInt(dateOfBirth.substring(0, 4));
            Log.i("year", year + "");
            month = Integer.parseInt(dateOfBirth.substring(4, 6));
            Log.i("month", month + "");
            day = Integer.parseInt(dateOfBirth.substring(6, 8));
            Log.i("day", day + "");
        } else {
            year = Integer.parseInt(dateOfBirth.substring(0, 4));
            Log.i("year", year + "");
            month = Integer.parseInt(dateOfBirth.substring(5, 7));
            Log.i("month", month + "");
            day = Integer.parseInt(dateOfBirth.substring(8, 10));
            Log.i("day", day + "");
        }

        String ageStr = calculateAge(year, month, day);

        // Under 18 goes to ParentIdFragment; 18 and over goes to RecaptchaFragment. For example,
        // an age string of "17" gives isAdult "0".
        if (Integer.parseInt(ageStr) < Integer.parseInt("18")) {
            isAdult = "0";
            fragment = new ParentIdFragment();
        } else {
            fragment = new RecaptchaFragment();
        }
        // Written here because submitForm stored isAdult before this method could lower it.
        SessionStore.sessionData.put("isAdult", isAdult);



        // The replacement is added to the back stack, so going back returns to this form.
        replaceFragment(fragment, true);
    }

    /**
     * Caches the widget references, attaches the shared listeners, reads the date of birth and
     * creates the selection dialog; it must run before any listener or request callback uses these
     * fields.
     */
    public final void bindViews(View view) {

        motherMaidenEdit = view.findViewById(R.id.edt_mother_maiden);
        addressLine1Edit = view.findViewById(R.id.edt_address_line_1);
        TextInputLayout addressLine1 = view.findViewById(R.id.txt_address_line_1);
        postcodeEdit = view.findViewById(R.id.edt_postcode);
        TextInputLayout postcodeTextLayout = view.findViewById(R.id.txt_postcode);
        cityEdit = view.findViewById(R.id.edt_city);
        TextInputLayout cityTextLayout = view.findViewById(R.id.txt_city_layout);
        stateEdit = view.findViewById(R.id.edt_state);
        stateLayout = view.findViewById(R.id.txt_state_layout);
        nationEdit = view.findViewById(R.id.edt_nation);
        TextInputLayout nationTextLayout = view.findViewById(R.id.txt_nation_layout);
        statePicker = view.findViewById(R.id.picker_state);
        // Clicks on the picker reach handleClick, which has no case for it, so they are ignored.
        statePicker.setOnClickListener(clickListener);
        finishButton = view.findViewById(R.id.btn_kyc_finish);
        verifyUtilityBillButton = view.findViewById(R.id.btn_acc_info_verify_utility_bil);

        doneStep3Button = view.findViewById(R.id.btn_done_step3);

        cityEdit.setOnClickListener(clickListener);
        cityEdit.setOnFocusChangeListener(focusListener);
        stateEdit.setOnClickListener(clickListener);
        stateEdit.setOnFocusChangeListener(focusListener);
        nationEdit.setOnClickListener(clickListener);
        nationEdit.setOnFocusChangeListener(focusListener);
        finishButton.setOnClickListener(clickListener);

        verifyUtilityBillButton.setOnClickListener(clickListener);

        // If SessionStore has no "dob", dateOfBirth stays null and navigateByAge cannot parse it.
        if (SessionStore.sessionData.get("dob") != null) {
            dateOfBirth = SessionStore.sessionData.get("dob");
        } else if (SessionStore.sessionData.get("dob") != null) {
            dateOfBirth = SessionStore.sessionData.get("dob");
            Log.i("dob", dateOfBirth);
        }

        String ekyc_id = "";
        if (SessionStore.sessionData.get("ekyc_id") != null) {
            ekyc_id = SessionStore.sessionData.get("ekyc_id");
            Log.i("ekyc_id", ekyc_id);
        }
        doneStep3Button = view.findViewById(R.id.btn_done_step3);

        doneStep3Button.setOnClickListener(clickListener);

        // Created once per view; every later show() call reuses it with a new list of names.
        selectionDialog = new SelectionDialog(getActivity());
        selectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onPickerDismissed(dialogInterface);
            }
        });

    }

    /**
     * Ignores a dismissal with an empty selection. The selected position indexes the JSON array
     * that matches the names shown, because both come from the same list in the same order.
     */
    private void onPickerDismissed(DialogInterface dialogInterface) {
        if (!((SelectionDialog)selectionDialog).getSelectedValue().isEmpty()) {
            if (stateEdit.isFocused()) {
                stateEdit.setText(((SelectionDialog) selectionDialog).getSelectedValue());
                try {
                    // For country 130 the id comes from stateList at the chosen position; any
                    // other country uses "19". A null countryId throws here, and the catch keeps
                    // the new state text without setting stateId.
                    stateId = countryId.equalsIgnoreCase("130") ? stateList.getJSONObject(((SelectionDialog) selectionDialog).getSelectedPosition()).optString("id") : "19" ;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (nationEdit.isFocused()) {
                nationEdit.setText(((SelectionDialog) selectionDialog).getSelectedValue());
                try {
                    countryId = nationalityList.getJSONObject(((SelectionDialog) selectionDialog).getSelectedPosition()).optString("id");
                    // Choosing a country other than 130 clears the state, allows text postcodes
                    // and changes the state hint; choosing 130 switches the postcode to a numeric
                    // keyboard.
                    if (!countryId.equalsIgnoreCase("130")) {
                        stateEdit.setText("");
                        postcodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                        stateLayout.setHint(getResources().getString(R.string.txt_state_province));
                    } else {
                        postcodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
