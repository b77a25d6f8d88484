/*
 * Shows the parent found by ParentIdFragment and, once the user confirms, submits that parent's
 * existing record as the account's parent document. The name and ID number come from the shared
 * SessionStore values map. Confirming first asks the server whether a TAC step is enabled, then
 * either opens RegisterTacFragment or uploads at once. A successful upload clears the task and
 * opens HomeActivity; declining triggers the activity's back handling.
 */
package account.verification;

import static app.session.SessionStore.values;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.register.personal.RegisterTacFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class ParentValidateFragment extends BaseFragment {
    public Button yesButton;
    public Button noButton;
    public TextView parentNameText;
    public TextView parentIdText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_verification_parent_validate, container, false);
        bindViews(view);
        return view;
    }

    public final void bindViews(View view) {
        parentNameText = view.findViewById(R.id.txt_parent_name_result);
        parentIdText =view.findViewById(R.id.txt_parent_id_no_result);

        yesButton = view.findViewById(R.id.btnYes);
        noButton = view.findViewById(R.id.btnNo);

        // Both keys were written by ParentIdFragment before it opened this screen; in this flow
        // idno holds the parent's ID number.
        parentNameText.setText(values.get("parentName"));
        parentIdText.setText(values.get("idno"));

        yesButton.setOnClickListener(clickListener);
        noButton.setOnClickListener(clickListener);
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnYes:
                    checkTacEnabled();
                    break;
                case R.id.btnNo:
                    getActivity().onBackPressed();
                    break;
            }
        }
    };

    /**
     * Sends no parameters, so the server's reply alone decides the next step.
     */
    public final void checkTacEnabled(){
        HashMap<String, String> params = new HashMap<>();
        new ApiRequests(new StatusCallback() {
            // Request failures show no message and leave the user on this screen.
            @Override
            public void onStatusUpdate(String errorResponse, int responseCode, String model) {

            }

            @Override
            public void onMessage(String response, String model) {

                try {
                    if (model.equalsIgnoreCase("isTACEnabled")) {
                        // A reply of "1" routes through RegisterTacFragment. "from" is set to mark
                        // that the flow started at parent verification, and this fragment is set
                        // as the TAC screen's target. Any other reply uploads immediately.
                        if (response.equalsIgnoreCase("1")) {

                            values.put("from", "Account_Parent_Verification");
                            RegisterTacFragment tacFragment = new RegisterTacFragment();
                            tacFragment.setTargetFragment(ParentValidateFragment.this, 0);
                            replaceFragment(tacFragment,true);

                        } else {
                            uploadParentDocument();
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_isTAC_enabled), "isTACEnabled", Request.Priority.IMMEDIATE);

    }
    /**
     * Sends the stored parent record rather than a new image: idImgString is empty and idImageName
     * is the file name that the server returned for that parent.
     */
    public final void uploadParentDocument() {

        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String formattedDate = sdf.format(currentDate);

        HashMap<String, String> params = new HashMap<>();
        params.put("idImgString", "");
        params.put("idImageName", values.get("idImageName"));
        // The account's user name comes from Prefs rather than from the store.
        params.put("userName", Prefs.get(getActivity(), "username"));

        params.put("parentName", values.get("parentName"));
        params.put("parentIdNo", values.get("idno"));
        params.put("parentMobileNo", values.get("parentMobileNo"));
        params.put("parentEmail", values.get("parentEmail"));
        params.put("parentInfoId", values.get("parentInfoId"));
        params.put("tableName", values.get("tableName"));
        // replaceFlag is whatever ParentIdFragment stored: "1" for a found parent, "0" otherwise.
        params.put("replaceFlag", values.get("replaceFlag"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String errorResponse, final int responseCode, String model) {
                Log.i("responseCode", "" + responseCode);
                // Status 401 gets its own message; any other failure status shows the upload
                // failure toast.
                if (responseCode == 401) {
                    Toast.makeText(getActivity(), "Unauthorized", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "Failed to upload id image.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onMessage(String response, String model) {
                try {
                    if (model.equalsIgnoreCase("uploadParentsDoc")) {
                        // Only this exact reply, ignoring case, counts as success; any other text
                        // leaves the user on this screen with no message.
                        if (response.equalsIgnoreCase("Document updated successfully.")) {
                            Toast.makeText(getActivity(), "ID Image Uploaded Successfully", Toast.LENGTH_LONG).show();
                            ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_upload_parent_doc), "uploadParentsDoc", Request.Priority.HIGH);
    }
}
