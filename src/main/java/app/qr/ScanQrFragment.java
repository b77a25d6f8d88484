/*
 * Shows an embedded camera preview that decodes one QR code at a time and routes the text by its
 * content. Web links open in a custom tab. Other text is dispatched on its first ';'-separated
 * field: "0001"/"0002" go to a transfer screen, "0005" to a server lookup (requestMpassDetails)
 * and "AE86" to an agent request (requestF2fKyc). onCreateView binds the views and arms the
 * scanner through bindViews and startScanner, while onResume, onPause and onStop resume or pause
 * the preview. State is shared through SessionStore.values, whose "from" entry must be non-null
 * before the view is built, since it is read unguarded to choose the background and where to go
 * after success.
 */
package app.qr;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.accountselection.AppFragment;
import app.register.personal.RegisterCompletedFragment;
import app.util.Prefs;
import app.session.SessionStore;

import com.android.volley.Request;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;

import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.MPassActivity;

import org.json.JSONObject;

public class ScanQrFragment extends AppFragment {
    private ConstraintLayout rootLayout;
    private ImageView torchView;
    private DecoratedBarcodeView barcodeScanner;
    /**
     * Tracked locally and flipped together with the button's background drawable, so the icon and
     * the flash stay in step; it starts false, so the first tap turns the torch on.
     */
    private boolean torchOn = false;
    /**
     * Holds a BeepManager, used only to beep and vibrate on a decode; it is created in bindViews
     * before startScanner runs, so it is set before barcodeCallback can fire.
     */
    private com.google.zxing.client.android.BeepManager captureManager;
    /**
     * Never assigned in this class, so it holds 0 when openWebPage passes it to
     * startActivityForResult; the onActivityResult and onRequestPermissionsResult parameters of
     * the same name shadow it.
     */
    private int requestCode;

    private View.OnClickListener torchClickListener = view -> {
        // Only the torch_light id is handled; a click from any other view falls through the switch
        // and does nothing.
        switch (view.getId()) {
            case R.id.torch_light:
                if (torchOn) {
                    torchView.setBackgroundResource(R.drawable.drawable_circle);
                    torchOn = false;
                    barcodeScanner.setTorchOff();
                } else {
                    torchView.setBackgroundResource(R.drawable.drawable_circle_1);
                    torchOn = true;
                    barcodeScanner.setTorchOn();
                }
                break;
        }
    };

