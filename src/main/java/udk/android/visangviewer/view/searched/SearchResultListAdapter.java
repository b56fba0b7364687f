/*
 * Binds SearchResultVO items to SearchResultView rows: page title, a count of matched snippets,
 * one text block per snippet, and a thumbnail loaded from a file path derived from the item. Rows
 * are recycled through a ViewHolder kept as the view tag, so each bind sets every field again,
 * including clearing the thumbnail when no image can be loaded. Rows alternate white and light
 * gray backgrounds by position.
 */
package udk.android.visangviewer.view.searched;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.io.File;
import java.util.List;

import udk.android.visangviewer.conf.LayoutConfig;

public class SearchResultListAdapter extends BaseAdapter {
	private Context context = null;
	private List<SearchResultVO> list = null;
	
	public SearchResultListAdapter(Context context, List<SearchResultVO> list) {
		this.context = context;
		this.list = list;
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
	public SearchResultVO getItem(int position) {
		// Out-of-range positions give null, which getView skips.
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
	
	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = new SearchResultView(context);
			SearchResultView v = (SearchResultView) convertView;
			
			holder = new ViewHolder();
			holder.pageTv		= v.pageTv;
			holder.countTv		= v.countTv;
			holder.thumbnailIv	= v.thumbnailIv;
			holder.textLayout	= v.textLayout;
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(position % 2 == 0)	convertView.setBackgroundResource(R.drawable.list_white_background);
		else					convertView.setBackgroundResource(R.drawable.list_ltgray_background);

		SearchResultVO vo = getItem(position);
		if(vo != null) {
			holder.pageTv.setText(vo.getPageTitle());
			List<Spannable> spannableList = vo.getTextList();
			// The count is the number of snippets, e.g. a list of three gives "3"; a missing list
			// counts as "0".
			String count = "";
			if(spannableList != null)
				count = String.valueOf(spannableList.size());
			else
				count = "0";
			holder.countTv.setText(count);
			
			// A recycled row still holds the previous item's snippet block, so it is removed
			// before the freshly built one is added; otherwise blocks would pile up.
			holder.textLayout.removeAllViewsInLayout();
			holder.textLayout.addView(makeTextLayout(spannableList));

			boolean isExist = false;
			// A thumbnail shows only if the item has a file path, the file from
			// SearchResultVO.getThumbnailPath exists and is not empty, and it decodes to a bitmap;
			// the file is decoded again on every bind.
			if(vo.getFilePath() != null) {
				File f = new File(SearchResultVO.getThumbnailPath(context, vo));
				if(f.exists() && f.length() > 0) {
					Bitmap bitmap = null;
					if((bitmap = BitmapFactory.decodeFile(f.getAbsolutePath())) != null) {
						holder.thumbnailIv.setImageBitmap(bitmap);
						isExist = true;
					}
				}
			}
			
			// Any failed step above ends here, clearing an image a recycled row may still show and
			// leaving a white box.
			if(!isExist) {
				holder.thumbnailIv.setImageBitmap(null);
				holder.thumbnailIv.setBackgroundColor(Color.WHITE);
			}
		}
		return convertView;
	}
	
	/**
	 * Builds a vertical block holding, for each snippet, a text view capped at three lines with an
	 * ending ellipsis, followed by a thin gray divider, each placed 6 below the one before; two
	 * snippets give four children. A null list yields an empty block.
	 */
	private LinearLayout makeTextLayout(List<Spannable> txtList) {
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		int margin = LayoutConfig.getDipToPixel(context, 6.0f);
		int lineHeight = LayoutConfig.getDipToPixel(context, 1.0f);
		int lineSpace = LayoutConfig.getDipToPixel(context, 5.0f);
		if(txtList == null) return ll;
		for(Spannable s : txtList) {
			TextView tv = new TextView(context);
			tv.setTextColor(0xFF5E5E5E);
			tv.setText(s, TextView.BufferType.SPANNABLE);
			tv.setMaxLines(3);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setLineSpacing(lineSpace, 1.0f);
			LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tvLp.topMargin = margin;
			ll.addView(tv, tvLp);
			
			View v = new View(context);
			v.setBackgroundColor(0xFFE4E4E4);
			LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lineHeight);
			vLp.topMargin = margin;
			ll.addView(v, vLp);
		}
		return ll;
	}
	
	public class ViewHolder {
		public TextView pageTv, countTv;
		public ImageView thumbnailIv;
		public LinearLayout textLayout;
	}
}
