/*
 * Asks for a parent's 12-digit ID number and checks with the server whether that parent is already
 * on record. A match routes to a confirmation screen and no match to a screen for entering parent
 * details. Before either screen opens, the entered number and a replace flag go into the shared
 * SessionStore values map, together with the parent's details when the server returns any.
 */
package account.verification;

import static app.session.SessionStore.values;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import mpay.apps.mpaywallet.R;

public class ParentIdFragment extends BaseFragment {
    public EditText parentIdInput;
    public Button nextButton;
    /**
     * Set to "1" when the server finds the parent and "0" when it does not; it is copied into the
     * store as replaceFlag.
     */
    public String parentIdNumber = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_verification_parent, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        parentIdInput = view.findViewById(R.id.edt_parents_ic);
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(nextClickListener);
    }

    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_next:
                    if (isInputValid()) {
                        checkParentIdExists();
                    }
                    break;
            }
        }
    };

    /**
     * The pattern demands exactly 12 digits: "900101145678" passes, while 11 digits or any letter
     * fails with "Invalid ID Number". An empty field gets the empty-field error and skips the
     * pattern check.
     */
    public final boolean isInputValid() {
        boolean isError = false;
        if (parentIdInput.getText().toString().trim().isEmpty()) {
            parentIdInput.setError("Please Enter Your Parents ID Number . ");
            isError = true;
        } else {
            parentIdInput.setError(null);
            isError = false;
        }

        if (!(parentIdInput.getText().toString().trim().isEmpty())) {
            if (!matchesPattern(parentIdInput, "^(?=.*\\d)[\\d]{12,12}$")) {
                parentIdInput.setError("Invalid ID Number");
                isError = true;
            } else {
                parentIdInput.setError(null);
            }
        }

        return !isError;
    }

    /**
     * Sends the trimmed ID as idno; the reply arrives later in onMessage, tagged with the model
     * name given as the last-but-one argument.
     */
    public final void checkParentIdExists() {
        HashMap<String, String> parentIdParams = new HashMap<>();
        parentIdParams.put("idno", parentIdInput.getText().toString().trim());

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String errorResponse, final int responseCode, String model) {
                Log.i("responseCode", "" + responseCode);
                // Status 401 gets its own message; every other status shows the generic failure
                // toast.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Check parent ID existence failed.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String model) {
                try {
                    // Only replies tagged with this request's model name are handled.
                    if (model.equalsIgnoreCase("IsParentsIDExist")) {
                        JSONArray jsonArray = new JSONArray(response);
                        // A non-empty array means the parent exists. Each record's email, mobile
                        // number, name, image file name, id and table name are copied into the
                        // store for ParentValidateFragment and its upload. The copy and the
                        // navigation run once per record, so with several records the last
                        // record's fields stay in the store.
                        if (jsonArray.length() > 0) {
                            parentIdNumber = "1";
                            for (int i = 0; i < jsonArray.length(); i++) {
                                values.put("idno", parentIdInput.getText().toString().trim());
                                values.put("replaceFlag", parentIdNumber);

                                JSONObject json = jsonArray.getJSONObject(i);
                                values.put("parentEmail", json.optString("email"));
                                values.put("parentMobileNo", json.optString("mobile_no"));
                                values.put("parentName", json.optString("name"));
                                values.put("idImageName", json.optString("id_img_file"));
                                values.put("parentInfoId", json.optString("id"));
                                values.put("tableName", json.optString("table_name"));
                                ParentValidateFragment fragment = new ParentValidateFragment();
                                replaceFragment(fragment, true);
                            }

                        } else {
                            // An empty array means no match, so only the ID and the flag "0" are
                            // stored before ParentVerificationFragment opens.
                            parentIdNumber = "0";
                            values.put("idno", parentIdInput.getText().toString().trim());
                            values.put("replaceFlag", parentIdNumber);
                            ParentVerificationFragment fragment = new ParentVerificationFragment();
                            replaceFragment(fragment, true);
                        }
                    }
                } catch (Exception e) {
                    // A reply that is not a JSON array ends here, with no navigation and no
                    // message.
                    e.printStackTrace();
                }
            }
        }, parentIdParams, getResources().getString(R.string.api_is_parent_id_exist),
                "IsParentsIDExist", Request.Priority.HIGH);
    }
}
