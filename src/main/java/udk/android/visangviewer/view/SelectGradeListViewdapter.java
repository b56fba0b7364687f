/*
 * Array adapter that shows each of its strings in a row inflated from a list-item layout.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.ArrayList;

public class SelectGradeListViewdapter extends ArrayAdapter<String> {

	private ArrayList<String> items;

	public SelectGradeListViewdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// A recycled row already holds the inflated layout, so inflation happens only when the
		// list has no row to reuse; either way the text is reset for the new position.
		if(v == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.layout_listview_listitem, null);
		}
		((TextView) v.findViewById(R.id.listTextitem)).setText(getItem(position));
		return v;
	}
}
