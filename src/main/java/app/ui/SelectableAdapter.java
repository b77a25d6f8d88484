package app.ui;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter that remembers which rows are selected. Changing the selection re-binds
 * the changed rows, so subclasses can read the choice when a selected row is bound.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public SelectableAdapter() {
    }

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    /** Selects an unselected row or unselects a selected one. */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /** Unselects every row. */
    public void clearSelections() {
        if (selectedItems.size() == 0) {
            return;
        }
        int[] positions = new int[selectedItems.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = selectedItems.keyAt(i);
        }
        selectedItems.clear();
        for (int position : positions) {
            notifyItemChanged(position);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }
}
