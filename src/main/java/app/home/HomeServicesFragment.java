/*
 * Shows a grid of service tiles and opens the matching activity when one is tapped. onCreateView
 * inflates the layout and calls initViews, which creates the empty list, hands it to a
 * ServicesAdapter, sets up the RecyclerView and then fills the list through loadServices. The
 * fragment and the adapter hold the same list object, so loadServices changes what the adapter
 * shows in place and then tells it to redraw. Tap handling goes by position, so the order of items
 * added in loadServices must match the cases of the switch in onBindViewHolder.
 */
package app.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.BaseFragment;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.BillPaymentActivity;
import mpay.apps.mpaywallet.activities.BuyMalaysiaActivity;
import mpay.apps.mpaywallet.activities.DealsActivity;
import mpay.apps.mpaywallet.activities.EventActivity;
import mpay.apps.mpaywallet.activities.MobileTopUpActivity;
import mpay.apps.mpaywallet.activities.JalbeZoActivity;
import mpay.apps.mpaywallet.activities.RequestPaymentActivity;

public class HomeServicesFragment extends BaseFragment {

    /**
     * Shared with the adapter by reference; created in initViews and refilled in place by
     * loadServices.
     */
    public List<ServiceItem> items;
    public ServicesAdapter adapter;

    /**
     * The cast means the host must be a BaseActivity; any other host throws ClassCastException
     * here.
     */
    public final void initViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.txt_all_services));

        items = new ArrayList<>();

        adapter = new ServicesAdapter(items);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_services);
        // The spacing between tiles is the activity horizontal margin dimension converted to
        // pixels.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), true));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        // Must run after the list and adapter exist, because loadServices clears items and
        // notifies adapter, both of which are null before this point.
        loadServices();
    }

    public final void loadServices() {

        // Clearing first keeps a repeat call from adding the seven tiles a second time.
        items.clear();

        ServiceItem parcel = new ServiceItem(getString(R.string.txt_jalbezo_express), R.drawable.ic_delivery_04);
        ServiceItem mob= new ServiceItem(getString(R.string.txt_mobile_top_up), R.drawable.ic_mobile_topup);
        ServiceItem bill = new ServiceItem(getString(R.string.txt_pay_bills), R.drawable.ic_pay_bills);
        ServiceItem deal = new ServiceItem(getString(R.string.txt_deals), R.drawable.ic_deals);
        ServiceItem buy = new ServiceItem(getString(R.string.txt_buy_malaysia), R.drawable.ic_buy_malaysia);
        ServiceItem raya = new ServiceItem(getString(R.string.txt_raya), R.drawable.raya_icon);
        ServiceItem requestPayment = new ServiceItem(getString(R.string.txt_request_payment), R.drawable.ic_buy_malaysia);

        // Insertion order fixes each tile's position: 0 parcel, 1 top-up, 2 bills, 3 deals, 4 buy,
        // 5 raya, 6 request payment. These are the positions the click switch in onBindViewHolder
        // tests, so reordering here changes which activity a tile opens.
        items.add(parcel);
        items.add(mob);
        items.add(bill);
        items.add(deal);
        items.add(buy);
        items.add(raya);
        items.add(requestPayment);

        // A full refresh is used because the whole list was rebuilt.
        adapter.notifyDataSetChanged(); // notify adapter
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_services, container, false);

        // initViews runs before the view is returned, so the toolbar title and list are ready as
        // soon as the view exists.
        initViews(view);

        return view;
    }

    /**
     * Pairs a display title with a drawable resource id for one tile.
     */
    public class ServiceItem {

        public String title;
        public int iconRes;

        public ServiceItem(String title, int iconRes) {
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
     * An inner class so it can call the fragment's getString, getResources and getActivity while
     * binding and handling taps.
     */
    public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ServiceViewHolder> {

        public List<ServiceItem> items;

        public ServicesAdapter(List<ServiceItem> items) {
            this.items = items;
        }

        @Override
        public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each tile reuses the adapter_fundtransfer_list item layout.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_fundtransfer_list, parent, false);

            return new ServiceViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ServiceViewHolder holder, final int position) {

            holder.titleView.setText(items.get(position).getTitle());
            holder.iconView.setImageResource(items.get(position).getIconRes());

            if(items.get(position).getTitle().equals(getString(R.string.txt_all_services))){
                holder.container.setBackgroundResource(R.drawable.corned_rounded_card);
                holder.titleView.setTextColor(getResources().getColor(R.color.colorRedHome));
            }

            // The listener captures the position given at bind time and maps it to a destination;
            // each destination is started through startActivityClearTask with false as the second
            // argument.
            holder.container.setOnClickListener(view -> {

                switch (position){

                    case 0: // Jalbezo
                        // Most tiles launch only when checkKycStatus returns true; true is passed
                        // here, while the raya tile passes false.
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            Intent i= new Intent(getActivity(), JalbeZoActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(i, false);

                        }
                        break;
                    case 1: // topup
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            Intent x= new Intent(getActivity(), MobileTopUpActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(x, false);

                        }
                        break;
                    case 2: // Bill payment
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            Intent j= new Intent(getActivity(), BillPaymentActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(j, false);

                        }
                        break;
                    case 3: // Deals
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            Intent k= new Intent(getActivity(), DealsActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(k, false);

                        }
                        break;
                    // Position 4 opens its activity without any KYC check.
                    case 4:
                        Intent s = new Intent(getActivity(), BuyMalaysiaActivity.class);
                        ((BaseActivity) getActivity()).startActivityClearTask(s, false);
                        break;

                    case 5: // raya
                        if (((BaseActivity) getActivity()).checkKycStatus(false)) {
                            Intent n= new Intent(getActivity(), EventActivity.class);
                            ((BaseActivity) getActivity()).startActivityClearTask(n, false);

                        }
                        break;
                    case 6: // Request payment
                        if (((BaseActivity) getActivity()).checkKycStatus(true)) {
                            // Records in the session map that the next screen is being entered
                            // from request payment.
                            SessionStore.SessionData.put("from", "request_payment");
                        }
                        Intent intent = new Intent(getActivity(), RequestPaymentActivity.class);
                        ((BaseActivity) getActivity()).startActivityClearTask(intent, false);
                        break;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows loadServices without further updates.
            return items.size();
        }

        /**
         * Looks up the container, title and icon once per inflated view so binding only sets
         * values.
         */
        public class ServiceViewHolder extends RecyclerView.ViewHolder {

            public ConstraintLayout container;
            public TextView titleView;
            public ImageView iconView;

            public ServiceViewHolder(View view) {
                super(view);

                container = view.findViewById(R.id.cl_adapter);
                titleView = view.findViewById(R.id.txt_title);
                iconView = view.findViewById(R.id.img_title);
            }
        }
    }
}
