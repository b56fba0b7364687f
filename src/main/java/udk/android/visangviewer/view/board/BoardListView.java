/*
 * Subclasses ListView to own a BoardListAdapter, which is recreated on each updateAdapter call;
 * refresh and check-mode changes are forwarded to it. It also holds the OnMoreBtnClickListener
 * that the adapter's rows look up when a more button is tapped or an edit is confirmed. Until
 * updateAdapter has run, refresh and setCheckMode do nothing and isCheckMode reports false.
 */
package udk.android.visangviewer.view.board;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

public class BoardListView extends ListView {
	private Context context = null;
	private BoardListAdapter adapter = null;
	private List<BoardVO> boardList = null;
	private OnMoreBtnClickListener onMoreBtnClickListener = null;
	private BoardListView listView = null;
		
	public BoardListView(Context context) {
		super(context);
		init(context);
	}

	public BoardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BoardListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public List<BoardVO> getBoardList(){
		return boardList;
	}

	private void init(Context context) {
		this.context = context;
		
		listView = this;
	
		listView.setVerticalScrollBarEnabled(true);
		// Multiple choice mode with a transparent selector and no divider, so row look comes only
		// from the adapter's backgrounds.
		listView.setChoiceMode(CHOICE_MODE_MULTIPLE);
		listView.setSelector(getResources().getDrawable(android.R.color.transparent));
		listView.setDividerHeight(0);
	}
	
	public void updateAdapter(List<BoardVO> boardList){
		this.boardList = boardList;

		// Each call builds a fresh adapter whose check mode starts false, so any earlier check
		// mode is dropped.
		adapter = new BoardListAdapter(context, boardList, this);
		setAdapter(adapter);
	}	
	
	public void refresh() {
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	// check mode
	public void setCheckMode(boolean flag) {
		if(adapter != null){
			adapter.setCheckMode(flag);
			// The rebind makes every visible row swap between icon and checkbox.
			adapter.notifyDataSetChanged();
		}
	}
	
	public boolean isCheckMode() {
		if(adapter != null){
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

	/**
	 * Receives the more-button tap with its item, and the item after its description has been set
	 * from the edited text.
	 */
	public interface OnMoreBtnClickListener{
		void onMoreBtnClick(View v, BoardVO containerVO);
		void onEditCompleteBtnClick(BoardVO containerVO);
	}
}
