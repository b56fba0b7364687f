/*
 * Feeds an ExpandableListView with annotations grouped by page. Each group position maps to a page
 * number and each child to an annotation on that page, both read from the AnnotationService's
 * cached lookups and narrowed by a text filter and a list of annotation classes. Row views are
 * built once in code and then rebound through fixed view ids. Check state uses an all-selected
 * flag with two lists: when the flag is off, checkedAnnotations holds the chosen items, and when
 * it is on, uncheckedAnnotations holds the exclusions. Changing the filter, the type list or the
 * flag invalidates the data, so the list queries the service again.
 */
package udk.android.reader.view.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.FreeTextTypeWriterAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextAnnotation;
import udk.android.reader.pdf.annotation.TextMarkupAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.res.Message;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.util.AssignChecker;
import udk.android.util.Workable;

public class AnnotationListAdapter extends BaseExpandableListAdapter {
	
	/**
	 * Fixed id for the group row's text view; the child row ids are numbered on from it.
	 */
	private static final int groupTextId = 360;
	
	/**
	 * Static initialisers run in textual order, so the ids below come out as 361 to 365 and nextId
	 * ends at 366.
	 */
	private static int nextId = groupTextId + 1;
	
	private static final int checkBoxId = nextId++;
	
	private static final int iconViewId = nextId++;
	
	private static final int subjectViewId = nextId++;
	
	private static final int pageTextViewId = nextId++;
	
	private static final int contentsViewId = nextId++;
	
	private PDF pdf;
	
	private AnnotationService annotationService;
	
	private Workable<Annotation> itemClickTask;

	/**
	 * Meaningful only while allSelected is false: the annotations the user ticked.
	 */
	private List<Annotation> checkedAnnotations;
	
	/**
	 * Meaningful only while allSelected is true: the annotations the user unticked.
	 */
	private List<Annotation> uncheckedAnnotations;
	
	private boolean allSelected;
	
	/**
	 * Starts as every type from getAllAnnotationTypes and is replaced as a whole by
	 * uiUpdateOnlyInclude.
	 */
	private List<Class<? extends Annotation>> onlyIncludeTypes;
	
	/**
	 * Null until uiUpdateFilter is called; it is passed unchanged to every cached query.
	 */
	private String filter;
	
	public AnnotationListAdapter(PDF pdf, Workable<Annotation> itemClickTask) {
		this.pdf = pdf;
		this.annotationService = pdf.getAnnotationService();
		this.checkedAnnotations = new ArrayList<Annotation>();
		this.uncheckedAnnotations = new ArrayList<Annotation>();
		this.allSelected = false;
		// include all type by default
		this.onlyIncludeTypes = this.getAllAnnotationTypes();
		this.itemClickTask = itemClickTask;
	}
	
	/**
	 * Clears only the selection lists; the filter, the type list and the all-selected flag stay as
	 * they are.
	 */
	public void dispose() {
		this.checkedAnnotations.clear();
		this.uncheckedAnnotations.clear();
	}
	
	/**
	 * Builds a new list of the eleven supported classes on every call, so a caller can change the
	 * result without affecting the adapter.
	 */
	public List<Class<? extends Annotation>> getAllAnnotationTypes() {
		List<Class<? extends Annotation>> types = new ArrayList<Class<? extends Annotation>>();
		types.add(TextAnnotation.class);
		types.add(InkAnnotation.class);
		types.add(FreeTextTypeWriterAnnotation.class);
		types.add(FreeTextAnnotation.class);
		types.add(ImageAnnotation.class);
		types.add(HighlightAnnotation.class);
		types.add(StrikeOutAnnotation.class);
		types.add(UnderlineAnnotation.class);
		types.add(SquareAnnotation.class);
		types.add(CircleAnnotation.class);
		types.add(LineAnnotation.class);
		return types;
	}
	
