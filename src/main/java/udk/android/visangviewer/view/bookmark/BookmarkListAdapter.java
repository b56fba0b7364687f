/*
 * Adapts a list of BookmarkVO rows to BookmarkView items for a BookmarkListView, and writes user
 * edits back into the same list objects. getView builds each BookmarkView once, caches its widgets
 * in a ViewHolder, and attaches listeners that find their row through position tags refreshed on
 * every bind. A checkbox change sets the item's checked flag. The more button and the
 * edit-complete path (Done key or confirm button) forward to the list view's
 * OnMoreBtnClickListener, which is read at click time. checkMode, changed through setCheckMode,
 * decides whether checkboxes are shown.
 */
package udk.android.visangviewer.view.bookmark;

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

public class BookmarkListAdapter extends BaseAdapter {

	private Context context = null;

	/**
	 * Only the reference is stored, so setChecked and setDescription below change the caller's
	 * objects, and changes the caller makes show up after notifyDataSetChanged.
	 */
	private List<BookmarkVO> list = null;
	private boolean checkMode = false;
	private BookmarkListView listView = null;
	
	public BookmarkListAdapter(Context context, List<BookmarkVO> list, BookmarkListView listView) {
		this.context = context;
		this.list = list;
		this.listView = listView;
	}

    // List item. 
    public class ViewHolder {
		/**
		 * Same widget references as the BookmarkView this holder is tagged on, so a recycled row
		 * is bound without another cast.
		 */
		public CheckBox checkbox;
		public TextView pageTv;
		public TextView titleTv;
		public EditText titleEt;
		public ImageView editConfirmIv;	// Edit - complete
		public TextView datetimeTv;
		public ImageView moreIv;			// more button
    }
    
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public BookmarkVO getItem(int position) {
		// A position at or past the end gives null rather than an exception; getView and the
		// edit-complete path test for that null.
		if (list.size() <= position) {
			return null;
		}
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode, so it follows BookmarkVO's hashCode rather than the row
		// position.
		return getItem(position).hashCode();
	}

