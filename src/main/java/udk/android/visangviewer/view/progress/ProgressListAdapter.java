/*
 * Feeds a list of ProgressVO items into rows built from ProgressView, recycling each row through a
 * ViewHolder stored as the row's tag. The adapter keeps the same list object it was given, so
 * later changes to that list show after notifyDataSetChanged. A check-mode flag is read on every
 * bind to decide whether the row checkbox shows, and checkbox changes are written back into the
 * bound item. Taps on the more icon go to whatever listener the owning ProgressListView holds at
 * tap time.
 */
package udk.android.visangviewer.view.progress;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.List;

import udk.android.visangviewer.utils.TextUtil;

public class ProgressListAdapter extends BaseAdapter {
	private Context context = null;
	private List<ProgressVO> list = null;
	private boolean checkMode = false;
	private ProgressListView listView = null;
	
	public ProgressListAdapter(Context context, List<ProgressVO> list, ProgressListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public ProgressVO getItem(int position) {
		// Positions at or past the end yield null instead of throwing, and getView checks for that
		// null before binding.
		if(list.size() <= position) return null;
		return list.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).hashCode();
	}
	
	public boolean isCheckMode() {return checkMode;}
	public void setCheckMode(boolean checkMode) {this.checkMode = checkMode;}
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = new ProgressView(context);
			ProgressView v = (ProgressView) convertView;
			
			holder = new ViewHolder();
			holder.checkbox	= v.checkbox;
			holder.pageTv	= v.pageTv;
			holder.titleTv	= v.titleTv;
			holder.moreIv	= v.moreIv;
			
			convertView.setTag(holder);
			// The position is kept as the checkbox tag rather than captured in the listener,
			// because a recycled row later shows a different item; the listener reads the tag when
			// it fires.
			holder.checkbox.setTag(Integer.valueOf(position));
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					getItem((Integer) buttonView.getTag()).setChecked(isChecked);
				}
			});

			holder.moreIv.setTag(Integer.valueOf(position));
			holder.moreIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProgressListView.OnMoreBtnClickListener listener = listView.getOnMoreBtnClickListener();
					if(listener != null)
						listener.onMoreBtnClick(v, getItem((Integer) v.getTag()));
				}
			});
		} else {
			holder = (ViewHolder) convertView.getTag();
			// Retagging happens before setChecked below, so the listener that setChecked can fire
			// writes into the item now bound, not the one this row showed before.
			holder.checkbox.setTag(Integer.valueOf(position));
			holder.moreIv.setTag(Integer.valueOf(position));
		}
		
		// Even positions get white and odd ones light gray, e.g. positions 0 and 2 white, 1 and 3
		// gray.
		if(position % 2 == 0)	convertView.setBackgroundResource(R.drawable.list_white_background);
		else					convertView.setBackgroundResource(R.drawable.list_ltgray_background);

		ProgressVO vo = getItem(position);
		if(vo != null) {
			holder.pageTv.setText(TextUtil.getEmptyIfNull(vo.getPageInfo()));
			holder.titleTv.setText(TextUtil.getEmptyIfNull(vo.getTitle()));
			holder.checkbox.setChecked(vo.isChecked());
		}
		
		if(checkMode) {
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			// Unchecking here runs the checkbox listener, so while check mode is off each bound
			// item's checked flag is written back as false.
			holder.checkbox.setChecked(false);
			holder.checkbox.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	public class ViewHolder {
		public TextView pageTv, titleTv;
		public CheckBox checkbox;
		public ImageView moreIv;
	}
}
