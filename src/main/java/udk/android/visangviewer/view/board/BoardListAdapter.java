/*
 * Binds a list of BoardVO to reusable BoardView rows. Each row shows the item's description either
 * as a read-only label or as an editable field, depending on the item's edit mode, and check mode
 * swaps the row icon for a checkbox. Listeners are attached only when a row is first created. Each
 * widget's tag carries the row's current position (the confirm button's tag holds the EditText
 * instead), and the tags are rewritten on every bind so recycled rows act on the right item.
 * Checkbox changes are written back into the BoardVO, while more-button taps and edit
 * confirmations go to the listener held by the owning BoardListView.
 */
package udk.android.visangviewer.view.board;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

public class BoardListAdapter extends BaseAdapter{
	private Context context = null;
	private List<BoardVO> list = null;
	private boolean checkMode = false;
	private BoardListView listView = null;
	
	public class ViewHolder{
		public ImageView iconIv;
		public CheckBox checkbox;
		public TextView pageTv, titleTv;
		public EditText titleEt;
		public ImageView editConfirmIv;
		public ImageView moreIv;
	}
	
	public BoardListAdapter(Context context, List<BoardVO> list, BoardListView listView){
		this.context = context;
		this.list = list;
		this.listView = listView;
	}
	
	@Override
	public int getCount() {
		return this.list.size();
	}
	
	@Override
	public BoardVO getItem(int position) {
		// Only positions at or past the end yield null; callers in this class null-check the
		// result before use.
		if(this.list.size() <= position){
			return null;
		}
		
		return this.list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id comes from BoardVO.hashCode, not from the position, so it follows the item rather
		// than its slot.
		return getItem(position).hashCode();
	}

	public boolean isCheckMode() {
		return checkMode;
	}

	public void setCheckMode(boolean checkMode) {
		// Only stores the flag; rows change only after notifyDataSetChanged, which
		// BoardListView.setCheckMode calls right after.
		this.checkMode = checkMode;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// First-time creation: copy the BoardView widgets into a holder stored as the view's tag,
		// and attach listeners once.
		if(convertView == null){
			final BoardView boardView = new BoardView(context);
			convertView = boardView;
			holder = new ViewHolder();
			holder.iconIv = boardView.iconIv;
			holder.checkbox = boardView.checkbox;
			holder.pageTv = boardView.pageTv;
			holder.titleTv = boardView.titleTv;
			holder.titleEt = boardView.titleEt;
			holder.editConfirmIv = boardView.editConfirmIv;
			holder.moreIv = boardView.moreIv;
			
			convertView.setTag(holder);
			
			// Listeners read the position from the tag at event time, so after recycling they act
			// on whatever item the row was last bound to.
			holder.checkbox.setTag(position);
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// setChecked during binding also fires this listener. So when check mode is
					// off, the setChecked(false) call clears the checked flag of any bound item
					// that was checked.
					final BoardVO containerVO = getItem((Integer) buttonView.getTag());
					containerVO.setChecked(isChecked);
				}
			});
			
			holder.moreIv.setTag(position);
			holder.moreIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is fetched from the list view on each click, so one set after
					// the rows exist still takes effect.
					final BoardListView.OnMoreBtnClickListener onMoreBtnClickListener = listView.getOnMoreBtnClickListener();
					if(onMoreBtnClickListener != null){
						onMoreBtnClickListener.onMoreBtnClick(v, getItem((Integer) v.getTag()));
					}
				}
			});
			
			// shared by the IME "done" action and the confirm button, whose tag holds the EditText
			final View.OnClickListener editTextComplete = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final BoardListView.OnMoreBtnClickListener onMoreBtnClickListener = listView.getOnMoreBtnClickListener();
					
					if(onMoreBtnClickListener != null){
						final EditText et;
						
						// Two callers reach here: the IME action passes the EditText itself, and
						// the confirm button passes itself with the EditText in its tag.
						if(v instanceof EditText){
							et = (EditText) v;
						}else{
							et = (EditText) v.getTag();
						}
						
						if(et == null){
							return ;
						}

						// The keyboard is hidden before the text is read and stored as the item's
						// new description.
						InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
						String title = et.getText().toString();

						final BoardVO containerVO = getItem((Integer) et.getTag());
						if(containerVO != null){
							containerVO.setDescription(title);
							onMoreBtnClickListener.onEditCompleteBtnClick(containerVO);
						}
					}
				}
			};
			
			holder.titleEt.setTag(position);
			holder.titleEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returning false leaves the action unconsumed, so the framework's default
					// handling for Done still runs.
					if(actionId == EditorInfo.IME_ACTION_DONE){
						editTextComplete.onClick(v);
					}
					return false;
				}
			});
			
			// The confirm button's tag is the EditText, whose own tag supplies the position.
			holder.editConfirmIv.setTag(holder.titleEt);
			holder.editConfirmIv.setOnClickListener(editTextComplete);
		}else{
			// Recycled path: only the tags are refreshed; the listeners attached at creation stay
			// in place.
			holder = (ViewHolder) convertView.getTag();
			holder.checkbox.setTag(position);
			holder.moreIv.setTag(position);
			holder.titleEt.setTag(position);
			holder.editConfirmIv.setTag(holder.titleEt);
		}
		
		// Rows alternate backgrounds by position: 0 and 2 are white, 1 and 3 light gray.
		if(position % 2 == 0){
			convertView.setBackgroundResource(R.drawable.list_white_background);
		}else{
			convertView.setBackgroundResource(R.drawable.list_ltgray_background);
		}

		final BoardVO item = getItem(position);
		if(item != null){			
			// The same text fills the label, the field and its hint, so entering edit mode starts
			// from the current description.
			holder.titleTv.setText(TextUtil.getEmptyIfNull(item.getDescription()));
			holder.titleEt.setHint(TextUtil.getEmptyIfNull(item.getDescription()));
			holder.titleEt.setText(TextUtil.getEmptyIfNull(item.getDescription()));
			
			// Edit mode hides the more button and label and shows the field and confirm button;
			// otherwise it is the reverse.
			if(item.isEditMode()){
				holder.moreIv.setVisibility(View.GONE);
				holder.titleTv.setVisibility(View.GONE);
				holder.titleEt.setVisibility(View.VISIBLE);
				holder.editConfirmIv.setVisibility(View.VISIBLE);
			}else{
				holder.moreIv.setVisibility(View.VISIBLE);
				holder.titleTv.setVisibility(View.VISIBLE);
				holder.titleEt.setVisibility(View.GONE);
				holder.editConfirmIv.setVisibility(View.GONE);
			}
			
			holder.checkbox.setChecked(item.isChecked());
		}
	
		// Applied even when getItem returned null, so every row follows the adapter-wide check
		// mode.
		if (checkMode) {
			holder.iconIv.setVisibility(View.GONE);
			holder.checkbox.setVisibility(View.VISIBLE);
		} else {
			holder.checkbox.setChecked(false);
			holder.checkbox.setVisibility(View.GONE);
			holder.iconIv.setVisibility(View.VISIBLE);
		}		
		
		return convertView;
	}	
}