	/**
	 * Maps each class by exact identity to its label and keeps the input order. Subclasses and
	 * unknown classes are skipped, and a list that AssignChecker reports as unassigned gives an
	 * empty result.
	 */
	public List<String> getAnnotationDisplayedTypeNames(List<Class<? extends Annotation>> types) {
		List<String> names = new ArrayList<String>();
		if(AssignChecker.isAssigned(types)) {
			for(Class<? extends Annotation> type : types) {
				String name = null;
				if(type == TextAnnotation.class) {
					name = Message.NOTE;
				} else if(type == InkAnnotation.class) {
					name = Message.FREEHAND;
				} else if(type == FreeTextTypeWriterAnnotation.class) {
					name = Message.TYPE_WRITER;
				} else if(type == FreeTextAnnotation.class) {
					name = Message.TEXT_BOX;
				} else if(type == ImageAnnotation.class) {
					name = Message.STAMP;
				} else if(type == HighlightAnnotation.class) {
					name = Message.HIGHLIGHT;
				} else if(type == StrikeOutAnnotation.class) {
					name = Message.STRIKEOUT;
				} else if(type == UnderlineAnnotation.class) {
					name = Message.UNDERLINE;
				} else if(type == SquareAnnotation.class) {
					name = Message.RECTANGLE;
				} else if(type == CircleAnnotation.class) {
					name = Message.OVAL;
				} else if(type == LineAnnotation.class) {
					name = Message.LINE;
				}
				if(name != null) names.add(name);
			}
		}
		return names;
	}

	/**
	 * Returns the live list, not a copy; its contents matter only while allSelected is false.
	 */
	public List<Annotation> getChecked() {
		return this.checkedAnnotations;
	}

