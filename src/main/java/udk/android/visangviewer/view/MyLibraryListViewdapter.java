/*
 * Shows a list of strings in a custom row layout, giving every row the same width and giving the
 * first and last rows their own heights from dimension resources.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.visang.smart_teaching.R;

import java.util.ArrayList;

public class MyLibraryListViewdapter extends ArrayAdapter<String> {

    /**
     * The same list handed to the ArrayAdapter, so reads here see the adapter's backing data.
     */
    private ArrayList<String> items = null;

    public MyLibraryListViewdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled rows are reused; a row is inflated only when no convertView is offered.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.layout_listview_listitem, null);
        }
        String fileName = items.get(position);
        TextView listViewtext = (TextView) v.findViewById(R.id.listTextitem);

        float nWidth = getContext().getResources().getDimension(R.dimen.mylibrary_SelectClass_button_Width);
        float nFirstHeight = getContext().getResources().getDimension(R.dimen.mylibrary_ListView_firstItem_Height);
        float nHeight = getContext().getResources().getDimension(R.dimen.mylibrary_ListView_Item_Height);
        float nEndHeight = getContext().getResources().getDimension(R.dimen.mylibrary_ListView_lastItem_Height);

        // The first row wins ties: in a one-item list position 0 is also the last row but gets the
        // first-row height; every row in between gets the middle height.
        if (position == 0) {
            listViewtext.setLayoutParams(new LinearLayout.LayoutParams((int) nWidth, (int) nFirstHeight));
        } else if (position == (items.size() - 1)) {
            listViewtext.setLayoutParams(new LinearLayout.LayoutParams((int) nWidth, (int) nEndHeight));
        } else {
            listViewtext.setLayoutParams(new LinearLayout.LayoutParams((int) nWidth, (int) nHeight));
        }

        if (listViewtext != null) {

            listViewtext.setText(fileName);
        }
        return v;
    }
}
