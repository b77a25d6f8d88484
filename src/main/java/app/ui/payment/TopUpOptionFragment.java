/*
 * Presents four repayment methods as image tiles in a RecyclerView and routes a tap to the
 * matching action. setupViews fills topUpOptions, the same list instance the adapter was built
 * with, so the adapter shows whatever setupViews puts there. The click handler maps positions 0 to
 * 3 to the order of those add calls. The CDM tile opens a web page in a Custom Tab instead of
 * another fragment.
 */
package app.ui.payment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.AppFragment;
import app.biometric.BitmapUtils;
import app.session.SessionStore;
import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class TopUpOptionFragment extends AppFragment {

    public RecyclerView recyclerView;
    public List<TopUpOption> topUpOptions = new ArrayList<>();
    /**
     * Shares the list object with the field above, so clearing and refilling topUpOptions changes
     * what the adapter displays.
     */
    public TopUpAdapter adapter = new TopUpAdapter(topUpOptions);

    public final void setupViews(View view) {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_quickredit_pay));

        recyclerView = view.findViewById(R.id.recyclerview);
        int spanCount = 2;
        int spacing = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        boolean includeEdge = true;
        // Passes span count 2, the horizontal margin dimension as spacing, and includeEdge as true
        // to the decoration.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, includeEdge));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        TextView subTitleTextView = view.findViewById(R.id.txt_topup_subtitle);
        subTitleTextView.setText(getString(R.string.subtitle_quickredit_pay));

        // Cleared first because the list is a field that outlives the view, so building the view
        // again would otherwise append a second set of four tiles.
        topUpOptions.clear();
        topUpOptions.add(new TopUpOption(R.drawable.ic_quickredit_mpaywalet));
        topUpOptions.add(new TopUpOption(R.drawable.ic_quickredit_fpx));
        topUpOptions.add(new TopUpOption(R.drawable.ic_quickredit_jompay));
        topUpOptions.add(new TopUpOption(R.drawable.ic_quickredit_cdm));

        // The adapter is attached after the list is filled, so the first layout already has all
        // four items.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions follow the order of the add calls above, so moving an add call changes
                // which action a tile triggers.
                switch (position) {
                    case 0:
                        // Sets the origin to repayment before opening the account selection
                        // screen.
                        SessionStore.data.put("from", "repayment");
                        replaceFragment(new AccountSelectionFragment(), true);
                        break;
                    case 1:
                        // The second tile only shows a placeholder dialog.
                        showInfoDialog("", "Coming Soon");
                        break;
                    case 2:
                        replaceFragment(new JompayRepaymentFragment(), true);
                        break;
                    case 3:
                        showCdmWebView();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Builds a Custom Tab with slide animations, a visible title and a gray toolbar, then opens
     * the CDM page in it. Any exception raised along the way is only printed, and nothing opens.
     */
    public final void showCdmWebView() {
        try {
            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();
            builder.setStartAnimations(getActivity(), R.anim.slide_in_right, R.anim.slide_out_left);
            builder.setExitAnimations(getActivity(), android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            builder.setShowTitle(true);

            int color = getResources().getColor(R.color.colorSemiGray);
            builder.setToolbarColor(color);
            androidx.browser.customtabs.CustomTabsIntent customTabs = builder.build();

            // Built from the api_domain string plus a fixed path, then passed through
            // BitmapUtils.buildUrl with an empty parameter map.
            String tfaUrl = getString(R.string.api_domain) + "general/cdm.html";
            tfaUrl = BitmapUtils.buildUrl(new HashMap<>(), tfaUrl, true);
            customTabs.intent.setData(Uri.parse(tfaUrl));

            startActivityForResult(customTabs.intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class TopUpOption {
        public int drawableResId;

        public TopUpOption(int drawableResId) {
            this.drawableResId = drawableResId;
        }

        public int getDrawableResId() {
            return drawableResId;
        }
    }

    /**
     * Binds each option's drawable into the icon of an adapter_repayment_list row. The view holder
     * looks up img_title once, when the row is created.
     */
    public class TopUpAdapter extends RecyclerView.Adapter<TopUpAdapter.RepaymentViewHolder> {

        public List<TopUpOption> list;

        public TopUpAdapter(List<TopUpOption> list) {
            this.list = list;
        }

        @Override
        public void onBindViewHolder(RepaymentViewHolder holder, final int position) {
            TopUpOption topUpOption = list.get(position);
            // A resource id of 0 means no drawable, so in that case the icon is left as it already
            // was.
            if (topUpOption.getDrawableResId() != 0) {
                holder.iconView.setImageDrawable(getResources().getDrawable(topUpOption.getDrawableResId()));
            }
        }

        @Override
        public RepaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_repayment_list, parent, false);
            return new RepaymentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class RepaymentViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;

            public RepaymentViewHolder(View view) {
                super(view);
                iconView = view.findViewById(R.id.img_title);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_top_up_option, container, false);
        setupViews(view);
        return view;
    }

}
