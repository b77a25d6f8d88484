/*
 * Shows the merchant name and amount stored in SessionStore as read-only fields. On Next, it
 * records that the flow came from mpass and opens AccountSelectionFragment.
 */
package app.ui.mpass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

public class MpassFragment extends BaseFragment {


    public EditText amountField, merchantField;
    public Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mpass, container, false);
        bindViews(view);
        return view;
    }

    public View.OnClickListener clickListener = v -> onNextClick(v);

    public final void bindViews(View view) {
        amountField = view.findViewById(R.id.edt_amount);
        merchantField = view.findViewById(R.id.edt_merchant_name);
        nextButton = view.findViewById(R.id.btn_mpass_next);

        // Disabled so that the session values can be viewed but not edited on this screen.
        amountField.setEnabled(false);
        merchantField.setEnabled(false);

        // Missing session keys give null, which leaves the field empty.
        merchantField.setText(SessionStore.sessionData.get("merchant_name"));
        amountField.setText(SessionStore.sessionData.get("amount"));

        nextButton.setOnClickListener(clickListener);
    }

    private void onNextClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mpass_next: {
                // Written before navigating so the key is already in the session when
                // AccountSelectionFragment is created.
                SessionStore.sessionData.put("from","mpass");
                replaceFragment(new AccountSelectionFragment(), true);
                break;
            }
        }
    }

}
