/*
 * Collects a transfer amount, reference and remark for a recipient read from SessionStore, then
 * moves to the next transfer step. bindViews wires the views and listeners. The amount field, its
 * text watcher and the slider keep each other in step, and the amount is held within the sender
 * balance and 10000. The reference field opens a purpose dialog instead of the keyboard. On Next,
 * validateFields reads and corrects the inputs, and the results go back into SessionStore before
 * the fragment is swapped.
 */
package app.fundtransfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.slider.Slider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.accountselection.AppFragment;
import app.accountselection.SecurityPinFragment;
import app.ui.SelectionDialog;
import app.session.SessionStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class FundTransferFragment3 extends AppFragment {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public FundTransferFragment3() {
    }
    public ImageView profileImage;
    public TextView nameText;
    public TextView mobileText;
    public TextView maxSliderValue;
    public EditText amountInput;
    public EditText referenceInput;
    public EditText remarkInput;
    public Button nextButton;
    public Slider amountSlider;
    public Dialog purposeDialog;
    public String avatarUrl;


    /**
     * Filled by validateFields from the trimmed field text, then written to SessionStore under the
     * same keys when Next succeeds.
     */
    public String amount;
    public String reference;
    public String remark;

    /**
     * The keyboard is hidden whenever the fragment leaves the foreground or is destroyed, and
     * shown again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((BaseActivity)getActivity()).hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).showKeyboard();
    }

    @Override
    public void onStop() {
        super.onStop();
        ((BaseActivity)getActivity()).hideKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_fund_transfer2, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Parses the balance string from the session and rounds it half-up to two decimals before
     * converting, so "250.456" gives 250.46.
     */
    public final Float getSenderBalance(){
        BigDecimal bd = new BigDecimal(SessionStore.data.get("sender_balance"));
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        return bd.floatValue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((BaseActivity)getActivity()).hideKeyboard();
    }

    public final void bindViews(View v) {
        profileImage = v.findViewById(R.id.iv_profile);
        nameText = v.findViewById(R.id.tv_name);
        mobileText = v.findViewById(R.id.tv_mobile);
        amountSlider = v.findViewById(R.id.slider);
        maxSliderValue = v.findViewById(R.id.max_slider_value);

        nameText.setText(SessionStore.data.get("recipient_name"));
        amountInput = v.findViewById(R.id.edt_amount3);
        referenceInput = v.findViewById(R.id.edt_receipent_ref);
        referenceInput.setInputType(InputType.TYPE_NULL);
        referenceInput.setOnFocusChangeListener(focusListener);
        referenceInput.setOnClickListener(clickListener);
        remarkInput = v.findViewById(R.id.edt_remark);
        nextButton = v.findViewById(R.id.btn_transfer_next_step2);
        nextButton.setOnClickListener(clickListener);
        // A zero balance would leave no room for the slider's range, so its upper end is set to 1
        // and the slider is disabled.
        if (getSenderBalance() == 0){
            amountSlider.setValueTo(1);
            amountSlider.setEnabled(false);
        }else {
            amountSlider.setValueTo(getSenderBalance());
        }
        amountInput.addTextChangedListener(amountWatcher);
        amountInput.setOnFocusChangeListener(focusListener);
        maxSliderValue.setText(getSenderBalance().toString());
        // Own-account transfers show the user's own number and avatar, with an empty URL when
        // there is no avatar. Other transfers build the recipient's avatar URL from the API
        // domain.
        if (SessionStore.data.get("from").equalsIgnoreCase("FundTransferOwn")) {
            mobileText.setText(SessionStore.data.get("mobile_no"));
            avatarUrl = SessionStore.data.get("avatar") == null ? "" : SessionStore.data.get("avatar");
        } else {
            mobileText.setText(SessionStore.data.get("recipient_mobile_no"));
            avatarUrl = getResources().getString(R.string.api_domain) + "upload/avatar/" + SessionStore.data.get("recipient_profile");
        }

        // Caching is turned off, so the avatar is fetched again on each bind. The account icon
        // shows while it loads and if it fails.
        RequestOptions headerOption = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .circleCrop()
                .error(R.drawable.ic_account_circle_black_24dp)
                .placeholder(R.drawable.ic_account_circle_black_24dp);
        Glide.with(getActivity())
                .load(avatarUrl)
                .apply(headerOption)
                .into(profileImage);

        amountSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {

            }

            @Override
            public void onStopTrackingTouch(Slider slider) {

            }
        });

        amountSlider.addOnChangeListener((slider, value, fromUser) -> onSliderChange(slider, value, fromUser));
        purposeDialog = new SelectionDialog(getActivity());
        purposeDialog.setOnDismissListener(dialogInterface -> onPurposeDismiss(dialogInterface));

        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Next from the keyboard, an empty amount or one above the balance is replaced
                // with the raw session balance, and the slider moves to the rounded balance.
                // Returning false lets the default focus move still happen.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!v.getText().toString().trim().isEmpty() && v.getText().toString().trim() != null) {
                        if (Double.parseDouble(v.getText().toString()) > getSenderBalance()) {
                            amountInput.setText(SessionStore.data.get("sender_balance"));
                            amountSlider.setValue(new Float(getSenderBalance()));
                        }
                    } else {
                        amountInput.setText(SessionStore.data.get("sender_balance"));
                        amountSlider.setValue(new Float(getSenderBalance()));
                    }
                    return false;
                }
                return false;
            }
        });

        amountInput.requestFocus();

    }

    /**
     * Writes the slider position into the amount field, which then passes through the text
     * watcher. For example, 1234.5 becomes "1234.50". Positions above 10000 are written as
     * "10000.00".
     */
    private void onSliderChange(Slider slider, float value, boolean fromUser) {
        if (value > 10000) {
            amountInput.setText("10000.00");
            return;
        }
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        amountInput.setText(bd.toString());
    }

    public TextWatcher amountWatcher = new TextWatcher() {
        // Holds the last formatted amount, starting at "0". Text equal to it is neither
        // reformatted nor checked again.
        public String lastText = Integer.toString(0);
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!s.toString().equals(lastText)){
                // The watcher is detached while it sets the text, so its own setText does not call
                // it again, and it is attached again at the end.
                amountInput.removeTextChangedListener(this);

                // Reformat the typed digits as an amount with two decimals
                String cleanString = s.toString().replaceAll("[,.]", "");
                // Only up to seven digits are reformatted, at most 99999.99. For example, typed
                // digits "1234" parse to 1234, and dividing by 100 gives "12.34". With eight or
                // more digits the text is left unchanged and only the cursor moves to the end.
                if (cleanString.length() < 8) {
                    DecimalFormat df = new DecimalFormat("####0.00", DecimalFormatSymbols.getInstance(Locale.US));
                    double parsed = 0.0;
                    try {
                        parsed = Double.parseDouble(cleanString);
                    } catch (Exception e) {
                        // keep zero when the text is not a number
                    }
                    long n = (long) Math.pow(10, 2);
                    // The US locale keeps the decimal separator a dot, so the stripping of "," and
                    // "." and the later parseDouble calls work the same in every locale.
                    lastText = df.format(parsed/n).toString();
                    amountInput.setText(lastText);
                    amountInput.setSelection(lastText.length());
                }else {
                    amountInput.setSelection(amountInput.getText().toString().length());
                }
                amountInput.addTextChangedListener(this);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            Toast.makeText(getActivity(), s.toString(), Toast.LENGTH_LONG);

            // Limits the amount first to 10000 and then to the sender balance, resetting both the
            // field and the slider. Each check returns after its own reset.
            if (!s.toString().equals(lastText) && !s.toString().isEmpty()){
                if (Double.parseDouble(s.toString()) > 10000) {
                    showAlert("", "Amount cannot be more than 10,000.");
                    amountInput.setText(getString(R.string.txt_max_transfer));
                    amountSlider.setValue(Math.min(10000f, amountSlider.getValueTo()));
                    return;
                }

                if (Double.parseDouble(s.toString()) > getSenderBalance()){
                    showAlert("", "Amount cannot be more than 10,000.");
                    amountInput.setText(SessionStore.data.get("sender_balance"));
                    amountSlider.setValue(new Float(getSenderBalance()));
                    return;
                }
            }
        }
    };

    /**
     * The chosen purpose is copied only if one was picked and the reference field still has focus.
     */
    private void onPurposeDismiss(DialogInterface dialogInterface) {
        if (!((SelectionDialog)purposeDialog).getSelectedValue().isEmpty() && referenceInput.isFocused()){
            referenceInput.setText(((SelectionDialog)purposeDialog).getSelectedValue());
        }
    }

    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            switch (v.getId()){
                // The reference field has no input type, so focusing it clamps the amount, hides
                // the keyboard and opens the purpose list instead of taking typed text.
                case R.id.edt_receipent_ref:
                    if (hasFocus){
                        clampAmountToBalance();
                        ((BaseActivity)getActivity()).hideKeyboard();
                        ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                        purposeDialog.show();
                    }
                    break;
                case R.id.edt_amount3:
                    // When the amount field loses focus, the slider is moved to the typed amount,
                    // capped at 10000 and at the slider maximum. Text that is not a number leaves
                    // the slider where it was. Focus on an empty field puts the slider at zero; a
                    // typed amount stays, since the slider writes its value into the field.
                    if (!hasFocus) {
                        try {
                            if (Double.parseDouble(amountInput.getText().toString()) > 10000) {
                                amountSlider.setValue(Math.min(10000f, amountSlider.getValueTo()));
                                return;
                            }
                            amountSlider.setValue(Math.min(new Float(amountInput.getText().toString()), amountSlider.getValueTo()));
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }else if (amountInput.getText().toString().isEmpty()){
                        amountSlider.setValue(new Float(0));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If the amount is above the balance, the field gets the raw session balance string and the
     * slider gets the rounded balance. parseDouble throws on text that is not a number.
     */
    public final void clampAmountToBalance(){
        if (!amountInput.getText().toString().isEmpty()) {
            if (Double.parseDouble(amountInput.getText().toString()) > getSenderBalance()){
                amountInput.setText(SessionStore.data.get("sender_balance"));
                amountSlider.setValue(new Float(getSenderBalance()));
            }
        }
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()){
                // On valid input the three values are saved to the session. A "from" value of
                // "float" leads to the security PIN step, and every other value leads to the
                // confirmation screen.
                case R.id.btn_transfer_next_step2:
                    Log.i("validate ", ""+validateFields());
                    Log.i("from ", ""+SessionStore.data.get("from"));
                    if (validateFields()) {
                        ((BaseActivity)getActivity()).hideKeyboard();
                        Log.i("amount ", amount);
                        SessionStore.data.put("amount", amount);
                        SessionStore.data.put("reference", reference);
                        SessionStore.data.put("remark", remark);
                        if (SessionStore.data.get("from").equals("float")) {
                            switchFragment(new SecurityPinFragment(), "FundTransfer");
                        }else{
                            replaceFragment(new FundTransferConfirmFragment(), true);
                        }
                    }
                    break;
                // Clicks repeat the focus action, because the focus listener does not fire again
                // when the field is already focused.
                case R.id.edt_receipent_ref:
                    clampAmountToBalance();
                    ((BaseActivity)getActivity()).hideKeyboard();
                    ((SelectionDialog) purposeDialog).setReasons(Arrays.asList(getResources().getStringArray(R.array.purpose)));
                    purposeDialog.show();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Returns true only when no check sets an error. Any exception returns false, so an empty
     * amount, which also fails parseDouble, always fails validation.
     */
    public final boolean validateFields() {
        boolean cancel = false;
        try {

            amount = amountInput.getText().toString().trim();
            reference = referenceInput.getText().toString().trim();
            remark = remarkInput.getText().toString().trim();

            if (amount.isEmpty()) {
                amountInput.setError(getString(R.string.error_enter_amount));
                cancel = true;
            }

            // The reference is required unless the transfer comes from "float", compared ignoring
            // case.
            if (!(SessionStore.data.get("from").equalsIgnoreCase("float"))){
                if (reference.isEmpty()) {
                    referenceInput.setError(getString(R.string.error_enter_reference));
                    cancel = true;
                }
            }

            if (Double.parseDouble(amount) <= 0.00) {
                amountInput.setError(getString(R.string.error_amount_cannot_zero));
                cancel = true;
            }

            // Amounts of 10000 or more are replaced with the maximum-transfer text, and amount is
            // read again from the field after the corrections.
            if (Double.parseDouble(amount) >= 10000) {
                amountInput.setText(getString(R.string.txt_max_transfer));
            }

            clampAmountToBalance();
            amount = amountInput.getText().toString().trim();

            Log.i("isEmpty", ""+cancel);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !cancel;
    }

}
