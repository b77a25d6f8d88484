/*
 * Holds integer identifiers for layouts in 39 static final int fields, of which 22 are blank
 * finals set by the static block at the end and 17 are compile-time constants initialized in
 * place. Values rise in declaration order, one apart from 2131558400 through abc_tooltip at
 * 2131558427, then with gaps.
 */
package app.resource.ids;

public final class LayoutIds {
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 2131558401;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 2131558404;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view;
    public static final int abc_activity_chooser_view_list_item;
    public static final int abc_alert_dialog_button_bar_material = 2131558408;
    public static final int abc_alert_dialog_material = 2131558409;
    public static final int abc_alert_dialog_title_material = 2131558410;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 2131558420;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131558426;
    public static final int abc_tooltip;
    /**
     * Follows abc_tooltip at 2131558427 with a jump to 2131558500, skipping 72 numbers.
     */
    public static final int custom_dialog = 2131558500;
    /**
     * The notification layouts come in two runs, 2131558681 to 2131558682 and 2131558689 to
     * 2131558690, then 2131558694 to 2131558695.
     */
    public static final int notification_action = 2131558681;
    public static final int notification_action_tombstone = 2131558682;
    public static final int notification_template_custom_big = 2131558689;
    public static final int notification_template_icon_group = 2131558690;
    public static final int notification_template_part_chronometer = 2131558694;
    public static final int notification_template_part_time = 2131558695;
    public static final int select_dialog_item_material = 2131558696;
    public static final int select_dialog_multichoice_material = 2131558697;
    public static final int select_dialog_singlechoice_material = 2131558698;
    /**
     * The last field is a blank final set to 2131558701 in the static block; like every blank
     * final here, it is read at run time and is not a constant expression.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Assignments follow declaration order, and each blank final gets exactly one, as the
        // compiler requires.
        abc_action_bar_title_item = 2131558400;
        abc_action_menu_item_layout = 2131558402;
        abc_action_menu_layout = 2131558403;
        abc_action_mode_close_item_material = 2131558405;
        abc_activity_chooser_view = 2131558406;
        abc_activity_chooser_view_list_item = 2131558407;
        abc_cascading_menu_item_layout = 2131558411;
        abc_dialog_title_material = 2131558412;
        abc_expanded_menu_layout = 2131558413;
        abc_list_menu_item_checkbox = 2131558414;
        abc_list_menu_item_icon = 2131558415;
        abc_list_menu_item_layout = 2131558416;
        abc_list_menu_item_radio = 2131558417;
        abc_popup_menu_header_item_layout = 2131558418;
        abc_popup_menu_item_layout = 2131558419;
        abc_screen_simple = 2131558421;
        abc_screen_simple_overlay_action_mode = 2131558422;
        abc_screen_toolbar = 2131558423;
        abc_search_dropdown_item_icons_2line = 2131558424;
        abc_search_view = 2131558425;
        abc_tooltip = 2131558427;
        support_simple_spinner_dropdown_item = 2131558701;
    }
}
