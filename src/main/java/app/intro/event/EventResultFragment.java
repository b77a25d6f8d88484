/*
 * Shows an event gift from values left in SessionStore.data: the image at url, the greeting, alias
 * and event_recipient_amount, plus looping music chosen by event_id. The from key picks the mode.
 * From event_details, the send button is hidden, and a receiver-list entry with status "1" gets
 * its invite status posted. Any other origin shows the send button, which moves on to
 * AccountSelectionFragment. The MediaPlayer is static and shared across instances: bindViews
 * creates it, onResume starts it looping, onPause pauses it and onStop releases it.
 */
package app.intro.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;

public class EventResultFragment extends BaseFragment {

    //Receiver Views
    ImageView giftImage;
    TextView greetingView, senderView, amountView, fromLabel;
    Button sendButton;

    //Music
    static MediaPlayer mediaPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View receiverlayout = inflater.inflate(R.layout.fragment_raya_confirm, container, false);

        bindViews(receiverlayout);

        return receiverlayout;
    }

    private void bindViews(View view) {

        //Receiver Views
        giftImage = view.findViewById(R.id.iv_gif);
        greetingView = view.findViewById(R.id.tv_greeting_msg_result);
        senderView = view.findViewById(R.id.tv_from_result);
        amountView = view.findViewById(R.id.tv_amount_result);
        sendButton = view.findViewById(R.id.btn_send);
        fromLabel = view.findViewById(R.id.tv_from);

        // override(300) bounds the loaded image to 300 by 300 pixels.
        Glide.with(getActivity())
                .load(SessionStore.data.get("url"))
                .apply(new RequestOptions()
                        .override(300))
                .into(giftImage);
        greetingView.setText(SessionStore.data.get("greeting"));
        senderView.setText(SessionStore.data.get("alias"));
        amountView.setText(SessionStore.data.get("event_recipient_amount"));

        sendButton.setOnClickListener(sendClickListener);
        startEventMusic();


        // SessionStore must hold from, because switching on a null String throws
        // NullPointerException. In event_details mode, status and event_list_type must also be
        // present, because equals is called on them.
        String event_from = SessionStore.data.get("from");
        switch (event_from) {
            case "event_details":
                sendButton.setVisibility(View.GONE);
                // status is tested first, so a receiver-list entry with any other status falls
                // through to the sender test; matching neither branch, it keeps the layout's own
                // label. Example: status "1" on event_receiver_list sets From and posts the
                // update, while event_sender_list sets Sent To whatever the status.
                if (SessionStore.data.get("status").equals("1") && SessionStore.data.get("event_list_type").equals("event_receiver_list")) {
                    fromLabel.setText("From");
                    updateInviteStatus();
                } else if (SessionStore.data.get("event_list_type").equals("event_sender_list")){
                    fromLabel.setText("Sent To");
                }
                break;

            default:
                sendButton.setVisibility(View.VISIBLE);
                break;

        }
    }

    private void startEventMusic() {
        // Only event ids "3" and "4" assign a player. Any other id leaves the field null. A
        // missing id throws.
        if (mediaPlayer != null) {
            // Releasing first keeps at most one static player alive across calls and instances.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        switch (SessionStore.data.get("event_id")) {
            case "3":
                // MediaPlayer.create returns null when the resource cannot be prepared, and
                // onResume tolerates a null player.
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.cny_song);
                break;
            case "4":
                mediaPlayer = MediaPlayer.create(getActivity(), R.raw.selamat_hari_raya_02);
                break;
        }
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSendClicked(view);
        }
    };

    /**
     * Only btn_send is wired to this handler, and it moves on to AccountSelectionFragment.
     */
    private void onSendClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                replaceFragment(new AccountSelectionFragment(), true);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onStop the field is null, so resuming builds a new player; the second check covers
        // event ids that yield no player.
        if (mediaPlayer == null) {
            startEventMusic();
        }
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The player is stopped and released, playing or paused, and created again on resume.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing keeps the playback position, so start() in onResume continues from it unless
        // onStop has released the player in between.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    private void updateInviteStatus() {
        // Runs before the request is built, and both callbacks call popIfNeeded before doing
        // anything else.
        popAndResetStack();

        HashMap<String, String> param = new HashMap<>();
        // The invite id is sent under the key id, and the tag event_update_status is passed along
        // with the request.
        param.put("id", SessionStore.data.get("invite_id"));

        ApiRequests post = new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String formatedString, int statusCode, String message) {

                popIfNeeded();

                // The title carries the numeric code, so 401 gives "Error Code :401". Only 400,
                // 401 and 500 show a dialog, each preferring the server message over a default
                // text.
                String title = "Error Code :" + statusCode,
                        msg = null,
                        positiveString = null,
                        cancelstring = "";

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive OK button navigates, sending the user to HomeActivity.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ((BaseActivity) getActivity()).startActivityWithFlags(new Intent(getActivity(), HomeActivity.class), false, true);
                        }
                    }
                };

                switch (statusCode) {
                    case 400:

                        msg = message != null ? message : "Event Failed";
                        positiveString = getResources().getString(R.string.defaultDialogButton_OK);
                        showConfirmDialog(title, msg, true, positiveString, false, cancelstring, false, false, "", listener);
                        break;

                    case 401:

                        msg = message != null ? message : getResources().getString(R.string.response_code_401);
                        positiveString = getResources().getString(R.string.defaultDialogButton_OK);
                        showConfirmDialog(title, msg, true, positiveString, false, cancelstring, false, false, "", listener);
                        break;

                    case 500:

                        msg = message != null ? message : getResources().getString(R.string.response_code_500);
                        positiveString = getResources().getString(R.string.defaultDialogButton_OK);
                        showConfirmDialog(title, msg, true, positiveString, false, cancelstring, false, false, "", listener);
                        break;
                }
            }

            @Override
            public void onMessage(String message, final String json_response) {

                popIfNeeded();

                try {
                    if (json_response.equalsIgnoreCase("event_update_status")) {

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, param, getResources().getString(R.string.api_update_status), "event_update_status", Request.Priority.HIGH);
    }
}