    /**
     * Receives the single result of decodeSingle; the beep plays even when the text is null, but
     * only non-null text is passed on to handleQrContent.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(com.journeyapps.barcodescanner.BarcodeResult result) {
            captureManager.playBeepSoundAndVibrate();
            if (result.getText() != null) {
                Log.i("QR result", result.getText());
                handleQrContent(result.getText());
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scan_qr, container, false);

        bindViews(view);

        //request mpass details
        if (SessionStore.values.get("from").equals("mpass")) {
            // When opened with "from" equal to "mpass", the stored "token" goes through the same
            // lookup as a scanned "0005" payload, so the request starts while the camera, already
            // started in bindViews, is also running.
            requestMpassDetails(SessionStore.values.get("token"));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 3 is the same request code handled in onRequestPermissionsResult, so if permission is
        // granted later, decoding restarts there through startScanner rather than here.
        if (((BaseActivity) getActivity()).ensurePermission(3)) {
            barcodeScanner.resume();
        } else {
            barcodeScanner.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        Log.i("test", "" + requestCode);
        // Results for any other request code are ignored.
        if (requestCode == 3) {
            // Each entry is judged on its own, so startScanner runs once for every granted
            // permission in the result.
            for (int i = 0, len = permissions.length; i < len; i++) {
                final String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    boolean showRationale = shouldShowRequestPermissionRationale(permission);
                    // When no rationale is to be shown, for example after the user chose not to be
                    // asked again, nothing is done for that denied entry.
                    if (showRationale) {
                        //  Show an explanation to the user *asynchronously* -- don't block
                        //  this thread waiting for the user's response! After the user
                        //  sees the explanation, try again to request the permission.
                        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {//Show permission explanation dialog...
                            // The dialog's listener receives both buttons: positive re-requests
                            // the same permissions with the same code, which brings the result
                            // back into this method, and negative leaves the screen with a back
                            // press.
                            showAlert("CAMERA Services Permission required for this app", (dialog, which) -> {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestPermissions(permissions, requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        getActivity().onBackPressed();
                                        break;
                                }
                            });
                        } else {
                            // Reached when the fragment-level check for the denied permission is
                            // true but the activity-level check for CAMERA is false, such as when
                            // the denied permission is not CAMERA.
                            Toast.makeText(getActivity(), "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permission", "Camera permission granted");
                    startScanner();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing happens only while the preview is active, so when onStop follows onPause, the
        // second call finds it paused and skips it.
        if (barcodeScanner.getBarcodeView().isPreviewActive()) {
            barcodeScanner.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (barcodeScanner.getBarcodeView().isPreviewActive()) {
            barcodeScanner.pause();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {

            // parseActivityResult returns null for a request code that is not IntentIntegrator's
            // own, and in that case an OK result does nothing here.
            com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (resultCode == Activity.RESULT_OK) {
                if (scanResult != null) {

                    if (scanResult.getContents() != null) {
                        Log.d("Scanned", "" + scanResult.getContents());
                    } else {
                        getActivity().onBackPressed();
                        super.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            } else {
                // Any result other than OK, including the return from the custom tab started in
                // openWebPage, leaves this screen with a back press.
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failure while handling the result leaves
            // the screen as it is.
            e.printStackTrace();
        }
    }

    private void handleQrContent(String content) {
        // The URL check runs before any splitting, so a link that contains ';' still opens as a
        // web page.
        if (isHttpUrl(content)) {
            openWebPage(content);
        } else {
            // The type is the text before the first ';', or the whole string if there is none:
            // "0001;abc" gives "0001", while "abc" gives "abc" and lands in default.
            String qrType = content.split(";")[0];
            QrTransferFragment qrTransferFragment;
            switch (qrType) {
                case "0001":
                case "0002":
                    // Both checks must pass; otherwise the method returns with no dialog and does
                    // not call startScanner, so decoding stays stopped after its single result.
                    if (((BaseActivity) getActivity()).checkFundTransferEnabled(true) && ((BaseActivity) getActivity()).checkKycStatus(false)) {
                        // The full scanned text, type prefix included, is stored under "QRMESSAGE"
                        // before the transfer fragment is created.
                        SessionStore.values.put("QRMESSAGE", content);
                        if (SessionStore.qrTransferVariant) {
                            qrTransferFragment = new QrTransferFragment();
                        } else {
                            qrTransferFragment = new QrTransferFragment();
                        }
                    } else {
                        return;
                    }
                    break;
                case "0005":
                    // The two request cases return here, and their callbacks decide what follows,
                    // so only the "0001"/"0002" path reaches replaceFragment below.
                    requestMpassDetails(content);
                    return;
                case "AE86":
                    requestF2fKyc(content);
                    return;
                default:
                    // The positive button re-arms decoding, because decodeSingle has already used
                    // its one result.
                    showConfirmDialog("", "Invalid QR", true, "OK",
                            false, "", true, false, "", (dialogInterface, i) -> {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startScanner();
                                break;
                        }
                    });
                    return;
            }
            // Reached only from the "0001"/"0002" case, which is the only path that assigns
            // qrTransferFragment.
            replaceFragment(qrTransferFragment, true);
        }
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.layout);
        TextView cardNameView = view.findViewById(R.id.card_name);
        TextView cardBalanceView = view.findViewById(R.id.card_balance);
        ImageView cardBrandLogoView = view.findViewById(R.id.card_brand_logo);
        barcodeScanner = view.findViewById(R.id.cameraPreview);
        torchView = view.findViewById(R.id.torch_light);
        torchView.setOnClickListener(torchClickListener);
        // Needs the hosting activity, which onCreateView can provide because the fragment is
        // attached by then.
        captureManager = new com.google.zxing.client.android.BeepManager(getActivity());
        // A "from" value of exactly "register_completed" gets the gradient background, and any
        // other value gets light gray.
        if (!SessionStore.values.get("from").equals("register_completed")) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.background_gradient));
        }
        // Runs last, after barcodeScanner and captureManager are assigned, because startScanner
        // configures the view and the decode callback uses the beep manager.
        startScanner();
    }

    private void openWebPage(String webUrl) {
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);
            builder.setToolbarColor(getResources().getColor(R.color.colorSemiGray));
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.setData(Uri.parse(webUrl));
            // Launched for a result so that closing the tab returns through onActivityResult;
            // decoding is not re-armed here, since that path leaves the screen.
            startActivityForResult(customTabsIntent.intent, requestCode);
        } catch (Exception e) {
            // If launching fails, the exception is only printed, and the screen stays with
            // decoding stopped.
            e.printStackTrace();
        }
    }

    private void requestF2fKyc(String content) {
        ((BaseActivity) getActivity()).showProgress();
        // Content must have a second ';' field holding at least two "##" parts, or it is rejected
        // as an invalid QR. For example "AE86;x##A7" gives info_type "x" and agentNo "A7", and the whole
        // content still goes out as agent_token.
        String[] fields = content.split(";");
        // The length check keeps content without a second field, such as "AE86", from raising an
        // index error and sends it to the invalid-QR path.
        String[] token_infoType = fields.length > 1 ? fields[1].split("##") : new String[0];
        if (token_infoType.length < 2) {
            hideProgress();
            showScanFailed("Invalid QR");
            return;
        }
        String info_type = token_infoType[0];
        String agentNo = token_infoType[1];
        final HashMap<String, String> params = new HashMap<>();
        params.put("agent_no", agentNo);
        params.put("agent_token", content);
        // onStatusUpdate handles request errors: it always hides progress, and only a 401 response
        // shows a message and returns to the landing screen.
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String error, int responseCode, String errorTitle) {
                hideProgress();
                Log.i("responseCode", "" + responseCode);
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "No Request Available.", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                }
            }

            @Override
            public void onMessage(String response, String url) {
                try {
                    hideProgress();
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.optString("status");
                    // Only status "00" counts as success; optString gives "" when "status" is
                    // missing, which falls to the failure dialog.
                    if (status.equals("00")) {
                        showConfirmDialog("Success", jObj.optString("msg"), true, "OK",
                                false, "", true, false, "", (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // This match ignores case, so any casing of
                                    // "register_completed" continues registration, while any other
                                    // origin restarts the app at HomeActivity with a cleared task.
                                    if (SessionStore.values.get("from").equalsIgnoreCase("register_completed")) {
                                        //save completed registration
                                        if (SessionStore.trackRegistration) {
                                            // The completion flag is saved only when
                                            // SessionStore.trackRegistration is set, but f2fTicked
                                            // below is set either way.
                                            Prefs.save(getActivity(), "register_completed", "true");
                                        }
                                        SessionStore.f2fTicked = true;
                                        replaceFragment(new RegisterCompletedFragment(), false);
                                    } else {
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    }
                                    break;
                            }
                        });
                    } else {
                        // On failure the server's "msg" is shown, and OK re-arms decoding so
                        // another code can be scanned.
                        showConfirmDialog("Failed", jObj.optString("msg"), true, "OK",
                                false, "", true, false, "", (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startScanner();
                                    break;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when the reply is not valid JSON or handling it throws; the
                    // scan-failed dialog then offers to scan again.
                    showScanFailed("Unable to process the response. Please try again.");
                }
            }
        }, params, getResources().getString(R.string.api_requestF2FKYC), "RequestF2FKYC", Request.Priority.HIGH);
    }

    private void requestMpassDetails(String content) {
        ((BaseActivity) getActivity()).showProgress();
        String qr_txt = "";
        String redirect_url = "";
        // A 4-field payload is sent whole as the token with an empty redirect URL. Otherwise the
        // last field is split off: "0005;a;b;c;d" gives token "0005;a;b;c" and redirect_url "d".
        // Content with no ';' is also sent whole.
        if (content.split(";").length == 4 || content.lastIndexOf(";") < 0) {
            qr_txt = content;
        } else {
            qr_txt = content.substring(0, content.lastIndexOf(";"));
            redirect_url = content.substring(content.lastIndexOf(";") + 1);
        }
        // Written on every call, even when empty, so a redirect URL left from an earlier scan does
        // not survive.
        SessionStore.values.put("redirect_url", redirect_url);
        Log.i("redirect_url", redirect_url);
        final HashMap<String, String> params = new HashMap<>();
        // Only the token is sent; the redirect URL stays in SessionStore.values.
        params.put("token", qr_txt);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String error, int responseCode, String errorTitle) {
                hideProgress();
                Log.i("responseCode", "" + responseCode);
                // Only a 401 response gets a message and returns to the landing screen; other
                // codes just hide progress.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "No MPASS Transaction Details.", Toast.LENGTH_LONG).show();
                    ((BaseActivity) getActivity()).navigateToLanding();
                }
            }

            @Override
            public void onMessage(String response, String url) {
                try {
                    hideProgress();
                    JSONObject jObj = new JSONObject(response);
                    String status = jObj.optString("status");
                    if (status.equals("00")) {
                        // optString gives "" for any missing key, so each of these six entries is
                        // always written, replacing earlier values, before the activity starts.
                        SessionStore.values.put("amount", jObj.optString("amount"));
                        SessionStore.values.put("request_id", jObj.optString("request_id"));
                        SessionStore.values.put("paymentByEnrolledCard", jObj.optString("paymentByEnrolledCard"));
                        SessionStore.values.put("paymentByMPayBalance", jObj.optString("paymentByMPayBalance"));
                        SessionStore.values.put("merchant_name", jObj.optString("merchant_name"));
                        SessionStore.values.put("status_msg", jObj.optString("status_msg"));
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), MPassActivity.class), false);
                    } else {
                        // Unlike the agent request, failure here does not re-arm the scanner: OK
                        // starts HomeActivity with a cleared task.
                        showConfirmDialog("Failed", jObj.optString("status_msg"), true, "OK",
                                false, "", true, false, "", (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                                    break;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse or handling errors fall back to the scan-failed dialog, whose OK
                    // re-arms decoding on this screen.
                    showScanFailed("Unable to process the response. Please try again.");
                }

            }
        }, params, getResources().getString(R.string.api_getMPassTrxDetails), "GetMPASSTrxDetails", Request.Priority.HIGH);
    }

    private void startScanner() {
        try {
            // The integrator only builds a configured scan intent: QR codes only, camera 0, locked
            // orientation and an empty prompt; initializeFromIntent applies those settings to the
            // embedded view, and nothing separate is launched.
            com.google.zxing.integration.android.IntentIntegrator integrator = com.google.zxing.integration.android.IntentIntegrator.forSupportFragment(this);
            integrator.setPrompt("");
            integrator.setCameraId(0);
            integrator.setOrientationLocked(true);
            integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
            Intent intent = integrator.createScanIntent();
            barcodeScanner.initializeFromIntent(intent);
            // decodeSingle reports one result and then stops decoding, which is why every path
            // that wants to keep scanning calls this method again.
            barcodeScanner.decodeSingle(barcodeCallback);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while configuring or starting the scanner ends here with a
            // non-cancelable notice; its OK button only dismisses it and does not retry.
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            builder.setMessage("In order to use this function, please grant CAMERA PERMISSION first.");
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.title_missing_permission));
            builder.setPositiveButton("ok", (dialog, which) -> {
            });
            androidx.appcompat.app.AlertDialog alertDialogLoader = builder.create();
            alertDialogLoader.show();
        }
    }

    private void showScanFailed(String message) {
        // The title is empty, and OK re-arms decoding so the user can scan again after a bad code
        // or reply.
        showConfirmDialog("", message, true, "OK",
                false, "", true, false, "", (dialogInterface, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                startScanner();
            }
        });
    }

    private void showAlert(String message, DialogInterface.OnClickListener listener) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        // The same listener is attached to both buttons, so it must tell them apart by the which
        // argument, as the permission handler does.
        builder.setPositiveButton("OK", listener);
        builder.setNegativeButton(getString(R.string.btn_cancel), listener);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

}
