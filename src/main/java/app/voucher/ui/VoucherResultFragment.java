/*
 * Shows a voucher's QR code with a countdown to its expiry. Building the view binds the widgets
 * and starts the token request; the reply fills in the amount, voucher and merchant texts and
 * encodes the QR from it and session values. Each resume starts a one-second tick loop on the
 * shared handler, and each pause removes it. When the count reaches zero, a confirm dialog can
 * detach and reattach the fragment, which rebuilds the view and so fetches a new token.
 */
package app.voucher.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import app.accountselection.AppFragment;

import app.api.ApiRequests;

import app.auth.StatusCallback;

import app.session.SessionStore;

import com.android.volley.Request;

import net.glxn.qrgen.android.QRCode;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.DealsActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoucherResultFragment extends AppFragment {

    /**
     * The handler runs on the thread that creates the fragment, so ticks can update the views
     * directly.
     */
    public Handler mHandler = new Handler();
    /**
     * Holds the most recent tick loop so that onPause can remove it from the handler.
     */
    public Runnable mTickExecutor;
    public VoucherResultFragment.QrCountdown mQrCountDownTimer;

    public ImageView qrImage;
    public TextView amountText, voucherNameText, merchantNameText, timerText;


    @Override
    public void onDetach() {
        super.onDetach();
    }


    // stops the pending countdown ticks
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mTickExecutor);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a new 60-second count from the start, even if the QR shown is not
        // new.
        startCountdown();

    }


    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);

    }


    // joins the entries as "key~value;" and ends the result with "; "
    public String joinMapAsString(Map<String, ?> map) {
        final StringBuilder sb = new StringBuilder("");
        for (final String key : map.keySet()) {
            sb.append(key);
            sb.append("~");
            sb.append(map.get(key));
            sb.append(";");
        }
        // The last ";" is swapped for "; ", so {a=1,b=2} becomes "a~1;b~2; ". HashMap order is not
        // fixed, so the entry order can vary.
        sb.delete(sb.length() - 1, sb.length()).append("; ");
        return sb.toString();
    }



    public final void requestVoucherQrToken(){
        HashMap<String, String> addHeaders = new HashMap<String,String>();
        // Semicolons in the serial number are sent as commas in this header.
        addHeaders.put("Serial", ((String)SessionStore.data.get("serialNo")).replaceAll(";", ","));
        new ApiRequests(new StatusCallback() {
            @Override
            public void onStatusUpdate(String action, int code, String message) {
                Log.i("responseCode", code+"");
                // Only a 401 shows a dialog. The cast means the host activity must be a
                // DealsActivity.
                if(code==401){
                    ((DealsActivity)getActivity()).showMessageDialog(String.valueOf(code),message);

                }
            }

            @Override
            public void onMessage(String response, String action) {
                // An empty reply is ignored, so the texts and the QR image stay as they were.
                if(response.length()>0) {
                    displayVoucher(response);
                }
            }
        }, addHeaders, getResources().getString(R.string.api_get_voucher_qr_token), "Get Variant Qr Token",
                Request.Priority.IMMEDIATE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_voucher_result, container, false);
        bindViews(view);
        return view;
    }




    public final void startCountdown() {

        mQrCountDownTimer = new QrCountdown(60 * 1000, 1000);
        mQrCountDownTimer.start();

    }

    public final void bindViews(View v) {

        qrImage = v.findViewById(R.id.img_voucher_qr);
        amountText = v.findViewById(R.id.txt_amount);

        voucherNameText = v.findViewById(R.id.txt_voucher_name);
        merchantNameText = v.findViewById(R.id.txt_merchant_name);
        timerText = v.findViewById(R.id.tvCountTimer);
        // The request starts once the views are bound, so displayVoucher can set text on them when
        // the reply arrives.
        requestVoucherQrToken();

    }


    public final void closeFragment() {
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // Does nothing unless the content frame holds a VoucherResultFragment.
        if (f instanceof VoucherResultFragment == false) return;

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();

        // commitNow detaches the fragment and tears down its view at once. The attach in the
        // separate transaction below then rebuilds it through onCreateView, which requests a new
        // token.
        getParentFragmentManager().beginTransaction().detach(f).commitNow();
        ft.attach(f);
        ft.commit();
    }


    public final void displayVoucher(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String amount = jsonObject.optString("total_value");
            amountText.setText(amount);

            // voucher_name holds a JSON array as a string. Each entry ends with a newline, so
            // ["A","B"] becomes "A\nB\n".
            JSONArray voucherNames = new JSONArray(jsonObject.optString("voucher_name"));
            String vouchers="";
            for (int i=0; i< voucherNames.length(); i++){
                vouchers= vouchers.concat(voucherNames.optString(i)+"\n");
            }
            voucherNameText.setText(vouchers);

            JSONArray merchantsNames = new JSONArray(jsonObject.optString("merchant_name"));
            String merchatns= "";
            for (int i=0; i< merchantsNames.length(); i++){
                merchatns = merchatns.concat(merchantsNames.optString(i)+"\n");
            }
            merchantNameText.setText(merchatns);

                // Builds the voucher payload "0003;uid;serialNo;TK;token;03" from session values
                // and the token in the reply.
                String qrRaw = "0003;" + SessionStore.data.get("uid")+ ";" + SessionStore.data.get("serialNo")
                    +";TK;"+jsonObject.optString("token") + ";03";
            // When this session flag is "true", the QR joins the balance token, the amount and the
            // voucher payload into one "00008;"-prefixed string. Otherwise it shows the voucher
            // payload alone.
            if(SessionStore.data.get("combineQrFlag").equals("true")){

                HashMap<String, String> qrData = new HashMap<String, String>();
                qrData.put("mpay_balance_token", ((String)SessionStore.data.get("QRTOKEN")).trim());
                qrData.put("voucher_amount", jsonObject.optString("total_value").trim());
                qrData.put("voucher_token", qrRaw.trim());
                String qrRaw1 = "00008;"+joinMapAsString(qrData);
                Bitmap qr = QRCode.from(qrRaw1).bitmap();
                qrImage.setImageBitmap(qr);
            }else {

                Bitmap qr = QRCode.from(qrRaw).bitmap();
                qrImage.setImageBitmap(qr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class QrCountdown {

        /**
         * Counts down by intervalMillis on each tick. The tick loop changes it in place.
         */
        public long remainingMillis;
        public long intervalMillis;

        public QrCountdown(long millisInFuture, long countDownInterval) {
            remainingMillis = millisInFuture;
            intervalMillis = countDownInterval;
        }

        public void start() {

            mTickExecutor = new Runnable() {
                @Override
                public void run() {
                    // Whole seconds come from integer division. With 60000 and 1000, the ticks
                    // show 60, 59 and so on down to 0, so there are 61 ticks.
                    long sec = remainingMillis / 1000;
                    String regex = getString(R.string.txt_qr_code_expire) + "<b>" + sec + "</b>" + getString(R.string.txt_qr_code_sec);
                    timerText.setText(Html.fromHtml(regex));

                    // At zero the loop stops posting itself and shows the dialog once. Only a
                    // positive answer rebuilds the fragment.
                    if (remainingMillis <= 0) {

                        showConfirmDialog("", "This QR Code is expired , Do you want to regenerate it?", true,
                                "Yes", true, "No", false, false, "", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE)
                                            closeFragment();
                                    }
                                }
                        );
                    } else {
                        remainingMillis -= intervalMillis;
                        mHandler.postDelayed(this, intervalMillis);
                    }
                }
            };

            // The first tick runs with no delay, so the timer text appears at once.
            mHandler.postDelayed(mTickExecutor, 0);
        }
    }
}
