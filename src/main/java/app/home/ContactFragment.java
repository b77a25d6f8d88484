/*
 * Inflates a fixed contact layout and sets the activity toolbar title to the contact string; it
 * holds no state and handles no input, and it assumes the hosting activity is a BaseActivity.
 */
package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.accountselection.AppFragment;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class ContactFragment  extends AppFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_contact));
        return view;
    }


}
