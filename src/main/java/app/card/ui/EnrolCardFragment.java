/*
 * Shows a two-item grid of card enrolment choices and opens the screen for the chosen card when
 * one is tapped. setupViews builds one list and hands it to an adapter that reads the same object.
 * loadCardTypes fills that list, and a touch listener maps the tapped position to the next
 * fragment. The order of entries in loadCardTypes decides which position opens which screen, so
 * the two must change together.
 */
package app.card.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AppFragment;
import app.accountselection.BaseFragment;
import app.ui.GridSpacingItemDecoration;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;

import app.session.SessionStore;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

public class EnrolCardFragment extends BaseFragment
{
    //region VARIABLES
    private CardTypeAdapter adapter;
    /**
     * This is the list object the adapter reads, not a copy, so loadCardTypes edits it in place
     * and the adapter sees the change once notified.
     */
    private List<CardType> cardTypes;
    //endregion

    //region CONSTRUCTORS
    public EnrolCardFragment()
    {
        // Required empty public constructor
    }
    //endregion

    //region FRAGMENT EVENTS
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enrol_mpaymcard_selection, container, false);
        setupViews(view);
        return view;
    }
    //endregion

    //region PRIVATE METHODS
    private void setupViews(View view)
    {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enrol_card));

        // The adapter keeps this exact list, so the list must exist before the adapter and must
        // not be reassigned afterwards.
        cardTypes = new ArrayList<>();
        adapter = new CardTypeAdapter(cardTypes);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_enrolcard);
        // Adds spacing for a two-column grid, using the horizontal activity margin converted to
        // pixels.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), true));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Fills the list from fixed strings and icons before the touch listener is attached, so no
        // request or wait is involved.
        loadCardTypes();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Assigned only in the two handled cases; every other path returns before
                // replaceFragment is reached.
                AppFragment operation;

                //region Switch between selected card type
                switch (position)
                {
                    // Position 0 is the first entry added in loadCardTypes, the physical card.
                    // Both cases first call checkKycStatus(true) on the activity and stop without
                    // navigating when it returns false.
                    case 0:
                        if (!((BaseActivity) getActivity()).checkKycStatus(true))
                            return;

                        // Records which enrolment path was taken under the "from" key of the
                        // shared session map before switching screens; each case writes its own
                        // value.
                        SessionStore.data.put("from", "EnrolMPayMasterCard");
                        operation = new EnrolMastercardFragment();
                        break;
                    case 1:
                        if (!((BaseActivity) getActivity()).checkKycStatus(true))
                            return;

                        // Position 1 is the second entry, the virtual card, which stores its own
                        // "from" value and opens VirtualCardFragment.
                        SessionStore.data.put("from", "EnrolMpayVirtualCard");
                        operation = new VirtualCardFragment();
                        break;
                    // Any other position does nothing, because there are only two entries.
                    default:
                        return;
                }

                replaceFragment(operation, true);
                //endregion
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                // Do nothing
            }
        }));
    }

    /**
     * Clearing first means a repeated call still leaves exactly two entries instead of four.
     */
    private void loadCardTypes()
    {
        cardTypes.clear();
        cardTypes.add(new CardType(getString(R.string.txt_add_new_physical), R.drawable.mastercard_enrol));
        cardTypes.add(new CardType(getString(R.string.txt_purchase_new_virtual), R.drawable.virtualcard_enrol));
        adapter.notifyDataSetChanged();
    }

    private class CardType
    {
        private String title;
        private int iconRes;

        CardType(String title, int iconRes)
        {
            this.title = title;
            this.iconRes = iconRes;
        }

        String getTitle()
        {
            return title;
        }

        int getIconRes()
        {
            return iconRes;
        }
    }

    /**
     * Binds each CardType's title and icon into a row inflated from adapter_enrolmpaymcard_list.
     */
    private class CardTypeAdapter extends RecyclerView.Adapter<CardTypeAdapter.CardTypeViewHolder>
    {
        private List<CardType> cardTypes;

        CardTypeAdapter(List<CardType> cardTypes)
        {
            this.cardTypes = cardTypes;
        }

        @Override
        public CardTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_enrolmpaymcard_list, parent, false);
            return new CardTypeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CardTypeViewHolder holder, int position)
        {
            // The position is always below getItemCount, which is the size of the shared list.
            CardType cardType = cardTypes.get(position);
            holder.title.setText(cardType.getTitle());
            holder.icon.setImageResource(cardType.getIconRes());
        }

        @Override
        public int getItemCount()
        {
            return cardTypes.size();
        }

        /**
         * Looks up the title and icon views once per row, so binding does not search the layout
         * again.
         */
        class CardTypeViewHolder extends RecyclerView.ViewHolder
        {
            private TextView title;
            private ImageView icon;

            CardTypeViewHolder(View itemView)
            {
                super(itemView);
                title = itemView.findViewById(R.id.txt_title);
                icon = itemView.findViewById(R.id.img_title);
            }
        }
    }
    //endregion
}
