/*
 * Stand-in for androidx.viewpager's PagerAdapter, which no registry here serves: the base class a
 * ViewPager takes its pages from. A subclass gives the page count, makes a page for a position
 * (adding its view to the container), destroys it again, and says which view belongs to which page
 * object. Written from the project's callers (TitleListActivity's BannerAdapter and the
 * InfinitePagerAdapter that wraps one).
 */
package androidx.viewpager.widget;

import android.view.ViewGroup;
import android.view.View;

public abstract class PagerAdapter {

    /** Number of pages. */
    public abstract int getCount();

    /** True when the view is the page view of the object instantiateItem returned. */
    public abstract boolean isViewFromObject(View view, Object object);

    /**
     * Makes the page for position, adds its view to the container and returns an object that
     * stands for the page (often the view itself).
     */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException(
                getClass().getName() + " does not implement instantiateItem(ViewGroup, int)");
    }

    /** Removes the page made for position; the pager removes a view the adapter leaves behind. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException(
                getClass().getName() + " does not implement destroyItem(ViewGroup, int, Object)");
    }
}
