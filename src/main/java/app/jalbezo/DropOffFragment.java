/*
 * Runs a three-step drop-off picker. A state list fetched from the server fills a card list, the
 * chosen state fetches its cities, and the chosen city fetches its drop-off points. A state choice
 * takes effect inside the adapter's bind, which writes the state field and the session entry and
 * starts the city request. City and point are then chosen from one shared SelectionDialog, whose
 * dismiss handler decides by which field has focus. Each reply refills the name array that lets
 * the picker open. The Next button checks all three fields, stores city, drop-off id and point in
 * the session and moves on to the delivery details screen.
 */
package app.jalbezo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

import com.android.volley.Request;

import app.accountselection.AppFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.SelectableAdapter;
import app.ui.SelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class DropOffFragment extends AppFragment {

    public TextInputEditText stateInput, cityInput, pointInput;
    public Button nextButton;
    /**
     * selectedState holds the state's full server name. dropoffId is read from pointJson when a
     * point is picked and goes to the session on Next; it is null after a failed lookup.
     */
    public String selectedState, dropoffId;
    /**
     * Raw replies of the three list requests. pointJson is kept because the id of a picked point
     * is looked up in it by the picker's selected position.
     */
    public JSONArray stateJson, cityJson, pointJson;
    /**
     * Names offered by the picker. A null or empty array keeps the picker from opening for that
     * field, and each failed or empty reply sets its array to null.
     */
    public String[] cityNames, pointNames;
    /**
     * The adapter holds this same list object, so fetchStateList refills it in place and then only
     * notifies the adapter.
     */
    public List<StateItem> stateItems = new ArrayList<>();
    public StateAdapter stateAdapter = new StateAdapter(stateItems);
    public RecyclerView stateRecyclerView;
    /**
     * One SelectionDialog serves both the city and the point field; its list is replaced before
     * each show.
     */
    public Dialog pickerDialog;

    /**
     * Opens the picker when the city or point field gains focus. setShowSoftInputOnFocus(false)
     * keeps the keyboard from appearing, so these fields act as choice fields rather than typed
     * ones.
     */
    public View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            SelectionDialog dialog;
            List<String> list;
            switch (v.getId()) {
                case R.id.et_jalbezo_dropoffCity:
                    if (hasFocus) {
                        cityInput.setShowSoftInputOnFocus(false);

                        if (cityNames != null && cityNames.length > 0) {
                            ((BaseActivity) getActivity()).hideKeyboard();
                            dialog = (SelectionDialog) pickerDialog;
                            list = Arrays.asList(cityNames);
                            // setReasons replaces the dialog's list, so the same dialog shows
                            // cities here and points in the branch below.
                            dialog.setReasons(list);
                            pickerDialog.show();
                        }
                    }
                    break;
                case R.id.et_jalbezo_doPoint:
                    if (hasFocus) {
                        pointInput.setShowSoftInputOnFocus(false);

                        if (pointNames != null && pointNames.length > 0) {
                            ((BaseActivity) getActivity()).hideKeyboard();
                            dialog = (SelectionDialog) pickerDialog;
                            list = Arrays.asList(pointNames);
                            dialog.setReasons(list);
                            pickerDialog.show();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Handles taps on the city and point fields and on Next. A tap on a field that already has
     * focus brings no focus change, so this path is what reopens the picker then.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectionDialog dialog;
            List<String> list;
            switch (v.getId()) {
                case R.id.et_jalbezo_dropoffCity:
                    if (cityNames != null && cityNames.length > 0) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        dialog = (SelectionDialog) pickerDialog;
                        list = Arrays.asList(cityNames);
                        dialog.setReasons(list);
                        pickerDialog.show();
                    }
                    break;
                case R.id.et_jalbezo_doPoint:
                    if (pointNames != null && pointNames.length > 0) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        dialog = (SelectionDialog) pickerDialog;
                        list = Arrays.asList(pointNames);
                        dialog.setReasons(list);
                        pickerDialog.show();
                    }
                    break;
                case R.id.btn_jalbezo_next2:
                    // validateFields has already marked each empty field with an error when this
                    // is false.
                    if (validateFields()) {
                        ((BaseActivity) getActivity()).hideKeyboard();
                        // save drop-off details to session
                        SessionStore.SessionData.put("city", cityInput.getText().toString().trim());
                        // The state is not written here because it entered the session when its
                        // row was bound as selected.
                        SessionStore.SessionData.put("dropoff_id", dropoffId);
                        SessionStore.SessionData.put("dropoff_point", pointInput.getText().toString().trim());
                        ((BaseActivity) getActivity()).showFragment(new DeliverDetailsFragment(), true);
                    }
                    break;
            }
        }
    };

    /**
     * Every resume starts over: the three fields and the row selection are cleared. With the point
     * field just cleared, the check below leaves it disabled until a city is picked.
     */
    @Override
    public void onResume() {
        super.onResume();
        stateInput.getText().clear();
        cityInput.getText().clear();
        pointInput.getText().clear();
        stateAdapter.clearSelections();
        if(!cityInput.getText().toString().trim().isEmpty()){
            loadDropOffPoints();
        }
        if(pointInput.getText().toString().trim().isEmpty()){
            pointInput.setEnabled(false);
        }else{
            pointInput.setEnabled(true);
        }
    }

    /**
     * Requests the state list with an empty payload. The reply must be a JSON array of state name
     * strings, and it rebuilds stateItems in place. A reply that is not a JSON array is only
     * logged and leaves the list as it was.
     */
    private void fetchStateList() {
        popAndResetStack();

        HashMap<String, String> payloads = new HashMap<>();

        new ApiRequests(new StatusCallback() {
            @Override
            public void onMessage(String message, String response) {
                popIfNeeded();

                try {
                    stateJson = new JSONArray(message);
                    stateItems.clear();
                    for (int i = 0; i < stateJson.length(); i++) {
                        stateItems.add(new StateItem(stateJson.getString(i)));
                    }

                    stateAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onStatusUpdate(String message, int responseCode, String response) {
                Log.i("responseCode", responseCode + "");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                builder.setTitle("Unable access to server!");
                builder.setMessage("Network failed. Please try again later");
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().onBackPressed();
                    }
                });
                builder.create().show();
            }
        }, payloads, getResources().getString(R.string.api_dropoff_state_list), "stateList", Request.Priority.HIGH);
    }

    /**
     * Views are bound before the state request starts, since the request's callbacks write to the
     * adapter and fields that bindViews sets up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_parcel_pay_state_view, container, false);

        bindViews(v);

        fetchStateList();

        return v;
    }

    /**
     * Looks up and wires every view and builds the shared picker dialog. It must run before any
     * request callback, because those callbacks use the inputs and the adapter.
     */
    private void bindViews(View v) {
        ((BaseActivity) getActivity()).setToolbarTitle("JalbeZoExpress");

        stateRecyclerView = v.findViewById(R.id.stateRecyclerView);
        // The cache size is taken from the list at this moment. On first creation the list is
        // still empty, because the state request starts only after binding.
        stateRecyclerView.setItemViewCacheSize(stateItems.size());
        stateRecyclerView.setScrollbarFadingEnabled(true);
        stateRecyclerView.setAdapter(stateAdapter);
        // Taps on a state row go to selectState; the long-press callback is left empty.
        stateRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), stateRecyclerView, new RecyclerClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectState(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        stateInput = v.findViewById(R.id.et_jalbezo_dropoffState);

        cityInput = v.findViewById(R.id.et_jalbezo_dropoffCity);
        cityInput.setOnFocusChangeListener(focusListener);
        cityInput.setOnClickListener(clickListener);

        pointInput = v.findViewById(R.id.et_jalbezo_doPoint);
        pointInput.setOnFocusChangeListener(focusListener);
        pointInput.setOnClickListener(clickListener);

        nextButton = v.findViewById(R.id.btn_jalbezo_next2);
        nextButton.setOnClickListener(clickListener);

        NumberPicker picker = v.findViewById(R.id.picker_jalbezo_city_dropoffpoint);

        pickerDialog = new SelectionDialog(getActivity());
        // the focused field decides whether the picked value is a city or a drop-off point
        pickerDialog.setOnDismissListener(di -> {
            // An empty selected value changes neither field.
            if (!((SelectionDialog)pickerDialog).getSelectedValue().isEmpty()) {
                if (cityInput.isFocused()) {
                    cityInput.setTextColor(getResources().getColor(R.color.colorLightGold));
                    cityInput.setText(((SelectionDialog)di).getSelectedValue());
                    // setText comes first because loadDropOffPoints reads the city from this
                    // field. Enabling the point field lets the user pick once the points arrive.
                    loadDropOffPoints();
                    pointInput.setEnabled(true);
                } else if (pointInput.isFocused()) {
                    pointInput.setTextColor(getResources().getColor(R.color.colorLightGold));
                    pointInput.setText(((SelectionDialog)di).getSelectedValue());

                    try {
                        // The position indexes pointJson directly, which works because pointNames
                        // was built from pointJson in the same order. For example, picking the
                        // third name reads element 2's dropoff_id, and optString gives an empty
                        // string when that key is missing.
                        dropoffId = pointJson.getJSONObject(((SelectionDialog)pickerDialog).getSelectedPosition()).optString("dropoff_id");
                    } catch (JSONException e) {
                        // If no element sits at that position, the point is unset again so that
                        // Next fails validation.
                        e.printStackTrace();
                        dropoffId = null;
                        pointInput.getText().clear();
                    }
                }
            }
        });
    }

    /**
     * When one row is already selected, the selection is cleared before the toggle, so the tapped
     * row does not join an earlier one.
     */
    private void selectState(int position) {
        if (stateAdapter.getSelectedItemCount() == 1) {
            stateAdapter.clearSelections();
        }

        stateAdapter.toggleSelection(position);
    }

    /**
     * Sends the state's full server name, for example "Wilayah Persekutuan Kuala Lumpur" rather
     * than the shortened label, and expects a JSON array of city name strings. The city field
     * opens the picker only after this reply has filled cityNames.
     */
    private void loadCities(String value) {
        popAndResetStack();

        HashMap<String, String> payloads = new HashMap<>();
        payloads.put("state", value);

        new ApiRequests(new StatusCallback() {
            @Override
            public void onMessage(String message, String response) {
                popIfNeeded();
                try {
                    cityJson = new JSONArray(message);
                    if (cityJson != null) {
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < cityJson.length(); i++) {
                            list.add(cityJson.getString(i));
                        }

                        cityNames = list.toArray(new String[list.size()]);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    cityNames = null;
                }
            }

            @Override
            public void onStatusUpdate(String message, int responseCode, String response) {
                popIfNeeded();
                cityNames = null;
                // getResources would throw once the fragment is detached, so no dialog is shown in
                // that case.
                if (getActivity() == null) return;
                showConfirmDialog("", "Network failed. Please try again later", true
                        , getResources().getString(R.string.defaultDialogButton_OK), false, ""
                        , false, false, ""
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        }, payloads, getResources().getString(R.string.api_dropoff_city_list), "cityList_info", Request.Priority.HIGH);
    }

    /**
     * Sends the state and city as shown in their fields and expects a JSON array of objects
     * carrying dropoff_point and dropoff_id. The names fill pointNames in reply order, and the
     * picker's dismiss handler relies on that order to find the matching id.
     */
    private void loadDropOffPoints() {
        popAndResetStack();

        HashMap<String, String> payloads = new HashMap<>();
        payloads.put("state", stateInput.getText().toString().trim());
        payloads.put("city", cityInput.getText().toString().trim());

        new ApiRequests(new StatusCallback() {
            @Override
            public void onMessage(String message, String response) {
                popIfNeeded();
                try {
                    pointJson = new JSONArray(message);
                    // An empty array means the area has no points. The dialog's OK then leaves the
                    // screen.
                    if (pointJson.length() > 0) {
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < pointJson.length(); i++) {
                            // getString throws when an element lacks "dropoff_point". That ends
                            // the loop, and the catch below clears pointNames.
                            list.add(pointJson.getJSONObject(i).getString("dropoff_point"));
                        }

                        pointNames = list.toArray(new String[list.size()]);
                    } else {
                        pointNames = null;
                        showConfirmDialog("", "Drop Off Point is not provided in selected area", true
                                , getResources().getString(R.string.defaultDialogButton_OK), false, ""
                                , false, false, ""
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            getActivity().onBackPressed();
                                        }
                                    }
                                });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    pointNames = null;
                }
            }

            @Override
            public void onStatusUpdate(String message, int responseCode, String response) {
                popIfNeeded();
                pointNames = null;
                if (getActivity() == null) return;
                showConfirmDialog("", "Network failed. Please try again later", true
                        , getResources().getString(R.string.defaultDialogButton_OK), false, ""
                        , false, false, ""
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
            }
        }, payloads, getResources().getString(R.string.api_dropoff_point_list), "dropOffPoint_info", Request.Priority.HIGH);
    }

    /**
     * Checks all three fields without stopping at the first empty one, so each empty field shows
     * its own error. For example, with only the state chosen, city and point both get errors and
     * the result is false.
     */
    private boolean validateFields() {
        boolean error = false;
        if (stateInput.getText().toString().trim().isEmpty()) {
            stateInput.setError("Please select drop-off state in the list above");
            error = true;
        }

        if (cityInput.getText().toString().trim().isEmpty()) {
            cityInput.setError("Please select drop off city");
            error = true;
        }

        if (pointInput.getText().toString().trim().isEmpty()) {
            pointInput.setError("Please select drop off point");
            error = true;
        }

        if (error)
            return false;

        return true;
    }

    /**
     * Turns touches on the list into item click and long-click calls on the given listener, using
     * a GestureDetector to tell taps from other movement.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        public GestureDetector gestureDetector;
        public RecyclerClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final RecyclerClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent report the tap's up
                    // event, and onInterceptTouchEvent treats that as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The press location picks the row. A press between rows finds no child and is
                    // ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        // reports a single tap on a row as an item click without consuming the touch
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent always returns false, so the list never routes
         * a gesture here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Receives the row view and its position in the list for taps and long presses.
     */
    public interface RecyclerClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    /**
     * One state row, holding the name exactly as the server sent it. The short labels for the
     * federal territories are applied only when binding.
     */
    public class StateItem {
        public String name;

        public StateItem(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Shows stateItems as cards with a flag and a name, and outlines the selected card. As an
     * inner class it reads and writes the fragment's input fields while binding, and that is where
     * a state selection takes effect.
     */
    public class StateAdapter extends SelectableAdapter<StateAdapter.StateViewHolder> {
        public List<StateItem> states;

        public StateAdapter(List<StateItem> states) {
            this.states = states;
        }

        @Override
        public DropOffFragment.StateAdapter.StateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_state, parent, false);

            return new StateViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DropOffFragment.StateAdapter.StateViewHolder holder, int position) {
            StateItem state = states.get(position);

            holder.nameText.setText(state.getName());
            // Flags are matched on the exact names the server sends. An unmatched name gets its
            // flag cleared.
            switch (state.getName()) {
                case "Wilayah Persekutuan Kuala Lumpur":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.kl));
                    // The row shows a short label, but selectedState below keeps the full name.
                    // The state field, the session and both requests therefore get "Wilayah
                    // Persekutuan Kuala Lumpur".
                    holder.nameText.setText("Kuala Lumpur");
                    break;
                case "Wilayah Persekutuan Putrajaya":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.putrajaya_new));
                    holder.nameText.setText("Putrajaya");
                    break;
                case "Wilayah Persekutuan Labuan":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.labuan));
                    holder.nameText.setText("Labuan");
                    break;
                case "Johor":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.johor));
                    break;
                case "Kedah":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.kedah));
                    break;
                case "Kelantan":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.kelantan));
                    break;
                case "Melaka":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.melaka));
                    break;
                case "Negeri Sembilan":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.n9));
                    break;
                case "Pahang":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.pahang));
                    break;
                case "Perak":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.perak));
                    break;
                case "Perlis":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.perlis));
                    break;
                case "Pulau Pinang":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.penang));
                    break;
                case "Sabah":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.sabah));
                    break;
                case "Sarawak":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.sarawak));
                    break;
                case "Selangor":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.selangor));
                    break;
                case "Terengganu":
                    holder.flagImage.setImageDrawable(getResources().getDrawable(R.drawable.terangganu));
                    break;
                default:
                    holder.flagImage.setImageDrawable(null);
                    break;
            }

            // Set on every bind so that the state field uses the same gold colour the city and
            // point fields get once they are picked.
            stateInput.setTextColor(getResources().getColor(R.color.colorLightGold));

            // Selection takes effect while binding. When a newly selected row is bound, the state
            // name goes to the session, city and point are cleared and a city request is sent. A
            // rebind of that row while its state is already shown keeps city and point.
            if (isSelected(position)) {
                holder.card.setStrokeWidth(2);
                holder.card.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                holder.nameText.setTextColor(getResources().getColor(R.color.colorPrimary));

                if (!state.getName().equals(stateInput.getText().toString())) {
                    selectedState = state.getName();

                    // For example, with "Kedah" in the field, binding a selected "Johor" row puts
                    // "Johor" here. City and point are cleared because they belonged to the
                    // previous state.
                    stateInput.setText(selectedState);
                    cityInput.getText().clear();
                    pointInput.getText().clear();

                    // save selected state to session
                    SessionStore.SessionData.put("state", selectedState);

                    loadCities(selectedState);

                    cityInput.setEnabled(true);
                    // The point field stays disabled until a city is picked from the new list.
                    pointInput.setEnabled(false);
                }
            } else {
                // Unselected rows lose the outline and the primary colour. This includes recycled
                // views that last showed a selection.
                holder.nameText.setTextColor(getResources().getColor(R.color.colorBlack));
                holder.card.setStrokeWidth(0);
                holder.card.setStrokeColor(null);
            }
        }

        @Override
        public int getItemCount() {
            // Reads the shared list directly, so its size follows each refill once
            // notifyDataSetChanged runs.
            return states.size();
        }

        /**
         * Holds the card, flag and name views of one row layout.
         */
        public class StateViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView card;
            public ImageView flagImage;
            public TextView nameText;

            public StateViewHolder(View itemView) {
                super(itemView);

                card = itemView.findViewById(R.id.mcv_layout);

                ConstraintLayout itemLayout = itemView.findViewById(R.id.state_list_layout);

                flagImage = itemView.findViewById(R.id.img_state);
                nameText = itemView.findViewById(R.id.txt_state);
            }
        }
    }
}
