/*
 * Callback contract for page selection and page scroll-state changes.
 */
package app.indicator;

public interface PageChangeListener {

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
