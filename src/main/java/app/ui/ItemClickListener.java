package app.ui;

import android.view.View;

/** A tap or long press on a list row, by its position. */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    /** A long press on a row; rows without a long-press action need not implement it. */
    default void onItemLongClick(View view, int position) {
    }
}
