/*
 * Lists the virtual card types the server offers, lets the user pick one and shows its price. Once
 * an agreement checkbox is ticked, it moves on to account selection with the chosen card's id. The
 * constructor creates the card list and adapter up front; setupViews then wires the views, starts
 * loadVirtualCardTypes and marks the saved index as selected. When the reply arrives,
 * parseCardTypes refills the shared list and notifies the adapter. Binding the selected row is
 * what writes selectedCardId and the price field, and the next button validates the form, stores
 * selectedCardId in the session map under "0" and replaces this fragment.
 */
package app.card.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import com.android.volley.Request;

import app.accountselection.AccountSelectionFragment;
import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.ui.SelectableAdapter;

import app.session.SessionStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class VirtualCardFragment extends BaseFragment
{
    //region VARIABLES

    private RecyclerView cardRecycler;
    private VirtualCardAdapter adapter;
    /**
     * Shared with the adapter by reference; parseCardTypes clears and refills it in place.
     */
    List<VirtualCard> cards;
    /**
     * The position last passed to selectCardAt. It starts at 0, so the first card is the default
     * choice.
     */
    private int selectedIndex = 0;
    /**
     * Written only by onBindViewHolder for the selected row, so it stays null until that row has
     * been bound.
     */
    private String selectedCardId;
    private TextInputEditText priceInput;
    private CheckBox agreementCheckBox;
    private Button nextButton;
    /**
     * Always gives two decimals and no forced leading zero: "5" shows as 5.00, "12.3" as 12.30 and
     * "0.5" as .50.
     */
    DecimalFormat priceFormat = new DecimalFormat("#.00");
    /**
     * The raw reply array, kept after parseCardTypes has copied it into cards.
     */
    private JSONArray cardTypesJson;

    //endregion

    //region FRAGMENT EVENTS
    public VirtualCardFragment()
    {
        // Created here, before any view exists, so loadVirtualCardTypes and parseCardTypes can
        // work with the list and adapter whenever the reply arrives.
        cards = new ArrayList<>();
        adapter = new VirtualCardFragment.VirtualCardAdapter(cards);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_enrol_mpayvirtualcard, container, false);
        setupViews(view);
        return view;
    }

    //endregion

    //region EVENT HANDLE
    private void setupViews(View view)
    {
        ((BaseActivity) getActivity()).setToolbarTitle(getString(R.string.title_enrol_virtual_card));

        priceInput = view.findViewById(R.id.card_price);
        agreementCheckBox = view.findViewById(R.id.cb_agreement2);
        nextButton = view.findViewById(R.id.btn_enrol_next2);

        nextButton.setOnClickListener(clickListener);
        // The shared click listener only handles the next button's id, so clicks on the checkbox
        // fall through its switch. The checkbox error is cleared by checkedListener instead.
        agreementCheckBox.setOnClickListener(clickListener);
        agreementCheckBox.requestFocus();
        agreementCheckBox.setOnCheckedChangeListener(checkedListener);

        // TYPE_NULL stops typing in the price field; its text comes only from onBindViewHolder for
        // the selected card.
        priceInput.setInputType(InputType.TYPE_NULL);
        ImageView imageView = view.findViewById(R.id.img_virtualcard);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        cardRecycler = view.findViewById(R.id.virtualcardRecyclerView);
        cardRecycler.setLayoutManager(layoutManager);
        cardRecycler.setHasFixedSize(true);
        // Uses the list size at this moment; cards loaded later do not change this cache size.
        cardRecycler.setItemViewCacheSize(cards.size());
        cardRecycler.setScrollbarFadingEnabled(true);
        cardRecycler.setAdapter(adapter);
        // Starts the card type request; cards is filled later from its callback through
        // parseCardTypes.
        loadVirtualCardTypes();

        // RecyclerTouchListener reports the tapped child's position, which feeds selectCardAt.
        // Long presses are also reported, but nothing is done with them here.
        cardRecycler.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), cardRecycler, new CardClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                selectCardAt(position);
            }

            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        }));

        // selectedIndex holds the last chosen card (0 at first), so that card starts selected.
        restorePreviousSelection();
    }

    /**
     * The selection state comes from SelectableAdapter. Binding reads it through isSelected to
     * choose the row background and to publish the selected card's id and price.
     */
    private class VirtualCardAdapter extends SelectableAdapter<VirtualCardFragment.VirtualCardAdapter.VirtualCardViewHolder>
    {
        List<VirtualCard> cards;

        VirtualCardAdapter(List<VirtualCard> cards)
        {
            this.cards = cards;
        }

        class VirtualCardViewHolder extends RecyclerView.ViewHolder
        {
            ConstraintLayout container;
            ImageView cardImage;
            View overlayView;

            VirtualCardViewHolder(View itemView)
            {
                super(itemView);
                container = itemView.findViewById(R.id.cl_adapter_virtual);
                cardImage = itemView.findViewById(R.id.img_virtualcard);
                overlayView = itemView.findViewById(R.id.selected_overlay_virtual);
            }
        }

        @Override
        public void onBindViewHolder(VirtualCardFragment.VirtualCardAdapter.VirtualCardViewHolder holder, int position)
        {
            VirtualCard vCard = cards.get(position);
            // The image address joins api_domain, url_path_original_images and the card's front
            // image path in that order, with no separator added, so the resources and path must
            // carry any slashes.
            com.bumptech.glide.Glide.with(getActivity()).load(getResources().getString(R.string.api_domain).concat(getResources().getString(R.string.url_path_original_images)+vCard.getImageUrl())).into(holder.cardImage);
            // Runs on every bind, whatever the position, so the price colour is set even before a
            // selected row appears.
            priceInput.setTextColor(getResources().getColor(R.color.colorLightGold));
            holder.container.setBackgroundResource(isSelected(position) ? R.drawable.corner_rounded_mobiletopup_item : R.drawable.corner_rounded_mobiletopup_unselected_item);
            // Only the selected row writes selectedCardId and the price, so both follow the last
            // bound selected card. For example, a price of "5" shows as 5.00.
            if (isSelected(position))
            {
                selectedCardId = vCard.getId();
                priceInput.setText(priceFormat.format(Double.parseDouble(vCard.getPrice())));
            }
        }

        @Override
        public VirtualCardFragment.VirtualCardAdapter.VirtualCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_virtual_card, parent, false);
            return new VirtualCardAdapter.VirtualCardViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            return cards.size();
        }
    }

    /**
     * Keeps only the id, price and front image address; the other constructor arguments are
     * accepted and then discarded.
     */
    private class VirtualCard
    {
        private String id;
        private String price;
        private String imageUrl;

        VirtualCard(String id, String accountTypeLookupId, String price, String accountGroupLookupId, String accountTypeName, String frontCardUrl, String backCardUrl)
        {
            this.id = id;
            this.price = price;
            this.imageUrl = frontCardUrl;
        }

        public String getId()
        {
            return id;
        }

        public String getPrice()
        {
            return price;
        }

        public String getImageUrl()
        {
            return imageUrl;
        }
    }

    /**
     * Records the position in selectedIndex and toggles it in the adapter. When exactly one item
     * is already marked it is cleared first, so the toggle starts from no selection.
     */
    private void selectCardAt(int position)
    {
        // Only one card can be selected at a time
        if (adapter.getSelectedItemCount() == 1)
            adapter.clearSelections();

        selectedIndex = position;
        adapter.toggleSelection(position);
    }

    /**
     * Checks that the price field has text, which it has once a selected card has been bound, and
     * that the agreement is ticked. Both checks always run, so both errors can show at once. Any
     * exception returns false without marking either field.
     */
    private boolean validateForm()
    {
        boolean hasError = false;
        String price;

        try
        {
            price = priceInput.getText().toString().trim();

            if (price.isEmpty())
            {
                priceInput.setError("Please Enter Price");
                hasError = true;
            }

            if (!agreementCheckBox.isChecked())
            {
                agreementCheckBox.setError("Please Tick Agreement To Opt In");
                hasError = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return !hasError;
    }
    //endregion

    //region PRIVATE EVENTS
    private void restorePreviousSelection()
    {
        // Called at the end of setupViews, usually before the card list has arrived. It reapplies
        // selectedIndex, which is 0 the first time.
        selectCardAt(selectedIndex);
    }

    protected View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.btn_enrol_next2:
                {
                    if (validateForm())
                    {
                        // Stores the chosen card id under key "0" in the shared session map before
                        // moving to account selection.
                        SessionStore.data.put("0", selectedCardId);
                        AccountSelectionFragment asf = new AccountSelectionFragment();
                        replaceFragment(asf, true);
                    }
                    break;
                }
            }
        }
    };

    CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // An unticked box keeps any error set by validateForm; ticking it removes that error.
            if (agreementCheckBox.isChecked())
            {
                agreementCheckBox.setError(null);
            }
        }
    };
    //endregion

    //region INTERFACES
    public interface CardClickListener
    {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches into item taps. Because the detector's onSingleTapUp returns true, its
     * onTouchEvent reports true on a tap release, and onItemClick then fires with the child's
     * position. Returning false from onInterceptTouchEvent leaves scrolling and other touches to
     * the RecyclerView.
     */
    private static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector gestureDetector;
        private VirtualCardFragment.CardClickListener listener;

        RecyclerTouchListener(Context context, final RecyclerView recyclerView, final VirtualCardFragment.CardClickListener clickListener)
        {
            listener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e)
                {
                    // Finds the row under the press; presses that land outside any row give null
                    // and are dropped.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                    if (child != null && clickListener != null)
                    {
                        clickListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
        {
            View childView = rv.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && listener != null && gestureDetector.onTouchEvent(e))
            {
                listener.onItemClick(childView, rv.getChildPosition(childView));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e)
        {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {

        }
    }
    //endregion

    public void loadVirtualCardTypes()
    {
        popAndResetStack();
        HashMap<String, String> parameters = new HashMap<>();

        StatusCallback mStatusCallback = new StatusCallback()
        {
            @Override
            public void onStatusUpdate(String message, int responseCode, String title)
            {
                popIfNeeded();
                Log.i("responseCode", responseCode + "");
                // Every failing status shows an info dialog with the numeric code and the
                // callback's title; the list is left unchanged.
                showInfoDialog("Error Code: " + responseCode, title);
            }

            @Override
            public void onMessage(String message, String title)
            {
                popIfNeeded();
                try
                {
                    // The title is compared with the same request name passed to ApiRequests
                    // below, so only replies carrying that name are parsed.
                    if (title.equalsIgnoreCase("GetVirtualCardTypeList"))
                    {
                        cardTypesJson = new JSONArray(message);
                        // An empty array means there are no card types. The dialog's OK button
                        // goes back instead of leaving an empty picker on screen.
                        if (cardTypesJson.length() > 0)
                        {
                            parseCardTypes(cardTypesJson);
                        }
                        else
                        {
                            showConfirmDialog("Oops! We are sold out.", "Please check back soon for a choice of exciting virtual Mastercards to suit your every virtual need. We " +
                                    "apologize for the inconvenience.", true, getResources().getString(R.string.defaultDialogButton_OK), false, "", false, false, "", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                        {
                                            getActivity().onBackPressed();
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                catch (Exception e)
                {
                    // Errors raised while handling the reply are only logged here, and cards keeps
                    // whatever it already held.
                    popIfNeeded();
                    e.printStackTrace();
                }
            }
        };

        new ApiRequests(mStatusCallback, parameters, getResources().getString(R.string.api_get_virtual_card_type_list), "GetVirtualCardTypeList", Request.Priority.HIGH);
    }

    /**
     * Rebuilds cards from the reply. Each entry must hold all seven keys, even though only three
     * are kept. A missing key makes getString throw, which stops the loop with earlier entries
     * already added and skips notifyDataSetChanged.
     */
    public void parseCardTypes(JSONArray jsonArray)
    {
        try
        {
            cards.clear();
            for (int i = 0; i < jsonArray.length(); i++)
            {
                cards.add(new VirtualCard(jsonArray.optJSONObject(i).getString("id"),
                        jsonArray.optJSONObject(i).getString("account_type_lookup_id"),
                        jsonArray.optJSONObject(i).getString("price"),
                        jsonArray.optJSONObject(i).getString("account_group_lookup_id"),
                        jsonArray.optJSONObject(i).getString("account_type_name"),
                        jsonArray.optJSONObject(i).getString("background_frontcard_url"),
                        jsonArray.optJSONObject(i).getString("background_backcard_url")));
            }
            // Needed because cards was changed in place; without it the RecyclerView would keep
            // showing the old item count.
            adapter.notifyDataSetChanged();
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }

    }
}