	public boolean isCheckMode() {
		return checkMode;
	}
	
	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		// The listeners attached here stay with the view when it is recycled for other rows, so
		// none of them captures position; each reads it from a tag instead.
		if (convertView == null) {
			convertView = new BookmarkView(context);

			BookmarkView view = (BookmarkView) convertView;
			viewHolder = new ViewHolder();
			viewHolder.checkbox = view.checkbox;
			viewHolder.pageTv = view.pageTv;
			viewHolder.titleTv = view.titleTv;
			viewHolder.titleEt = view.titleEt;
			viewHolder.editConfirmIv = view.editConfirmIv;
			viewHolder.datetimeTv = view.datetimeTv;
			viewHolder.moreIv = view.moreIv;

			convertView.setTag(viewHolder);

			// The recycle branch overwrites this tag on every bind, so a reused view always acts
			// on the row it currently shows.
			viewHolder.checkbox.setTag(position);
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Fires only when the state actually changes, and that includes the setChecked
					// calls made later in getView during bind.
					getItem((Integer) buttonView.getTag()).setChecked(isChecked);
				}
			});
			
			viewHolder.moreIv.setTag(position);
			viewHolder.moreIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fetched on each click, so a listener registered after this adapter was built
					// is still used.
					BookmarkListView.OnMoreBtnClickListener listener = listView.getOnMoreBtnClickListener();
					if (listener != null) {
						listener.onMoreBtnClick(v, getItem((Integer) v.getTag()));
					}
				}
			});

			// Edit - complete 
			View.OnClickListener editTextComplete =  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BookmarkListView.OnMoreBtnClickListener listener = listView.getOnMoreBtnClickListener();
					if (listener != null) {
						EditText titleEt = null;
						
						// Called with the EditText itself from onEditorAction, or with the confirm button holding it as tag.
						if (v instanceof EditText) {
							titleEt = (EditText) v;
						} else {
							titleEt = (EditText) v.getTag();
						}

						// Nothing is done when no EditText could be found.
						if (titleEt == null) {
							return;
						}
												
						// Hide virtual keypad.
						InputMethodManager imm = (InputMethodManager)context.getSystemService( Context.INPUT_METHOD_SERVICE );
						imm.hideSoftInputFromWindow( titleEt.getWindowToken(), 0 );
				
						// Update list info.
						String newTitle = ((EditText) titleEt).getText().toString();

						// The EditText's tag holds the row position, so both entry points resolve
						// to the same item. This method does not call notifyDataSetChanged, so
						// titleTv keeps its old text until the list is refreshed.
						BookmarkVO bookmarkVO = getItem((Integer) titleEt.getTag());
						if (bookmarkVO != null) {
							bookmarkVO.setDescription(newTitle);
							// The new text is stored both on the VO and on the bookmark it wraps,
							// before the listener is told.
							bookmarkVO.getBookmark().setDesc(newTitle);

							listener.onEditCompleteBtnClick(titleEt, bookmarkVO);
						}
					}
				}
			};

			// Edit - action listener
			viewHolder.titleEt.setTag(position);
			viewHolder.titleEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Only IME_ACTION_DONE completes the edit; returning false lets the framework
					// apply its own handling of the action as well.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						editTextComplete.onClick(v);
					}
					return false;
				}
			});
			
			// Edit - button listener
			viewHolder.editConfirmIv.setTag(viewHolder.titleEt);
			viewHolder.editConfirmIv.setOnClickListener(editTextComplete);

		} else {
			// For a recycled view, only the tags are updated; the holder and listeners are reused
			// as they are.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.checkbox.setTag(position);
			viewHolder.moreIv.setTag(position);
			viewHolder.titleEt.setTag(position);
			viewHolder.editConfirmIv.setTag(viewHolder.titleEt);
		}

		// The background color alternating per line
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.list_white_background);
		} else {
			convertView.setBackgroundResource(R.drawable.list_ltgray_background);
		}
	
	    // Fill in the item data.
		BookmarkVO vo = getItem(position);
		if (vo != null) {
		    viewHolder.pageTv.setText(TextUtil.getEmptyIfNull(vo.getPageInfo()));
		    viewHolder.titleTv.setText(TextUtil.getEmptyIfNull(vo.getDescription()));
		    // Hint and text both hold the description, so a field the user clears still shows the
		    // old title as a hint.
		    viewHolder.titleEt.setHint(TextUtil.getEmptyIfNull(vo.getDescription()));
		    viewHolder.titleEt.setText(TextUtil.getEmptyIfNull(vo.getDescription()));
		    
		    if (TextUtil.isAssigned(vo.getDate())) {
		    	viewHolder.datetimeTv.setVisibility(View.VISIBLE);
		    	viewHolder.datetimeTv.setText(vo.getDate());
		    } else {
		    	viewHolder.datetimeTv.setVisibility(View.GONE);
		    }
		    
		    // Edit mode 
		    if (vo.isEditMode()) {
				viewHolder.moreIv.setVisibility(View.GONE);
				viewHolder.titleTv.setVisibility(View.GONE);
				viewHolder.titleEt.setVisibility(View.VISIBLE);
				viewHolder.editConfirmIv.setVisibility(View.VISIBLE);
			} else {
				viewHolder.moreIv.setVisibility(View.VISIBLE);
				viewHolder.titleTv.setVisibility(View.VISIBLE);
				viewHolder.titleEt.setVisibility(View.GONE);
				viewHolder.editConfirmIv.setVisibility(View.GONE);
			}

		    // Check
			viewHolder.checkbox.setChecked(vo.isChecked());
		}

		// Check-box mode
		if (checkMode) {
			viewHolder.checkbox.setVisibility(View.VISIBLE);
		} else {
			viewHolder.checkbox.setChecked(false);
			viewHolder.checkbox.setVisibility(View.GONE);
		}

		return convertView;
	}
}
