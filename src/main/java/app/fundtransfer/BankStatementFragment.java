/*
 * Lets the user photograph a bank statement with the camera, keeps the image as a Base64 string,
 * and on submit either stores it in the shared SessionStore map before opening the PIN screen or
 * posts it to the resubmission API. bindViews routes both buttons to clickListener. The upload
 * button opens a dialog that prepares an output URI and starts the camera with request code 1.
 * onActivityResult reads the image back from pickedUri, encodes it and sets imageSelected, which
 * validateBankImage checks before either submit path runs.
 */
package app.fundtransfer;

import static android.app.Activity.RESULT_OK;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.session.SessionStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.SecurityPinActivity;

import org.json.JSONObject;

public class BankStatementFragment extends app.accountselection.AppFragment {
    /**
     * cameraUri holds the URI built for the temporary image file; pickedUri is the one actually
     * handed to the camera and later read back in onActivityResult.
     */
    public Uri cameraUri,pickedUri;
    public Button uploadButton,submitButton;
    /**
     * Base64 form of the last image read successfully; emptied again whenever reading a capture
     * fails.
     */
    public String bankImgString = "";
    /**
     * 1 after an image was read and encoded, 0 otherwise; this flag is the only thing
     * validateBankImage checks.
     */
    public int imageSelected = 0;
    /**
     * Read once when the fragment is constructed, so later captures reuse this state rather than
     * rechecking storage.
     */
    public final String storageState = Environment.getExternalStorageState();


