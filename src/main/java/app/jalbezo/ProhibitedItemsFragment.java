/*
 * Lists prohibited item categories with their icons and moves to JalbeZoSelectionFragment when the
 * user taps agree. bindViews refills the items list with five fixed entries and attaches the
 * adapter. The adapter holds that same list object, so its rows are exactly what bindViews puts in
 * the list. Each ProhibitedItem pairs a string with a drawable id, and the adapter's view holder
 * binds one of each into a row.
 */
package app.jalbezo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.accountselection.AppFragment;
import mpay.apps.mpaywallet.R;

import java.util.ArrayList;
import java.util.List;

public class ProhibitedItemsFragment extends AppFragment {

    public RecyclerView prohibitedList;
    public Button agreeButton;

    /**
     * The adapter below receives this exact list instance at construction. Change the list in
     * place rather than reassigning the field, or the adapter will keep showing the old list.
     */
    public List<ProhibitedItem> items = new ArrayList<>();

    public ProhibitedItemAdapter adapter = new ProhibitedItemAdapter(items);

    public ProhibitedItemsFragment() {}

    public final void bindViews(View rootView) {
        prohibitedList = rootView.findViewById(R.id.recycleView_prohibited_item);
        agreeButton = rootView.findViewById(R.id.btn_jalbezo_agree);

        prohibitedList.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        // Clearing first means a second bindViews on the same fragment, such as when its view is
        // recreated, keeps five entries instead of ten.
        items.clear();
        items.add(new ProhibitedItem(getResources().getString(R.string.corrosive), R.drawable.ic_corrosive));
        items.add(new ProhibitedItem(getResources().getString(R.string.compress_gas), R.drawable.ic_compress_gas));
        items.add(new ProhibitedItem(getResources().getString(R.string.poison), R.drawable.ic_poison));
        items.add(new ProhibitedItem(getResources().getString(R.string.explosive), R.drawable.ic_explosive));
        items.add(new ProhibitedItem(getResources().getString(R.string.flame), R.drawable.ic_flame));

        prohibitedList.setAdapter(adapter);
        agreeButton.setOnClickListener(clickListener);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_parcel_pay_prohibited, container, false);
        bindViews(rootView);
        return rootView;
    }

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Agree is the only way forward from this screen; the selection screen is pushed
                // with true as the second argument.
                case R.id.btn_jalbezo_agree: {
                    replaceFragment(new JalbeZoSelectionFragment(), true);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Pairs a display name with a drawable resource id. As a non-static inner class, each instance
     * holds a reference to the enclosing fragment.
     */
    public class ProhibitedItem {
        public String name;
        public int imageResId;

        public ProhibitedItem(String name, int imageResId) {
            this.name = name;
            this.imageResId = imageResId;
        }

        public int getImageResId() {
            return imageResId;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Declared as an inner class so that onBindViewHolder can call the fragment's getResources to
     * load icons. The row count equals the size of the shared list.
     */
    public class ProhibitedItemAdapter extends RecyclerView.Adapter<ProhibitedItemAdapter.ProhibitedItemViewHolder> {

        public List<ProhibitedItem> items;

        public ProhibitedItemAdapter(List<ProhibitedItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(ProhibitedItemViewHolder holder, int position) {
            // position runs from 0 to getItemCount() minus 1, so with five entries the flame entry
            // is at position 4.
            ProhibitedItem item = items.get(position);
            holder.itemText.setText(item.getName());
            holder.itemImage.setImageDrawable(getResources().getDrawable(item.getImageResId()));
        }

        @Override
        public ProhibitedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false for attachToRoot lets RecyclerView add the row itself. The parent is
            // given only so that the row's layout parameters resolve against it.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_prohibited_item, parent, false);
            return new ProhibitedItemViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ProhibitedItemViewHolder extends RecyclerView.ViewHolder {

            public ImageView itemImage;
            public TextView itemText;

            public ProhibitedItemViewHolder(View itemView) {
                super(itemView);
                itemText = itemView.findViewById(R.id.tv_prohibited_item_details);
                itemImage = itemView.findViewById(R.id.iv_prohibited_image);
            }
        }
    }
}
