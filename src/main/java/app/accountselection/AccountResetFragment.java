/*
 * Collects an email, an ID or passport number and a mobile number, checks them locally, then asks
 * the server whether the details match an existing user. A click on the next button runs
 * validateInputs and, only if it passes, checkUserExists, which reads the same three fields. A
 * match triggers a second request; its answer picks between the PIN creation screen and the TAC
 * registration fragment. Before either, the shared SessionStore.sessionData map gets "from" and
 * "email" entries.
 */
package app.accountselection;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.register.personal.RegisterTacFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;

import com.android.volley.Request;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.PinCreateActivity;

public class AccountResetFragment extends AppFragment {

    // Views
    public EditText emailField, icField, mobileField;
    public Button nextButton;

    // Core

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Only the next button's id is handled, so any other view using this listener does
            // nothing.
            switch (view.getId()) {

                case R.id.btn_relogin_next:
                    if (canSubmit(AccountResetFragment.this)) {
                        proceedWithReset(AccountResetFragment.this);
                    }
                    break;
            }
        }
    };

    // Validations
    public final boolean validateInputs() {

        // Errors are collected in a flag rather than returned at the first failure, so every field
        // shows its message from a single tap.
        boolean error = false;

        try {
            if (emailField.getText().toString().trim().isEmpty()) {
                emailField.setError(getString(R.string.error_enter_email));
                error = true;
            }

            if (!emailField.getText().toString().trim().isEmpty()) {
                if (!matchesPattern(emailField, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                    emailField.setError(getString(R.string.error_invalid_email));
                    error = true;
                } else {
                    // Clearing here removes a message left from an earlier failed attempt once the
                    // email becomes valid.
                    emailField.setError(null);
                }
            }

            if (icField.getText().toString().trim().isEmpty()) {
                icField.setError(getString(R.string.error_enter_id_passport));
                error = true;
            }

            if (mobileField.getText().toString().trim().isEmpty()) {
                mobileField.setError(getString(R.string.error_enter_mobile_no));
                error = true;
            }

            // Later checks overwrite this field's message; a passing digits check clears it only
            // when the country-code and length checks also passed.
            // The flag still blocks submission whatever message remains.
            if (mobileField.getText().toString().trim().startsWith("0")) {
                mobileField.setError(getString(R.string.error_enter_country_code));
                error = true;
            }

            // Worked cases: "0123456789" keeps the country-code message, since its length of 10
            // passes but the leading zero blocks the clearing branch; "60123" ends with the
            // invalid-number message, since its length of 5 is under 10.
            if (mobileField.getText().toString().trim().length() < 10) {
                mobileField.setError(getString(R.string.error_invalid_mobile_no));
                error = true;
            }

            if (!mobileField.getText().toString().trim().isEmpty()) {
                if (!matchesPattern(mobileField, "^[0-9]+$")) {
                    mobileField.setError(getString(R.string.error_invalid_mobile_no));
                    error = true;
                } else if (!mobileField.getText().toString().trim().startsWith("0")
                        && mobileField.getText().toString().trim().length() >= 10) {
                    mobileField.setError(null);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception thrown by the checks counts as a failure, so nothing is submitted.
            return false;
        }

        return !error;
    }

    /**
     * Static entry point used by the click listener, which passes the enclosing fragment instance.
     */
    public static boolean canSubmit(AccountResetFragment object) {
        return object.validateInputs();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_reset, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Must run before any validation or request, since those read the fields assigned here;
     * onCreateView calls it right after inflation.
     */
    public final void bindViews(final View view) {
        emailField = view.findViewById(R.id.edt_relogin_email);
        icField = view.findViewById(R.id.edt_relogin_ic);
        mobileField = view.findViewById(R.id.edt_relogin_mobile);
        nextButton = view.findViewById(R.id.btn_relogin_next);
        nextButton.setOnClickListener(nextClickListener);
    }

    public static void proceedWithReset(AccountResetFragment object) {
        object.checkUserExists();
    }

    public final void checkUserExists() {

        // The same map is sent with both the user-exists request and the later TAC-enabled
        // request.
        HashMap<String, String> params = new HashMap<>();
        params.put("loginid", "");
        params.put("email", emailField.getText().toString().trim());
        params.put("mobileno", mobileField.getText().toString().trim());
        params.put("idno", icField.getText().toString().trim());

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String method, int responseCode, String errorMsg) {
                // Only a 400 status is shown to the user; a 404 is just logged and other codes
                // produce no feedback.
                if (responseCode == 400) {
                    showInfoDialog("", errorMsg);
                }

                if (responseCode == 404) {
                    Log.i("Server Status", "Server Down");
                }
            }

            @Override
            public void onMessage(String message, String method) {

                // A message of "1" means the details matched; any other message leads to the
                // "Invalid Account Info" dialog.
                if (message.equalsIgnoreCase("1")) {

                    new ApiRequests(new StatusCallback() {
                        @Override
                        public void onStatusUpdate(String method, int responseCode, String errorMsg) {
                            // Any status error from the second request is logged with its code and
                            // shown in a dialog.
                            Log.i("error", responseCode + "");
                            showInfoDialog("", errorMsg);
                        }

                        @Override
                        public void onMessage(String message, String method) {
                            // "0" opens PIN creation in a cleared task; any other answer moves to
                            // the TAC registration fragment with back-stack entry.
                            if (message.equalsIgnoreCase("0")) {
                                SessionStore.sessionData.put("from", "relogin_user");
                                SessionStore.sessionData.put("email", emailField.getText().toString().trim());
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), PinCreateActivity.class), false);
                            } else {
                                SessionStore.sessionData.put("from", "relogin_user");
                                SessionStore.sessionData.put("email", emailField.getText().toString().trim());
                                replaceFragment(new RegisterTacFragment(), true);
                            }
                        }
                    }, params, getResources().getString(R.string.api_isTAC_enabled), "isTAC_enabled", Request.Priority.NORMAL);

                } else {
                    // The OK handler is empty, so the user stays on this form to correct the
                    // details.
                    showConfirmDialog("", "Invalid Account Info", true,

                            getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            });
                }
            }
        }, params, getResources().getString(R.string.api_is_user_info_exist), "isUserInfoExist", Request.Priority.NORMAL);

    }
}
