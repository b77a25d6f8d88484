/*
 * Shows the signed-in user's profile details and lets the user replace the profile photo from the
 * camera or gallery and upload it. initViews fills the fields from SessionStore and Prefs, wires
 * one click listener for the avatar and two update controls, and loads the current avatar;
 * onResume then sets the address and occupation controls from session flags. A photo goes from
 * showPhotoPreview to showPhotoChoiceDialog, through the camera or gallery result in
 * onActivityResult, and back to the preview, whose save button calls uploadProfile. The fields
 * photoUri, pendingBitmap and imageBase64 carry the picked photo between these steps, so each must
 * be set before the next step reads it.
 */
package app.home;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.biometric.BitmapUtils;
import app.biometric.FilePathResolver;
import app.util.Prefs;
import app.session.SessionStore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.ui.CircularImageView;

public class ProfileFragment extends BaseFragment {

    public CircularImageView avatarView;
    public TextView nameView;
    public Button updateButton;
    public EditText emailEdit;
    public EditText icNoEdit;
    public EditText mobileEdit;
    public EditText occupationEdit;
    public TextInputLayout occupationLayout;
    /**
     * Set when the camera is launched and read in loadCameraPhoto, since the camera writes to this
     * location and its result intent is not used.
     */
    public Uri photoUri;
    /**
     * Photo waiting for upload; when non-null the preview shows it instead of the stored avatar.
     * Cleared on cancel and after each upload reply.
     */
    public Bitmap pendingBitmap = null;
    /**
     * Base64 text of the picked photo, sent as image_string by uploadProfile.
     */
    public String imageBase64 = "";


