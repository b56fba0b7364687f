/*
 * Binds a list of MylinkVO items to reusable MylinkView rows and routes row events back to the
 * items and to MylinkListView's listener. getView either builds a row, caches its widgets in a
 * ViewHolder and attaches listeners once, or reuses a recycled row and only retags it with the new
 * position. The listeners read that position tag at event time, so each event reaches the item the
 * row currently shows. A shared checkMode flag decides whether every row shows its icon or its
 * checkbox, and each item's own edit flag swaps its title between the label and the edit field.
 */
package udk.android.visangviewer.view.mylink;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.List;

import udk.android.visangviewer.utils.TextUtil;

public class MylinkListAdapter extends BaseAdapter {

	/**
	 * Context used to build new rows and to look up the input method service when an edit is
	 * confirmed.
	 */
	private Context context = null;
	/**
	 * Backing list, used as passed in; getCount and getItem read it directly, so changes to it
	 * show after the next notifyDataSetChanged.
	 */
	private List<MylinkVO> list = null;
	private boolean checkMode = false; 			//체크모드

	/**
	 * Owning list view; the listeners ask it for its OnMoreBtnClickListener at click time rather
	 * than holding a copy.
	 */
	private MylinkListView listView = null;		//리스트뷰

	public MylinkListAdapter(Context context, List<MylinkVO> list, MylinkListView listView) {
		super();
		this.context = context;
		this.list = list;
		this.listView = listView;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public MylinkVO getItem(int position) {
		// Positions at or past the end yield null instead of throwing, which is why getView and
		// the edit listener check the item for null.
		if(list.size() <= position) return null;
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the item's hashCode.
		return getItem(position).hashCode();
	}

	//체크모드 설정 여부를 반환한다.
	public boolean isCheckMode() {
		return checkMode;
	}

	//체크모드를 설정한다.
	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// A null convertView means a new row: widgets are cached and listeners are attached only
		// on this path, and recycled rows keep them.
		if (convertView == null) {
			MylinkView bookmarkView = new MylinkView(context);
			// 먼저 Tag 지정
			ViewHolder holder = new ViewHolder();
			holder.iconIv = bookmarkView.iconIv;
			holder.checkbox = bookmarkView.checkbox;
			holder.titleTv = bookmarkView.titleTv;
			holder.titleEt = bookmarkView.titleEt;
			holder.editConfirmIv = bookmarkView.editConfirmIv;
			holder.moreIv = bookmarkView.moreIv;
	
			view = bookmarkView;
			view.setTag(holder);

			// The tag carries the position so the single listener below works for whatever item
			// the row shows later.
			holder.checkbox.setTag(position);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Writes the new state into the item, so setChecked calls later in getView
					// also update the item they are bound to.
					getItem((Integer)buttonView.getTag()).setChecked(isChecked);
				}
			});

			holder.moreIv.setTag(position);
			holder.moreIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looked up on every click, so a listener set on the list view after rows
					// exist is still used; with none set the click does nothing.
					MylinkListView.OnMoreBtnClickListener onMoreBtnClickListener = listView.getOnMoreBtnClickListener();
					if(onMoreBtnClickListener != null) {
						onMoreBtnClickListener.onMoreBtnClick(v, getItem((Integer)v.getTag()));
					}
				}
				
			});

			// Confirm-button handler: copies the edited title and URL into the item, reports it
			// through onEditCompleteBtnClick, then hides the soft keyboard.
			View.OnClickListener ect_editCompleteIvTvClickListener = new View.OnClickListener	() {
			    @Override
			    public void onClick(View v) {
			        MylinkListView.OnMoreBtnClickListener onMoreBtnClickListener = listView.getOnMoreBtnClickListener();
			        if(onMoreBtnClickListener != null) {
				        // Reads the edit fields from the clicked view's own tag; without that tag
				        // the handler returns before touching any item.
				        EditText[] editTexts = (EditText[]) v.getTag();
				        if(editTexts == null || editTexts.length == 0) {
				            return;
			        }
	
				        EditText titleEditText = editTexts[0];
				        // Index 0 is the title field and index 1 the URL field, so the array needs
				        // at least two entries.
				        EditText urlEditText = editTexts[1];
	
			            String title = titleEditText.getText().toString();
			            String url = urlEditText.getText().toString();
				        // The position comes from the title field's tag, which getView refreshes
				        // on every bind.
				        int position = (Integer) titleEditText.getTag();
				        MylinkVO mylinkVO = getItem(position);
				        if (mylinkVO != null) {
				        	mylinkVO.setDescription(title);
				        	mylinkVO.setUrl(url);

					        onMoreBtnClickListener.onEditCompleteBtnClick(mylinkVO);
			        	}
				        
				        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				        // The keyboard is hidden only when a listener is present, since this sits
				        // inside that check.
				        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    }
			    }
			};
			
			holder.titleEt.setTag(position);
	        holder.editConfirmIv.setOnClickListener(ect_editCompleteIvTvClickListener);
		
		} else {
			// Recycled row: only the position tags change here, and all content and visibility are
			// reset below.
			view = convertView;
	
			ViewHolder holder = (ViewHolder) view.getTag();
			// Retagging must come before setChecked below; otherwise the checkbox listener would
			// write the new item's state into the item this row showed before, e.g. into position
			// 3 while rebinding for position 10.
			holder.checkbox.setTag(position);
			holder.moreIv.setTag(position);
			holder.titleEt.setTag(position);
		}

		// Alternating stripes: position 0 white, 1 light gray, 2 white, and so on.
		if ((position % 2) == 0) {
			view.setBackgroundResource(R.drawable.list_white_background);
		} else {
			view.setBackgroundResource(R.drawable.list_ltgray_background);
		}
		
		MylinkVO item = getItem(position);
		
		ViewHolder holder = (ViewHolder) view.getTag();
		if (item != null) {
			// getEmptyIfNull keeps a null description from leaving stale text in a recycled row.
			holder.titleTv.setText(TextUtil.getEmptyIfNull(item.getDescription()));
			holder.titleEt.setHint(TextUtil.getEmptyIfNull(item.getDescription()));
			holder.titleEt.setText(TextUtil.getEmptyIfNull(item.getDescription()));
			// Edit mode replaces the label and more button with the edit field and confirm button.
			if (item.isEditMode()) {
				holder.moreIv.setVisibility(View.GONE);
				holder.titleTv.setVisibility(View.GONE);
				holder.titleEt.setVisibility(View.VISIBLE);
				holder.editConfirmIv.setVisibility(View.VISIBLE);
			} else {
				holder.moreIv.setVisibility(View.VISIBLE);
				holder.titleTv.setVisibility(View.VISIBLE);
				holder.titleEt.setVisibility(View.GONE);
				holder.editConfirmIv.setVisibility(View.GONE);
			}

			holder.checkbox.setChecked(item.isChecked());
		}
		
		if(checkMode) {
			holder.iconIv.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			// Leaving check mode unchecks the box, and through the listener this also clears the
			// item's checked flag.
			holder.checkbox.setChecked(false);
			holder.checkbox.setVisibility(View.GONE);
			holder.iconIv.setVisibility(View.VISIBLE);
		}
		return view;
	}

	public class ViewHolder {
		public ImageView iconIv;			//아이콘
		public CheckBox checkbox;			//체크박스
		public TextView titleTv;			//제목
		public EditText titleEt;			//제목 (수정 Edit Text)
		public ImageView editConfirmIv;		//수정 완료 버튼
		public ImageView moreIv;			//더보기 버튼
	}

}
