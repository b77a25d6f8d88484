package app.accountselection;

/**
 * The fragment base under its second name: every BaseFragment is an {@link AppFragment}.
 */
public class BaseFragment extends AppFragment {
}
