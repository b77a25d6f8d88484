/*
 * Presents the send-money menu as a grid of up to five options and routes a tap to the matching
 * transfer flow. setupView builds the option list, filtered by SessionStore.restrictedMode and the
 * "accountGroupID" entry, and hands it to OptionAdapter. It then attaches a
 * RecyclerItemTouchListener that turns taps into adapter positions. The click handler runs the
 * activity's transfer and KYC gates, records the chosen flow under "from" in SessionStore.data,
 * and opens the next fragment or ScanActivity. Taps are matched by index, so the handler's cases
 * must agree with the order in which the items are added.
 */
package app.fundtransfer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.accountselection.AppFragment;
import app.ui.GridSpacingItemDecoration;
import androidx.recyclerview.widget.DefaultItemAnimator;
import app.session.SessionStore;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.ScanActivity;

public class FundTransferOptionFragment extends AppFragment{

    public RecyclerView recyclerView;
    public List<OptionItem> options = new ArrayList<>();
    /**
     * The adapter wraps the same list object as options, so the clear and add calls in setupView
     * change what it shows without creating a new adapter.
     */
    public OptionAdapter adapter = new OptionAdapter(options);

    /**
     * Receives the view and adapter position of a tapped or long-pressed row from
     * RecyclerItemTouchListener.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongPress(View view,int position);
    }

    public FundTransferOptionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer_option, container, false);
        setupView(view);
        return view;
    }

    public final void setupView(View view) {
        ((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.title_send_money));
        recyclerView = view.findViewById(R.id.fundtransfer_recycleview);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2,
                getResources().getDimensionPixelSize(R.dimen.fundtransfer_margin), false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list field outlives each view, so it is cleared first; without this, every recreated
        // view would append a second set of options.
        options.clear();
        options.add(new OptionItem("To Own MPay Account", R.drawable.ic_own_transfer_2));
        options.add(new OptionItem("To Other Account", R.drawable.ic_otheracc_2));
        // The bank option, and later the fifth option, are added only when restrictedMode is off
        // or "accountGroupID" is "1". For example, restricted mode with group "2" yields three
        // items: own at 0, other at 1 and Face2Face at 2. Every other case yields five, with bank
        // at 2, Face2Face at 3 and the last option at 4.
        if (SessionStore.restrictedMode) {
            if (SessionStore.data.get("accountGroupID").equals("1")) {
                options.add(new OptionItem("To Own Bank Account", R.drawable.ic_own_bank_2));
            }
        } else {
            options.add(new OptionItem("To Own Bank Account", R.drawable.ic_own_bank_2));
        }
        options.add(new OptionItem("Send Money Face2Face", R.drawable.ic_p2ptransfer_2));
        if (SessionStore.restrictedMode) {
            if (SessionStore.data.get("accountGroupID").equals("1"))
                options.add(new OptionItem("To Quickash Account", R.drawable.ic_quickash_2));
        } else {
            options.add(new OptionItem("To Quickash Account", R.drawable.ic_quickash_2));
        }
        // The adapter is set after the list is filled, so the first layout pass sees every item.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new FundTransferOptionFragment.RecyclerItemTouchListener(getActivity(),
                recyclerView, new FundTransferOptionFragment.ItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                switch (position) {
                    case 0:
                        // The own-account path calls checkFundTransferEnabled with false, while
                        // the other-account and Face2Face paths pass true. A failed transfer or
                        // KYC check returns without touching "from".
                        if (!((BaseActivity) getActivity()).checkFundTransferEnabled(false)) {
                            return;
                        }
                        if(!((BaseActivity)getActivity()).checkKycStatus(false)){
                            return;
                        }
                        // Both branches write "from" and open FundTransferFragment2. The key is
                        // written before replaceFragment so that the following screens, including
                        // the confirm screen, read the chosen flow.
                        if (SessionStore.data.get("from").equals("FundTransferHome")) {
                            SessionStore.data.put("from","FundTransferOwn");
                            replaceFragment(new FundTransferFragment2(),true);
                        } else {
                            SessionStore.data.put("from","FundTransferOwn");
                            if (SessionStore.data.get("acc_no_flag") != null && !SessionStore.data.get("acc_no_flag").isEmpty()) {
                                replaceFragment(new FundTransferFragment2(), true);
                            } else {
                                replaceFragment(new FundTransferFragment2(), true);
                            }
                        }
                        break;
                    case 1:
                        if (!((BaseActivity) getActivity()).checkFundTransferEnabled(true)) {
                            return;
                        }
                        if(!((BaseActivity)getActivity()).checkKycStatus(false)){
                            return;
                        }
                        if (SessionStore.data.get("from").equals("FundTransferHome")) {
                            SessionStore.data.put("from","FundTransferOther");
                            replaceFragment(new FundTransferFragment2(),true);
                        } else {
                            SessionStore.data.put("from", "FundTransferOther");
                            if (SessionStore.data.get("acc_no_flag") != null && !SessionStore.data.get("acc_no_flag").isEmpty()) {
                                replaceFragment(new FundTransferFragment2(), true);
                            } else {
                                replaceFragment(new FundTransferFragment2(), true);
                            }
                        }
                        break;
                    case 2:
                        if (!((BaseActivity) getActivity()).checkFundTransferEnabled(false)) {
                            return;
                        }
                        if(!((BaseActivity)getActivity()).checkKycStatus(false)){
                            return;
                        }
                        // With the bank item absent, this branch behaves like case 3: it runs the
                        // stricter checkFundTransferEnabled(true) after the one above, then
                        // records "ScanQRTransfer" and starts ScanActivity.
                        if (SessionStore.restrictedMode){
                            if (SessionStore.data.get("accountGroupID").equals("1")) {
                                SessionStore.data.put("from", "FundTransferBank");
                                replaceFragment(new BankAccountSelectionFragment(), true);
                            }
                            // without the bank option, this position holds Send Money Face2Face
                            else if (((BaseActivity) getActivity()).checkFundTransferEnabled(true)) {
                                SessionStore.data.put("from", "ScanQRTransfer");
                                if (SessionStore.restrictedMode) {
                                    getActivity().finish();
                                }
                                ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                                        ScanActivity.class), false);
                            }
                        } else {
                            SessionStore.data.put("from", "FundTransferBank");
                            replaceFragment(new BankAccountSelectionFragment(), true);
                        }
                        break;
                    case 3:
                        if (!((BaseActivity) getActivity()).checkFundTransferEnabled(true)) {
                            return;
                        }
                        if(!((BaseActivity)getActivity()).checkKycStatus(false)){
                            return;
                        }
                        // Face2Face continues in ScanActivity rather than in a fragment, so the
                        // flow is recorded as "ScanQRTransfer" before this activity is left.
                        SessionStore.data.put("from", "ScanQRTransfer");
                        if (SessionStore.restrictedMode) {
                            getActivity().finish();
                        }
                        ((BaseActivity) getActivity()).startActivityClearTask(new Intent(getActivity(),
                                ScanActivity.class), false);
                        break;
                    case 4:
                        // The fifth option runs only the KYC gate before it records its flow and
                        // opens BankAccountFragment.
                        if(!((BaseActivity)getActivity()).checkKycStatus(false)){
                            return;
                        }
                        if (SessionStore.restrictedMode) {
                            if (SessionStore.data.get("accountGroupID").equals("1")) {
                                SessionStore.data.put("from", "FundTransferQuickash");
                                replaceFragment(new BankAccountFragment(),true);
                            } else {
                                return;
                            }
                        } else {
                            SessionStore.data.put("from", "FundTransferQuickash");
                            replaceFragment(new BankAccountFragment(),true);
                        }
                        break;
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));
    }

    /**
     * The title also serves as the key that OptionAdapter matches to choose a localized label, so
     * these strings must equal the case labels in onBindViewHolder.
     */
    public class OptionItem {

