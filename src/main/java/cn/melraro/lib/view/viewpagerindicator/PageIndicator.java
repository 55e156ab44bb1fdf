package cn.melraro.lib.view.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Extends the page listener, so the indicator receives the pager's page events itself.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    /**
     * Same as setViewPager(view), but starts on initialPosition.
     */
    void setViewPager(ViewPager view, int initialPosition);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
    
    void notifyDataSetChanged(); // Notify the PageIndicator that the data set has changed
    
}
