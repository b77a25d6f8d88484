/*
 * Holds integer identifiers for drawables as static final int fields with no methods, so other
 * code reads them through the class name. Of the 108 fields, 62 get their value in the declaration
 * and 46 are blank finals that the static block at the end assigns. Values rise in declaration
 * order. Most are one apart, with gaps between the name groups. Blank finals are only readable
 * after the static block has run, which class initialization ensures before any outside read.
 */
package app.resource.ids;

/**
 * Final and holding only static fields, so nothing extends it; no constructor is declared, so Java
 * still supplies an implicit public one.
 */
public final class DrawableIds {
    /**
     * Blank final, given 2131230839 in the static block below. Since its declaration has no
     * initializer it is not a compile-time constant, so callers load it at run time and cannot use
     * it as a switch case label.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Initialized in place, so this is a compile-time constant that javac copies into each class
     * that uses it; a changed value only reaches those classes once they are recompiled. Its
     * 2131230840 is one above the 2131230839 that abc_ab_share_pack_mtrl_alpha gets in the static
     * block, so inline and block-assigned fields share one numbering.
     */
    public static final int abc_action_bar_item_background_material = 2131230840;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * The 000 and 015 pair takes 2131230844 and 2131230845, the two slots between
     * abc_btn_check_material_anim at 2131230843 and abc_btn_colored_material at 2131230846, both
     * of which are set in the static block.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230844;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230845;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230850;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230851;
    /**
     * The switch pair 00001 and 00012 continues the run at 2131230852 and 2131230853, right after
     * the radio pair's 2131230851.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230852;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230853;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    public static final int abc_control_background_material = 2131230857;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230861;
    public static final int abc_ic_clear_material = 2131230862;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131230864;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131230867;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131230871;
    public static final int abc_ic_star_black_16dp = 2131230872;
    public static final int abc_ic_star_black_36dp = 2131230873;
    public static final int abc_ic_star_black_48dp = 2131230874;
    public static final int abc_ic_star_half_black_16dp = 2131230875;
    public static final int abc_ic_star_half_black_36dp = 2131230876;
    public static final int abc_ic_star_half_black_48dp = 2131230877;
    public static final int abc_ic_voice_search_api_material = 2131230878;
    public static final int abc_item_background_holo_dark = 2131230879;
    public static final int abc_item_background_holo_light = 2131230880;
    public static final int abc_list_divider_material = 2131230881;
    /**
     * Its slot 2131230882 is filled in the static block and sits between the inline 2131230881
     * above and 2131230883 below, so the order of the declarations, not how each is initialized,
     * decides the number.
     */
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131230883;
    public static final int abc_list_longpressed_holo = 2131230884;
    public static final int abc_list_pressed_holo_dark = 2131230885;
    public static final int abc_list_pressed_holo_light = 2131230886;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230887;
    public static final int abc_list_selector_background_transition_holo_light = 2131230888;
    public static final int abc_list_selector_disabled_holo_dark = 2131230889;
    public static final int abc_list_selector_disabled_holo_light = 2131230890;
    public static final int abc_list_selector_holo_dark = 2131230891;
    public static final int abc_list_selector_holo_light = 2131230892;
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    /**
     * The five scrubber fields are all compile-time constants, numbered 2131230898 to 2131230902
     * one apart.
     */
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230898;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230899;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230900;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230901;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230902;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230911;
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * Ends the abc_ run at 2131230924; the next value, 2131230976 on the checkbox field below,
     * skips 51 numbers.
     */
    public static final int abc_vector_test = 2131230924;
    /**
     * The eight btn_ fields run one apart from 2131230976 to 2131230983, each initialized in
     * place.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230976;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230977;
    public static final int btn_checkbox_unchecked_mtrl = 2131230978;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230979;
    public static final int btn_radio_off_mtrl = 2131230980;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230981;
    public static final int btn_radio_on_mtrl = 2131230982;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230983;
    /**
     * The notification group runs one apart from 2131231578 here to 2131231589 on
     * notify_panel_notification_icon_bg, twelve fields, all compile-time constants.
     */
    public static final int notification_action_background = 2131231578;
    public static final int notification_bg = 2131231579;
    public static final int notification_bg_low = 2131231580;
    public static final int notification_bg_low_normal = 2131231581;
    public static final int notification_bg_low_pressed = 2131231582;
    public static final int notification_bg_normal = 2131231583;
    public static final int notification_bg_normal_pressed = 2131231584;
    public static final int notification_icon_background = 2131231585;
    public static final int notification_template_icon_bg = 2131231586;
    public static final int notification_template_icon_low_bg = 2131231587;
    public static final int notification_tile_bg = 2131231588;
    public static final int notify_panel_notification_icon_bg = 2131231589;
    /**
     * The tooltip pair, 2131231694 and 2131231695, holds the largest values in the class and comes
     * after a gap of 104 numbers following 2131231589.
     */
    public static final int tooltip_frame_dark = 2131231694;
    public static final int tooltip_frame_light = 2131231695;

