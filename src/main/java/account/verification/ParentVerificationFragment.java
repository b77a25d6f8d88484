/*
 * Collects a guardian's name, mobile number and email plus a camera photo of an ID document, then
 * submits them for parent verification. The ID number is taken from SessionStore under "idno" and
 * shown read-only. Pressing submit runs validateInputs first. checkTacEnabled then asks the server
 * whether a TAC step is on: if it is, control passes to RegisterTacFragment with this fragment as
 * its target, and if not, uploadIdImage posts the form with the Base64 image. The photo reaches
 * the form through onActivityResult, which must read the same URI that showImageSourceDialog gave
 * the camera for the running API level.
 */
package account.verification;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.api.ApiRequests;
import app.accountselection.BaseFragment;
import app.register.personal.RegisterTacFragment;
import app.auth.StatusCallback;
import app.util.Prefs;
import app.session.SessionStore;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class ParentVerificationFragment extends BaseFragment {
    public EditText idNumberField;
    public Button photoButton;
    public EditText parentNameField;
    public EditText parentMobileField;
    public EditText parentEmailField;
    public Button submitButton;

    /**
     * Base64 text of the captured ID photo, set in onActivityResult and posted as idImgString.
     */
    public String idImageBase64 = "";
    /**
     * Works as a flag: 0 until a request-code-1 photo has been encoded, then 1, and validateInputs
     * rejects the form while it is 0.
     */
    public int idImageSelected = 0;
    /**
     * Built only in uploadIdImage, just before the request is made.
     */
    public String idImageName = "";
    /**
     * Camera output URI on API 21 to 28, and read back in onActivityResult below API 29.
     */
    public Uri photoUri;
    /**
     * Read once when the fragment object is created, so a storage change after that is not seen by
     * showImageSourceDialog.
     */
    public final String storageState = Environment.getExternalStorageState();
    /**
     * Gallery URI from BitmapUtils.saveToGallery, used as camera output outside API 21 to 28 and
     * read back on API 29 and up.
     */
    public Uri cameraUri;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture leaves the earlier image, flag and button text as they were.
        if (resultCode == Activity.RESULT_OK) {
            try {
                String filePath = "";
                Bitmap photoBitmap = null;
                // This branch must match where the camera was told to write: on API 29+ the
                // picture is read from cameraUri through the content resolver, and below that it
                // is loaded and scaled from the resolved file path of photoUri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                     filePath = FilePathResolver.getPath(getActivity(),cameraUri);
                    photoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), cameraUri);
                } else {
                    filePath = FilePathResolver.getPath(getActivity(), photoUri);
                    photoBitmap = BitmapUtils.loadScaledBitmap(getActivity(),filePath);
                }
                // Request code 1 is the only code this fragment starts the camera with.
                if (requestCode == 1) {
                    idImageBase64 = BitmapUtils.encodeBase64(photoBitmap);
                    idImageSelected = 1;
                }
                if (requestCode == 1 && idImageSelected == 1) {
                    // Shows only the part after the last slash, e.g. a path ending in
                    // /Pictures/IMG_42.jpg gives IMG_42.jpg, and setError(null) clears the hint
                    // that validateInputs may have left.
                    String filename = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
                    photoButton.setText(filename);
                    photoButton.setError(null);
                }
            } catch (Exception e) {
                // Failures are only printed, so no message reaches the user.
                e.printStackTrace();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_verification_parents, container,false);
        bindViews(view);
        return view;
    }
    /**
     * Shared by the photo and submit buttons; the keyboard is hidden and the TAC check starts only
     * when every field passes validateInputs.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id==R.id.btn_photo_parents){
                showImageSourceDialog();
            }
            if(id==R.id.btn_submit){
                if(validateInputs()){
                    ((BaseActivity)getActivity()).hideKeyboard();
                    checkTacEnabled();
                }
            }
        }
    };

    /**
     * Offers Take Photo or Cancel; Take Photo builds an image-capture intent that asks for the
     * back camera and starts it with request code 1.
     */
    public final void showImageSourceDialog() {
        final CharSequence[] items = {"Take Photo", "Cancel"};

        AlertDialog.Builder takePicAlert = new AlertDialog.Builder(getActivity());
        takePicAlert.setTitle(getString(R.string.title_select_id_image));
        takePicAlert.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                try {
                    if (items[item].equals("Take Photo")) {

                        enableStrictMode();

                        int currentapiVersion = Build.VERSION.SDK_INT;

                        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

                        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);

                        File photoFile = null;

                        try {
                            // If creating the file throws, photoFile stays null, and on API 21 to
                            // 28 no camera is then started.
                            photoFile = BitmapUtils.createImageFile();

                            Uri uri;


                            // A plain file URI is used when external storage is neither mounted
                            // nor mounted read-only; otherwise API 24+ gets a FileProvider content
                            // URI whose authority is the package name plus ".provider", which
                            // FileProvider only accepts if a provider with that authority is
                            // declared.
                            if (!("mounted".equals(storageState) || "mounted_ro".equals(storageState))) {

                                uri = Uri.fromFile(photoFile);
                            } else {

                                if (Build.VERSION.SDK_INT >= 24) {
                                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                                } else {
                                    uri = Uri.fromFile(photoFile);
                                }
                            }

                            // Falls back to a file URI if no content URI was produced.
                            if (uri == null) {
                                uri = Uri.fromFile(photoFile);
                            }

                            photoUri = uri;

                        } catch (IOException e) {

                            Log.d("unable to make file", "take photo");
                            e.printStackTrace();
                        }
                        // On API 21 to 28 the camera writes to the file behind photoUri; on any
                        // other level it writes to a new gallery entry from saveToGallery, which
                        // onActivityResult reads on API 29 and up.
                        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP && currentapiVersion <= Build.VERSION_CODES.P) {
                            if (photoFile != null) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                startActivityForResult(intent, 1);
                            }

                        } else {
                            cameraUri = BitmapUtils.saveToGallery(getActivity(),null);
                            Log.i("URI path2", cameraUri.getPath());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); // set the image file name
                            startActivityForResult(intent, 1);
                        }
                    } else if (items[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        takePicAlert.show();
    }
    /**
     * Finds the form views in the inflated layout, fills the ID number from SessionStore and makes
     * that field read-only by clearing its input type and disabling it; it has to run before the
     * listeners or validation touch any field.
     */
    public final void bindViews(View view) {
        idNumberField = view.findViewById(R.id.edt_parent_ic);
        parentNameField = view.findViewById(R.id.edt_parents_info_name);
        parentMobileField = view.findViewById(R.id.edt_parents_mobile_no);
        parentEmailField = view.findViewById(R.id.edt_parents_email);
        photoButton = view.findViewById(R.id.btn_photo_parents);
        submitButton = view.findViewById(R.id.btn_submit);

        //populating data
        idNumberField.setText(SessionStore.data.get("idno"));

        //disabling input
        idNumberField.setInputType(InputType.TYPE_NULL);
        idNumberField.setEnabled(false);

        //setting click listener to views
        photoButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Posts an empty parameter map and matches the reply by its "isTACEnabled" tag. A result of
     * "1" stores "from" and the guardian's mobile number in SessionStore and replaces this
     * fragment with RegisterTacFragment, keeping this one as its target; any other result goes
     * straight to uploadIdImage. onStatusUpdate is empty, so a failed request leaves the form as
     * it is with no message.
     */
    public final void checkTacEnabled() {
        HashMap<String, String> postParam = new HashMap<>();
        StatusCallback statusListener = new StatusCallback() {
            @Override
            public void onStatusUpdate(String result, int responseCode, String requestCode) {
            }
            @Override
            public void onMessage(String result, String requestCode) {
                try {
                    if (requestCode.equalsIgnoreCase("isTACEnabled")) {
                        if(result.equalsIgnoreCase("1")){
                            SessionStore.data.put("from", "Account_Parent_Verification");
                            SessionStore.data.put("parentMobileNo", parentMobileField.getText().toString().trim());
                            RegisterTacFragment tacFragment = new RegisterTacFragment();
                            tacFragment.setTargetFragment(ParentVerificationFragment.this, 0);
                            replaceFragment(tacFragment,true);
                        }else{
                            uploadIdImage();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ApiRequests requests = new ApiRequests(statusListener, postParam, getResources().getString(R.string.api_isTAC_enabled), "isTACEnabled", Request.Priority.IMMEDIATE);
    }

    public final void uploadIdImage() {
        // popAndResetStack here is paired with popIfNeeded at the start of both callbacks below.
        popAndResetStack();
        Date currentLocalTime = Calendar.getInstance().getTime();
        // The name becomes p_id_, the ID number, an underscore and a 17-digit local timestamp down
        // to milliseconds, e.g. ID 900101015555 gives p_id_900101015555_ followed by 17 digits.
        String filenameToken = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(currentLocalTime);
        idImageName = "p_id_"+SessionStore.data.get("idno")+"_"+filenameToken;

        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("idImgString", idImageBase64);
        postParam.put("idImageName", idImageName);
        postParam.put("userName", Prefs.get(getActivity(),"username"));
        postParam.put("parentName", parentNameField.getText().toString().trim());
        postParam.put("parentIdNo", idNumberField.getText().toString().trim());
        postParam.put("parentMobileNo", parentMobileField.getText().toString().trim());
        postParam.put("parentEmail", parentEmailField.getText().toString().trim());
        // These three keys are always sent as empty strings.
        postParam.put("parentInfoId", "");
        postParam.put("tableName", "");
        postParam.put("replaceFlag", "");

        StatusCallback statusListener = new StatusCallback() {
            @Override
            public void onStatusUpdate(String result, int responseCode, String requestCode) {
                popIfNeeded();
                Log.i("responseCode", ""+responseCode);
                // A 401 reports Unauthorized; every other failure code gets the generic upload
                // message.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(getActivity(), "Failed to upload id image.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String result, String requestCode) {
                popIfNeeded();
                try {
                    if (requestCode.equalsIgnoreCase("uploadParentsDoc")) {
                        // Only this exact reply, ignoring case and surrounding spaces, counts as
                        // success: it clears the task and opens HomeActivity, and any other text
                        // shows nothing.
                        if (result.trim().equalsIgnoreCase("File uploaded Successfully.")) {
                            Toast.makeText(getActivity(), "ID Image Uploaded Successfully", Toast.LENGTH_LONG).show();
                            ((BaseActivity)getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class),true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        ApiRequests requests = new ApiRequests(statusListener, postParam, getResources().getString(R.string.api_upload_parent_doc), "uploadParentsDoc", Request.Priority.HIGH);
    }

    /**
     * Runs every check without stopping early, so all bad fields show their errors together, and
     * returns true only when none failed.
     */
    public final boolean validateInputs() {
        boolean hasError = false;
        if (idImageSelected == 0) {
            photoButton.setError("Please Select Your ID Image");
            hasError = true;
        }

        if (parentNameField.getText().toString().trim().isEmpty()) {
            parentNameField.setError("Please Enter Your Guardian's Name");
            hasError = true;
        }

        if (!parentNameField.getText().toString().trim().isEmpty()) {
            // Words of letters separated by single spaces: "Ann Lee" passes, while "Ann  Lee" with
            // two spaces or "O'Neil" fails.
            if (!matchesPattern(parentNameField, "^([A-Za-z]+ )+[A-Za-z]+$|^[A-Za-z]+$")) {
                parentNameField.setError("Invalid Name");
                hasError = true;
            } else {
                // An old error is cleared only when the value is valid; the empty-field errors set
                // above are never cleared in this method.
                parentNameField.setError(null);
            }
        }

        if (parentMobileField.getText().toString().trim().isEmpty()) {
            parentMobileField.setError("Please Enter Your Guardian's Mobile Number");
            hasError = true;
        }

        if (!parentMobileField.getText().toString().trim().isEmpty()) {
            // Digits only, different from the user's own number under "mobileno" or "mobile_no",
            // not starting with 0 and at least 10 digits: 60123456789 passes, 0123456789 asks for
            // a country code, and 601234567 is too short.
            if (matchesPattern(parentMobileField, "^[0-9]+$")) {
                if (parentMobileField.getText().toString().trim().equalsIgnoreCase(SessionStore.data.get("mobileno")) ||
                        parentMobileField.getText().toString().trim().equalsIgnoreCase(SessionStore.data.get("mobile_no"))) {
                    parentMobileField.setError("Please Enter Your Parents Mobile Number.");
                    hasError = true;
                } else {
                    if (parentMobileField.getText().toString().trim().startsWith("0")) {
                        parentMobileField.setError("Please Enter Country Code for Mobile Number.");
                        hasError = true;
                    } else {
                        if (parentMobileField.getText().toString().trim().length() < 10) {
                            parentMobileField.setError("Invalid Mobile Number");
                            hasError = true;
                        } else {
                            parentMobileField.setError(null);
                        }
                    }
                }
            } else {
                parentMobileField.setError("Invalid Mobile Number");
                hasError = true;
            }
        }

        if (parentEmailField.getText().toString().trim().isEmpty()) {
            parentEmailField.setError("Please Enter Your Guardian's Email");
            hasError = true;
        }

        if (!parentEmailField.getText().toString().trim().isEmpty()) {
            if (!matchesPattern(parentEmailField, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                parentEmailField.setError("Invalid Email Address");
                hasError = true;
            } else {
                if (parentEmailField.getText().toString().trim().equalsIgnoreCase(SessionStore.data.get("email")) ||
                        parentEmailField.getText().toString().trim().equalsIgnoreCase(Prefs.get(getActivity(),"username"))) {
                    parentEmailField.setError("Please Enter Your Parents E-mail Address.");
                    hasError = true;
                } else {
                    parentEmailField.setError(null);
                }
            }
        }

        return !hasError;
    }
}
