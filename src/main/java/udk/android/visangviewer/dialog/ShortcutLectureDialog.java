/*
 * Shows a two-level lecture picker built from the PopupNavigator's "total" navi group, or its
 * "normal" group when "total" is absent. The first spinner lists the group's outline labels under
 * a prompt entry. Picking one stores it in currentOutline and rebuilds the second spinner from
 * that outline's navi entries whose menu is "0". Picking one of those calls activity.gotoPDF with
 * the entry's link. setPopupNavigator must be called before the dialog is first shown, because
 * onCreate reads it through initViews. setActivity is needed for navigation to happen, and
 * setAnchor is needed for placement below a view.
 */
package udk.android.visangviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.visang.smart_teaching.R;

import java.util.ArrayList;
import java.util.List;

import udk.android.visangviewer.activity.PdfFullPopupActivity;
import udk.android.visangviewer.biz.Navi;
import udk.android.visangviewer.biz.NaviGroup;
import udk.android.visangviewer.biz.Outline;
import udk.android.visangviewer.biz.PopupNavigator;
import udk.android.visangviewer.utils.LogEx;

/**
 * 숏컷 강좌선택 팝업
 * 
 *  1. 첫번째 강좌선택 스피너 : total 그룹 또는 normal 그룹에서 레벨1 타이틀 표시 > 선택하면 해당 목차 아이템 리스트에서 레벨2 타이틀 표시
 *  2. 두번째 강좌선택 스피너 : 첫번째 강좌선택 스피너에서 선택한 레벨1 타이틀에서 레벨2 타이틀 표시 > 선택하면 해당 목차 아이템 tag(link)에 해당하는 페이지로 이동
 */

public class ShortcutLectureDialog extends Dialog
{
	/**
	 * Tag for the placement log written in setDialogAttribute.
	 */
	private final String TAG = getClass() .getSimpleName();
	private Context context;
	
	private LinearLayout shortcutLayout;
	private Spinner firstSpinner;
	private Spinner secondSpinner;
	private Spinner thirdSpinner;
	
	// 다이얼로그를 이 뷰 아래에 표시
	private View anchor = null;
	
	/**
	 * Outline picked in the first spinner, or null until a pick with position above 0 is made; the
	 * second spinner's positions are resolved against its naviList.
	 */
	private Outline currentOutline;
	private PopupNavigator popupNavigator;
	
	private PdfFullPopupActivity activity;
	
	/**
	 * System UI flags computed in initSystemUi; the visibility listeners reapply this value
	 * whenever the navigation bar comes back.
	 */
	private int uiOption;
	/**
	 * Read by initSystemUi and initViews, so it has to be set before the dialog is shown.
	 */
	private boolean hideSystemUi = false;
	