        public int id;
        public int iconRes;
        public String title;

        public OptionItem(String title,int iconRes){
            id = id;
            this.title = title;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * Feeds touch events on the RecyclerView to a GestureDetector and reports taps as item clicks,
     * without consuming any event.
     */
    public static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

        public FundTransferOptionFragment.ItemClickListener listener;
        public GestureDetector gestureDetector;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView,
                                         final FundTransferOptionFragment.ItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true for the up
                    // event of a tap, which is the signal onInterceptTouchEvent uses to fire
                    // onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses are reported from the detector's own callback, because the
                    // detector raises them after a delay rather than on an event passed to
                    // onInterceptTouchEvent.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongPress(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because of short-circuit evaluation, the detector sees an event only when it lands
            // on a child. A click fires when the up event of a tap lands on one, and the reported
            // position is that child's adapter position.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            // Returning false leaves every event with the RecyclerView, so scrolling keeps working
            // and onTouchEvent below is not called for these gestures.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Binds OptionItem entries to rows inflated from adapter_fundtransfer_list.
     */
    public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.OptionViewHolder> {

        public List<OptionItem> items;

        public OptionAdapter(List<OptionItem> items) {
            this.items = items;
        }

        public class OptionViewHolder extends RecyclerView.ViewHolder {

            public TextView titleText;
            public ImageView iconImage;

            public OptionViewHolder(View v) {
                super(v);
                titleText = v.findViewById(R.id.txt_title);
                iconImage = v.findViewById(R.id.img_title);
            }
        }

        @Override
        public OptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_fundtransfer_list,
                    parent, false);
            return new OptionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OptionViewHolder holder, int position) {
            FundTransferOptionFragment.OptionItem fundTransferItem = items.get(position);
            // The title is used only as a lookup key, and the displayed text comes from string
            // resources. A title missing from this switch leaves whatever text a recycled holder
            // last showed.
            switch (fundTransferItem.getTitle()) {
                case "To Own MPay Account":
                    holder.titleText.setText(getText(R.string.option_own_account));
                    break;
                case "To Other Account":
                    holder.titleText.setText(getText(R.string.option_other_account));
                    break;
                case "To Own Bank Account":
                    holder.titleText.setText(getText(R.string.option_bank_account));
                    break;
                case "Send Money Face2Face":
                    holder.titleText.setText(getText(R.string.option_face_2_face));
                    break;
                case "To Quickash Account":
                    holder.titleText.setText(getText(R.string.option_quickash_account));
                    break;
            }
            // The icon is loaded straight from iconRes through the single-argument
            // Resources.getDrawable, with no theme applied.
            holder.iconImage.setImageDrawable(getResources().getDrawable(fundTransferItem.getIconRes()));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
