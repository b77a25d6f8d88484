/*
 * Collects the ID document for account verification. The user picks an ID type from a selection
 * dialog, supplies an ID image, and can photograph a utility bill, then moves on to selfie
 * verification. Every step reads from and writes to the shared SessionStore values map. That map
 * carries the identity fields, the chosen type code and the base64 ID image between this screen,
 * the camera screen and the selfie screen. bindViews restores the image and the type from that map
 * whenever the view is built, and onActivityResult updates the buttons after a camera result.
 * idImageState records whether an ID image is present and gates submission.
 */
package account.verification;

import static app.session.SessionStore.values;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import app.accountselection.BaseFragment;
import app.accountselection.Camera2Fragment;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.util.Prefs;
import app.ui.SelectionDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class IdVerificationFragment extends BaseFragment {

    public Button bankStatementButton;
    public Button utilityBillButton;
    public String dateOfBirth;

    public Dialog idTypeDialog;
    /**
     * 0 until an ID image is shown, then 1; validateInputs refuses submission while it is 0.
     */
    public int idImageState = 0;
    /**
     * Keeps idImageState across a pause, because onPause zeroes the live field and onResume
     * restores it from here.
     */
    private int pausedIdImageState = 0;
    public EditText idTypeInput;
    /**
     * Server code of the chosen ID type ("1", "3", "6", "7" or "8"); it stays empty until a type
     * is chosen in the dialog or restored from the store.
     */
    public String idTypeCode = "";
    public String[] idTypeNames = {};
    public Button submitButton;
    public Button cancelButton;

    /**
     * Read once when the fragment is constructed, so the camera URI choice uses the storage state
     * of that moment, not the state at capture time.
     */
    public final String storageState = Environment.getExternalStorageState();

    public RelativeLayout guideLayout;
    /**
     * Output location handed to the camera; onActivityResult resolves it back to a file path, so
     * it must still hold the same URI when the result returns.
     */
    public Uri photoUri;
    public Button uploadPhotoButton;

    public ImageView idImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_info_verification, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        guideLayout = view.findViewById(R.id.rl_account_verification_guide);
        bankStatementButton = view.findViewById(R.id.btn_bank_account_statement);
        utilityBillButton = view.findViewById(R.id.btn_acc_info_verify_utility_bil);
        submitButton = view.findViewById(R.id.btn_acc_info_verify_submit);
        uploadPhotoButton = view.findViewById(R.id.btn_upload_photo);
        cancelButton = view.findViewById(R.id.btn_cancel);
        EditText motherMaidenNameInput = view.findViewById(R.id.edt_mother_maiden);
        idImageView = view.findViewById(R.id.iv_id_passport);
        idTypeInput = view.findViewById(R.id.edt_id_type);
        idTypeInput.setOnClickListener(clickListener);
        // Both focus and click open the dialog, so either the first touch that focuses the field
        // or a later tap shows the list.
        idTypeInput.setOnFocusChangeListener(focusListener);
        // TYPE_NULL stops the soft keyboard from editing the field, so the type can only be set
        // through the selection dialog.
        idTypeInput.setInputType(InputType.TYPE_NULL);
        submitButton.setOnClickListener(clickListener);
        bankStatementButton.setOnClickListener(clickListener);
        utilityBillButton.setOnClickListener(clickListener);
        uploadPhotoButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);

        Log.i("tag", "" + values.keySet().toString());

        idTypeDialog = new SelectionDialog(getActivity());
        // Any dismissal of the dialog, with or without a selection, runs applySelectedIdType.
        idTypeDialog.setOnDismissListener(this::applySelectedIdType);

        // Switching on a null String throws NullPointerException, so "from" must be in the store
        // before this view is bound. Both branches copy the ID and mobile number into the IDno and
        // mobileNo keys that the submit step reads; they differ only in which source keys hold
        // those values.
        switch (values.get("from")) {
            default: // the account tab's entry (checkKycStatus) keeps "from" of the login
            case "ResubmitDoc":
                values.put("IDno", values.get("id_no"));
                values.put("mobileNo", values.get("mobile_no"));
                values.put("userName", Prefs.get(getActivity(), "username"));
                break;
            case "register_completed":
                values.put("IDno", values.get("idno"));
                values.put("mobileNo", values.get("mobileno"));
                values.put("userName", Prefs.get(getActivity(), "username"));
                break;
        }

        // dateOfBirth is only assigned when the store holds a dob; otherwise it stays null.
        if (values.get("dob") != null || values.get("dob") != null) {
            dateOfBirth = values.get("dob");
        }

        Log.i("dob", "" + dateOfBirth);

        // Restores an ID image that is already in the store, but only when both the base64 image
        // and its path are present.
        if (values.get("id_image_camera") != null && values.get("photopath_uri") != null) {

            Bitmap getBitmapFromCamera = BitmapUtils.decodeBase64(values.get("id_image_camera"));
            idImageView.setImageBitmap(getBitmapFromCamera);

            String selectedImagePath = values.get("photopath_uri");
            Log.i("selectedImagePath", "" + selectedImagePath);
            // Keeps the text after the last slash, so "/storage/emulated/0/DCIM/id.jpg" gives
            // "id.jpg"; with no slash, lastIndexOf returns -1 and the whole path is kept.
            String imageFileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());
            bankStatementButton.setText(imageFileName);

            // Marks the image present so validateInputs passes its image check.
            idImageState = 1;
            hideGuide();
        }
        ((SelectionDialog) idTypeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.id_type_name)));
        idTypeNames = getResources().getStringArray(R.array.id_type_name);
        // Must run after idTypeNames is loaded, because it indexes that array.
        restoreIdTypeSelection();
    }

    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            switch (view.getId()) {
                case R.id.edt_id_type:
                    // Only gaining focus opens the dialog; losing focus does nothing.
                    if (hasFocus) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        (((SelectionDialog) idTypeDialog)).setReasons(Arrays.asList(getResources().getStringArray(R.array.id_type_name)));
                        idTypeDialog.show();
                    }
                    break;
            }

        }
    };

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.edt_id_type:
                    ((BaseActivity) getActivity()).hideKeyboard();
                    (((SelectionDialog) idTypeDialog)).setReasons(Arrays.asList(getResources().getStringArray(R.array.id_type_name)));
                    idTypeDialog.show();
                    break;
                case R.id.btn_bank_account_statement:
                    // Stores the current type code so restoreIdTypeSelection can bring it back
                    // when this view is rebuilt.
                    values.put("id_type_chosen", idTypeCode);
                    showGuide();
                    break;
                case R.id.btn_acc_info_verify_utility_bil:

                    // The image source dialog opens only when both permission checks pass; a false
                    // from the first check skips the second.
                    if (((BaseActivity) getActivity()).ensurePermission(3)) {
                        if (((BaseActivity) getActivity()).ensurePermission(2)) {
                            showImageSourceDialog();
                        }
                    }
                    break;
                case R.id.btn_upload_photo:
                    if (((BaseActivity) getActivity()).ensurePermission(3)) {
                        if (((BaseActivity) getActivity()).ensurePermission(2)) {
                            navigateToUploadIdImage();
                        }
                    }
                    break;
                case R.id.btn_acc_info_verify_submit:
                    // Nothing is written to the store unless both an ID image and an ID type are
                    // present.
                    if (validateInputs()) {
                        values.put("idImageName", buildFileName(values.get("IDno"), true, false, false, false));
                        // The ID image passed onward is the base64 string stored under
                        // id_image_camera, not the bitmap shown in idImageView.
                        values.put("idImgString", values.get("id_image_camera"));
                        values.put("idType_id", idTypeCode);

                        SelfieVerificationFragment selfieVerificationFragment = new SelfieVerificationFragment();
                        replaceFragment(selfieVerificationFragment, true);
                    }
                    break;
                case R.id.btn_cancel:
                    // Cancel only hides the guide overlay; it clears neither the image nor the
                    // type.
                    hideGuide();
                    break;
            }
        }
    };

    public final void navigateToUploadIdImage() {
        // Saves the chosen type before leaving, so it is restored when this fragment's view is
        // bound again.
        values.put("id_type_chosen", idTypeCode);
        Camera2Fragment camera2Fragment = new Camera2Fragment();
        replaceFragment(camera2Fragment,false);
    }

    public final void showImageSourceDialog() {

        // There is a single capture option; choosing Cancel or dismissing the dialog starts
        // nothing.
        final CharSequence[] options = {"Take Photo", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_select_utility_bill_image));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Comparisons use the option text, so any change to the labels in options must
                    // be matched in these strings.
                    if (options[which].equals("Take Photo")) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra("android.intent.extras.CAMERA_FACING", 0);
                        File photoFile = null;
                        try {
                            photoFile = BitmapUtils.createImageFile();
                            Log.i("photoFile", "" + photoFile.toString());
                            Uri tmpPhotoUri;
                            // A file URI is used whenever storage is not mounted.
                            // FileProvider is used when storage is mounted, even read-only, on API 24+,
                            // with the authority package name plus ".provider".
                            if (!("mounted".equals(storageState) || "mounted_ro".equals(storageState)))
                                tmpPhotoUri = Uri.fromFile(photoFile);
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                tmpPhotoUri =
                                        FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                            } else tmpPhotoUri = Uri.fromFile(photoFile);
                            // Falls back to a file URI if the provider returned null.
                            if (tmpPhotoUri == null) tmpPhotoUri = Uri.fromFile(photoFile);
                            photoUri = tmpPhotoUri;
                        } catch (IOException ex) {
                            Log.d("unable to make file", "take photo");
                            ex.printStackTrace();
                        }
                        if (photoFile != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                            // Request code 2 tells onActivityResult to fill the utility bill
                            // button rather than the ID image.
                            startActivityForResult(intent, 2);
                        }
                    } else if (options[which].equals("Cancel")) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfoDialog("Error", getString(R.string.msg_camera_unavailable));
                }


            }
        });
        builder.show();
    }

    /**
     * Both conditions are checked before returning, so each missing field shows its own error at
     * the same time.
     */
    public final boolean validateInputs() {
        boolean isError = false;
        if (idImageState == 0) {
            showInfoDialog("Error", "Please Select Your ID Image");
            bankStatementButton.setError("Please Select Your ID Image");
            isError = true;
        }

        if ((idTypeCode.isEmpty()) || (idTypeCode == null)) {
            idTypeInput.setError("Please Select Your ID Type");
            isError = true;
        }

        return !isError;
    }

    /**
     * Maps a stored code to a display name by its position in idTypeNames: "1" to index 0, "3" to
     * 1, "6" to 2, "7" to 3 and "8" to 4, so "6" shows idTypeNames[2]. The names must sit in the
     * order that applySelectedIdType maps back to codes. An unknown code leaves both the field and
     * idTypeCode unchanged.
     */
    public final void restoreIdTypeSelection() {
        if (values.get("id_type_chosen") != null) {
            if (values.get("id_type_chosen").equalsIgnoreCase("1")) {
                idTypeCode = "1";
                idTypeInput.setText(idTypeNames[0]);
            } else if (values.get("id_type_chosen").equalsIgnoreCase("3")) {
                idTypeCode = "3";
                idTypeInput.setText(idTypeNames[1]);
            } else if (values.get("id_type_chosen").equalsIgnoreCase("6")) {
                idTypeCode = "6";
                idTypeInput.setText(idTypeNames[2]);
            } else if (values.get("id_type_chosen").equalsIgnoreCase("7")) {
                idTypeCode = "7";
                idTypeInput.setText(idTypeNames[3]);
            } else if (values.get("id_type_chosen").equalsIgnoreCase("8")) {
                idTypeCode = "8";
                idTypeInput.setText(idTypeNames[4]);
            }
        }
    }

    public final void showGuide() {
        guideLayout.setVisibility(View.VISIBLE);
    }

    public final void hideGuide() {
        guideLayout.setVisibility(View.GONE);
    }

    // Shows the chosen ID type name and stores its server code.
    private void applySelectedIdType(final DialogInterface dialog) {
        // Applies only when a value was selected and the ID type field still has focus; dismissing
        // with nothing selected leaves the text and the code as they were.
        if (!(((SelectionDialog) idTypeDialog).getSelectedValue().isEmpty() || !idTypeInput.isFocused())) {

            idTypeInput.setText(((SelectionDialog) idTypeDialog).getSelectedValue());
            try {
                // A name outside these five leaves idTypeCode unchanged, while the field still
                // shows the new text.
                switch (idTypeInput.getText().toString().trim()) {
                    case "MyKad":
                        idTypeCode = "1";
                        break;
                    case "Passport":
                        idTypeCode = "3";
                        break;
                    case "MyKas":
                        idTypeCode = "6";
                        break;
                    case "MyPr":
                        idTypeCode = "7";
                        break;
                    case "MyTentera":
                        idTypeCode = "8";
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            // Both request codes read the image from photoUri, which must point at the file the
            // camera just wrote.
            String selectedImagePath = FilePathResolver.getPath(getActivity(), photoUri);
            Bitmap getBitmapFromCamera = BitmapUtils.loadScaledBitmap(getActivity(), selectedImagePath);

            // Request 1 updates the ID preview and marks the image present; request 2 leaves the
            // ID preview untouched.
            if (requestCode == 1) {
                BitmapUtils.encodeBase64(getBitmapFromCamera);

                Bitmap thumbnail = BitmapUtils.scaleThumbnail(getBitmapFromCamera);
                idImageView.setImageBitmap(thumbnail);

                idImageState = 1;
                hideGuide();
            } else if (requestCode == 2) {
                BitmapUtils.encodeBase64(getBitmapFromCamera);

                BitmapUtils.scaleThumbnail(getBitmapFromCamera);
            }

            // Shows the file name on the ID button and clears any error that validateInputs set
            // there.
            if (requestCode == 1 && idImageState == 1) {
                String imageFileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());
                bankStatementButton.setText(imageFileName);
                bankStatementButton.setError(null);
                hideGuide();
            }

            // The utility bill's file name goes on its own button, and any error on that button is
            // cleared.
            if (requestCode == 2) {

                String imageFileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1, selectedImagePath.length());
                utilityBillButton.setText(imageFileName);
                utilityBillButton.setError(null);
            }


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        idImageState = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is paused, idImageState reads 0 and its value is held in
        // pausedIdImageState.
        pausedIdImageState = idImageState;
        idImageState = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the larger value. A 1 set while paused, for example by onActivityResult arriving
        // before onResume, is kept, and a 1 saved at pause is restored.
        idImageState = Math.max(idImageState, pausedIdImageState);
    }

}