    static {
        // Each blank final above must be assigned exactly once here; leaving one out or assigning
        // it twice is a compile error. The block runs once during class initialization, so any
        // read from another class sees these values rather than the default 0.
        abc_ab_share_pack_mtrl_alpha = 2131230839;
        abc_btn_borderless_material = 2131230841;
        abc_btn_check_material = 2131230842;
        abc_btn_check_material_anim = 2131230843;
        abc_btn_colored_material = 2131230846;
        abc_btn_default_mtrl_shape = 2131230847;
        abc_btn_radio_material = 2131230848;
        abc_btn_radio_material_anim = 2131230849;
        abc_cab_background_internal_bg = 2131230854;
        abc_cab_background_top_material = 2131230855;
        abc_cab_background_top_mtrl_alpha = 2131230856;
        abc_dialog_material_background = 2131230858;
        abc_edit_text_material = 2131230859;
        abc_ic_ab_back_material = 2131230860;
        abc_ic_commit_search_api_mtrl_alpha = 2131230863;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230865;
        abc_ic_menu_cut_mtrl_alpha = 2131230866;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230868;
        abc_ic_menu_selectall_mtrl_alpha = 2131230869;
        abc_ic_menu_share_mtrl_alpha = 2131230870;
        abc_list_divider_mtrl_alpha = 2131230882;
        abc_menu_hardkey_panel_mtrl_mult = 2131230893;
        abc_popup_background_mtrl_mult = 2131230894;
        abc_ratingbar_indicator_material = 2131230895;
        abc_ratingbar_material = 2131230896;
        abc_ratingbar_small_material = 2131230897;
        abc_seekbar_thumb_material = 2131230903;
        abc_seekbar_tick_mark_material = 2131230904;
        abc_seekbar_track_material = 2131230905;
        abc_spinner_mtrl_am_alpha = 2131230906;
        abc_spinner_textfield_background_material = 2131230907;
        abc_switch_thumb_material = 2131230908;
        abc_switch_track_mtrl_alpha = 2131230909;
        abc_tab_indicator_material = 2131230910;
        abc_text_cursor_material = 2131230912;
        abc_text_select_handle_left_mtrl_dark = 2131230913;
        abc_text_select_handle_left_mtrl_light = 2131230914;
        abc_text_select_handle_middle_mtrl_dark = 2131230915;
        abc_text_select_handle_middle_mtrl_light = 2131230916;
        abc_text_select_handle_right_mtrl_dark = 2131230917;
        abc_text_select_handle_right_mtrl_light = 2131230918;
        abc_textfield_activated_mtrl_alpha = 2131230919;
        abc_textfield_default_mtrl_alpha = 2131230920;
        abc_textfield_search_activated_mtrl_alpha = 2131230921;
        abc_textfield_search_default_mtrl_alpha = 2131230922;
        // Assignments follow declaration order, so the block ends at 2131230923, one below the
        // inline abc_vector_test.
        abc_textfield_search_material = 2131230923;
    }
}