    public View.OnClickListener clickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final int buttonId = v.getId();
            switch (buttonId) {
                case R.id.btn_bank_account_statement:
                    showPhotoOptionsDialog();
                    break;

                case R.id.btn_submit:
                    // The "from" entry must be set before submit; any value other than the two
                    // cases leaves the submit button without effect.
                    switch(SessionStore.data.get("from")){
                        case "EnrolBankAcc":
                            if(validateBankImage()){

                                // data is the shared SessionStore map itself, not a copy, so the
                                // image name and Base64 string stay in it after this screen is
                                // replaced.
                                final HashMap<String, String> data = SessionStore.data;
                                data.put("bankImgName", buildFileName(data.get("id_no"), false, false, false, true));
                                data.put("bankImgString", bankImgString);

                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), SecurityPinActivity.class), false);
                            }
                            break;
                        case "resubmitbankdocument":
                            if(validateBankImage())
                                resubmitDocument();
                            break;
                    }
                    break;

            }

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled capture leaves every field as it was, so an earlier valid image is kept.
            if (resultCode == RESULT_OK) {
                Bitmap thumbnail;

                // If no capture file was ever created, cameraUri is null and this call throws,
                // sending control to the catch block that clears the selection.
                cameraUri.getPath();
                String picturePath = FilePathResolver.getPath(getActivity(), pickedUri);
                // The image is read from pickedUri because it was passed as EXTRA_OUTPUT, so the
                // camera writes the full picture there instead of returning it in the Intent.
                thumbnail = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), pickedUri);

                if (requestCode == 1) {

                    bankImgString= BitmapUtils.encodeBase64(thumbnail);
                    BitmapUtils.scaleThumbnail(thumbnail);
                    imageSelected=1;

                }

                // imageSelected is reset to 0 only when a capture cannot be read, so after one
                // successful capture a later capture only refreshes the label.
                if (requestCode == 1 && imageSelected==1) {

                    // The button label is the last path segment, e.g.
                    // "/storage/emulated/0/Pictures/IMG_1.jpg" gives "IMG_1.jpg"; a null path
                    // throws and lands in the catch block.
                    String imgUrl=picturePath.substring(picturePath.lastIndexOf("/") + 1, picturePath.length());
                    uploadButton.setText(imgUrl);
                    uploadButton.setError(null);
                }


            }
        } catch (Exception e) {
            // Any failure while resolving, reading or encoding the image clears both the flag and
            // the Base64 string, so a later submit is rejected by validateBankImage.
            e.printStackTrace();
            imageSelected = 0;
            bankImgString = "";
            uploadButton.setError("Please Upload Bank Statement Image");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_bank_account_verification, container, false);
        bindViews(view);

        return view;
    }

    public final void showPhotoOptionsDialog() {

        // Only "Take Photo" starts a capture; "Cancel" just dismisses the dialog.
        final CharSequence options [] = new CharSequence[] {"Take Photo", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_select_bank_statement_image));
        builder.setItems(options, (dialog, which) -> {
            try{
                if (options[which].equals("Take Photo")) {
                    prepareImageCapture();
                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    try {
                        File imageFile = BitmapUtils.createImageFile();
                        Uri uri;
                        // A content URI is only used when external storage is available
                        if (Environment.MEDIA_MOUNTED.equals(storageState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(
                                        getActivity(),
                                        getActivity().getPackageName() + ".provider",
                                        imageFile);
                            } else {
                                uri = Uri.fromFile(imageFile);
                            }

                            if (uri == null) {
                                uri = Uri.fromFile(imageFile);
                            }
                        } else {
                            uri = Uri.fromFile(imageFile);
                        }

                        cameraUri=uri;

                    } catch (IOException ex) {
                        // When the file cannot be created, cameraUri keeps its previous value
                        // (null on first use), and below Android Q that value is what the camera
                        // receives.
                        Log.d("unable to make file", "take photo");
                        ex.printStackTrace();
                    }

                    // On Android Q and later the camera writes to a URI from
                    // BitmapUtils.saveToGallery rather than to the created file; onActivityResult
                    // reads whichever URI ends up in pickedUri.
                    Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? BitmapUtils.saveToGallery(getActivity(), null) : cameraUri;
                    pickedUri=uri;

                    takePicture.putExtra(MediaStore.EXTRA_OUTPUT, pickedUri);
                    // Request code 1 matches the only code onActivityResult handles.
                    startActivityForResult(takePicture, 1);

                }
                else if (options[which].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
            catch (Exception e)
            {
                // Any failure here is swallowed and no camera activity is started.
                e.printStackTrace();
            }
        });
        builder.show();
    }

    /**
     * Must run from onCreateView before any click, since clickListener and onActivityResult use
     * uploadButton directly.
     */
    public final void bindViews(final View view) {

        ((mpay.apps.mpaywallet.activities.BaseActivity) getActivity()).setToolbarTitle (getString(R.string.title_upload_bank_statement));

        uploadButton = view.findViewById(R.id.btn_bank_account_statement);
        submitButton = view.findViewById(R.id.btn_submit);

        uploadButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }


    public final void resubmitDocument()
    {

        // Request body: the account number from SessionStore, the image file name built as in the
        // enrolment path, and the Base64 image.
        final HashMap<String, String> params = new HashMap<>();

        params.put("acc_no", SessionStore.data.get("acc_no"));
        params.put("bankImgName", buildFileName(SessionStore.data.get("id_no"), false, false, false, true));
        params.put("bankImgString", bankImgString);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String requestTag, int status, String message) {
                Log.i("responseCode", status + "");
                Toast toast = null;

                // Only 400, 401 and 404 raise a toast here; other statuses are silent in this
                // callback, and the outcome dialog comes from onMessage.
                switch (status) {
                    case 401:
                        toast = Toast.makeText(getActivity(), "Unauthorize.", Toast.LENGTH_LONG);
                        break;
                    case 400:
                    case 404:
                        toast = Toast.makeText(getActivity(), "Resubmit Failed.", Toast.LENGTH_LONG);
                        break;
                    default:
                        break;
                }

                if (toast != null) {
                    toast.show();
                }
            }

            @Override
            public void onMessage(String message, String requestTag) {

                try {
                    final JSONObject jsonObject;
                    if (requestTag.equalsIgnoreCase("ResubmitBankDoc") && message != null) {
                        jsonObject = new JSONObject(message);
                        final String title;
                        final String content;
                        final String okData;
                        final DialogInterface.OnClickListener listener;
                        // A "01" msg shows the server's responseMessage as a failure, "00" shows a
                        // success message, and any other value returns without a dialog.
                        if (jsonObject.optString("msg").equals("01")) {
                            title = "Bank Document Resubmission Unsuccessful";
                            content = jsonObject.optString("responseMessage");
                            okData = getResources().getString(R.string.defaultDialogButton_OK);
                            listener = (dialog, which) -> {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(
                                            getActivity(), HomeActivity.class), true);
                            };
                        } else if (jsonObject.optString("msg").equals("00")) {
                            title = "";
                            // Takes the last four characters of acc_no, e.g. "1234567890" gives
                            // "7890", and formats them with the "####" mask; an acc_no shorter
                            // than four characters throws and is caught below, so no dialog
                            // appears.
                            content = "Document Resubmission for Your Bank Account (ending with " + formatMask(SessionStore.data.get("acc_no").substring(SessionStore.data.get("acc_no").length() - 4), "####") + ") has been successful.";
                            okData = getResources().getString(R.string.defaultDialogButton_OK);
                            listener = (dialog, which) -> {
                                if(which == DialogInterface.BUTTON_POSITIVE)
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(
                                            getActivity(), HomeActivity.class), true);
                            };
                        } else {
                            return;
                        }
                        // Both outcomes send the user to HomeActivity when the positive button is
                        // pressed.
                        showConfirmDialog(title, content, true, okData, false, "", false, false, "", listener);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_resubmit_bankacc), "ResubmitBankDoc", com.android.volley.Request.Priority.HIGH);

    }

    /**
     * Only the imageSelected flag is checked, not the content of bankImgString; on failure the
     * error is shown on the upload button.
     */
    public final boolean validateBankImage() {
        boolean isInvalid = false;

        if (imageSelected==0) {

            uploadButton.setError("Please Upload Bank Statement Image");
            isInvalid = true;

        }
        return !isInvalid;
    }

}