	public ShortcutLectureDialog(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public ShortcutLectureDialog(Context context, int themeResId)
	{
		super(context, themeResId);
		this.context = context;
	}
	
	protected ShortcutLectureDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	public void setAnchor(View anchor)
	{
		this.anchor = anchor;
	}
	
	public void setPopupNavigator(PopupNavigator popupNavigator)
	{
		this.popupNavigator = popupNavigator;
	}
	
	public void setActivity(PdfFullPopupActivity activity)
	{
		this.activity = activity;
	}
	
	public void setHideSystemUi(boolean hideSystemUi)
	{
		this.hideSystemUi = hideSystemUi;
	}
	
	/**
	 * Adds hide-navigation and immersive-sticky flags to the current decor flags. It installs a
	 * listener that restores them whenever the navigation flag is cleared. Does nothing when
	 * hideSystemUi is false.
	 */
	private void initSystemUi()
	{
		if (hideSystemUi) {
			uiOption = getWindow().getDecorView().getSystemUiVisibility();
			uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().getDecorView().setSystemUiVisibility(uiOption);
			
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
					{
						getWindow().getDecorView().setSystemUiVisibility(uiOption);
					}
				}
			});
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		initSystemUi();
	}
	
	/**
	 * Reapplies the flags each time the dialog window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus)
		{
			initSystemUi();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// With no dim and a transparent window background, only the layout's own views are drawn
		// over the activity.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		
		setContentView(R.layout.dialog_shortcut_lecture);
		
		initViews();
	}
	
	@Override
	public void show()
	{
		// Repositions the dialog only when an anchor was given; otherwise the window keeps its
		// default placement.
		super.show();
		
		if (anchor != null)
		{
			setDialogAttribute();
		}
	}
	
	private void setDialogAttribute()
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
		// Top-right gravity with x = 0 pins the dialog to the right edge. y is the anchor's top
		// within its parent plus its height: an anchor at y 40 with height 60 gives y 100, just
		// below it.
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		
		Rect frameRect = new Rect();
		getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frameRect);
		int[] location = new int[4];
		anchor.getLocationInWindow(location);
		lp.x = 0;
		lp.y = (int)(anchor.getY() + anchor.getHeight());		
		
		LogEx.d(TAG, "lp.x : " + lp.x + ", lp.y : " + lp.y);
		getWindow().setAttributes(lp);
	}
	
	private void initViews()
	{
		shortcutLayout = (LinearLayout)findViewById(R.id.shortcut_layout);
		
		firstSpinner = (Spinner)findViewById(R.id.first_lecture_spinner);
		secondSpinner = (Spinner)findViewById(R.id.second_lecture_spinner);
		thirdSpinner = (Spinner)findViewById(R.id.third_lecture_spinner);
		
		firstSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Position 0 is the prompt string, so outline indexes are shifted by one: position
				// 3 selects outlineList.get(2). The group lookup repeats the one in initViews so
				// the index matches the list that filled the spinner.
				if(position > 0)
				{
					// total이 있으면 total, total이 없으면 normal
					NaviGroup naviGroup = popupNavigator.getNaviGroup("total");
					if (naviGroup == null)
						naviGroup = popupNavigator.getNaviGroup("normal");
					
					// With no group or no outline list, the second spinner is left as it was.
					if (naviGroup == null || naviGroup.outlineList == null)
						return;
					
					currentOutline = naviGroup.outlineList.get(position-1);
					
					loadSecondData(currentOutline);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		if (hideSystemUi) {
			firstSpinner.setSystemUiVisibility(uiOption);
			secondSpinner.setSystemUiVisibility(uiOption);
			
			firstSpinner.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
					{
						getWindow().getDecorView().setSystemUiVisibility(uiOption);
					}
				}
			});
			
			secondSpinner.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
					{
						getWindow().getDecorView().setSystemUiVisibility(uiOption);
					}
				}
			});
		}
		
		secondSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Position 0 is the prompt. Counting only menu "0" entries with a pre-increment
				// maps the k-th listed entry to position k. With menus "1","0","0", position 2
				// reaches the third navi.
				if(position > 0 && currentOutline!=null)
				{
					// 스피너에는 menu가 "0"인 항목만 표시되므로 같은 기준으로 찾는다
					Navi selectedNavi = null;
					int index = 0;
					for (Navi navi : currentOutline.naviList)
					{
						if (navi.menu != null && navi.menu.equals("0") && ++index == position)
						{
							selectedNavi = navi;
							break;
						}
					}
					
					// Without an activity, the selection is made but no page is opened.
					if (selectedNavi != null && activity != null)
						activity.gotoPDF(selectedNavi.link);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		
		/*
		 * 팝업 데이터 초기화 : total 그룹이 없으면 normal 그룹을 사용한다.
		 */
		NaviGroup totalNaviGroup = popupNavigator.getNaviGroup("total");
		if (totalNaviGroup == null)
			totalNaviGroup = popupNavigator.getNaviGroup("normal");
		
		// With neither group present, no adapters are set and both spinners stay empty.
		if (totalNaviGroup == null)
			return;
		
		loadFirstData(totalNaviGroup.outlineList);
		// The second spinner starts with only its prompt until a lecture is picked in the first.
		loadSecondData(null);
	}
	
	/**
	 * Builds the prompt plus one label per outline, in list order; a null list yields the prompt
	 * alone.
	 */
	private void loadFirstData(List<Outline> outlineList)
	{
		List<String> first_items = new ArrayList<String>();
		
		first_items.add(context.getString(R.string.dialog_shortcut_first_spinner));
		
		if (outlineList != null)
		{
			for (Outline outline : outlineList)
			{
				first_items.add(outline.label);
			}
		}
		
		ArrayAdapter<String> first_adapter = new ArrayAdapter<String>(context, R.layout.layout_shortcut_spinner_item, first_items);
		
		firstSpinner.setAdapter(first_adapter);
	}
	
	/**
	 * Builds the prompt plus the labels of navi entries whose menu is "0", the same filter the
	 * selection loop uses. A null outline yields the prompt alone. Setting a new adapter drops any
	 * earlier selection.
	 */
	private void loadSecondData(Outline outline)
	{
		List<String> second_items = new ArrayList<String>();
		
		second_items.add(context.getString(R.string.dialog_shortcut_second_spinner));
		
		if (outline != null)
		{
			for (Navi navi : outline.naviList)
			{
				if (navi.menu != null && navi.menu.equals("0"))
				{
					second_items.add(navi.label);
				}
			}
		}
		
		ArrayAdapter<String> second_adapter = new ArrayAdapter<String>(context, R.layout.layout_shortcut_spinner_item, second_items);
		
		secondSpinner.setAdapter(second_adapter);
	}
}
