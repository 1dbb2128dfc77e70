/*
 * LinearLayout that inflates view_pager_indicator and fills its container with clickable bulb
 * images, lit for the current page. setViewPager makes this view the pager's page-change listener.
 * Another listener set through setOnPageChangeListener receives all three callbacks forwarded, and
 * onPageSelected also relights the bulbs. rebuildIndicators must run after the pager and its
 * adapter are set, because setCurrentItem indexes the indicators list it builds.
 */
package hu.zenveza.notifications.pro.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hu.zenveza.notifications.free.R;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private static final String TAG = "ViewPagerIndicator";
    private Context context;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private LinearLayout indicatorContainer;
    private List<ImageView> indicators;
    /**
     * Each bulb's tag holds its page index, so tapping a bulb jumps the pager to that page.
     */
    private View.OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int itemNo = (int) v.getTag();
            viewPager.setCurrentItem(itemNo);
        }
    };

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // With no inflater, nothing is inflated and indicatorContainer and indicators stay null.
        if (inflater != null) {
            inflater.inflate(R.layout.view_pager_indicator, this);
            indicatorContainer = (LinearLayout) findViewById(R.id.pager_indicator_container);
            indicators = new ArrayList<ImageView>();
        }
    }

    public void rebuildIndicators() {
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Clears both the views and the list before re-adding, so repeated calls don't stack
            // duplicates.
            indicatorContainer.removeAllViews();
            indicators.removeAll(indicators);
            // One bulb fewer than adapter pages: with 5 pages, bulbs 0 to 3 are created and the
            // last page has none, while the descriptions still say "of 5".
            int itemCount = viewPager.getAdapter().getCount()-1;
            for (int i = 0; i < itemCount; i++) {
                ImageView indicator = new ImageView(context);
                if (i == viewPager.getCurrentItem()) {
                    indicator.setImageResource(R.drawable.bulb_lit);
                } else {
                    indicator.setImageResource(R.drawable.bulb_unlit);
                }

                indicator.setTag(i);
                indicator.setOnClickListener(clickListener);
                // Accessibility text counts pages from 1.
                indicator.setContentDescription("Skip to page " + (i + 1) + " of " +
                         viewPager.getAdapter().getCount());

                indicators.add(indicator);
                indicatorContainer.addView(indicator);
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Replaces the pager's single page-change listener with this view.
        this.viewPager.setOnPageChangeListener(this);
    }

    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return pageListener;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    /**
     * Uses the same count minus one as rebuildIndicators, so indices line up with the indicators
     * list; selecting the last page lights no bulb.
     */
    private void setCurrentItem(int activeItem) {
        if (viewPager != null && viewPager.getAdapter() != null) {
            int itemCount =  viewPager.getAdapter().getCount();
            for (int i=0; i<itemCount-1; i++) {
                ImageView indicator = indicators.get(i);
                if (indicator != null) {
                    if (i == activeItem) {
                        indicator.setImageResource(R.drawable.bulb_lit);
                    } else {
                        indicator.setImageResource(R.drawable.bulb_unlit);
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageListener != null) {
            pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageListener != null) {
            pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int activeItem) {
        // The bulbs are updated before the outside listener is told.
        setCurrentItem(activeItem);

        if (pageListener != null) {
            pageListener.onPageSelected(activeItem);
        }
    }
}