	@Override
	public Annotation getChild(int groupPosition, int childPosition) {
		return this.getGroup(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child id is the group id plus the child index, so group 2, child 5 gives 20005. Ids
		// stay distinct as long as every group has fewer than 10000 children.
		return this.getGroupId(groupPosition) + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The row is built only when there is no recycled view. All the code below finds its views
		// by id, so a reused row must have been created by this branch.
		if(convertView == null) {
			Context context = parent.getContext();
			int space = (int)LibConfiguration.dip2pixel(5);
			LinearLayout rootLayout = new LinearLayout(context);
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.setPadding(space, space, space, space);
			rootLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			CheckBox checkBox = new CheckBox(context);
			checkBox.setId(checkBoxId);
			LinearLayout.LayoutParams checkBoxLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			checkBoxLayout.weight = 0f;
			rootLayout.addView(checkBox, checkBoxLayout);
			
			ImageView iconView = new ImageView(context);
			iconView.setBackgroundColor(0xffdddddd);
			iconView.setId(iconViewId);
			// The icon box is 60 by 60 raw pixels, not dip.
			LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(60, 60);
			iconLayout.weight = 0f;
			rootLayout.addView(iconView, iconLayout);
			
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			
			TextView subjectView = new TextView(context);
			subjectView.setId(subjectViewId);
			subjectView.setGravity(Gravity.CENTER_VERTICAL);
			subjectView.setPadding(space, space, space, space);
			subjectView.setTextSize(LibConfiguration.SIZE_TEXT_NORMAL);
			LinearLayout.LayoutParams subjectLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			subjectLayout.weight = 0f;
			textLayout.addView(subjectView, subjectLayout);
			
			TextView pageTextView = new TextView(context);
			pageTextView.setId(pageTextViewId);
			pageTextView.setTextSize(LibConfiguration.SIZE_TEXT_SMALL);
			pageTextView.setGravity(Gravity.CENTER_VERTICAL);
			pageTextView.setPadding(space, 0, space, space);
			LinearLayout.LayoutParams pageTextViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			pageTextViewLayout.weight = 0f;
			textLayout.addView(pageTextView, pageTextViewLayout);
			
			TextView contentsTextView = new TextView(context);
			contentsTextView.setId(contentsViewId);
			contentsTextView.setTextSize(10);
			contentsTextView.setGravity(Gravity.CENTER_VERTICAL);
			contentsTextView.setPadding(space, 0, space, space);
			LinearLayout.LayoutParams contentsViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			contentsViewLayout.weight = 0f;
			textLayout.addView(contentsTextView, contentsViewLayout);
			
			LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParam.weight = 1f;
			rootLayout.addView(textLayout, textLayoutParam);
			
			convertView = rootLayout;
		}
		final Annotation annotation = this.getChild(groupPosition, childPosition);
		// Details are loaded the first time the row is shown, before the subject, author and
		// contents are read below.
		if(!annotation.isDetailLookuped()) {
			this.pdf.getAnnotationService().lookupAnnotationDetail(annotation);
		}
		// check box
		CheckBox checkBox = (CheckBox)convertView.findViewById(checkBoxId);
		// The old listener is removed first so that setChecked does not fire it; on a recycled row
		// that listener still refers to the previous annotation.
		checkBox.setOnCheckedChangeListener(null);
		// In all-selected mode a row is checked unless it is excluded; otherwise it is checked
		// only if it was chosen.
		if(this.allSelected) {
			checkBox.setChecked(!this.uncheckedAnnotations.contains(annotation));
		} else {
			checkBox.setChecked(this.checkedAnnotations.contains(annotation));
		}
		final AnnotationListAdapter adapter = this;
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each branch changes only the list used in the current mode, and the contains
				// checks keep every entry unique.
				boolean isAllSelected = adapter.allSelected;
				if(isChecked) {
					if(!isAllSelected) {
						if(!adapter.checkedAnnotations.contains(annotation)) {
							// add to checked list
							adapter.checkedAnnotations.add(annotation);
						}
					}
					if(adapter.allSelected) {
						if(adapter.uncheckedAnnotations.contains(annotation)) {
							// remove from unchecked list
							adapter.uncheckedAnnotations.remove(annotation);
						}
					}
				} else {
					if(isAllSelected) {
						if(!adapter.uncheckedAnnotations.contains(annotation)) {
							// add to unchecked list
							adapter.uncheckedAnnotations.add(annotation);
						}
					}
					if(!adapter.allSelected) {
						if(adapter.checkedAnnotations.contains(annotation)) {
							// remove from checked list
							adapter.checkedAnnotations.remove(annotation);
						}
					}
				}
			}
		});
		
		// An empty subject or author falls back to a placeholder message, so a row with no subject
		// and author "A" shows the NO_SUBJECT text followed by " ( A )".
		String subject = annotation.getSubject();
		if(AssignChecker.isEmpty(subject)) subject = Message.NO_SUBJECT;
		String author = annotation.getAuthor();
		if(AssignChecker.isEmpty(author)) author = Message.NO_AUTHOR;

		// The icon is chosen by the annotation's type name.
		Bitmap iconBitmap = BitmapService.getInstance().getIconForAnnotation(annotation.getTypeName());
		((ImageView)convertView.findViewById(iconViewId)).setImageBitmap(iconBitmap);
		
		((TextView)convertView.findViewById(subjectViewId)).setText(subject + " ( " + author + " )");
		TextView pageTextView = (TextView)convertView.findViewById(pageTextViewId);
		// The view under pageTextViewId shows the marked text for text markup annotations and is
		// hidden for every other kind.
		if(annotation instanceof TextMarkupAnnotation) {
			pageTextView.setText(this.annotationService.getMarkedTextString((TextMarkupAnnotation)annotation));
			pageTextView.setVisibility(View.VISIBLE);
		} else {
			pageTextView.setText("");
			pageTextView.setVisibility(View.GONE);
		}
		TextView contentsTextView = (TextView)convertView.findViewById(contentsViewId);
		// The contents line is shown only when contents are assigned; the text is also cleared so
		// a recycled row does not keep the old contents.
		if(AssignChecker.isAssigned(annotation.getContents())) {
			contentsTextView.setText(annotation.getContents());
			contentsTextView.setVisibility(View.VISIBLE);
		} else {
			contentsTextView.setText("");
			contentsTextView.setVisibility(View.GONE);
		}
		
		// A new listener is set on every bind, so a recycled row passes its current annotation to
		// itemClickTask.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				adapter.itemClickTask.work(annotation);
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.getGroup(groupPosition).size();
	}
	
	public String getFilter() {
		return this.filter;
	}

	@Override
	public List<Annotation> getGroup(int groupPosition) {
		// Each call makes two lookups, first position to page number and then that page's
		// annotations, both with the current filter and types. getChild and getChildrenCount
		// repeat them on every call.
		int pageNo = this.annotationService.getAnnotationPageFromCached(groupPosition, this.filter, this.onlyIncludeTypes);
		return this.annotationService.getAnnotationsFromCached(pageNo, this.filter, this.onlyIncludeTypes);
	}

	@Override
	public int getGroupCount() {
		// The group count comes from the service's cached data under the same filter and types
		// that getGroup uses.
		return this.annotationService.getAnnotationPageCountFromCached(this.filter, this.onlyIncludeTypes);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids step by 10000, so position 3 gives 30000, which leaves room for the child
		// offsets added in getChildId.
		return groupPosition * 10000;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if(convertView == null) {
			Context context = parent.getContext();
			int space = (int)LibConfiguration.dip2pixel(5);
			LinearLayout rootLayout = new LinearLayout(context);
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.setPadding(space, space, space, space);
			
			View dummyView = new View(context);
			// A fixed spacer of 50 by 30 dip indents the label.
			LinearLayout.LayoutParams dummyViewLayout = new LinearLayout.LayoutParams((int)LibConfiguration.dip2pixel(50), (int)LibConfiguration.dip2pixel(30));
			dummyViewLayout.weight = 0f;
			rootLayout.addView(dummyView, dummyViewLayout);
			
			TextView textView = new TextView(context);
			textView.setId(groupTextId);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setPadding(space, space, space, space);
			LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)LibConfiguration.dip2pixel(30));
			textViewLayout.weight = 1f;
			rootLayout.addView(textView, textViewLayout);
			
			convertView = rootLayout;
		}
		TextView textView = (TextView)convertView.findViewById(groupTextId);
		// The page number is read from the first annotation, so this expects a non-empty group;
		// four annotations on page 3 show "3 page ( 4 )".
		int pageNo = this.getGroup(groupPosition).get(0).getPage();
		textView.setText((pageNo + " page ( " + this.getChildrenCount(groupPosition) + " )"));
		return convertView;
	}
	
	public List<Class<? extends Annotation>> getOnlyIncludeTypes() {
		return this.onlyIncludeTypes;
	}
	
	public List<Annotation> getUnchecked() {
		return this.uncheckedAnnotations;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are computed from positions, and positions shift when the filter or the types
		// change.
		return false;
	}

	public boolean isAllSelected() {
		return this.allSelected;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report that they cannot be selected; taps are handled by the row's own click
		// listener set in getChildView.
		return false;
	}

	/**
	 * Switching modes clears both lists, so earlier per-row choices are dropped.
	 */
	public void uiUpdateAllSelected(boolean isAllSelected) {
		this.allSelected = isAllSelected;
		this.checkedAnnotations.clear();
		this.uncheckedAnnotations.clear();
		// Invalidating makes the attached list query the adapter again for counts and rows.
		this.notifyDataSetInvalidated();
	}
	
	public void uiUpdateFilter(String filter) {
		this.filter = filter;
		this.notifyDataSetInvalidated();
	}

	public void uiUpdateOnlyInclude(List<Class<? extends Annotation>> onlyIncludeTypes) {
		// The list is stored without copying, so later changes the caller makes to it affect the
		// queries.
		this.onlyIncludeTypes = onlyIncludeTypes;
		this.notifyDataSetInvalidated();
	}
}
