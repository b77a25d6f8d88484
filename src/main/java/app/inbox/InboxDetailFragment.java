/*
 * Shows one inbox message whose id is read from the shared session map under "message_id". When
 * the view is created, the fragment binds its text views and requests that message from the API,
 * then fills title, date and content from the JSON reply. A delete button sends the same id to the
 * delete endpoint and navigates back on success. Each request's onMessage acts only when the
 * returned tag matches the tag passed to ApiRequests. Failures come through onStatusUpdate and are
 * shown as an info dialog with the response code.
 */
package app.inbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;

import java.util.HashMap;
import java.util.regex.Pattern;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxDetailFragment extends BaseFragment {

    private TextView titleView, dateView, contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_inbox_message, container, false);
        setupViews(rootView);
        return rootView;
    }

    /**
     * Sends the stored message id to the delete endpoint and, on a "DeleteMessage" reply, goes
     * back through the activity's back handling. Unlike fetchMessage, no popAndResetStack or
     * popIfNeeded call surrounds this request.
     */
    private void deleteMessage() {

        HashMap params = new HashMap<>();
        params.put("message_id", SessionStore.SessionData.get("message_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String se, int rc, String m) {
                Log.i("responseCode", String.valueOf(rc));
                showInfoDialog("Error Code: " + rc, m);
            }

            @Override
            public void onMessage(String r, String t) {
                try {
                    if (t.equalsIgnoreCase("DeleteMessage")) {
                        // Any exception thrown here is caught below and only printed, so a failed
                        // navigation leaves the fragment on screen.
                        getActivity().onBackPressed();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_delete_inbox_message), "DeleteMessage", Request.Priority.HIGH);
    }

    /**
     * Called once, from setupViews. popIfNeeded is the first step in both callbacks, so it runs
     * whether the request succeeds or fails.
     */
    private void fetchMessage() {

        popAndResetStack();

        HashMap params = new HashMap<>();
        params.put("message_id", SessionStore.SessionData.get("message_id"));

        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String se, int rc, String m) {
                popIfNeeded();
                Log.i("responseCode", String.valueOf(rc));
                showInfoDialog("Error Code: " + rc, m);
            }

            @Override
            public void onMessage(String r, String t) {
                popIfNeeded();
                try {
                    // The tag is matched case-insensitively against the one passed when the
                    // request was built.
                    if (t.equalsIgnoreCase("GetInboxDetail")) {
                        showMessage(r);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_get_inbox_detail), "GetInboxDetail", Request.Priority.HIGH);
    }

    /**
     * Views are bound before fetchMessage starts, so the fields are non-null when showMessage runs
     * on the reply.
     */
    private void setupViews(View parentView) {
        ((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.action_inbox));
        titleView = parentView.findViewById(R.id.txt_title);
        dateView = parentView.findViewById(R.id.txt_subtitle);
        contentView = parentView.findViewById(R.id.txt_message);
        contentView.setOnClickListener(clickListener);
        // LinkMovementMethod lets taps on the link spans that Linkify adds be handled inside the
        // text.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        Pattern.compile("\\b[A-Z]+[a-z0-9]+[A-Z][A-Za-z0-9]+\\b");
        // The view is still empty at this point; links are added again in showMessage once real
        // text is set.
        Linkify.addLinks(contentView, Linkify.WEB_URLS);

        parentView.findViewById(R.id.imgbtn_delete).setOnClickListener(clickListener);

        fetchMessage();
    }

    /**
     * optString yields "" for a missing key, so an absent date shows only "Received On: ".
     * Malformed JSON is printed and leaves the views unchanged.
     */
    private void showMessage(String response) {
        try {
            JSONObject message = new JSONObject(response);
            titleView.setText(message.optString("title"));
            dateView.setText("Received On: " + message.optString("stringDate"));

            contentView.setText(message.optString("content"));
            // setText replaces the text and its spans, so links must be recomputed after every
            // setText.
            Linkify.addLinks(contentView, Linkify.WEB_URLS);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener serves both the delete button and the content view; onViewClicked tells them
     * apart by view id.
     */
    private View.OnClickListener clickListener = (view) -> {
        onViewClicked(view);
    };

    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_delete:
                deleteMessage();
                break;
            case R.id.txt_message:
                String url = contentView.getText().toString();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                break;
        }
    }
}
