package udk.android.reader.pdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.EditText;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.res.Message;
import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;

/**
 * The annotations of a PDF's pages: read from the document into their kinds and kept per page,
 * added, changed and removed in the document (so that saving the document keeps them), exported
 * to XFDF and imported from it. Listeners hear each change. Replies (annotations with IRT) and
 * popups are not kept with the page's annotations; replies are read with
 * instantLookupAnnotationReplies.
 */
public class AnnotationService {

	private static final COSName IRT = COSName.getPDFName("IRT");
	private static final COSName VERTICES = COSName.getPDFName("Vertices");
	private static final COSName FS = COSName.getPDFName("FS");
	private static final String XFDF_NS = "http://ns.adobe.com/xfdf/";
	/** The Subtypes, to name XFDF elements back. */
	private static final String[] SUBTYPES = {"Text", "Highlight", "Underline", "StrikeOut", "Squiggly", "FreeText", "Ink", "Line", "Square", "Circle",
			"Polygon", "PolyLine", "Stamp", "FileAttachment", "Link", "Caret", "Sound", "Movie", "RichMedia"};
	private static final int ADDED = 0, REMOVED = 1, UPDATED = 2, APPEARANCE = 3, IMPORTED = 4, LOOKUPED = 5, SELECTED = 6;

	private final PDF pdf;
	private final Map<Integer, PageAnnotations> cache = new TreeMap<Integer, PageAnnotations>();
	private final List<AnnotationListener> listeners = new CopyOnWriteArrayList<AnnotationListener>();
	private Annotation selected;
	private InkAnnotation nowCreatingFreehand;
	private List<Annotation> instantHistory;
	private boolean markupOffscreen;
	private TextAnnotationUserData.ExNoteIconFactory exNoteIconFactory;

	public AnnotationService(PDF pdf) {
		this.pdf = pdf;
	}

