package udk.android.visangviewer.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * View 와 연관된 reference들을 unbind 해주는 help class.
 * 화면 전환시 view 가 가지고 있는 listner 나 bitmap, drawable 들에 대한 reference 를 해제할 때 사용.
 * 화면 전환시 reference 를 해제하지 않을 경우 메모리 누수가 발생될 수 있음.  
 */
public class ViewUnbindHelper {
	
	public ViewUnbindHelper () {		
	}
	
	/** 
	 *  parent 로 선언된 view와 해당 view에서 가지고 있는 child view 에 대한 reference 해제 
	 *   
     * @param parent parent view
     */
	public static void unbindReferences(View parent) {
	    try {
			if (parent != null) {
				if (parent instanceof ViewGroup) {
					// Children are unbound before the parent itself, so removeAllViews runs only
					// after every child is released.
					unbindViewGroupReferences((ViewGroup) parent);
				}
				unbindViewReferences(parent);
			}
	    } catch (Exception e) {
			LogEx.e(e);
	    }
	}
	
	/** 
     *  parent 로 선언된 view 에 대한 childview 중에 resource id 에 해당하는 view 에 대한 reference 해제
     *   
     * @param parent parent view
     * @param viewId child view resource id
     */
	public static void unbindReferences(Activity parent, int viewId) {
	    try {
			View view = parent.findViewById(viewId);
			if (view != null) {
				if (view instanceof ViewGroup) {
					unbindViewGroupReferences((ViewGroup) view);
				}
				unbindViewReferences(view);
			}
	    } catch (Exception e) {
			LogEx.e(e);
	    }
	}

	/**
	 * 입력된 parent view 와 연관된 child view 에 대한 reference 모두 해제함.
	 * 
	 * @param parent parent view
	 */
	private static void unbindViewGroupReferences(ViewGroup parent) {
		// The child count is read once; no child is removed until the loop ends.
		int nrOfChildren = parent.getChildCount();
		for (int i = 0; i < nrOfChildren; i++) {
			View view = parent.getChildAt(i);
			if (view instanceof ViewGroup) {
				unbindViewGroupReferences((ViewGroup) view);
			}
			unbindViewReferences(view);
		}

		try {
			// AdapterView cannot have children
			if ((!(parent instanceof AdapterView)) && (!(parent instanceof ListView))) {
				parent.removeAllViews();
			}
		} catch (Exception mayHappen) {
			LogEx.e(mayHappen);
		}
	}

	/**
	 * 입력된 view 에 대한 reference 해제.
	 * 
	 * @param view
	 */
	@SuppressLint("NewApi")
	private static void unbindViewReferences(View view) {
		// unregister listeners
		try {
			view.setOnClickListener(null);
		} catch (Exception e) {}
		
		try {
			view.setOnCreateContextMenuListener(null);
		} catch (Exception e) {}
		
		try {
			view.setOnFocusChangeListener(null);
		} catch (Exception e) {}
		
		try {
			view.setOnKeyListener(null);
		} catch (Exception e) {}
		
		try {
			view.setOnLongClickListener(null);
		} catch (Exception e) {}
		
		try {
			view.setOnClickListener(null);
		} catch (Exception e) {}
		
		try {
			view.setTouchDelegate(null);
		} catch (Exception e) {}
		
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable drawable = imageView.getDrawable();
			if (drawable != null) {
				if (drawable instanceof BitmapDrawable) {
					Bitmap tmp = ((BitmapDrawable) drawable).getBitmap();
					if (tmp != null && !tmp.isRecycled()) {
						// This bitmap becomes unusable for any other view that still draws it.
						tmp.recycle();
					}
				}
				drawable.setCallback(null);
			}
			imageView.destroyDrawingCache();
			imageView.setImageDrawable(null);
		} else if (view instanceof WebView) {
			WebView tmp_WebView = (WebView) view;
			tmp_WebView.destroyDrawingCache();
			// After destroy() the WebView must not be used again.
			tmp_WebView.destroy();
			
		} else if (view instanceof AbsListView) {
			((AbsListView)view).destroyDrawingCache();
			
		} 
		else {
			Drawable drawable = view.getBackground();
			if (drawable != null) {
				try {
					// Detaching the callback stops the drawable from keeping a reference to the
					// view.
					drawable.setCallback(null);
				} catch (Exception e) {
					
				}
			}
		}

		try {
			view.setBackground(null);
		} catch (Exception e) {}
		
		
		try {
			view.setAnimation(null);
		} catch (Exception e) {
			
		} 
		
		try {
			view.setContentDescription(null);
		} catch (Exception e) {
			
		} 
		
		try {
			view.setTag(null);
		} catch (Exception e) {
			
		} 

	}
}
