/*
 * Shows one payment request and, depending on the "from" value in SessionStore.data, lets the user
 * submit a new request, delete or ignore one, or move on to sending money. bindViews picks the
 * mode. The request_payment mode fills the screen straight from values already in the session map.
 * The history, pending and make-payment modes first call fetchPaymentDetails, which copies the
 * response into the same session keys before populateViews reads them. The session map is the
 * state every method shares, so reqpay_id, from and the display keys must be set before the view
 * is created, and each server reply arrives in a StatusCallback whose onMessage is matched on the
 * API name passed in.
 */
package app.payment.request;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.api.ApiRequests;
import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.auth.StatusCallback;
import app.session.SessionStore;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;
import mpay.apps.mpaywallet.ui.CircularImageView;

import org.json.JSONObject;

public class RequestConfirmFragment extends BaseFragment {
    public CircularImageView selfImage, otherImage;
    public ImageView arrowImage;
    public TextView selfNameText, otherNameText, descriptionText;
    public EditText payerNameInput, mobileInput, referenceInput, remarkInput, amountInput;
    public Button confirmButton, deleteButton, sendButton;

    /**
     * One listener serves all three buttons. bindViews attaches it, and onButtonClick dispatches
     * on the clicked view's id.
     */
    public View.OnClickListener clickListener = (view) -> onButtonClick(view);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_confirm, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Ids other than the confirm, delete and send buttons match no case, so clicks from any other
     * view do nothing.
     */
    private void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                submitRequestPayment();
                break;

            case R.id.btn_delete:
                deleteRequest();
                break;

