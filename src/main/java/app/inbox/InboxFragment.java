/*
 * Lists inbox messages in a RecyclerView and supports multi-select deletion through a support
 * action mode. Each onResume re-requests the list, and parseInbox refills the same list instance
 * the adapter holds. A tap either opens InboxDetailFragment after storing the item's id in the
 * session map, or toggles that row while the action mode is active. A long press starts the action
 * mode first. Selection is kept both as adapter positions in SelectableAdapter and as id strings
 * in selectedIds; toggleItem and selectAll update both, and ending the action mode resets both.
 */
package app.inbox;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import com.android.volley.Request;

import app.accountselection.BaseFragment;
import app.api.ApiRequests;
import app.auth.StatusCallback;
import app.session.SessionStore;
import app.ui.ItemClickListener;
import app.ui.RecyclerItemClickListener;
import app.ui.SelectableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class InboxFragment extends BaseFragment {

    private List<InboxItem> items;
    /**
     * Id strings kept in step with the adapter's selected positions. A fresh list is assigned when
     * a long press starts the action mode, and it is set to null when the action mode is
     * destroyed.
     */
    private List<String> selectedIds = new ArrayList<>();
    private InboxAdapter adapter;
    /**
     * Non-null while the contextual bar is shown; its presence switches a tap from opening a
     * message to toggling its selection.
     */
    private androidx.appcompat.view.ActionMode actionMode;
    private InboxFragment.ActionModeCallback actionModeCallback = new ActionModeCallback();

    /**
     * Boxed Booleans, so the constructor assigns each one before any unboxing check reads it.
     */
    private Boolean isReady, isVisibleToUser, isAllSelected;

    public InboxFragment() {
        isReady = false;
        isVisibleToUser = false;
        isAllSelected = false;
    }

    /**
     * Unless isReady and the new visibility are both true, any open action mode is finished, which
     * clears the selection through onDestroyActionMode.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        if (isReady && isVisibleToUser) {
            // The fragment is ready and visible
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * The list is fetched again on every resume, including when returning from the detail view.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (((BaseActivity) getActivity()).isProgressDialogShowing()) {
            popIfNeeded();
        }

        fetchInbox();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);
        setupRecyclerView(rootView);
        return rootView;
    }

    /**
     * Serialises the selected ids through a JSONArray. For example, ids "12" and "15" give list
     * text "[12, 15]", which is parsed and re-emitted as "[12,15]". On JSONException no request is
     * sent.
     */
    private void deleteMessages() {

        try {

            HashMap<String, String> params = new HashMap<>();
            JSONArray ids = new JSONArray(selectedIds.toString());
            params.put("message_id", ids.toString());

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
                            // The action mode is finished before navigating back, so its selection
                            // state is reset first.
                            if (actionMode != null) {
                                actionMode.finish();
                            }
                            getActivity().onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, params, getResources().getString(R.string.api_delete_inbox_message), "DeleteMessage", Request.Priority.HIGH);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * items is created here and the same instance is handed to the adapter, so clear and add in
     * parseInbox change what the adapter shows.
     */
    private void setupRecyclerView(View parentView) {
        ((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.action_inbox));
        items = new ArrayList<>();
        adapter = new InboxAdapter(items);
        RecyclerView recyclerView = parentView.findViewById(R.id.recyclerview_inbox);
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (actionMode != null) {
                    toggleItem(position);
                } else {
                    InboxItem item = items.get(position);

                    // The id is passed through the session map; InboxDetailFragment reads it under
                    // the same key.
                    SessionStore.SessionData.put("message_id", item.getId());
                    replaceFragment(new InboxDetailFragment(), true);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (actionMode == null) {
                    Log.i("count ", "test");
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    selectedIds = new ArrayList<>();
                }

                toggleItem(position);
            }
        }));
    }

    /**
     * Flips one row in both the id list and the adapter, then updates the bar. With two rows
     * selected, toggling a third gives count 3 and "3 item(s) selected"; deselecting the only
     * selected row gives 0 and finishes the mode. Callers reach this only while actionMode is
     * non-null.
     */
    private void toggleItem(int position) {

        // getId already returns a String, so the comparison is by the id text from the reply.
        if (selectedIds.contains(String.valueOf(items.get(position).getId()))) {
            selectedIds.remove(String.valueOf(items.get(position).getId()));
        } else {
            selectedIds.add(String.valueOf(items.get(position).getId()));
        }

        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        Log.i("count ", String.valueOf(count));

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(String.valueOf(count) + " item(s) selected");
            actionMode.invalidate();
        }
    }

    /**
     * Sends empty params; only a reply tagged "GetInboxList" is parsed.
     */
    private void fetchInbox() {

        popAndResetStack();

        HashMap<String, String> params = new HashMap<>();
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
                    if (t.equalsIgnoreCase("GetInboxList")) {
                        parseInbox(r);
                    }
                } catch (Exception e) {
                    popIfNeeded();
                    e.printStackTrace();
                }
            }
        }, params, getResources().getString(R.string.api_get_inbox_list), "GetInboxList", Request.Priority.HIGH);
    }

    /**
     * If the top-level reply is not an array, the exception is thrown before clear and the old
     * rows stay. If a non-object element appears, the exception is thrown mid-loop, leaving only
     * the rows added so far, and notifyDataSetChanged is skipped.
     */
    private void parseInbox(String response) {
        try {
            JSONArray messages = new JSONArray(response);

            items.clear();
            for (int i = 0; i < messages.length(); i++) {
                // Each field uses optString, so a missing key becomes "".
                items.add(new InboxItem(
                        messages.getJSONObject(i).optString("id"),
                        messages.getJSONObject(i).optString("title"),
                        messages.getJSONObject(i).optString("date"),
                        messages.getJSONObject(i).optString("unread")
                ));
            }

            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one row's values exactly as the reply gave them; unread stays a raw string.
     */
    private class InboxItem {

        private String id;
        private String title;
        private String date;
        private String unread;

        public InboxItem(String id, String title, String date, String unread) {
            this.id = id;
            this.title = title;
            this.date = date;
            this.unread = unread;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDate() {
            return date;
        }

        public String getUnread() {
            return unread;
        }
    }

    private class InboxAdapter extends SelectableAdapter<InboxAdapter.InboxViewHolder> {

        private List<InboxItem> items;

        public InboxAdapter(List<InboxItem> items) {
            super();
            this.items = items;
        }

        @Override
        public void onBindViewHolder(InboxViewHolder holder, int position) {
            InboxItem item = items.get(position);

            holder.titleView.setText(item.getTitle());
            holder.subtitleView.setText(item.getDate());
            // Only the exact string "1" counts as unread; anything else, including "" from a
            // missing key, shows the read icon.
            holder.unreadIcon.setImageResource(
                    item.getUnread().equals("1") ? R.drawable.ic_inbox_unread_gray :
                    R.drawable.ic_inbox_read_gray
            );

            // Both branches set stroke width, stroke colour and title colour, because recycled
            // holders would otherwise keep the previous row's styling.
            if (isSelected(position)) {
                holder.cardView.setStrokeWidth(2);
                holder.cardView.setStrokeColor(InboxFragment.this.getResources().getColor(R.color.colorPrimary));
                holder.titleView.setTextColor(InboxFragment.this.getResources().getColor(R.color.colorPrimary));
            } else {
                holder.titleView.setTextColor(InboxFragment.this.getResources().getColor(R.color.colorBlack));
                holder.cardView.setStrokeWidth(0);
                holder.cardView.setStrokeColor(null);
            }
        }

        @Override
        public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_inbox, parent, false);
            return new InboxViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class InboxViewHolder extends RecyclerView.ViewHolder {
            public MaterialCardView cardView;
            public TextView titleView;
            public TextView subtitleView;
            public ImageView unreadIcon;

            public InboxViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.card_view);
                titleView = itemView.findViewById(R.id.txt_title);
                subtitleView = itemView.findViewById(R.id.txt_subtitle);
                unreadIcon = itemView.findViewById(R.id.img_unread);
                itemView.findViewById(R.id.selected_overlay);
            }
        }

        /**
         * Alternates between selecting every row and clearing all. When selecting, it adds and
         * toggles only rows whose id is not yet listed, so rows already selected are not flipped
         * off. With 5 rows and 2 selected, 3 rows are toggled and the count becomes 5. The next
         * call clears both stores, the count becomes 0 and the action mode finishes.
         */
        public void selectAll() {
            if (!isAllSelected) {
                isAllSelected = true;
                Log.i("selectedIds", selectedIds.toString());
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    if (!selectedIds.contains(String.valueOf(items.get(i).getId()))) {
                        selectedIds.add(String.valueOf(items.get(i).getId()));
                        adapter.toggleSelection(i);
                    }
                }

            } else {
                isAllSelected = false;
                adapter.clearSelections();
                selectedIds.clear();
            }

            int count = adapter.getSelectedItemCount();
            Log.i("count ", String.valueOf(count));

            if (count == 0) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(count) + " item(s) selected");
                actionMode.invalidate();
            }

        }
    }

    private class ActionModeCallback implements androidx.appcompat.view.ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed when invalidate is
            // called.
            return false;
        }

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_inbox, menu);
            // Returning true lets the action mode start with the inflated menu.
            return true;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_clear_inbox:
                    deleteMessages();
                    return true;
                case R.id.action_select_all:
                    adapter.selectAll();
                    return true;
            }
            return false;
        }

        /**
         * Runs however the mode ends, including the finish calls in this class. It resets adapter
         * selections, the id list and the select-all flag together, and nulls actionMode so taps
         * open messages again.
         */
        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            adapter.clearSelections();
            actionMode = null;
            selectedIds = null;
            isAllSelected = false;
        }
    }
}
