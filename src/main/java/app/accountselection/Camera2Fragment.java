package app.accountselection;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

import account.verification.IdVerificationFragment;
import app.biometric.BitmapUtils;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/**
 * Takes the photo of the ID document for IdVerificationFragment. Capture starts the camera with
 * a FileProvider Uri of a new image file; the photo is kept in the session as "id_image_camera"
 * (Base64 JPEG) and "photopath_uri" (its file path), and a new IdVerificationFragment takes over
 * (this screen was opened without back stack). Cancel returns without a photo.
 */
public class Camera2Fragment extends AppFragment {

    public static final int REQUEST_CAPTURE = 1;

    public ImageView previewImage;
    public Button captureButton;
    public Button cancelButton;
    public File photoFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera2, container, false);
        previewImage = view.findViewById(R.id.iv_camera_preview);
        captureButton = view.findViewById(R.id.btn_camera_capture);
        cancelButton = view.findViewById(R.id.btn_camera_cancel);
        captureButton.setOnClickListener(v -> capture());
        cancelButton.setOnClickListener(v -> backToIdVerification());
        return view;
    }

    /** Starts the camera, writing to a new file under the public DCIM folder. */
    public void capture() {
        try {
            // createImageFile writes into the public DCIM folder, which may not exist yet.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
            photoFile = BitmapUtils.createImageFile();
            Uri uri = Uri.fromFile(photoFile);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".provider", photoFile);
                } catch (IllegalArgumentException e) {
                    // The file lies outside the provider's roots (storage not mounted): keep the file Uri.
                    Log.w("Camera2Fragment", "no FileProvider root for " + photoFile);
                }
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IOException | RuntimeException e) {
            Log.w("Camera2Fragment", "camera not started", e);
            Toast.makeText(getActivity(), getString(R.string.msg_camera_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE || resultCode != Activity.RESULT_OK || photoFile == null) {
            return;
        }
        Bitmap photo = BitmapUtils.loadScaledBitmap(getActivity(), photoFile.getPath());
        if (photo == null) {
            Toast.makeText(getActivity(), getString(R.string.msg_camera_unavailable), Toast.LENGTH_LONG).show();
            return;
        }
        previewImage.setImageBitmap(photo);
        SessionStore.data.put("id_image_camera", BitmapUtils.encodeBase64(photo));
        SessionStore.data.put("photopath_uri", photoFile.getPath());
        backToIdVerification();
    }

    public void backToIdVerification() {
        replaceFragment(new IdVerificationFragment(), false);
    }
}