            case R.id.btn_send:
                openSendMoney();
                break;
        }
    }

    /**
     * Loads the request named by reqpay_id, which must already be in SessionStore.data. On status
     * "00" it rewrites the display keys and redraws the screen.
     */
    public final void fetchPaymentDetails() {
        HashMap<String, String> params = new HashMap<>();
        params.put("reqpay_id", SessionStore.data.get("reqpay_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String apiName) {
                Log.i("responseCode", "" + responseCode);
                // Status updates pass the response code as text and the API name to
                // showInfoDialog. Nothing else on the screen changes.
                showInfoDialog(String.valueOf(responseCode), apiName);
            }

            @Override
            public void onMessage(String response, String apiName) {
                try {
                    switch (apiName) {
                        case "getReqPaymentDetails":
                            JSONObject responseObj = new JSONObject(response);
                            // Only status "00" counts as success. Any other status shows the
                            // server's message and leaves the session keys as they were.
                            if (responseObj.optString("status").equals("00")) {
                                // The two case groups copy the response in opposite directions. In
                                // the view_payment modes, the requester goes to receiver_* and the
                                // payer to payer_*. In the make_payment modes, the payer goes to
                                // receiver_* and the requester to payer_*, including
                                // requester_mobile_no into payer_mobile_no. This lets
                                // populateViews always draw receiver_* on the self side. A "from"
                                // value outside these four leaves the keys unchanged, but
                                // populateViews still runs.
                                switch (SessionStore.data.get("from")) {
                                    case "view_payment_history":
                                    case "view_payment":
                                        SessionStore.data.put("receiver_profile_pic", responseObj.optString("requester_profile_pic"));
                                        SessionStore.data.put("payer_profile_pic", responseObj.optString("payer_profile_pic"));
                                        SessionStore.data.put("receiver_name", responseObj.optString("requester_name"));
                                        SessionStore.data.put("payer_name", responseObj.optString("payer_name"));
                                        SessionStore.data.put("payer_mobile_no", responseObj.optString("payer_mobile_no"));
                                        SessionStore.data.put("reference", responseObj.optString("reference"));
                                        SessionStore.data.put("amount", responseObj.optString("amount"));
                                        SessionStore.data.put("remark", responseObj.optString("remark"));
                                        break;

                                    case "make_payment_history":
                                    case "make_payment":
                                        SessionStore.data.put("receiver_profile_pic", responseObj.optString("payer_profile_pic"));
                                        SessionStore.data.put("payer_profile_pic", responseObj.optString("requester_profile_pic"));
                                        SessionStore.data.put("receiver_name", responseObj.optString("payer_name"));
                                        SessionStore.data.put("payer_name", responseObj.optString("requester_name"));
                                        SessionStore.data.put("payer_mobile_no", responseObj.optString("requester_mobile_no"));
                                        SessionStore.data.put("reference", responseObj.optString("reference"));
                                        SessionStore.data.put("amount", responseObj.optString("amount"));
                                        SessionStore.data.put("remark", responseObj.optString("remark"));
                                        break;
                                }

                                populateViews();
                            } else {
                                showInfoDialog("", responseObj.optString("message"));
                            }
                            break;
                    }
                } catch (Exception e) {
                    // A response that is not valid JSON ends here. It shows a generic message
                    // instead of filling the screen.
                    e.printStackTrace();
                    showInfoDialog("", "Unable to load payment details.");
                }
            }
        }, params, getResources().getString(R.string.api_get_req_payment_details), "getReqPaymentDetails", Request.Priority.NORMAL);
    }

    /**
     * Finds every view, wires the three buttons to clickListener, and then sets up the screen for
     * the current "from" mode. The casts to BaseActivity require the host activity to be one.
     */
    public final void bindViews(View view) {
        selfImage = view.findViewById(R.id.img_self);
        otherImage = view.findViewById(R.id.img_other);
        arrowImage = view.findViewById(R.id.img_arrow);
        selfNameText = view.findViewById(R.id.txt_self);
        otherNameText = view.findViewById(R.id.txt_other);
        descriptionText = view.findViewById(R.id.txt_description);
        payerNameInput = view.findViewById(R.id.edt_payer_name);
        mobileInput = view.findViewById(R.id.edt_mobile_no);
        referenceInput = view.findViewById(R.id.edt_reference);
        remarkInput = view.findViewById(R.id.edt_remark);
        amountInput = view.findViewById(R.id.edt_amount);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(clickListener);
        deleteButton = view.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(clickListener);
        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(clickListener);

        // This runs inside onCreateView, so populateViews in the request_payment case writes into
        // the views bound just above. request_payment keeps the confirm button and a left arrow.
        // The other modes hide confirm, set a toolbar title and load details from the server.
        // make_payment relabels delete as Ignore and shows send, and view_payment shows delete. An
        // unmatched mode keeps the layout's default visibility and loads nothing.
        switch (SessionStore.data.get("from")) {
            case "request_payment":
                arrowImage.setImageResource(R.drawable.icon_arrow_dot_left);
                populateViews();
                break;

            case "make_payment_history":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.my_history));
                confirmButton.setVisibility(View.GONE);
                arrowImage.setImageResource(R.drawable.icon_arrow_dot_right);
                fetchPaymentDetails();
                break;

            case "make_payment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.send_money));
                confirmButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setText("Ignore");
                sendButton.setVisibility(View.VISIBLE);
                arrowImage.setImageResource(R.drawable.icon_arrow_dot_right);
                fetchPaymentDetails();
                break;

            case "view_payment":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.my_pending_request));
                confirmButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                arrowImage.setImageResource(R.drawable.icon_arrow_dot_left);
                fetchPaymentDetails();
                break;

            case "view_payment_history":
                ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.my_history));
                confirmButton.setVisibility(View.GONE);
                arrowImage.setImageResource(R.drawable.icon_arrow_dot_left);
                fetchPaymentDetails();
                break;
        }
    }

    public final void openSendMoney() {
        // Replaces this screen with AccountSelectionFragment through BaseFragment's
        // replaceFragment, passing true.
        replaceFragment(new AccountSelectionFragment(), true);
    }

    /**
     * Copies the display keys from SessionStore.data into the views. Both profile pictures load
     * through Glide with disk and memory caching turned off, so each call fetches the image again.
     * The account-circle drawable shows while an image loads and when it fails.
     */
    public final void populateViews() {
        try {
            Glide.with(getActivity())
                    .load(SessionStore.data.get("receiver_profile_pic"))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.ic_account_circle_white_24dp)
                            .placeholder(R.drawable.ic_account_circle_white_24dp)
                    )
                    .into(selfImage);
            Glide.with(getActivity())
                    .load(SessionStore.data.get("payer_profile_pic"))
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .error(R.drawable.ic_account_circle_white_24dp)
                            .placeholder(R.drawable.ic_account_circle_white_24dp)
                    )
                    .into(otherImage);
            selfNameText.setText(SessionStore.data.get("receiver_name"));
            otherNameText.setText(SessionStore.data.get("payer_name"));
            // The wording depends on the mode. In request_payment and both view_payment modes the
            // text reads receiver_name, then the is-requesting string, then payer_name. In the
            // other modes it reads payer_name, then the has-requested string, then receiver_name.
            // If a name key is absent, concat throws NullPointerException. The catch below logs
            // it, and the input fields after this line keep their old text.
            descriptionText.setText((SessionStore.data.get("from").equals("request_payment") || SessionStore.data.get("from").equals("view_payment") || SessionStore.data.get("from").equals("view_payment_history"))
                    ? SessionStore.data.get("receiver_name").concat(getString(R.string.txt_is_request_money_from)).concat(SessionStore.data.get("payer_name"))
                    : SessionStore.data.get("payer_name").concat(getString(R.string.txt_has_request_money_from)).concat(SessionStore.data.get("receiver_name")));
            payerNameInput.setText(SessionStore.data.get("payer_name"));
            mobileInput.setText(SessionStore.data.get("payer_mobile_no"));
            referenceInput.setText(SessionStore.data.get("reference"));
            remarkInput.setText(SessionStore.data.get("remark"));
            amountInput.setText(SessionStore.data.get("amount"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to remove the request named by reqpay_id. On status "00" the server's
     * message appears in a confirm dialog with an OK button, and BUTTON_POSITIVE triggers the
     * activity's back navigation. Any other status shows the message, and parse errors are only
     * logged.
     */
    public final void deleteRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("reqpay_id", SessionStore.data.get("reqpay_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String apiName) {
                Log.i("responseCode", "" + responseCode);
                showInfoDialog(String.valueOf(responseCode), apiName);
            }

            @Override
            public void onMessage(String response, String apiName) {
                try {
                    if (apiName.equalsIgnoreCase("removeReqPayment")) {
                        JSONObject responseObj = new JSONObject(response);
                        if (responseObj.optString("status").equals("00")) {
                            showConfirmDialog("Delete Request", responseObj.optString("message"), true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                        } else {
                            showInfoDialog("", responseObj.optString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_remove_req_payment), "removeReqPayment", Request.Priority.NORMAL);
    }

    /**
     * Sends the request built on earlier screens, with every value read from SessionStore.data
     * except expiry. The progress dialog opened here is dismissed at the top of both callbacks, so
     * either outcome closes it.
     */
    public final void submitRequestPayment() {
        ((BaseActivity) getActivity()).showProgressDialog();

        HashMap<String, String> params = new HashMap<>();
        params.put("payerMobileNo", SessionStore.data.get("payer_mobile_no"));
        params.put("requesterAccID", SessionStore.data.get("accountId"));
        // The server's "reason" field takes the reference value, and requesterAccID comes from the
        // accountId key.
        params.put("reason", SessionStore.data.get("reference"));
        params.put("amount", SessionStore.data.get("amount"));
        params.put("expiry", "");
        params.put("remark", SessionStore.data.get("remark"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String message, int responseCode, String apiName) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Log.i("responseCode", "" + responseCode);
                showInfoDialog(String.valueOf(responseCode), apiName);
            }

            @Override
            public void onMessage(String response, String apiName) {
                ((BaseActivity) getActivity()).dismissProgressDialog();
                try {
                    if (apiName.equalsIgnoreCase("requestPayment")) {
                        JSONObject responseObj = new JSONObject(response);
                        if (responseObj.optString("status").equals("00")) {
                            // The success text joins the success string, the default currency
                            // string, the amount echoed by the server, " from " and payer_name.
                            // For example, a currency string "$" and amount "10.00" give
                            // "...$10.00 from " followed by the name.
                            showConfirmDialog(getString(R.string.txt_request_sent), getString(R.string.txt_successfully_request) + getResources().getString(R.string.txt_default_currency).concat(responseObj.optString("amount")) + " from " + SessionStore.data.get("payer_name"), true, "OK", false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // finish only schedules the activity's end, so getActivity
                                        // still returns it for the following call. That call
                                        // starts RequestPaymentActivity as a cleared task.
                                        getActivity().finish();
                                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), RequestPaymentActivity.class), false);
                                    }
                                }
                            });
                        } else {
                            showInfoDialog("", responseObj.optString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showInfoDialog("", "Unable to process the payment request.");
                }
            }
        }, params, getResources().getString(R.string.api_request_payment), "requestPayment", Request.Priority.NORMAL);
    }
}
