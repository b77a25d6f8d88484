/*
 * Displays the JomPAY repayment layout as a static screen with no bindings or logic of its own;
 * TopUpOptionFragment opens it from its third tile.
 */
package app.ui.payment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.accountselection.AppFragment;

import mpay.apps.mpaywallet.R;

public class JompayRepaymentFragment extends AppFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_jompay_repayment, container, false);
    }
}
