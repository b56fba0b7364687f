/*
 * Hosts the progress rows: updateAdapter wraps a caller's list in a new ProgressListAdapter, and
 * refresh and the check-mode methods forward to that adapter, doing nothing until one exists. It
 * also stores the more-button listener that the adapter looks up on each tap.
 */
package udk.android.visangviewer.view.progress;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.List;

public class ProgressListView extends ListView {
	private Context context = null;
	private ProgressListAdapter adapter = null;
	private List<ProgressVO> list = null;
	private OnMoreBtnClickListener onMoreBtnClickListener = null;
	private ProgressListView listView = null;
	
	public ProgressListView(Context context) {super(context); init(context);}
	public ProgressListView(Context context, AttributeSet attrs) {super(context, attrs); init(context);}
	public ProgressListView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); init(context);}
	
	public List<ProgressVO> getProgressList() {return list;}
	
	private void init(Context context) {
		this.context = context;
		// The view hands itself to the adapter so the adapter can reach the listener; since the
		// listener is read at tap time, one set after updateAdapter still takes effect.
		this.listView = this;
		setVerticalScrollBarEnabled(true);
		setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// A transparent selector hides the press highlight, leaving the adapter's alternating row
		// backgrounds visible.
		setSelector(getResources().getDrawable(android.R.color.transparent));
		setDividerHeight(0); 
	}
	
	public void updateAdapter(List<ProgressVO> list) {
		this.list = list;
		adapter = new ProgressListAdapter(this.context, this.list, listView);
		setAdapter(adapter);
	}

	public void refresh() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setCheckMode(boolean checkMode) {
		if(adapter != null) {
			adapter.setCheckMode(checkMode);
			adapter.notifyDataSetChanged();
		}
	}
	
	public boolean isCheckMode() {
		if(adapter != null)		return adapter.isCheckMode();
		else					return false;
	}
	
	public OnMoreBtnClickListener getOnMoreBtnClickListener() {
		return onMoreBtnClickListener;
	}
	
	public void setOnMoreBtnClickListener(OnMoreBtnClickListener onMoreBtnClickListener) {
		this.onMoreBtnClickListener = onMoreBtnClickListener;
	}
	
	public interface OnMoreBtnClickListener {
		public void onMoreBtnClick(View v, ProgressVO vo);
	}
}
