/*
 * Checks that the resource ids held as constants in LayoutIds, StringIds, DrawableIds,
 * BoolResourceIds and IntegerResourceIds match the ids the generated R class gives the same
 * resources, running under Robolectric with a plain Application.
 */
package app.resource.ids;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import app.indicator.BoolResourceIds;
import app.indicator.IntegerResourceIds;
import mpay.apps.mpaywallet.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that the first commit hard-codes name the same resources in the built apk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedIdsTest {

    @Test
    public void hardCodedIdsResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals(LayoutIds.abc_action_bar_up_container, R.layout.abc_action_bar_up_container);
        assertEquals(LayoutIds.support_simple_spinner_dropdown_item, R.layout.support_simple_spinner_dropdown_item);
        // This layout is checked by the entry name that Resources reports for the constant, not
        // against an R field, so the constant must name a resource called custom_dialog.
        assertEquals("custom_dialog", res.getResourceEntryName(LayoutIds.custom_dialog));
        assertEquals(StringIds.abc_action_bar_home_description, R.string.abc_action_bar_home_description);
        assertEquals(DrawableIds.abc_action_bar_item_background_material, R.drawable.abc_action_bar_item_background_material);
        assertEquals(BoolResourceIds.default_circle_indicator_snap, R.bool.default_circle_indicator_snap);
        assertEquals(IntegerResourceIds.default_circle_indicator_orientation, R.integer.default_circle_indicator_orientation);
        // Beyond matching the id, the integer the constant resolves to must read as 0 through the
        // app's resources.
        assertEquals(0, res.getInteger(IntegerResourceIds.default_circle_indicator_orientation));
    }
}
