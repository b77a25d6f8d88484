package app.indicator;

/**
 * Integer resource ids.
 */
public final class IntegerResourceIds {
    public IntegerResourceIds() {
    }

    public static final int abc_config_activityDefaultDur = 2131427328;
    public static final int abc_config_activityShortDur = 2131427329;
    public static final int cancel_button_image_alpha = 2131427332;
    /**
     * Blank final, so the static block must assign it exactly once or compilation fails.
     */
    public static final int default_circle_indicator_orientation;
    public static final int status_bar_notification_info_maxnum = 2131427350;

    // Assigned at class initialization, so this is not a compile-time constant.
    static {
        default_circle_indicator_orientation = 2131427334;
    }
}
