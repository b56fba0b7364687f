package udk.android.visangviewer.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose moveToNext turns to the next page, and from the last page back to the first.
 */
public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(Context context) {
		super(context);
	}

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void moveToNext() {
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count > 0) {
			setCurrentItem((getCurrentItem() + 1) % count);
		}
	}
}