    public final void initViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.settings_manage_profile));

        avatarView = view.findViewById(R.id.img_profile);
        nameView = view.findViewById(R.id.txt_name);
        emailEdit = view.findViewById(R.id.edt_email);
        icNoEdit = view.findViewById(R.id.edt_ic_no);
        mobileEdit = view.findViewById(R.id.edt_mobile_no);
        occupationEdit = view.findViewById(R.id.edt_occupation);
        occupationLayout=view.findViewById(R.id.edt_occupation_layout);
        updateButton = view.findViewById(R.id.btn_occupation);

        // Name, ID number and mobile come from the session map, while the email field shows the
        // username stored in Prefs.
        nameView.setText(SessionStore.SessionData.get("name"));
        emailEdit.setText(Prefs.getString(getActivity(), "username"));
        icNoEdit.setText(SessionStore.SessionData.get("id_no"));
        mobileEdit.setText(SessionStore.SessionData.get("mobile_no"));

        // One listener serves all three controls by switching on the view id.
        avatarView.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);
        view.findViewById(R.id.imgbtn_save).setOnClickListener(clickListener);

        loadAvatar();
    }
    public View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.img_profile:
                // Opening from the avatar passes false, so the preview has no save button.
                showPhotoPreview(false);
                break;
            case R.id.btn_occupation:
                // The update button navigates only when either flag is "1"; both keys must hold
                // non-null values, or equals throws NullPointerException.
                if(SessionStore.SessionData.get("occupation_flag").equals("1") ||
                        SessionStore.SessionData.get("address_flag").equals("1")) {

                    ProfileUpdateFragment newFragment = new ProfileUpdateFragment();
                    replaceFragment(newFragment,true);
                }
                break;

            // The save icon opens the update screen without checking any flag.
            case R.id.imgbtn_save:
                ProfileUpdateFragment newFragment = new ProfileUpdateFragment();
                replaceFragment(newFragment,true);
                break;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the controls follow any change to the session flags made while
        // this fragment was in the background.
        updateAddressUi();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the camera capture from showPhotoChoiceDialog, and 3 is the gallery
        // chooser from openGallery. These must match the codes passed when launching. The preview
        // then opens, with a save button once a photo has loaded.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                loadCameraPhoto(data);
                showPhotoPreview(true);
            }
            if (requestCode == 3) {
                loadGalleryPhoto(data);
                // The save button appears only if a bitmap is pending after the gallery load.
                showPhotoPreview(pendingBitmap != null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        initViews(view);

        return view;
    }

    public final void loadAvatar() {

        // A missing avatar is replaced by an empty string; the error and fallback options show the
        // default account icon when loading yields nothing.
        String url = SessionStore.SessionData.get("avatar") != null ? SessionStore.SessionData.get("avatar") : "";
        // Both disk and memory caches are skipped, so each call fetches the avatar again; this
        // lets the call after a successful upload show the new photo.
        Glide.with(getActivity())
                .load(url)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.ic_account_circle_white_24dp)
                        .fallback(R.drawable.ic_account_circle_white_24dp))
                .into(avatarView);
    }

    /**
     * Picks one of three states from the session flags. Address 1 with occupation 0 shows "Update
     * Address" and the stored occupation. Both 1 shows "Update Address/Occupation" with the
     * occupation field emptied. Any other pair hides the button and shows the stored occupation.
     * The occupation field is visible in all three.
     */
    public final void updateAddressUi(){

        if(SessionStore.SessionData.get("address_flag").equals("1") && SessionStore.SessionData.get("occupation_flag").equals("0")){
            occupationLayout.setVisibility(View.VISIBLE);

            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText("Update Address");
            occupationEdit.setText(SessionStore.SessionData.get("occupation"));
        }else if (SessionStore.SessionData.get("address_flag").equals("1") && SessionStore.SessionData.get("occupation_flag").equals("1")){
            occupationLayout.setVisibility(View.VISIBLE);

            updateButton.setVisibility(View.VISIBLE);
            updateButton.setText("Update Address/Occupation");
            occupationEdit.setText("");
        } else {
            occupationLayout.setVisibility(View.VISIBLE);

            updateButton.setVisibility(View.GONE);
            updateButton.setText("");
            occupationEdit.setText(SessionStore.SessionData.get("occupation"));
        }

    }

    public final void showPhotoChoiceDialog() {
        // The choices are told apart by comparing the tapped label with these same strings.
        final CharSequence[] options = {getString(R.string.btn_take_photo), getString(R.string.btn_choose_library), getString(R.string.btn_cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.title_select_id_image));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                try {
                    if (options[item].equals(getString(R.string.btn_take_photo))) {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = null;
                        try {
                            file = BitmapUtils.createImageFile();
                            Uri uriSavedImage = null;
                            // Android N and above needs a content URI from the FileProvider with
                            // authority package name plus ".provider" to share the file with the
                            // camera app; older versions use a plain file URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriSavedImage = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);
                            } else {
                                uriSavedImage = Uri.fromFile(file);
                            }
                            // Falls back to a plain file URI if none was produced.
                            if (uriSavedImage == null) {
                                uriSavedImage = Uri.fromFile(file);
                            }
                            photoUri = uriSavedImage;
                        } catch (IOException ex) {
                            Log.d("unable to make file", "take photo");
                            ex.printStackTrace();
                        }

                        // If the file could not be created, the camera is not launched, so no
                        // capture starts without a target file.
                        if (file != null) {
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(cameraIntent, 1);
                        }
                    } else if (options[item].equals(getString(R.string.btn_choose_library))) {
                        openGallery();
                    } else if (options[item].equals(getString(R.string.btn_cancel))) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.show();
    }

    public final void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 3 must match the gallery branch in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
    }

    /**
     * Reads the photo from photoUri rather than from data, then keeps two forms: the scaled,
     * compressed bitmap encoded as base64 for upload, and a thumbnail for the preview.
     */
    public final void loadCameraPhoto(Intent data) {
        String picturePatch = FilePathResolver.getPath(getActivity(), photoUri);
        Bitmap image = BitmapUtils.loadScaledCompressedBitmap(getActivity(), picturePatch);
        imageBase64 = BitmapUtils.encodeBase64(image);
        pendingBitmap = BitmapUtils.scaleThumbnail(image);
    }

    public final void loadGalleryPhoto(Intent data) {
        // With no data, both fields keep their previous values; a failed read clears them and
        // tells the user.
        if (data != null) {
            try {
                pendingBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                imageBase64 = BitmapUtils.encodeBase64(pendingBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                pendingBitmap = null;
                imageBase64 = "";
                showInfoDialog("", "Unable to load the selected photo");
            }
        }
    }

    /**
     * hasNewImage decides whether a save button is added. The image shown is the pending bitmap if
     * there is one, otherwise the stored avatar URL loaded through Glide.
     */
    public final void showPhotoPreview(boolean hasNewImage) {
        LayoutInflater vi = LayoutInflater.from(getActivity());
        View view = vi.inflate(R.layout.dialog_upload_profile, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Find our ImageView
        ImageView avatarImgView = view.findViewById(R.id.image);
        final ImageView bitmapView = view.findViewById(R.id.imageGalleryPhoto);

        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        if (pendingBitmap != null) {
            bitmapView.setImageBitmap(pendingBitmap);

            // Visibility
            bitmapView.setVisibility(View.VISIBLE);
            avatarImgView.setVisibility(View.GONE);
        } else {
            bitmapView.setVisibility(View.GONE);
            Glide.with(getActivity())
                    .load(SessionStore.SessionData.get("avatar"))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.ic_account_circle_white_24dp)
                            .fallback(R.drawable.ic_account_circle_white_24dp))
                    .into(avatarImgView);
        }

        // Not cancelable, so the dialog closes only through one of its buttons.
        builder.setCancelable(false);
        builder.setView(view);
        // The positive slot carries the cancel label and discards the pending bitmap, while
        // imageBase64 keeps its value.
        builder.setPositiveButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingBitmap = null;
            }
        });
        if (hasNewImage) {
            // The save action sits in the negative slot and sends the current imageBase64 to the
            // server.
            builder.setNegativeButton(getString(R.string.btn_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uploadProfile();
                }
            });
        }
        // The neutral button starts a new photo pick, but only once ensurePermission(3) returns
        // true.
        builder.setNeutralButton(getString(R.string.btn_take_photo), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (((BaseActivity) getActivity()).ensurePermission(3)) {
                    showPhotoChoiceDialog();
                }

            }
        });
        builder.create().show();
    }

    /**
     * Posts the base64 image to the upload endpoint at immediate priority; the reply comes back
     * through onMessage tagged "UploadProfile".
     */
    public final void uploadProfile() {
        HashMap<String, String> params = new HashMap<>();
        params.put("image_string", imageBase64);
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String type, int id, String message) {
                Log.i("responseCode", "" + id);
            }

            @Override
            public void onMessage(String responseCode, String response) {
                // Only replies carrying the same tag passed below are handled, and a null code is
                // ignored.
                if (response.equalsIgnoreCase("UploadProfile")) {
                    if (responseCode == null)
                        return;
                    // On "00" the user is told of success, the pending bitmap is dropped and the
                    // avatar is reloaded from the session URL; any other code shows a failure
                    // message and also drops the pending bitmap.
                    if (responseCode.equalsIgnoreCase("00")) {
                        showInfoDialog("", "Upload Profile Photo Successful");
                        pendingBitmap = null;
                        loadAvatar();
                    } else {
                        showInfoDialog("", "Upload Profile Photo Failed");
                        pendingBitmap = null;
                    }
                }
            }
        }, params, getResources().getString(R.string.api_upload_profile),
                "UploadProfile", Request.Priority.IMMEDIATE);
    }
}
