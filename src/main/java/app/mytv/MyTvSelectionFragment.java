/*
 * Offers three buttons, each storing a choice value in SessionStore.data and opening
 * MyTvRedirectFragment. Each button also sets from to mytv_chosen_redirect, the case
 * MyTvRedirectFragment.initViews matches to send uid and that choice. initViews looks the buttons
 * up in the inflated view and gives all three the same listener.
 */
package app.mytv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.accountselection.AppFragment;
import app.session.SessionStore;
import mpay.apps.mpaywallet.R;

public class MyTvSelectionFragment extends AppFragment {
    public Button selection1Button;
    public Button selection2Button;
    public Button selection3Button;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_tv, container, false);

        initViews(v);
        
        return v;
    }


    public View.OnClickListener clickListener = view -> onSelectionClick(view);
    /**
     * Dispatches on the clicked view's id; buttons 1, 2 and 3 store installed, have_box and
     * no_box, and any other id is ignored.
     */
    private void onSelectionClick(View v) {
        switch (v.getId()){
            case R.id.btn_mytv_selection1:
                // Both entries are written before replaceFragment, so MyTvRedirectFragment finds
                // them when it builds its view.
                SessionStore.data.put("choice","installed");
                SessionStore.data.put("from","mytv_chosen_redirect");
                replaceFragment(new MyTvRedirectFragment(),true);
                break;

            case R.id.btn_mytv_selection2:
                SessionStore.data.put("choice","have_box");
                SessionStore.data.put("from","mytv_chosen_redirect");
                replaceFragment(new MyTvRedirectFragment(),true);
                break;

            case R.id.btn_mytv_selection3:
                SessionStore.data.put("choice","no_box");
                SessionStore.data.put("from","mytv_chosen_redirect");
                replaceFragment(new MyTvRedirectFragment(),true);
                break;
        }
    }

    /**
     * Must run on the inflated layout, because the buttons are found by id inside that view.
     */
    public final void initViews(View v){
        selection1Button = v.findViewById(R.id.btn_mytv_selection1);
        selection2Button = v.findViewById(R.id.btn_mytv_selection2);
        selection3Button = v.findViewById(R.id.btn_mytv_selection3);

        selection1Button.setOnClickListener(clickListener);
        selection2Button.setOnClickListener(clickListener);
        selection3Button.setOnClickListener(clickListener);
    }
}
