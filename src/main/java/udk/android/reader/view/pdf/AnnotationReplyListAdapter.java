package udk.android.reader.view.pdf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.Reply;

/**
 * The replies to one annotation: a row per reply, each a ReplyTreeView of the reply and the
 * replies to it. A reply handled from a row (edited, answered, deleted) makes the list read the
 * replies again.
 */
public class AnnotationReplyListAdapter extends BaseAdapter {

	private final PDF pdf;
	private final Annotation annotation;
	private List<Reply> replies;

	public AnnotationReplyListAdapter(PDF pdf, Annotation annotation, List<Reply> replies) {
		this.pdf = pdf;
		this.annotation = annotation;
		this.replies = replies;
	}

	/** Reads the annotation's replies from the document again and shows them. */
	public void updateData() {
		replies = pdf.getAnnotationService().instantLookupAnnotationReplies(annotation);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return replies.size();
	}

	@Override
	public Reply getItem(int position) {
		return replies.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new ReplyTreeView(parent.getContext(), pdf, Collections.singletonList(getItem(position)), new Runnable() {
			@Override
			public void run() {
				updateData();
			}
		});
	}
}
