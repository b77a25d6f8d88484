/*
 * Runs an onboarding carousel of full-page images with a page indicator and a start button that
 * leads to the home screen. onCreateView calls initViews, which wires a ViewPager2 to an
 * IntroAdapter holding the fragment's list, attaches the scrolling indicator and a page callback,
 * then fills the list through loadIntroImages. On the last page the indicator is swapped for the
 * start button, and tapping it updates SessionStore.introShown and starts HomeActivity through the
 * hosting BaseActivity.
 */
package app.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import app.accountselection.BaseFragment;
import app.session.SessionStore;

import java.util.ArrayList;
import java.util.List;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.activities.HomeActivity;
import mpay.apps.mpaywallet.ui.ScrollingPagerIndicator;

public class IntroFragment extends BaseFragment {

    public ViewPager2 viewPager;
    public ScrollingPagerIndicator pageIndicator;
    public List<IntroItem> items;
    public IntroAdapter adapter;
    public Button startButton;

    public final void initViews(View view) {
        viewPager = view.findViewById(R.id.viewpagerIntro);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout_banner);
        ConstraintLayout skipPage = view.findViewById(R.id.cl_skip);
        startButton = view.findViewById(R.id.btn_start_page);

        // The list must exist before the adapter is built, because the adapter keeps this same
        // reference and later reads the images loadIntroImages adds to it.
        items = new ArrayList<>();
        adapter = new IntroAdapter(items);
        viewPager.setAdapter(adapter);

        pageIndicator = view.findViewById(R.id.scrolling_pager_indicator);
        pageIndicator.attachToPager(viewPager);
        pageIndicator.setDotCount(items.size());

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int position) {
                super.onPageScrollStateChanged(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            // With five images, selecting index 4 shows the button and hides the indicator;
            // swiping back to index 3 reverses this.
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // the start button replaces the indicator on the last page
                if (position == items.size() - 1) {
                    startButton.setVisibility(View.VISIBLE);
                    pageIndicator.setVisibility(View.INVISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                    pageIndicator.setVisibility(View.VISIBLE);
                }
            }
        });

        // Routes button taps to onStartClicked through a method reference.
        startButton.setOnClickListener(this::onStartClicked);

        loadIntroImages();
    }

    private void onStartClicked(View view) {

        SessionStore.introShown = false;

        // The intro leaves through startActivityClearTask with true as the second argument, while
        // the service tiles pass false.
        Intent i = new Intent(getActivity(), HomeActivity.class);
        ((BaseActivity) getActivity()).startActivityClearTask(i, true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        initViews(view);

        return view;
    }

    /**
     * Clears, then adds five drawables in display order, so page 0 shows intro_1 and the last
     * page, index 4, shows intro_5. The last-page test in onPageSelected depends on this count.
     */
    public final void loadIntroImages() {
        items.clear();

        items.add(new IntroItem(getResources().getDrawable(R.drawable.intro_1)));
        items.add(new IntroItem(getResources().getDrawable(R.drawable.intro_2)));
        items.add(new IntroItem(getResources().getDrawable(R.drawable.intro_3)));
        items.add(new IntroItem(getResources().getDrawable(R.drawable.intro_4)));
        items.add(new IntroItem(getResources().getDrawable(R.drawable.intro_5)));

        // A full refresh is used because the whole list was rebuilt.
        adapter.notifyDataSetChanged(); // notify adapter
    }

    public class IntroAdapter extends RecyclerView.Adapter<IntroAdapter.BannerViewHolder> {

        public List<IntroItem> items;

        public IntroAdapter(List<IntroItem> items) {
            this.items = items;
        }

        @Override
        public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_intro_banner, parent, false);

            return new BannerViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, final int position) {
            IntroItem item = items.get(position);

            holder.imageView.setImageDrawable(item.getImage());

        }

        /**
         * Returning the position gives every page its own view type, so RecyclerView never reuses
         * a holder from one page for another.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            // Reads the fragment's list, which is the same object passed to the constructor, so it
            // matches the adapter's items.
            return IntroFragment.this.items.size();
        }

        public class BannerViewHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;

            public BannerViewHolder(View view) {
                super(view);

                imageView = view.findViewById(R.id.img_banner);
            }
        }
    }

    /**
     * Holds the loaded drawable for one page.
     */
    public class IntroItem {

        public Drawable image;

        public IntroItem(Drawable image) {
            this.image = image;
        }

        public Drawable getImage() {
            return image;
        }
    }
}
