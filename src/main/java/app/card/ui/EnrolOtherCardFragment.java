/*
 * Shows a card enrolment statement with a read-more toggle, and an enrol button that asks the
 * server for a page address and opens it in a Custom Tab. onCreateView inflates the layout, and
 * setupViews wires both buttons to one shared click listener that branches on the view id. The
 * enrol branch builds the tab intent first and passes it to createMastercardTransaction. That
 * method's callback launches the intent once the reply arrives and then closes the hosting
 * activity.
 */
package app.card.ui;

import android.net.Uri;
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
import app.api.ApiRequests;
import app.auth.StatusCallback;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class EnrolOtherCardFragment extends BaseFragment
{
    //region VARIABLES
    private TextView statementView;
    /**
     * The label of this button is also the toggle state for the statement.
     */
    private Button readMoreButton;
    private Button enrolButton;
    //endregion

    //region CONSTRUCTORS
    public EnrolOtherCardFragment()
    {
        // Required empty public constructor
    }
    //endregion

    //region FRAGMENT EVENTS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enrol_other_card, container, false);
        setupViews(view);
        return view;
    }
    //endregion

    //region EVENT HANDLE
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_enrol:
                {
                    // Animations, title display and toolbar colour are set before the request is
                    // sent, so the intent is ready as soon as the reply comes back. A new intent
                    // is built on every tap.
                    androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
                    builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
                    builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    builder.setShowTitle(true);
                    builder.setToolbarColor(getResources().getColor(R.color.colorSemiGray));
                    androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
                    createMastercardTransaction(customTabsIntent);
                    break;
                }
                case R.id.btn_read_more:
                {
                    // The label decides the direction. When it reads the read-more text, the
                    // statement is hidden, so this shows it and changes the label; otherwise it
                    // does the reverse. Both sides use getString, so editing either string
                    // resource keeps the toggle working.
                    if (readMoreButton.getText().toString().equals(getString(R.string.btn_read_more)))
                    {
                        readMoreButton.setText(R.string.btn_read_less);
                        statementView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        readMoreButton.setText(R.string.btn_read_more);
                        statementView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    };
    //endregion

    //region PRIVATE METHODS
    private void createMastercardTransaction(final androidx.browser.customtabs.CustomTabsIntent customTabsIntent)
    {
        // Left empty, so the request sends no parameters.
        HashMap<String, String> parameters = new HashMap<>();

        StatusCallback mStatusCallback = new StatusCallback()
        {
            @Override
            public void onStatusUpdate(String message, int responseCode, String title)
            {
                // Every status code is logged, but only 401 shows a toast; other codes end here
                // with nothing shown to the user.
                Log.i("responseCode", responseCode + "");
                if (responseCode == 401)
                    Toast.makeText(getActivity(), "Create MastercardTrx Failed.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onMessage(String message, String title)
            {
                try
                {
                    // The reply body itself is the address to open. The screen is closed only once
                    // it has been opened; otherwise the user is told and the screen stays.
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(message));

                    getActivity().finish();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Create MastercardTrx Failed.", Toast.LENGTH_LONG).show();
                }
            }
        };

        // Building ApiRequests starts the call. Its result reaches this screen only through
        // mStatusCallback, and "Create MastercardTrx" is passed along as the request name.
        new ApiRequests(mStatusCallback, parameters, getResources().getString(R.string.api_createEnrolledCard), "Create MastercardTrx", Request.Priority.NORMAL);
    }

    /**
     * Must run before any click, because the shared listener reads readMoreButton and
     * statementView, which are assigned here.
     */
    private void setupViews(View view)
    {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_credit_card_enrolment));

        statementView = view.findViewById(R.id.tv_enroll_statement_4);

        enrolButton = view.findViewById(R.id.btn_enrol);
        enrolButton.setOnClickListener(clickListener);

        readMoreButton = view.findViewById(R.id.btn_read_more);
        readMoreButton.setOnClickListener(clickListener);
    }
    //endregion
}
