/*
 * Holds int ids for boolean resources as public static fields; the class has no behavior and its
 * instances carry no state.
 */
package app.indicator;

/**
 * Boolean resource ids.
 */
public final class BoolResourceIds {

    public BoolResourceIds() {
    }

    /**
     * Constant initializers make these three compile-time constants, so code that reads them gets
     * the value copied in when it compiles.
     */
    public static final int abc_action_bar_embed_tabs = 2131034112;
    public static final int abc_allow_stacked_button_bar = 2131034113;
    public static final int abc_config_actionMenuItemAllCaps = 2131034114;
    public static final int default_circle_indicator_centered;
    public static final int default_circle_indicator_snap;
    public static final int default_line_indicator_centered;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        default_circle_indicator_centered = 2131034115;
        default_circle_indicator_snap = 2131034116;
        default_line_indicator_centered = 2131034117;
    }
}
