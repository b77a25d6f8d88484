/*
 * Captures a selfie and sends it, together with the ID image kept in SessionStore, to an e-KYC
 * endpoint. The upload button checks two permissions through BaseActivity and opens the camera;
 * onActivityResult decodes the photo, stores it and swaps the guide for a preview, turning the
 * second button into Next. Next validates and posts the selfie, counting attempts in SessionStore
 * under KYC_counter_error so the count outlasts this fragment; once three attempts are counted it
 * moves on to UtilityVerificationFragment without uploading. Server status 00 saves OCR data and
 * moves on too, while any other status shows the server's message and goes back.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import app.api.ApiRequests;
import app.accountselection.BaseFragment;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;

import com.android.volley.Request;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONObject;

public class SelfieVerificationFragment extends BaseFragment {
    /**
     * Base64 of the last decoded selfie; validateSelfie rejects it while empty.
     */
    public String selfieBase64 = "";
    /**
     * Set to 1 once a request-code-1 photo is decoded.
     */
    public int selfieCaptured = 0;
    public ConstraintLayout guideLayout, selfieLayout;
    public ImageView selfiePreview;
    public Button uploadButton;
    public Button cancelButton;
    /**
     * Camera output on API 21 to 28, read back below API 29.
     */
    public Uri captureUri;
    /**
     * Gallery URI from saveToGallery, used as camera output on other API levels and read back on
     * API 29 and up.
     */
    public Uri fallbackUri;
    /**
     * Read once when the fragment object is created.
     */
    public final String storageState = Environment.getExternalStorageState();
    /**
     * Upload attempts counted so far, restored from SessionStore in bindViews.
     */
    public int kycErrorCount = 0;
    /**
     * Set only after a selfie has been decoded, and until then the second button does nothing.
     */
    public boolean selfieTaken = false;

    public View.OnClickListener clickListener = view->onViewClicked(view);

    private void onViewClicked(View view){
        int id = view.getId();
        if(id==R.id.btn_upload_photo){
            // The camera opens only when ensurePermission(3) and then ensurePermission(2) both
            // return true, and the second is not checked if the first fails.
            if(((BaseActivity) getActivity()).ensurePermission(3)&&((BaseActivity) getActivity()).ensurePermission(2)){
                openCamera();
            }
        }
        if(id==R.id.btn_cancel){
             // With no selfie taken, validateSelfie is not called, so no dialog shows. Counts 0, 1
             // and 2 each allow an upload and raise the stored count to 1, 2 and 3; at 3 the next
             // press clears the counter and skips to UtilityVerificationFragment. The count rises
             // before the request, whatever its outcome.
             if(selfieTaken&&validateSelfie()) {
                 if (kycErrorCount <= 2) {
                     selfieTaken = true;
                     kycErrorCount++;
                     SessionStore.data.put("KYC_counter_error", Integer.toString(kycErrorCount));
                     uploadSelfie();
                 } else {
                     selfieTaken = false;
                     SessionStore.data.remove("KYC_counter_error");
                     replaceFragment(new UtilityVerificationFragment(),true);
                 }
             }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {
                String filePath = "";
                Bitmap photoBitmap = null;
                // The URI read here must be the one openCamera gave the camera for this API level.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    filePath = FilePathResolver.getPath(getActivity(),fallbackUri);
                    photoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), fallbackUri);
                } else {
                    filePath = FilePathResolver.getPath(getActivity(), captureUri);
                    photoBitmap = BitmapUtils.loadScaledBitmap(getActivity(),filePath);
                }
                if (requestCode == 1) {
                    // The encoded image and the thumbnail are both made from the file path in
                    // either branch, loaded and scaled by BitmapUtils, and not from photoBitmap.
                    Bitmap  bitmap = BitmapUtils.loadScaledBitmap(getActivity(),filePath);
                    selfieBase64 = BitmapUtils.encodeBase64(bitmap);
                    Bitmap  scaledBitmap = BitmapUtils.scaleThumbnail(bitmap);
                    selfieCaptured = 1;

                    // Name and image data also go into SessionStore, so they outlast this
                    // fragment.
                    SessionStore.data.put("selfieImageName", buildFileName(SessionStore.data.get("IDno"), false, false, true, false));
                    SessionStore.data.put("selfieImgString", selfieBase64);
                    selfiePreview.setImageBitmap(scaledBitmap);
                    guideLayout.setVisibility(View.INVISIBLE);
                    selfieLayout.setVisibility(View.VISIBLE);
                    selfieTaken = true;
                    // From here on the second button acts as Next; a successful upload sets its
                    // text back to Cancel.
                    cancelButton.setText("Next");
                }

                if (requestCode == 1 && selfieCaptured == 1) {
                    String filename = filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());

                }
            } catch (Exception e) {
                // Any load or decode failure asks the user to take the selfie again, and state set
                // before the failure stays as it was.
                e.printStackTrace();
                showInfoDialog("Error", "Unable to load your selfie. Please take it again.");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_verification_selfie, container,false);
        bindViews(view);
        return view;
    }

    /**
     * Asks for the front camera only when the device reports one. The output URI follows the same
     * rules as the ID capture: a file URI when storage is unmounted, a FileProvider URI on API
     * 24+, and a saveToGallery URI outside API 21 to 28. If the image file cannot be created on
     * API 21 to 28, no camera starts.
     */
    public final void openCamera(){
        enableStrictMode();
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (getActivity().getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        File photoFile = null;
        try {
            photoFile = BitmapUtils.createImageFile();
            Uri uri;
            if (!("mounted".equals(storageState) || "mounted_ro".equals(storageState))) {
                uri = Uri.fromFile(photoFile);
            } else {
                if (Build.VERSION.SDK_INT >= 24) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", photoFile);
                } else {
                    uri = Uri.fromFile(photoFile);
                }
            }
            if (uri == null) {
                uri = Uri.fromFile(photoFile);
            }

            captureUri = uri;
        } catch (IOException e) {
            Log.d("unable to make file", "take photo");
            e.printStackTrace();
        }
        int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.LOLLIPOP && apiLevel <= Build.VERSION_CODES.P) {
            if (photoFile != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
                startActivityForResult(intent, 1);
            }

        } else {
            fallbackUri = BitmapUtils.saveToGallery(getActivity(),null);
            Log.i("URI path2", fallbackUri.getPath());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fallbackUri);
            startActivityForResult(intent, 1);
        }
    }

    public final void bindViews(View view){
        guideLayout = view.findViewById(R.id.cl_guide_image);
        selfiePreview = view.findViewById(R.id.img_selfie);
        selfieLayout = view.findViewById(R.id.cl_selfie_image);
        uploadButton = view.findViewById(R.id.btn_upload_photo);
        uploadButton.setOnClickListener(clickListener);
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(clickListener);

        // A missing key means 0; any other stored value must be numeric text for parseInt to
        // succeed.
        kycErrorCount = (SessionStore.data.get("KYC_counter_error") != null ? Integer.parseInt(SessionStore.data.get("KYC_counter_error")) : 0 );
    }

    /**
     * Posts the ID image from SessionStore key idImgString, the selfie and the ID type from
     * idType_id, and matches the reply by its "E_KYC" tag.
     */
    public final void uploadSelfie(){
        popAndResetStack();
        HashMap<String, String> postParam = new HashMap<>();
        postParam.put("idImgString", SessionStore.data.get("idImgString"));
        postParam.put("selfieImgString", selfieBase64);
        postParam.put("idType", SessionStore.data.get("idType_id"));

        StatusCallback statusListener = new StatusCallback() {
            @Override
            public void onStatusUpdate(String result, int responseCode, String requestCode) {
                popIfNeeded();
                Log.i("responseCode", ""+responseCode);
                // Both branches show the same text, a 401 as a toast and any other code as a
                // dialog.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Failed to upload id image.", Toast.LENGTH_LONG).show();
                } else
                    showInfoDialog("","Failed to upload id image.");
            }

            @Override
            public void onMessage(String result, String requestCode) {
                popIfNeeded();
                try {
                    if (requestCode.equalsIgnoreCase("E_KYC")) {
                        if (result != null) {
                            JSONObject response = new JSONObject(result);
                            // The EKYC_id is saved whatever the status turns out to be.
                            SessionStore.data.put("ekyc_id", response.optString("EKYC_id"));
                            String status = response.optString("status");
                            // Status 00 is success: OCR address and nationality are saved when
                            // OCR_data is present, the attempt counter is cleared and the flow
                            // moves to UtilityVerificationFragment.
                            if (status.equalsIgnoreCase("00")) {
                                if (response.optJSONObject("OCR_data") != null) {
                                    SessionStore.data.put("ocr_data_address", response.optJSONObject("OCR_data").optString("address"));
                                    SessionStore.data.put("ocr_data_nationaility", response.optJSONObject("OCR_data").optString("nationality"));
                                }
                                SessionStore.data.remove("KYC_counter_error");
                                replaceFragment(new UtilityVerificationFragment(),true);
                                cancelButton.setText("Cancel");
                            } else if (status.equalsIgnoreCase("03")) {
                                showConfirmDialog("", response.optString("message"), true,
                                        getResources().getString(R.string.defaultDialogButton_OK), false,
                                        "", false, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int position) {
                                                if (position == DialogInterface.BUTTON_POSITIVE) {
                                                    getActivity().onBackPressed();
                                                }
                                            }
                                        });
                            } else {
                                showConfirmDialog("", response.optString("message"), true,
                                        getResources().getString(R.string.defaultDialogButton_OK), false,
                                        "", false, false, "", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int position) {
                                                if (position == DialogInterface.BUTTON_POSITIVE) {
                                                    getActivity().onBackPressed();
                                                }
                                            }
                                        });
                            }
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON ends up here and shows the upload failure
                    // dialog.
                    popIfNeeded();
                    e.printStackTrace();
                    showInfoDialog("","Failed to upload id image.");
                }
            }
        };
        ApiRequests requests = new ApiRequests(statusListener, postParam, getResources().getString(R.string.api_ekyc), "E_KYC", Request.Priority.HIGH);
    }

    /**
     * Marks the upload button and shows a dialog when no selfie has been encoded, and otherwise
     * returns true.
     */
    public final boolean validateSelfie(){
        boolean hasError = false;

        if(selfieBase64.isEmpty()){
            uploadButton.setError("error");
            hasError = true;
            showInfoDialog("Error", "Please Select Your Selfie Image");
        }
        return !hasError;
    }
}
