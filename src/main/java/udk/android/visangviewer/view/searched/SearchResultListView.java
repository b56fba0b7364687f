/*
 * Owns its list of search results: callers fill the list from getSearchResultList, then call
 * updateAdapter to show it, or refresh after later changes.
 */
package udk.android.visangviewer.view.searched;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SearchResultListView extends ListView {
	private Context context = null;
	private SearchResultListAdapter adapter = null;
	private List<SearchResultVO> searchResultList = null;
	
	public SearchResultListView(Context context) {super(context); init(context);}
	public SearchResultListView(Context context, AttributeSet attrs) {super(context, attrs); init(context);}
	public SearchResultListView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle); init(context);}
	
	public List<SearchResultVO> getSearchResultList() {return searchResultList;}
	
	public void clearList() {
		if(searchResultList != null) searchResultList.clear();
		adapter = null;
		// Detaching the adapter empties the view, and refresh does nothing until updateAdapter
		// attaches a new one.
		setAdapter(null);
	}
	
	private void init(Context context) {
		this.context = context;
		setDividerHeight(0);
		setVerticalScrollBarEnabled(true);
		setSelector(getResources().getDrawable(android.R.color.transparent));
		searchResultList = new ArrayList<SearchResultVO>();
	}
	
	public void updateAdapter() {
		// An empty list leaves whatever adapter is attached in place, so after clearList an empty
		// result keeps the view empty.
		if(searchResultList != null && !searchResultList.isEmpty()) {
			adapter = new SearchResultListAdapter(context, searchResultList);
			setAdapter(adapter);
		}
	}

	public void refresh() {
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
