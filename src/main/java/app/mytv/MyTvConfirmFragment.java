/*
 * Shows a read-only summary of product name, merchant name and amount taken from
 * SessionStore.data, then moves on to account selection. onCreateView inflates the layout and
 * hands it to initViews, which binds the fields, fills them from the keys product_name,
 * merchant_name and mytv_amount, and attaches the next listener. Tapping next records from=mytv in
 * the shared map and replaces this screen with AccountSelectionFragment.
 */
package app.mytv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;

public class MyTvConfirmFragment extends AppFragment {

    public EditText productNameField, amountField, merchantNameField;
    public Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_tvconfirm, container, false);

        initViews(v);

        return v;
    }


    public View.OnClickListener nextClickListener = v -> onNextClick(v);
    /**
     * Only the next button's id is matched; a click from any other view falls through the switch
     * and does nothing.
     */
    private void onNextClick(View v) {
        switch (v.getId()){
            case R.id.btn_mytv_next:
                // Written before replaceFragment so the value is already in the shared map when
                // AccountSelectionFragment is created.
                SessionStore.data.put("from","mytv");
                replaceFragment(new AccountSelectionFragment(),true);
                break;

        }
    }

    public final void initViews(View v){

        productNameField = v.findViewById(R.id.edt_product_name);
        amountField = v.findViewById(R.id.edt_amount);
        merchantNameField = v.findViewById(R.id.edt_merchant_name);
        nextButton = v.findViewById(R.id.btn_mytv_next);

        // Disabled so the session values can be seen but not edited.
        productNameField.setEnabled(false);
        amountField.setEnabled(false);
        merchantNameField.setEnabled(false);

        productNameField.setText(SessionStore.data.get("product_name"));
        merchantNameField.setText(SessionStore.data.get("merchant_name"));
        amountField.setText(SessionStore.data.get("mytv_amount"));

        nextButton.setOnClickListener(nextClickListener);

    }

}
