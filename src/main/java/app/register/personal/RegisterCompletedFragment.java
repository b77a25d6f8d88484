/*
 * Shows the post-registration due-diligence screen with three choices: face-to-face verification,
 * CDD verification, or skipping to the home screen. setupViews runs from onCreateView, sets the
 * toolbar, wires one shared listener to all three buttons and shows the tick icon when
 * SessionStore.f2fTicked is set. onButtonClicked then launches the chosen activity through the
 * host BaseActivity. Every method here casts getActivity() to BaseActivity, so the fragment must
 * be attached to one.
 */
package app.register.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.accountselection.AppFragment;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.AccountVerificationActivity;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.activities.ScanActivity;

public class RegisterCompletedFragment extends AppFragment {

    public ConstraintLayout faceToFaceButton;
    public ConstraintLayout cddButton;
    public ConstraintLayout skipLaterButton;
    public ImageView f2fTickedIcon;

    /**
     * One listener serves all three buttons, and onButtonClicked tells them apart by view id; an
     * id outside the three cases does nothing.
     */
    public View.OnClickListener clickListener = view -> onButtonClicked(view);

    private void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_f2f:
                // Records in SessionStore that the next screen was reached from here. The skip
                // branch below writes no origin.
                SessionStore.data.put("from", "register_completed");
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), ScanActivity.class), false);
                break;
            case R.id.btn_cdd:
                SessionStore.data.put("from", "register_completed");
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), AccountVerificationActivity.class), false);
                break;
            case R.id.btn_skip_later:
                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(), HomeActivity.class), true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes any progress dialog the host activity is still showing when this screen comes
        // back to the foreground.
        if (((BaseActivity) getActivity()).isProgressDialogShowing()) {
            ((BaseActivity) getActivity()).dismissProgressDialog();
        }
    }

    public final void setupViews(View view) {
        ((BaseActivity) getActivity()).hideBackButton();
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.due_diligence_title));

        faceToFaceButton = view.findViewById(R.id.btn_f2f);
        cddButton = view.findViewById(R.id.btn_cdd);
        skipLaterButton = view.findViewById(R.id.btn_skip_later);
        f2fTickedIcon = view.findViewById(R.id.iv_f2f_ticked);

        faceToFaceButton.setOnClickListener(clickListener);
        cddButton.setOnClickListener(clickListener);
        skipLaterButton.setOnClickListener(clickListener);

        // The flag is consumed: it is reset before the tick is drawn, so the ticked icon appears
        // only on the first view built after the flag was set.
        if (SessionStore.f2fTicked) {
            SessionStore.f2fTicked = false;
            f2fTickedIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_ticked_box));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_completed, container, false);
        setupViews(view);
        return view;
    }
}
