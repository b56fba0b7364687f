/*
 * A ListView for bookmark rows that owns its BookmarkListAdapter and passes check mode and the
 * more/edit-complete callback through to it. Construction sets multiple choice mode, a transparent
 * selector and no dividers. refresh, setCheckMode and isCheckMode do nothing, or return false,
 * until updateAdapter has supplied an adapter. Each updateAdapter call builds a fresh adapter, so
 * check mode goes back to off.
 */
package udk.android.visangviewer.view.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.List;

public class BookmarkListView extends ListView {

	private Context context = null;
	private BookmarkListAdapter adapter = null;
	private List<BookmarkVO> bookmarkList = null;

	/**
	 * The adapter reads this at click time, so it can be set before or after updateAdapter; while
	 * it is null, clicks on more and on confirm do nothing.
	 */
	private OnMoreBtnClickListener onMoreBtnClickListener = null;
	
	/**
	 * This view itself, handed to each adapter so the adapter can reach the listener.
	 */
	private BookmarkListView listView = null;

	public BookmarkListView(Context context) {
		super(context);
		init(context);
	}

	public BookmarkListView(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BookmarkListView(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public List<BookmarkVO> getBookmarkList(){
		return this.bookmarkList;
	}
	
	private void init(Context context) {
		this.context = context;
		this.listView = this;

		this.setVerticalScrollBarEnabled(true);

		// Default setting, choice mode will be activated.
		setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

		// Set selector drawable - transparent
		setSelector(getResources().getDrawable(android.R.color.transparent));

		// Set divider height as zero.
		setDividerHeight(0);
	}

	public void updateAdapter(List<BookmarkVO> bookmarkList) {
		this.bookmarkList = bookmarkList;

		// The adapter shares this list object, so refresh() is enough after changing its contents;
		// updateAdapter is only needed for a different list.
		adapter = new BookmarkListAdapter(context, bookmarkList, listView);
		setAdapter(adapter);
	}

	public void refresh() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setCheckMode(boolean mode) {
		if(adapter!= null){
			adapter.setCheckMode(mode);
			// Rebinds the visible rows so their checkboxes show or hide; turning the mode off also
			// clears the checked flags of bound items.
			adapter.notifyDataSetChanged();
		}
	}
	
	public boolean isCheckMode(){
		return adapter != null ? adapter.isCheckMode() : false;
	}
	
	public OnMoreBtnClickListener getOnMoreBtnClickListener() {
		return onMoreBtnClickListener;
	}
	
	public void setOnMoreBtnClickListener(OnMoreBtnClickListener listener) {
		this.onMoreBtnClickListener = listener;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listener
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * More button listener.
	 */
	public interface OnMoreBtnClickListener {
		/**
		 * moreView is the clicked button, and vo is the item found through that button's position
		 * tag.
		 */
		public void onMoreBtnClick(View moreView, BookmarkVO vo);
		/**
		 * Called after the keypad is hidden and the new text has been stored on vo and its
		 * bookmark; editTextView is the title EditText.
		 */
		public void onEditCompleteBtnClick(View editTextView, BookmarkVO vo);
	}
}
