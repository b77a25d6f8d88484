package app.accountselection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/**
 * The privacy policy shown from registration step 2. The user reads the notice and chooses
 * whether to receive marketing messages: the choice is kept as session "marketingflag" ("1" yes,
 * "0" no), which step 2 then sends with the registration. Done returns to step 2.
 */
public class PrivacyPolicyFragment extends AppFragment {

    public CheckBox marketingCheckBox;
    public Button doneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        marketingCheckBox = view.findViewById(R.id.cb_marketing_consent);
        doneButton = view.findViewById(R.id.btn_privacy_policy_done);
        marketingCheckBox.setChecked(!"0".equals(SessionStore.data.get("marketingflag")));
        doneButton.setOnClickListener(v -> {
            SessionStore.data.put("pdpaflag", "1");
            SessionStore.data.put("marketingflag", marketingCheckBox.isChecked() ? "1" : "0");
            getParentFragmentManager().popBackStack();
        });
        return view;
    }
}