	public void addListener(AnnotationListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(AnnotationListener listener) {
		listeners.remove(listener);
	}

	private void fire(int what, AnnotationEvent e) {
		for(AnnotationListener l : listeners) {
			switch(what) {
				case ADDED: l.onAnnotationAdded(e); break;
				case REMOVED: l.onAnnotationRemoved(e); break;
				case UPDATED: l.onAnnotationUpdated(e); break;
				case APPEARANCE: l.onAnnotationAppearenceChanged(e); break;
				case IMPORTED: l.onAnnotationImported(e); break;
				case LOOKUPED: l.onAnnotationLookuped(e); break;
				default: l.onSelectedAnnotationChanged(e); break;
			}
		}
	}

	/** Tells the listeners that the user tapped a (the view calls this). */
	public void fireAnnotationTapped(Annotation a, MotionEvent motionEvent) {
		for(AnnotationListener l : listeners) l.onAnnotationTapped(new AnnotationEvent(a), motionEvent);
	}

	public TextAnnotationUserData.ExNoteIconFactory getExNoteIconFactory() {
		return exNoteIconFactory;
	}

	public void setExNoteIconFactory(TextAnnotationUserData.ExNoteIconFactory factory) {
		exNoteIconFactory = factory;
	}

	//------------------------------------------------------------------------------------------
	// pages
	//------------------------------------------------------------------------------------------

	public boolean isAnnotationsLookupProcessed(int page) {
		synchronized(pdf) {
			return cache.containsKey(page);
		}
	}

	/**
	 * Reads the annotations of page unless they are kept already (or force), every kind whatever
	 * flag asks for; false when the page cannot be read.
	 */
	public boolean lookupAnnotations(int page, int flag, boolean force) {
		List<Annotation> read;
		synchronized(pdf) {
			if(cache.containsKey(page) && !force) return true;
			if(!pdf.isValidPage(page)) return false;
			PageAnnotations annotations = new PageAnnotations();
			try {
				COSArray annots = annots(page, false);
				for(int i = 0; annots != null && i < annots.size(); i++) {
					if(!(annots.getObject(i) instanceof COSDictionary)) continue;
					COSDictionary d = (COSDictionary) annots.getObject(i);
					String type = d.getNameAsString(COSName.SUBTYPE);
					if("Popup".equals(type) || "Widget".equals(type) || d.getDictionaryObject(IRT) != null) continue;
					annotations.getAnnotations().add(create(d, page));
				}
			} catch(RuntimeException e) {
				LogUtil.e(e);
				return false;
			}
			cache.put(page, annotations);
			read = new ArrayList<Annotation>(annotations.getAnnotations());
		}
		fire(LOOKUPED, new AnnotationEvent(read));
		return true;
	}

	public void unregistAnnotationsFromCacheList(int page) {
		synchronized(pdf) {
			cache.remove(page);
		}
	}

	/** Forgets all pages read, the selection and the freehand being drawn: the document was read again or closed. */
	public void invalidateAll() {
		synchronized(pdf) {
			cache.clear();
			selected = null;
			nowCreatingFreehand = null;
		}
		for(AnnotationListener l : listeners) l.onAnnotationsAllInvalidated();
	}

	public List<Annotation> getAnnotationsFromCached(int page) {
		return getAnnotationsFromCached(page, null, null);
	}

	/**
	 * The kept annotations of page whose contents, subject or author hold filter (all when it is
	 * empty) and whose class is one of types (all when null).
	 */
	public List<Annotation> getAnnotationsFromCached(int page, String filter, List<Class<? extends Annotation>> types) {
		List<Annotation> list = new ArrayList<Annotation>();
		synchronized(pdf) {
			PageAnnotations annotations = cache.get(page);
			if(annotations == null) return list;
			for(Annotation a : annotations.getAnnotations()) {
				if(matches(a, filter, types)) list.add(a);
			}
		}
		return list;
	}

	private static boolean matches(Annotation a, String filter, List<Class<? extends Annotation>> types) {
		if(types != null && !types.contains(a.getClass())) return false;
		if(filter == null || filter.length() == 0) return true;
		for(String s : new String[] {a.getContents(), a.getSubject(), a.getAuthor()}) {
			if(s != null && s.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT))) return true;
		}
		return false;
	}

	/** The kept pages, in order, that have annotations matching filter and types. */
	private List<Integer> pagesFromCached(String filter, List<Class<? extends Annotation>> types) {
		List<Integer> pages = new ArrayList<Integer>();
		synchronized(pdf) {
			for(Integer page : cache.keySet()) {
				if(!getAnnotationsFromCached(page, filter, types).isEmpty()) pages.add(page);
			}
		}
		return pages;
	}

	/** The position-th (from 0) kept page with matching annotations, or 0. */
	public int getAnnotationPageFromCached(int position, String filter, List<Class<? extends Annotation>> types) {
		List<Integer> pages = pagesFromCached(filter, types);
		return position >= 0 && position < pages.size() ? pages.get(position) : 0;
	}

	public int getAnnotationPageCountFromCached(String filter, List<Class<? extends Annotation>> types) {
		return pagesFromCached(filter, types).size();
	}

	/** Reads a again from the document. */
	public void lookupAnnotationDetail(Annotation a) {
		synchronized(pdf) {
			if(a.dict != null) a.read(a.dict);
		}
	}

	/** The annotation of page named nm (the page read first if need be), or null. */
	public Annotation getAnnotation(int page, String nm) {
		lookupAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false);
		for(Annotation a : getAnnotationsFromCached(page)) {
			if(nm != null && nm.equals(a.getNm())) return a;
		}
		return null;
	}

	/** The words under the marks of a, joined by spaces. */
	public String getMarkedTextString(TextMarkupAnnotation a) {
		StringBuilder sb = new StringBuilder();
		for(QuadrangleSelection q : a.getQuads()) {
			for(String word : pdf.getTextInArea(a.getPage(), 1f, q.area(1f))) sb.append(sb.length() > 0 ? " " : "").append(word);
		}
		return sb.toString();
	}

	/** Whether a is on the page shown (or the other page of its spread) and not hidden. */
	public boolean isScreenDisplayed(Annotation a) {
		if(markupOffscreen && a instanceof MarkupAnnotation) return false;
		int page = pdf.getPage();
		if(a.getPage() == page) return true;
		return pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && a.getPage() == (pdf.isLeftInDoublePageView() ? page + 1 : page - 1);
	}

	/** Hides (or shows again) the markup annotations on screen. */
	public void setMarkupAnnotationsOffscreen(boolean offscreen) {
		markupOffscreen = offscreen;
	}

	public Annotation getSelected() {
		return selected;
	}

	/** Selects a (null for none) unless a listener keeps the selection; false then. */
	public boolean setSelected(Annotation a) {
		if(a == selected) return true;
		AnnotationEvent e = new AnnotationEvent(a);
		for(AnnotationListener l : listeners) {
			if(l.onSelectedAnnotationChanging(e)) return false;
		}
		selected = a;
		fire(SELECTED, e);
		return true;
	}

	//------------------------------------------------------------------------------------------
	// the document
	//------------------------------------------------------------------------------------------

	/** The Annots array of page, made when create is set. */
	private COSArray annots(int page, boolean create) {
		COSDictionary p = pdf.getPDPage(page).getCOSDictionary();
		COSBase annots = p.getDictionaryObject(COSName.ANNOTS);
		if(annots instanceof COSArray || !create) return annots instanceof COSArray ? (COSArray) annots : null;
		COSArray made = new COSArray();
		p.setItem(COSName.ANNOTS, made);
		return made;
	}

	/** The annotation of kind the Subtype of d says, read from d. */
	private Annotation create(COSDictionary d, int page) {
		String type = d.getNameAsString(COSName.SUBTYPE, "");
		Annotation a;
		if(TextAnnotation.TYPE.equals(type)) a = new TextAnnotation(pdf, page, null);
		else if(HighlightAnnotation.TYPE.equals(type)) a = new HighlightAnnotation(pdf, page, null);
		else if(UnderlineAnnotation.TYPE.equals(type)) a = new UnderlineAnnotation(pdf, page, null);
		else if(StrikeOutAnnotation.TYPE.equals(type)) a = new StrikeOutAnnotation(pdf, page, null);
		else if(FreeTextAnnotation.TYPE.equals(type)) {
			boolean typeWriter = FreeTextTypeWriterAnnotation.TYPE.equals(d.getNameAsString(FreeTextAnnotation.IT));
			a = typeWriter ? new FreeTextTypeWriterAnnotation(pdf, page, null) : new FreeTextAnnotation(pdf, page, null);
		}
		else if(InkAnnotation.TYPE.equals(type)) a = new InkAnnotation(pdf, page, null);
		else if(LineAnnotation.TYPE.equals(type)) a = new LineAnnotation(pdf, page, null);
		else if(SquareAnnotation.TYPE.equals(type)) a = new SquareAnnotation(pdf, page, null);
		else if(CircleAnnotation.TYPE.equals(type)) a = new CircleAnnotation(pdf, page, null);
		else if(PolygonAnnotation.TYPE.equals(type)) a = new PolygonAnnotation(pdf, page, null);
		else if(ImageAnnotation.TYPE.equals(type)) a = new ImageAnnotation(pdf, page, null);
		else if(FileAttachmentAnnotation.TYPE.equals(type)) a = new FileAttachmentAnnotation(pdf, page, null, d.getNameAsString(COSName.NAME));
		else if(LinkAnnotation.TYPE.equals(type)) a = new LinkAnnotation(pdf, page, null);
		else if(MovieAnnotation.TYPE.equals(type)) a = new MovieAnnotation(pdf, page, null);
		else if(RichMediaAnnotation.TYPE.equals(type)) a = new RichMediaAnnotation(pdf, page, null);
		else a = new UnknownAnnotation(pdf, page, null, type);
		a.read(d);
		if(a instanceof PolygonAnnotation) ((PolygonAnnotation) a).setPathList(Collections.singletonList(Annotation.numbers(d.getDictionaryObject(VERTICES))));
		if(a instanceof LinkAnnotation) ((LinkAnnotation) a).setHighlightingMode(d.getNameAsString(COSName.H));
		a.dict = d;
		return a;
	}

	/** Writes a into d, with what the first kinds keep outside their dictionary. */
	private void write(Annotation a, COSDictionary d) {
		a.write(d);
		if(a instanceof PolygonAnnotation && d.getDictionaryObject(VERTICES) == null) {
			PolygonAnnotation polygon = (PolygonAnnotation) a;
			d.setItem(VERTICES, Annotation.array(pdf.pgPts(a.getPage(), polygon.getZoomState(), polygon.getPathList())));
		}
		if(a instanceof FileAttachmentAnnotation) {
			FileAttachmentAnnotation attachment = (FileAttachmentAnnotation) a;
			d.setName(COSName.NAME, attachment.getName());
			if(attachment.getSrcPath() != null && d.getDictionaryObject(FS) == null) {
				File file = new File(attachment.getSrcPath());
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					PDEmbeddedFile embedded = new PDEmbeddedFile(pdf.getDocument(), in);
					embedded.setSize((int) file.length());
					PDComplexFileSpecification spec = new PDComplexFileSpecification();
					spec.setFile(file.getName());
					spec.setEmbeddedFile(embedded);
					d.setItem(FS, spec);
				} catch(IOException e) {
					LogUtil.e(e);
				} finally {
					CloseUtil.close(in);
				}
			}
		}
	}

	/**
	 * Puts a into the document and the kept annotations of its page. A figure drawn with
	 * newDraw* first gets its box (and a polygon its vertices) from the drawing, and a name.
	 */
	private void insert(Annotation a) {
		lookupAnnotations(a.getPage(), PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false);
		synchronized(pdf) {
			if(a instanceof PolygonAnnotation && a.getPgPts() == null) {
				PolygonAnnotation polygon = (PolygonAnnotation) a;
				double[] vertices = pdf.pgPts(a.getPage(), polygon.getZoomState(), polygon.getPathList());
				polygon.setPathList(Collections.singletonList(vertices));
				a.setPgPts(Annotation.bounds(Collections.singletonList(vertices), a.getBorderWidth() / 2));
			} else if(a.getPgPts() == null && a.area(1f) != null) {
				RectF r = a.area(1f);
				a.setPgPts(a.pg(1f, r.left, r.bottom, r.right, r.top));
			}
			if(a.getNm() == null) a.setNm(UUID.randomUUID().toString());
			COSDictionary d = a.dict != null ? a.dict : new COSDictionary();
			write(a, d);
			d.setItem(COSName.P, pdf.getPDPage(a.getPage()));
			annots(a.getPage(), true).add(d);
			a.dict = d;
			cache.get(a.getPage()).getAnnotations().add(a);
			if(instantHistory != null) instantHistory.add(a);
		}
	}

	/** Adds a new annotation to its page, by the configured author, now; listeners hear it added. */
	public void addAnnotation(Annotation a) {
		if(a.getAuthor() == null) a.setAuthor(LibConfiguration.ANNOTATION_AUTHOR);
		a.touch();
		insert(a);
		fire(ADDED, new AnnotationEvent(a));
	}

	/**
	 * Adds a note whose icon is centred on (x, y), device space at zoom. With exData its icon is
	 * the EX_ICON kind, exIconWidth x exIconHeight at the no-zoom rate, and it carries EX_ICON and
	 * EX_URL; without, it is a 20 x 20 note.
	 */
	public TextAnnotation addTextAnnotation(int page, float zoom, int x, int y, String contents, TextAnnotationUserData exData) {
		float w = exData != null && exData.exIconWidth > 0 ? exData.exIconWidth : 20;
		float h = exData != null && exData.exIconHeight > 0 ? exData.exIconHeight : 20;
		float rate = LibConfiguration.NOZOOM_ANNOTATION_DEFAULT_ZOOMRATE;
		TextAnnotation note = new TextAnnotation(pdf, page, null);
		double[] topLeft = note.pg(zoom, x - w * rate / 2, y - h * rate / 2);
		note.setPgPts(new double[] {topLeft[0], topLeft[1] - h, topLeft[0] + w, topLeft[1]});
		note.setArgb(0xFFFFCC00);
		note.setContents(contents);
		if(exData != null) {
			note.setUserData(TextAnnotationUserData.EX_ICON, exData.exIcon);
			note.setUserData(TextAnnotationUserData.EX_URL, exData.exURL);
		}
		addAnnotation(note);
		return note;
	}

	/** Takes a, with its replies and popup, out of the document and the kept annotations. */
	private boolean detach(Annotation a) {
		PageAnnotations kept = cache.get(a.getPage());
		boolean found = kept != null && kept.getAnnotations().remove(a);
		COSArray annots = a.dict == null ? null : annots(a.getPage(), false);
		if(annots != null) {
			found |= annots.indexOfObject(a.dict) >= 0;
			removeTree(annots, a.dict);
		}
		if(selected == a) selected = null;
		a.dict = null;
		return found;
	}

	private static void removeTree(COSArray annots, COSDictionary d) {
		List<COSDictionary> children = new ArrayList<COSDictionary>();
		for(int i = annots.size() - 1; i >= 0; i--) {
			COSBase o = annots.getObject(i);
			if(o == d) annots.remove(i);
			else if(o instanceof COSDictionary && (((COSDictionary) o).getDictionaryObject(IRT) == d || ((COSDictionary) o).getDictionaryObject(COSName.PARENT) == d)) {
				children.add((COSDictionary) o);
			}
		}
		for(COSDictionary child : children) removeTree(annots, child);
	}

	/** Removes a from its page, with its replies; listeners hear it removed. */
	public boolean removeAnnotation(Annotation a) {
		synchronized(pdf) {
			if(!detach(a)) return false;
		}
		fire(REMOVED, new AnnotationEvent(a));
		return true;
	}

	/** Removes the removable annotations of page; listeners hear them removed together. */
	public void removeAnnotations(int page) {
		lookupAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false);
		List<Annotation> removed = new ArrayList<Annotation>();
		synchronized(pdf) {
			for(Annotation a : getAnnotationsFromCached(page)) {
				if(a.isRemovable() && detach(a)) removed.add(a);
			}
		}
		if(!removed.isEmpty()) fire(REMOVED, new AnnotationEvent(removed));
	}

	//------------------------------------------------------------------------------------------
	// changes
	//------------------------------------------------------------------------------------------

	/** Writes a changed annotation into the document; listeners hear it updated and its look changed. */
	private void changed(Annotation a, boolean updated, boolean appearanceChanged) {
		synchronized(pdf) {
			a.touch();
			if(a.dict != null) write(a, a.dict);
		}
		AnnotationEvent e = new AnnotationEvent(a);
		if(updated) fire(UPDATED, e);
		if(appearanceChanged) fire(APPEARANCE, e);
	}

	public void updateAnnotationContents(Annotation a, String contents, boolean updated, boolean appearanceChanged) {
		a.setContents(contents);
		changed(a, updated, appearanceChanged);
	}

	/** Sets the colour with its alpha, which the inner colour takes too. */
	public void updateAnnotationColorAndTransparency(Context context, Annotation a, int argb) {
		a.setArgb(argb);
		a.setAlpha(Color.alpha(argb));
		changed(a, true, true);
	}

	public void updateAnnotationTransparency(Context context, Annotation a, int alpha) {
		a.setAlpha(alpha);
		changed(a, true, true);
	}

	public void updateAnnotationSubject(Annotation a, String subject) {
		a.setSubject(subject);
		changed(a, true, true);
	}

	public void updateAnnotationAuthor(Context context, Annotation a, String author) {
		a.setAuthor(author);
		changed(a, true, true);
	}

	public void updateTextAnnotationName(Context context, TextAnnotation a, String name) {
		a.setName(name);
		changed(a, true, true);
	}

	public void updateAnnotationBorder(Context context, Annotation a, float width, int style) {
		a.setBorderWidth(width);
		a.setBorderStyle(style);
		changed(a, true, true);
	}

	/** Sets whether a is filled and the fill's colour, at a's alpha. */
	public void updateAnnotationInnerColor(Context context, Annotation a, boolean hasInnerArgb, int innerArgb) {
		a.setHasInnerArgb(hasInnerArgb);
		a.setInnerArgb((a.getArgb() & 0xFF000000) | (innerArgb & 0xFFFFFF));
		changed(a, true, true);
	}

	public void updateFreeTextAnnotationFontSize(Context context, FreeTextAnnotation a, float fontSize) {
		a.setFontSize(fontSize);
		changed(a, true, true);
	}

	public void updateLineAnnotationHead(Context context, LineAnnotation a, String startHeadType, String endHeadType) {
		a.setHeadTypes(startHeadType, endHeadType);
		changed(a, true, true);
	}

	public void updateAnnotationLocked(Context context, Annotation a, boolean locked) {
		a.setLocked(locked);
		changed(a, true, true);
	}

	//------------------------------------------------------------------------------------------
	// freehand and instant history
	//------------------------------------------------------------------------------------------

	public InkAnnotation getNowCreatingFreehand() {
		return nowCreatingFreehand;
	}

	/** Starts a freehand on page in the configured colour and width; endFreehand(true) adds it. */
	public InkAnnotation startFreehand(int page) {
		InkAnnotation ink = new InkAnnotation(pdf, page, null);
		ink.setArgb(LibConfiguration.ANNOTATION_COLOR_FREEHAND);
		ink.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND);
		nowCreatingFreehand = ink;
		return ink;
	}

	/** Ends the freehand being drawn; confirmed and with lines, it is added. Returns it. */
	public InkAnnotation endFreehand(boolean confirm) {
		InkAnnotation ink = nowCreatingFreehand;
		nowCreatingFreehand = null;
		if(confirm && ink != null && ink.canUndo()) addAnnotation(ink);
		return ink;
	}

	/** Starts remembering the annotations added, for instantHistoryUndo. */
	public void instantHistoryInit() {
		instantHistory = new ArrayList<Annotation>();
	}

	public void instantHistoryClear() {
		instantHistory = null;
	}

	/** Removes the last annotation added since instantHistoryInit. */
	public void instantHistoryUndo() {
		Annotation last;
		synchronized(pdf) {
			if(instantHistory == null || instantHistory.isEmpty()) return;
			last = instantHistory.remove(instantHistory.size() - 1);
		}
		removeAnnotation(last);
	}

	//------------------------------------------------------------------------------------------
	// replies
	//------------------------------------------------------------------------------------------

	/** The replies to a, each with its own replies. */
	public List<Reply> instantLookupAnnotationReplies(Annotation a) {
		synchronized(pdf) {
			return a.dict == null ? new ArrayList<Reply>() : replies(a.getPage(), a.dict);
		}
	}

	private List<Reply> replies(int page, COSDictionary parent) {
		List<Reply> replies = new ArrayList<Reply>();
		COSArray annots = annots(page, false);
		for(int i = 0; annots != null && i < annots.size(); i++) {
			COSBase o = annots.getObject(i);
			if(o instanceof COSDictionary && ((COSDictionary) o).getDictionaryObject(IRT) == parent) {
				replies.add(new Reply(create((COSDictionary) o, page), replies(page, (COSDictionary) o)));
			}
		}
		return replies;
	}

	/** Adds a reply with contents to a (an annotation in the document, or a reply's annotation). */
	public Annotation addReply(Annotation a, String contents) {
		TextAnnotation reply = new TextAnnotation(pdf, a.getPage(), a.getPgPts());
		synchronized(pdf) {
			if(a.dict == null) return null;
			reply.setNm(UUID.randomUUID().toString());
			reply.setAuthor(LibConfiguration.ANNOTATION_AUTHOR);
			reply.setContents(contents);
			reply.touch();
			COSDictionary d = new COSDictionary();
			reply.write(d);
			d.setItem(IRT, a.dict);
			d.setItem(COSName.P, pdf.getPDPage(a.getPage()));
			annots(a.getPage(), true).add(d);
			reply.dict = d;
		}
		fire(UPDATED, new AnnotationEvent(a));
		return reply;
	}

	/** Asks for a reply to a and adds it; done runs after. */
	public void uiAddReply(Context context, final Annotation a, final Runnable done) {
		final EditText edit = new EditText(context);
		edit.setHint(Message.PLEASE_INPUT_CONTENTS);
		new AlertDialog.Builder(context).setTitle(Message.REPLY).setView(edit).setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addReply(a, edit.getText().toString());
				if(done != null) done.run();
			}
		}).setNegativeButton(Message.CANCEL, null).show();
	}

	/** Shows a reply to edit (confirm), to answer (reply) or to delete; done runs after an edit or a delete. */
	public void uiHandleReply(final Context context, final Reply reply, final Runnable done) {
		final EditText edit = new EditText(context);
		edit.setText(reply.getContents());
		new AlertDialog.Builder(context).setTitle(Message.REPLY).setView(edit).setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateAnnotationContents(reply.getAnnotation(), edit.getText().toString(), false, false);
				if(done != null) done.run();
			}
		}).setNeutralButton(Message.REPLY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uiAddReply(context, reply.getAnnotation(), done);
			}
		}).setNegativeButton(Message.DELETE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synchronized(pdf) {
					detach(reply.getAnnotation());
				}
				if(done != null) done.run();
			}
		}).show();
	}

	//------------------------------------------------------------------------------------------
	// XFDF
	//------------------------------------------------------------------------------------------

	/** An XFDF document holding a alone, or null when it cannot be written. */
	public String exportToXFDF(Annotation a) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("xfdf");
			root.setAttribute("xmlns", XFDF_NS);
			root.setAttribute("xml:space", "preserve");
			doc.appendChild(root);
			Element e = doc.createElement(a.subtype().toLowerCase(Locale.ROOT));
			Annotation.child(root, "annots", null).appendChild(e);
			synchronized(pdf) {
				a.exportToXFDF(this, e);
			}
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch(Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * Adds the annotations of an XFDF document to their pages, each replacing the annotation of
	 * its page with the same name. Listeners hear each new one added (a replaced one updated),
	 * then all of them imported.
	 */
	public List<Annotation> importXFDF(byte[] xfdf) {
		List<Annotation> imported = new ArrayList<Annotation>();
		NodeList annots;
		try {
			annots = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xfdf)).getElementsByTagName("annots");
		} catch(Exception e) {
			LogUtil.e(e);
			return imported;
		}
		for(Node n = annots.getLength() == 0 ? null : annots.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) continue;
			Element e = (Element) n;
			int page;
			try {
				page = Integer.parseInt(e.getAttribute("page")) + 1;
			} catch(NumberFormatException ex) {
				continue;
			}
			if(!pdf.isValidPage(page)) continue;
			Annotation a;
			synchronized(pdf) {
				a = create(dictionary(e), page);
			}
			NodeList image = e.getElementsByTagName("imagedata");
			if(a instanceof ImageAnnotation && image.getLength() > 0) ((ImageAnnotation) a).setImage(ImageAnnotation.decode(image.item(0).getTextContent()));
			Annotation old = a.getNm() == null ? null : getAnnotation(page, a.getNm());
			boolean replaced;
			synchronized(pdf) {
				replaced = old != null && detach(old);
			}
			insert(a);
			imported.add(a);
			fire(replaced ? UPDATED : ADDED, new AnnotationEvent(a));
			if(replaced) fire(APPEARANCE, new AnnotationEvent(a));
		}
		if(!imported.isEmpty()) fire(IMPORTED, new AnnotationEvent(imported));
		return imported;
	}

	/** The annotation dictionary an XFDF annotation element stands for. */
	private static COSDictionary dictionary(Element e) {
		COSDictionary d = new COSDictionary();
		String subtype = e.getTagName().substring(0, 1).toUpperCase(Locale.ROOT) + e.getTagName().substring(1);
		for(String s : SUBTYPES) {
			if(s.equalsIgnoreCase(e.getTagName())) subtype = s;
		}
		d.setName(COSName.SUBTYPE, subtype);
		numbers(d, COSName.RECT, attribute(e, "rect"));
		d.setString("NM", attribute(e, "name"));
		d.setString(COSName.T, attribute(e, "title"));
		d.setString("Subj", attribute(e, "subject"));
		d.setString(COSName.M, attribute(e, "date"));
		d.setName(COSName.NAME, attribute(e, "icon"));
		d.setName(FreeTextAnnotation.IT, attribute(e, "intent"));
		color(d, COSName.C, attribute(e, "color"));
		color(d, MarkupAnnotation.IC, attribute(e, "interior-color"));
		if(attribute(e, "opacity") != null) d.setFloat(COSName.CA, Float.parseFloat(attribute(e, "opacity")));
		if(attribute(e, "flags") != null) {
			int flags = 0;
			for(String flag : attribute(e, "flags").split("\\s*,\\s*")) {
				for(int i = 0; i < Annotation.FLAGS.length; i++) if(Annotation.FLAGS[i].equalsIgnoreCase(flag)) flags |= 1 << i;
			}
			d.setInt(COSName.F, flags);
		}
		if(attribute(e, "width") != null || attribute(e, "style") != null) {
			COSDictionary bs = new COSDictionary();
			if(attribute(e, "width") != null) bs.setFloat(COSName.W, Float.parseFloat(attribute(e, "width")));
			if(attribute(e, "style") != null) bs.setName(COSName.S, attribute(e, "style").substring(0, 1).toUpperCase(Locale.ROOT));
			d.setItem(COSName.BS, bs);
		}
		numbers(d, COSName.getPDFName("QuadPoints"), attribute(e, "coords"));
		if(attribute(e, "start") != null && attribute(e, "end") != null) numbers(d, COSName.getPDFName("L"), attribute(e, "start") + "," + attribute(e, "end"));
		if(attribute(e, "head") != null || attribute(e, "tail") != null) {
			COSArray le = new COSArray();
			le.add(COSName.getPDFName(attribute(e, "head") == null ? "None" : attribute(e, "head")));
			le.add(COSName.getPDFName(attribute(e, "tail") == null ? "None" : attribute(e, "tail")));
			d.setItem(COSName.getPDFName("LE"), le);
		}
		COSArray inkList = null;
		COSDictionary userData = null;
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(!(n instanceof Element)) continue;
			Element child = (Element) n;
			String name = child.getTagName();
			if("contents".equals(name)) d.setString(COSName.CONTENTS, child.getTextContent());
			else if("defaultappearance".equals(name)) d.setString(COSName.DA, child.getTextContent());
			else if("vertices".equals(name)) numbers(d, VERTICES, child.getTextContent());
			else if("inklist".equals(name)) {
				if(inkList == null) d.setItem(COSName.getPDFName("InkList"), inkList = new COSArray());
				NodeList gestures = child.getElementsByTagName("gesture");
				for(int i = 0; i < gestures.getLength(); i++) {
					double[] pts = Annotation.numbers(gestures.item(i).getTextContent());
					if(pts != null) inkList.add(Annotation.array(pts));
				}
			} else if("userdata".equals(name)) {
				if(userData == null) d.setItem(Annotation.USER_DATA, userData = new COSDictionary());
				userData.setString(child.getAttribute("name"), child.getTextContent());
			}
		}
		return d;
	}

	private static String attribute(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	private static void numbers(COSDictionary d, COSName key, String text) {
		double[] values = Annotation.numbers(text);
		if(values != null) d.setItem(key, Annotation.array(values));
	}

	/** A "#RRGGBB" colour as a PDF RGB colour. */
	private static void color(COSDictionary d, COSName key, String hex) {
		if(hex == null || !hex.startsWith("#") || hex.length() < 7) return;
		int rgb = Integer.parseInt(hex.substring(1, 7), 16);
		d.setItem(key, Annotation.array(((rgb >> 16) & 0xFF) / 255d, ((rgb >> 8) & 0xFF) / 255d, (rgb & 0xFF) / 255d));
	}

	//------------------------------------------------------------------------------------------
	// values and actions
	//------------------------------------------------------------------------------------------

	/** A string or name of a's dictionary by key (a name, or a dotted path through dictionaries), or null. */
	public String getAnnotationStringValue(Annotation a, String key) {
		synchronized(pdf) {
			if(a.dict == null || key == null) return null;
			COSBase value = a.dict.getDictionaryObject(key);
			if(value == null) {
				COSBase at = a.dict;
				for(String part : key.split("\\.")) at = at instanceof COSDictionary ? ((COSDictionary) at).getDictionaryObject(part) : null;
				value = at;
			}
			if(value instanceof COSString) return ((COSString) value).getString();
			return value instanceof COSName ? ((COSName) value).getName() : null;
		}
	}

	/** The action of an action dictionary, else of a destination; null when neither is there. */
	Action action(COSBase action, COSBase dest) {
		try {
			if(action instanceof COSDictionary) {
				PDAction a = PDActionFactory.createAction((COSDictionary) action);
				if(a instanceof PDActionURI) return new Action(Action.KIND_URI, ((PDActionURI) a).getURI(), 0);
				if(a instanceof PDActionLaunch) {
					PDFileSpecification file = ((PDActionLaunch) a).getFile();
					return new Action(Action.KIND_LAUNCH, file == null ? null : file.getFile(), 0);
				}
				if(a instanceof PDActionGoTo) return new Action(Action.KIND_GOTO, null, destinationPage(((PDActionGoTo) a).getDestination()));
				return new Action(Action.KIND_UNKNOWN, null, 0);
			}
			if(dest != null) return new Action(Action.KIND_GOTO, null, destinationPage(PDDestination.create(dest)));
		} catch(IOException e) {
			LogUtil.e(e);
		}
		return null;
	}

	//------------------------------------------------------------------------------------------
	// what the library asks of pages
	//------------------------------------------------------------------------------------------

	private List<PDAnnotation> annotations(int page) {
		try {
			return pdf.getPDPage(page).getAnnotations();
		} catch(IOException e) {
			LogUtil.e(e);
			return new ArrayList<PDAnnotation>();
		}
	}

	/** The rectangle (device space at dpi) of the annotation named nm on page, or null. */
	public RectF getAnnotationBounds(int page, String nm, float dpi) {
		for(PDAnnotation a : annotations(page)) {
			if(nm != null && nm.equals(a.getAnnotationName())) {
				PDRectangle r = a.getRectangle();
				return pdf.devRect(page, dpi, new double[] {r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()});
			}
		}
		return null;
	}

	/** The names of the quiz word blocks on page: in an edupdf document, the Square annotations that cover words. */
	public List<String> getQuizWordBlockNms(int page) {
		List<String> names = new ArrayList<String>();
		for(PDAnnotation a : annotations(page)) {
			if("Square".equals(a.getSubtype()) && a.getAnnotationName() != null) names.add(a.getAnnotationName());
		}
		return names;
	}

	/**
	 * The links of the document as XML:
	 * {@code <links><link page="1" rect="l,b,r,t" type="uri" uri=".."/></links>}, type uri, goto
	 * (with dest, the target page, 0 when unknown) or launch (with file).
	 */
	public String getLinkListAsXML() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><links>");
		for(int p = 1; p <= pdf.getPageCount(); p++) {
			for(PDAnnotation a : annotations(p)) {
				if(!(a instanceof PDAnnotationLink)) continue;
				PDAnnotationLink link = (PDAnnotationLink) a;
				PDRectangle r = link.getRectangle();
				sb.append("<link page=\"").append(p).append("\" rect=\"").append(r.getLowerLeftX()).append(',').append(r.getLowerLeftY()).append(',')
						.append(r.getUpperRightX()).append(',').append(r.getUpperRightY()).append('"');
				try {
					PDAction action = link.getAction();
					if(action instanceof PDActionURI) {
						sb.append(" type=\"uri\" uri=\"").append(xml(((PDActionURI) action).getURI())).append('"');
					} else if(action instanceof PDActionLaunch) {
						PDFileSpecification file = ((PDActionLaunch) action).getFile();
						sb.append(" type=\"launch\" file=\"").append(xml(file == null ? null : file.getFile())).append('"');
					} else if(action instanceof PDActionGoTo || link.getDestination() != null) {
						PDDestination dest = action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination();
						sb.append(" type=\"goto\" dest=\"").append(destinationPage(dest)).append('"');
					}
				} catch(IOException e) {
					LogUtil.e(e);
				}
				sb.append("/>");
			}
		}
		return sb.append("</links>").toString();
	}

	private int destinationPage(PDDestination dest) throws IOException {
		if(dest instanceof PDNamedDestination) {
			String name = ((PDNamedDestination) dest).getNamedDestination();
			PDDocumentCatalog catalog = pdf.getDocument().getDocumentCatalog();
			Object named = null;
			if(catalog.getNames() != null && catalog.getNames().getDests() != null) named = catalog.getNames().getDests().getValue(name);
			if(named == null && catalog.getDests() != null) named = catalog.getDests().getDestination(name);
			dest = named instanceof PDDestination ? (PDDestination) named : null;
		}
		if(!(dest instanceof PDPageDestination)) return 0;
		PDPage target = ((PDPageDestination) dest).getPage();
		if(target != null) return pdf.getDocument().getDocumentCatalog().getAllPages().indexOf(target) + 1;
		return ((PDPageDestination) dest).getPageNumber() + 1;
	}

	private static String xml(String s) {
		if(s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
