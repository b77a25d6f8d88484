package app.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.session.SessionStore;

import mpay.apps.mpaywallet.R;

/** The shared list helpers: single-choice dialog, selectable adapter, home pager list, card dialog. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {

    private AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void clear() {
        SessionStore.data.clear();
    }

    private static TextView rowWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = rowWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void selectionDialogKeepsThePickAndCloses() {
        SelectionDialog dialog = new SelectionDialog(activity());
        List<String> picked = new ArrayList<>();
        dialog.setOnDismissListener(d -> picked.add(dialog.getSelectedValue() + "@" + dialog.getSelectedPosition()));
        dialog.setReasons(Arrays.asList("Johor", "Kedah", "Melaka"));
        dialog.show();
        rowWithText(dialog.getWindow().getDecorView(), "Kedah").performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Kedah@1"), picked);

        // shown again and closed without a pick: no choice
        dialog.show();
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals("", dialog.getSelectedValue());
        assertEquals(-1, dialog.getSelectedPosition());
    }

    static class Adapter extends SelectableAdapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 5;
        }
    }

    @Test
    public void selectableAdapterTogglesAndClears() {
        Adapter adapter = new Adapter();
        adapter.toggleSelection(2);
        adapter.toggleSelection(4);
        assertTrue(adapter.isSelected(2));
        assertEquals(2, adapter.getSelectedItemCount());
        adapter.toggleSelection(2);
        assertFalse(adapter.isSelected(2));
        adapter.clearSelections();
        assertEquals(0, adapter.getSelectedItemCount());
    }

    @Test
    public void homePagerListAddsEachFragmentOnce() {
        AppCompatActivity a = activity();
        FragmentListAdapter adapter = new FragmentListAdapter(a.getSupportFragmentManager());
        Fragment wallet = new Fragment();
        Fragment cards = new Fragment();
        adapter.addFragment(wallet);
        adapter.addFragment(cards);
        adapter.addFragment(wallet);
        assertEquals(2, adapter.getCount());
        assertEquals(1, adapter.indexOfFragment(cards));
        assertEquals(wallet, adapter.getItem(0));
    }

    @Test
    public void pagerDotsFollowTheViewPager2() {
        AppCompatActivity a = activity();
        androidx.viewpager2.widget.ViewPager2 pager = new androidx.viewpager2.widget.ViewPager2(a);
        pager.setAdapter(new Adapter());
        mpay.apps.mpaywallet.ui.ScrollingPagerIndicator dots = new mpay.apps.mpaywallet.ui.ScrollingPagerIndicator(a);
        dots.attachToPager(pager);
        assertEquals(5, dots.getDotCount());
        pager.setCurrentItem(3, false);
        shadowOf(getMainLooper()).idle();
        assertEquals(3, dots.getCurrentPosition());
    }

    @Test
    public void topSheetTogglesBetweenExpandedAndCollapsed() {
        AppCompatActivity a = activity();
        View card = new View(a);
        List<Integer> states = new ArrayList<>();
        mpay.apps.mpaywallet.ui.TopSheetBehavior<View> sheet = mpay.apps.mpaywallet.ui.TopSheetBehavior.from(card);
        sheet.setCallback(new mpay.apps.mpaywallet.ui.TopSheetBehavior.TopSheetCallback() {
            @Override
            public void onStateChanged(View v, int newState) {
                states.add(newState);
            }

            @Override
            public void onSlide(View v, float slideOffset, Boolean isOpening) {
            }
        });
        assertEquals(3, sheet.getState());
        sheet.setState(sheet.getState() == 3 ? 4 : 3);
        assertEquals(4, sheet.getState());
        sheet.setState(3);
        assertEquals(Arrays.asList(4, 3), states);
    }

    @Test
    public void cardDialogOffersTheCardsActions() {
        AppCompatActivity a = activity();
        List<Integer> clicked = new ArrayList<>();
        SessionStore.data.put("accountGroupID", "2");
        AccountCardDialog mastercard = new AccountCardDialog(a, (v, position) -> clicked.add(position));
        assertEquals(3, mastercard.getActions().size());

        SessionStore.data.put("accountGroupID", "1");
        SessionStore.data.put("close_loop", "1");
        SessionStore.data.put("accountNo", "1234567812345678");
        AccountCardDialog closedLoop = new AccountCardDialog(a, (v, position) -> clicked.add(position));
        closedLoop.show();
        assertEquals(1, closedLoop.getActions().size());
        rowWithText(closedLoop.getWindow().getDecorView(), a.getString(R.string.btn_card_history)).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(0), clicked);
        assertFalse(closedLoop.isShowing());
    }
}
