/*
 * A ListView that owns a MylinkListAdapter and exposes list-level operations for the link rows.
 * updateAdapter must be called first; until then refresh and setCheckMode do nothing, and
 * isCheckMode reports false. The OnMoreBtnClickListener is stored here and fetched by the adapter
 * on each click, so it can be set before or after the adapter exists.
 */
package udk.android.visangviewer.view.mylink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

public class MylinkListView extends ListView {

	/**
	 * Callbacks for a row's more button and for confirming an edited title, with the affected item
	 * passed back.
	 */
	public interface OnMoreBtnClickListener {
		void onMoreBtnClick(View v, MylinkVO mylinkVO);
		void onEditCompleteBtnClick(MylinkVO bookmarkVO);
	}
	
	private Context context = null;
	private MylinkListAdapter adapter = null;
	private List<MylinkVO> mylinkList = null;
	private OnMoreBtnClickListener onMoreBtnClickListener = null;

	/**
	 * Reference to this view, handed to each new adapter so its listeners can reach the click
	 * listener.
	 */
	private MylinkListView listView = null;
	
	public MylinkListView(Context context) {
		super(context);
		init(context);
	}
	
	public MylinkListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MylinkListView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context);
	}
	
	//마이링크 리스트를 반환한다.
	public List<MylinkVO> getMylinkList() {
		return mylinkList;
	}

	private void init(Context context) {
		this.context = context;
		
		listView = this;
		listView.setVerticalScrollBarEnabled(true);

		// Multiple choice mode is set on the list itself, separate from the checkbox state each
		// item keeps.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);		
		// A transparent selector removes the default press highlight, so only the row's striped
		// background shows.
		setSelector(getResources().getDrawable(android.R.color.transparent));        // 클릭 형광색 제거

		setDividerHeight(0);														// 구분 구분선 제거
	}
	
	//어댑터 갱신
    public void updateAdapter(List<MylinkVO> mylinkList) {
    	// Each call builds a fresh adapter, so check mode returns to off after every update.
    	this.mylinkList = mylinkList;

		adapter = new MylinkListAdapter(context, mylinkList, listView);		
    	setAdapter(adapter);
    }
	
	//새로고침한다.
	public void refresh() {
		// Before updateAdapter there is no adapter and nothing is refreshed.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	//체크모드를 설정한다.
	public void setCheckMode(boolean checkMode) {
		if(adapter != null) {
			adapter.setCheckMode(checkMode);
			// Rebinding the rows is needed for all of them to swap between icon and checkbox.
			adapter.notifyDataSetChanged();
		}
	}

	//체크모드 설정 여부를 반환한다.
	public boolean isCheckMode() {
		if(adapter != null) {
			return adapter.isCheckMode();
		}
		
		return false;
	}

	public OnMoreBtnClickListener getOnMoreBtnClickListener() {
		return onMoreBtnClickListener;
	}

	public void setOnMoreBtnClickListener(OnMoreBtnClickListener onMoreBtnClickListener) {
		this.onMoreBtnClickListener = onMoreBtnClickListener;
	}
	
}
