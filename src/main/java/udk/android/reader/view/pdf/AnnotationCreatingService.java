/*
 * Runs one note-making mode at a time for a PDFView, keeping its state in fields that the touch,
 * draw and typing paths share. start, or one of its variants, ends earlier work and sets the mode.
 * onTouch finds the page under the first touch, converts each touch to pixels of that page, and
 * routes it through drawStart, drawUpdate and drawEnd, while draw paints the note in progress each
 * time the view renders. Modes that end with a note hand it to done, which turns the mode off and
 * passes the note to the callback. Text boxes first go through TextInput and finish when typing
 * ends, while freehand ink is held by the AnnotationService rather than in drawing.
 */
package udk.android.reader.view.pdf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import udk.android.ime.KeyInputConsumer;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.CircleAnnotation;
import udk.android.reader.pdf.annotation.ClosedFigureAnnotation;
import udk.android.reader.pdf.annotation.FileAttachmentAnnotation;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.FreeTextTypeWriterAnnotation;
import udk.android.reader.pdf.annotation.ImageAnnotation;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.PolygonAnnotation;
import udk.android.reader.pdf.annotation.SquareAnnotation;
import udk.android.reader.res.Message;
import udk.android.util.ActivityUtil;
import udk.android.util.CloseUtil;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;
import udk.android.util.Workable;

/**
 * The note-making modes of a PDFView: freehand lines; a line, rectangle, oval or polygon drawn
 * with a drag; a text box drawn with a drag, then typed into; a type writer, a note, an image or
 * a file attachment placed with a tap; and scraps, a free or right-angled outline of the page
 * saved as an image and shared. While a mode is on the view hands it the touches (page pixels at
 * the shown zoom), and has it draw what is being made. A mode other than freehand ends with the
 * note it made.
 */
class AnnotationCreatingService {

	/**
	 * Mode codes. With NONE, onTouch returns false and touches go to the view as usual.
	 */
	static final int NONE = 0, FREEHAND = 1, LINE = 2, RECTANGLE = 3, OVAL = 4, POLYGON = 5, TEXTBOX = 6, TYPEWRITER = 7, NOTE = 8, IMAGE = 9,
			FILE_ATTACHMENT = 10, SCRAP_FREE = 11, SCRAP_RIGHTANGLED = 12;

	private final PDFView pdfView;
	private int mode;
	private Workable<Annotation> onDone;
	/**
	 * The vertex count set by startPolygon, used for the next polygon made.
	 */
	private int vertexCount;
	/**
	 * Note data and contents set by startNote, passed to addTextAnnotation when the note is placed
	 * with a tap.
	 */
	private TextAnnotationUserData noteData;
	private String noteContents;
	/** The image or file the mode places. */
	private String path;
	/** What is drawn or typed now (not yet added), and its page. */
	private Annotation drawing;
	/**
	 * The page of the current gesture, chosen at ACTION_DOWN and used by pg, by the notes created
	 * and by the outline draw paints.
	 */
	private int page;
	/**
	 * Where the current touch went down, in page pixels. It is null outside a gesture, which makes
	 * onTouch ignore moves and ups that had no down.
	 */
	private PointF down;
	/**
	 * The text box rectangle dragged out so far, in page pixels.
	 */
	private RectF box;
	/**
	 * Scrap outline points, in page pixels, in the order drawn.
	 */
	private final List<PointF> scrap = new ArrayList<PointF>();
	/**
	 * The typing session in progress; it is non-null only between edit and its finalize.
	 */
	private TextInput input;
	/**
	 * Told of freehand steps; it may be null, and every call checks it first.
	 */
	PDFView.OnAnnotationFreehandCreatingListener freehandListener;

	AnnotationCreatingService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	private AnnotationService service() {
		return pdfView.getAnnotationService();
	}

	/** Starts mode; a mode or typing on before ends (a freehand is kept). */
	void start(int mode, Workable<Annotation> onDone) {
		// endEditing comes first, so a text box still being typed into is finalised, and its after
		// callback run, before the fields are reset.
		endEditing();
		this.mode = mode;
		this.onDone = onDone;
		drawing = null;
		box = null;
		scrap.clear();
	}

	void startPolygon(int vertexCount, Workable<Annotation> onDone) {
		start(POLYGON, onDone);
		this.vertexCount = vertexCount;
	}

	void startNote(TextAnnotationUserData data, String contents) {
		start(NOTE, null);
		noteData = data;
		noteContents = contents;
	}

	void startPlacing(int mode, String path) {
		start(mode, null);
		this.path = path;
	}

	/** Ends the mode; a freehand being drawn is left to the freehand calls. */
	void cancel() {
		endEditing();
		mode = NONE;
		drawing = null;
		scrap.clear();
		box = null;
		pdfView.requestRendering();
	}

	int getMode() {
		// FREEHAND counts as on only while the service holds an ink note being drawn. Once that
		// note is ended elsewhere, the mode reads as NONE without the field being reset.
		return mode == FREEHAND && service().getNowCreatingFreehand() == null ? NONE : mode;
	}

	private void done(Annotation a) {
		// The callback is read before the fields are reset and run last, so it can start a new
		// mode without that mode being cleared again.
		Workable<Annotation> work = onDone;
		mode = NONE;
		drawing = null;
		scrap.clear();
		pdfView.requestRendering();
		if(work != null) work.work(a);
	}

	//------------------------------------------------------------------------------------------
	// freehand
	//------------------------------------------------------------------------------------------

	void freehandStart() {
		start(FREEHAND, null);
		InkAnnotation ink = service().startFreehand(pdfView.getPage());
		if(freehandListener != null) freehandListener.onStart(0, ink.getNm());
	}

	/** Undoes (or redoes) the last line of the freehand being drawn. */
	void freehandUndo(boolean redo) {
		InkAnnotation ink = service().getNowCreatingFreehand();
		// Nothing happens, and the listener is not told, when no freehand is being drawn or there
		// is no step to undo or redo.
		if(ink == null || (redo ? !ink.canRedo() : !ink.canUndo())) return;
		if(redo) ink.redo(); else ink.undo();
		pdfView.requestRendering();
		if(freehandListener == null) return;
		if(redo) freehandListener.onRedo(ink.getNm()); else freehandListener.onUndo(ink.getNm());
	}

	/** Ends the freehand being drawn: confirmed and with lines, it is added. */
	void freehandEnd(InkAnnotation ink, boolean confirm, Runnable after) {
		// Only the ink currently being drawn is ended. Any other reference is ignored, so a second
		// call for the same ink does nothing.
		if(ink == null || ink != service().getNowCreatingFreehand()) return;
		service().endFreehand(confirm);
		mode = NONE;
		pdfView.requestRendering();
		if(freehandListener != null) {
			if(confirm) freehandListener.onEndConfirm(ink.getNm()); else freehandListener.onEndCancel(0, ink.getNm());
		}
		if(after != null) after.run();
	}

	//------------------------------------------------------------------------------------------
	// touches
	//------------------------------------------------------------------------------------------

	/** Takes a touch while a mode is on; false when none is. */
	boolean onTouch(MotionEvent event) {
		int mode = getMode();
		if(mode == NONE) return false;
		InkAnnotation ink = service().getNowCreatingFreehand();
		int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN) {
			RenderedAnotherPage at = null;
			for(RenderedAnotherPage p : pdfView.getRenderedPDF().getShownPages(true)) {
				// In freehand mode the page is the ink's own, wherever the finger lands. Other
				// modes use the shown page whose bounds hold the touch, and the last such page in
				// the list when bounds overlap.
				if(mode == FREEHAND ? p.getPageNo() == ink.getPage() : p.getBounds().contains(event.getX(), event.getY())) at = p;
			}
			// When no shown page holds the touch, page becomes 0. If that page is not shown,
			// bounds returns null and the touch is consumed with nothing drawn.
			page = at == null ? 0 : at.getPageNo();
		}
		RectF bounds = bounds(page);
		// Returning true even here keeps the touch from reaching the view while a mode is on.
		if(bounds == null) return true;
		float zoom = pdfView.getZooming();
		float x = event.getX() - bounds.left;
		// Coordinates are made relative to the page's top-left, matching pixels of the page
		// rendered at the current zoom.
		float y = event.getY() - bounds.top;
		if(action == MotionEvent.ACTION_DOWN) down = new PointF(x, y);
		if(down == null) return true;
		switch(action) {
			case MotionEvent.ACTION_DOWN:
				drawStart(mode, x, y, zoom);
				if(mode == FREEHAND && freehandListener != null) freehandListener.onNewLineStart();
				break;
			case MotionEvent.ACTION_MOVE:
				drawUpdate(mode, x, y, zoom);
				break;
			case MotionEvent.ACTION_UP:
				// The lift position is applied as an update first, so the note's last point is
				// where the finger lifted, and then the note is finished.
				drawUpdate(mode, x, y, zoom);
				drawEnd(mode, x, y, zoom);
				down = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				down = null;
				// A cancelled gesture drops the shape in progress but keeps the freehand ink,
				// whose lines belong to the service.
				if(mode != FREEHAND) drawing = null;
				break;
		}
		pdfView.requestRendering();
		return true;
	}

	private RectF bounds(int page) {
		for(RenderedAnotherPage p : pdfView.getRenderedPDF().getShownPages(true)) {
			if(p.getPageNo() == page) return p.getBounds();
		}
		return null;
	}

	private void drawStart(int mode, float x, float y, float zoom) {
		PDF pdf = pdfView.getPDF();
		scrap.clear();
		switch(mode) {
			case FREEHAND:
				// Each new touch starts another stroke of the same ink note.
				service().getNowCreatingFreehand().newLineStart(x, y, zoom);
				return;
			case LINE:
				LineAnnotation line = new LineAnnotation(pdf, page, null);
				line.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
				line.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);
				line.newDrawStart(x, y, zoom);
				drawing = line;
				return;
			case RECTANGLE:
			case OVAL:
				ClosedFigureAnnotation figure = mode == RECTANGLE ? new SquareAnnotation(pdf, page, null) : new CircleAnnotation(pdf, page, null);
				figure.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
				figure.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);
				figure.newDrawStart(x, y, zoom);
				drawing = figure;
				return;
			case POLYGON:
				PolygonAnnotation polygon = new PolygonAnnotation(pdf, page, null);
				polygon.setVertexCount(vertexCount);
				polygon.setArgb(LibConfiguration.ANNOTATION_COLOR_POLYGON);
				polygon.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON);
				polygon.newDrawStart(x, y, zoom);
				drawing = polygon;
				return;
			case SCRAP_FREE:
			case SCRAP_RIGHTANGLED:
				// This is the outline's first point; drawUpdate appends the rest.
				scrap.add(new PointF(x, y));
		}
	}

	private void drawUpdate(int mode, float x, float y, float zoom) {
		if(mode == FREEHAND) service().getNowCreatingFreehand().newLineUpdate(x, y, zoom);
		else if(drawing instanceof LineAnnotation) ((LineAnnotation) drawing).newDrawUpdate(x, y, zoom);
		else if(drawing instanceof ClosedFigureAnnotation) ((ClosedFigureAnnotation) drawing).newDrawUpdate(x, y, zoom);
		else if(drawing instanceof PolygonAnnotation) ((PolygonAnnotation) drawing).newDrawUpdate(x, y, zoom);
		else if(mode == TEXTBOX) box = new RectF(Math.min(down.x, x), Math.min(down.y, y), Math.max(down.x, x), Math.max(down.y, y));
		else if(mode == SCRAP_FREE) scrap.add(new PointF(x, y));
		else if(mode == SCRAP_RIGHTANGLED) {
			// each side goes across or down the page, the way the finger moved most
			PointF last = scrap.get(scrap.size() - 1);
			// Example: last point (10,10) and finger at (40,15). x moved 30 and y moved 5, so the
			// point added is (40,10), a horizontal side. Equal moves give a vertical side.
			scrap.add(Math.abs(x - last.x) > Math.abs(y - last.y) ? new PointF(x, last.y) : new PointF(last.x, y));
		}
	}

	private void drawEnd(int mode, float x, float y, float zoom) {
		PDF pdf = pdfView.getPDF();
		Annotation a = drawing;
		switch(mode) {
			case FREEHAND:
				if(freehandListener != null) freehandListener.onNewLine(service().getNowCreatingFreehand().getNm());
				return;
			case LINE:
			case RECTANGLE:
			case OVAL:
			case POLYGON:
				// A line shorter than one pixel is taken as a tap and dropped. The mode stays on
				// for another try.
				if(mode == LINE && DrawUtil.distance(down.x, down.y, x, y) < 1) {
					drawing = null;
					return;
				}
				if(a instanceof ClosedFigureAnnotation) ((ClosedFigureAnnotation) a).newDrawEnd(x, y, zoom);
				if(a instanceof PolygonAnnotation) ((PolygonAnnotation) a).newDrawEnd(x, y, zoom);
				service().addAnnotation(a);
				// Lines never get an inner colour; polygons use the polygon setting and rectangles
				// and ovals use the figure setting.
				boolean inner = mode == POLYGON ? LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS : mode != LINE && LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS;
				if(inner) service().updateAnnotationInnerColor(pdfView.getContext(), a, true, mode == POLYGON ? LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER : LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER);
				done(a);
				return;
			case TEXTBOX:
			case TYPEWRITER:
				// A dragged box less than 10 pixels wide or tall counts as a tap, so the default
				// box is used; a type writer always uses the default box.
				RectF r = mode == TEXTBOX && box != null && box.width() >= 10 && box.height() >= 10 ? box : defaultBox(x, y, zoom);
				FreeTextAnnotation text = mode == TEXTBOX ? new FreeTextAnnotation(pdf, page, pg(r, zoom)) : new FreeTextTypeWriterAnnotation(pdf, page, pg(r, zoom));
				text.setArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX);
				text.setFontSize(LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);
				text.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX);
				box = null;
				// The mode is turned off here rather than through done, because done would run
				// onDone now. The note and onDone go to edit instead, and the note is added only
				// when typing ends.
				this.mode = NONE;
				drawing = text;
				edit(text, true, onDone);
				return;
			case NOTE:
				done(service().addTextAnnotation(page, zoom, Math.round(x), Math.round(y), noteContents, noteData));
				return;
			case IMAGE:
				Bitmap image = BitmapFactory.decodeFile(path);
				if(image == null) {
					Toast.makeText(pdfView.getContext(), Message.INVALID_FILE_PATH, Toast.LENGTH_SHORT).show();
					return;
				}
				// The image is shrunk to at most half the page width and never enlarged. For
				// example, a 400 pixel wide image on a page 600 pixels wide at this zoom gives
				// scale min(1, 300/400) = 0.75.
				float scale = Math.min(1f, pdf.getSinglePageWidth(page, zoom) / 2f / image.getWidth());
				// w and h are half sizes, so the image is centred on the tap: 400 × 0.75 / 2 = 150
				// pixels each side.
				float w = image.getWidth() * scale / 2;
				float h = image.getHeight() * scale / 2;
				ImageAnnotation placed = new ImageAnnotation(pdf, page, pg(new RectF(x - w, y - h, x + w, y + h), zoom));
				placed.setImage(image);
				service().addAnnotation(placed);
				done(placed);
				return;
			case FILE_ATTACHMENT:
				// The square is 20 × zoom pixels with its top-left at the tap, so it has the same
				// size on the page at any zoom.
				attach(page, pg(new RectF(x, y, x + 20 * zoom, y + 20 * zoom), zoom));
				return;
			case SCRAP_FREE:
			case SCRAP_RIGHTANGLED:
				// A right-angled outline gets a last corner level with the last point and under
				// the first, so the side into that corner is horizontal and the closing side is
				// vertical.
				if(mode == SCRAP_RIGHTANGLED) scrap.add(new PointF(scrap.get(0).x, scrap.get(scrap.size() - 1).y));
				scrapSave(page, zoom);
				// done runs with null even when scrapSave saved nothing.
				done(null);
		}
	}

	/** Two lines of text from x, y, as wide as 16 characters (or the rest of the page). */
	private RectF defaultBox(float x, float y, float zoom) {
		float size = LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX * zoom;
		// The width is 16 font sizes, cut to what is left of the page right of x, but never less
		// than 4 sizes. For example, size 24 with 200 pixels left gives max(96, min(384, 200)) =
		// 200; the height is 2.8 sizes.
		float w = Math.max(size * 4, Math.min(size * 16, pdfView.getPDF().getSinglePageWidth(page, zoom) - x));
		return new RectF(x, y, x + w, y + size * 2.8f);
	}

	/** r (page pixels at zoom) as a PDF space box {left, bottom, right, top}. */
	private double[] pg(RectF r, float zoom) {
		// Values are passed in the order left, bottom, right, top, rounded to whole pixels before
		// pgPts converts them.
		return pdfView.getPDF().pgPts(page, zoom, new int[] {Math.round(r.left), Math.round(r.bottom), Math.round(r.right), Math.round(r.top)});
	}

	/** Adds a file attachment of the mode's file (asked for when there is none) at box. */
	private void attach(final int page, final double[] box) {
		if(path != null) {
			attachFile(page, box, path);
			return;
		}
		final EditText input = new EditText(pdfView.getContext());
		input.setSingleLine();
		new AlertDialog.Builder(pdfView.getContext()).setTitle(Message.FILENAME).setView(input).setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The typed path is trimmed, and attachFile checks that it names a file.
				attachFile(page, box, input.getText().toString().trim());
			}
		}).setNegativeButton(Message.CANCEL, null).show();
	}

	private void attachFile(int page, double[] box, String path) {
		File file = new File(path);
		// The mode stays on after a bad path, so another tap can try again.
		if(!file.isFile()) {
			Toast.makeText(pdfView.getContext(), Message.INVALID_FILE_PATH, Toast.LENGTH_SHORT).show();
			return;
		}
		FileAttachmentAnnotation a = new FileAttachmentAnnotation(pdfView.getPDF(), page, box, null);
		a.setSrcPath(file.getAbsolutePath());
		a.setContents(file.getName());
		service().addAnnotation(a);
		done(a);
	}

	/** Saves the page inside the scrap outline as a PNG in the media temp folder and offers to send it. */
	private void scrapSave(int page, float zoom) {
		// Fewer than three points cannot enclose an area.
		if(scrap.size() < 3) return;
		Path outline = new Path();
		RectF r = new RectF(scrap.get(0).x, scrap.get(0).y, scrap.get(0).x, scrap.get(0).y);
		for(PointF p : scrap) {
			if(outline.isEmpty()) outline.moveTo(p.x, p.y); else outline.lineTo(p.x, p.y);
			r.union(p.x, p.y);
		}
		outline.close();
		// An outline with no width or height, such as points along one line, is skipped.
		if(r.width() < 1 || r.height() < 1) return;
		// Only the outline's bounding rectangle is rendered, in page pixels at the current zoom;
		// the casts cut off fractions.
		Bitmap region = pdfView.getPDF().getRenderedBitmap(page, zoom, (int) r.left, (int) r.top, (int) r.width(), (int) r.height(), PDF.RenderPurpose.BASIC);
		if(region == null) return;
		Bitmap out = Bitmap.createBitmap(region.getWidth(), region.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		// The outline is moved to the region's origin so it lines up with the region bitmap. The
		// clip then leaves pixels outside it transparent in the PNG.
		outline.offset(-(int) r.left, -(int) r.top);
		canvas.clipPath(outline);
		canvas.drawBitmap(region, 0, 0, null);
		// A time-based name keeps each scrap file separate.
		File file = new File(LibConfiguration.getMediaTempDir(pdfView.getContext()), "scrap_" + System.currentTimeMillis() + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch(Exception e) {
			LogUtil.e(e);
			// When the write fails, nothing is sent.
			return;
		} finally {
			CloseUtil.close(fos);
		}
		ActivityUtil.sendBinaryFile(pdfView.getContext(), file);
	}

	//------------------------------------------------------------------------------------------
	// images drawn elsewhere
	//------------------------------------------------------------------------------------------

	/** Adds the drawn part of bitmap (its pixels that are not transparent), shown at rect of the view, as an image on the page under it. */
	Annotation addCompactImage(Bitmap bitmap, RectF rect) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// left and top start past the last column and row, and right and bottom before the first.
		// Any drawn pixel narrows them, and right still below 0 means every pixel was transparent.
		int left = w, top = h, right = -1, bottom = -1;
		for(int i = 0; i < pixels.length; i++) {
			// The alpha byte is the top 8 bits of each ARGB int.
			if((pixels[i] >>> 24) == 0) continue;
			left = Math.min(left, i % w);
			right = Math.max(right, i % w);
			top = Math.min(top, i / w);
			bottom = Math.max(bottom, i / w);
		}
		if(right < 0) return null;
		float sx = rect.width() / w;
		float sy = rect.height() / h;
		// The drawn part's pixel bounds are scaled into view coordinates. For example, a 100 pixel
		// bitmap shown 200 wide gives sx = 2, so drawn columns 10 to 19 map to 20 to 40 from
		// rect.left.
		RectF at = new RectF(rect.left + left * sx, rect.top + top * sy, rect.left + (right + 1) * sx, rect.top + (bottom + 1) * sy);
		RenderedAnotherPage shown = null;
		for(RenderedAnotherPage p : pdfView.getRenderedPDF().getShownPages(true)) {
			// The first shown page is the fallback; a later page whose bounds contain the drawn
			// part's centre replaces it.
			if(shown == null || p.getBounds().contains(at.centerX(), at.centerY())) shown = p;
		}
		if(shown == null) return null;
		page = shown.getPageNo();
		// Made relative to that page's top-left before conversion to PDF space.
		at.offset(-shown.getBounds().left, -shown.getBounds().top);
		ImageAnnotation image = new ImageAnnotation(pdfView.getPDF(), page, pg(at, pdfView.getZooming()));
		// Only the drawn part of the bitmap is kept as the image.
		image.setImage(Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1));
		service().addAnnotation(image);
		pdfView.requestRendering();
		return image;
	}

	//------------------------------------------------------------------------------------------
	// typing into text boxes
	//------------------------------------------------------------------------------------------

	/**
	 * Types into a with the key input; when typing ends a new text box with text is added (a
	 * text box emptied is removed, one changed is updated), then after works.
	 */
	void edit(FreeTextAnnotation a, boolean isNew, Workable<Annotation> after) {
		// Any earlier typing is finalised first, which adds, updates or removes that text box.
		if(input != null) endEditing();
		input = new TextInput(a, isNew, after);
		// Starts multi-line text typing; TextInput reads and writes the note's contents directly,
		// so each keystroke shows at once.
		pdfView.getKeyInputService().clearInit(input, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, null, null);
	}

	boolean isEditing() {
		return input != null;
	}

	void endEditing() {
		if(input != null) pdfView.getKeyInputService().clearFinalize(null, true);
	}

	private class TextInput implements KeyInputConsumer {
		final FreeTextAnnotation a;
		final boolean isNew;
		final Workable<Annotation> after;
		/**
		 * The contents at the start, used to tell whether an edited box changed.
		 */
		final String before;
		int fromLast;

		TextInput(FreeTextAnnotation a, boolean isNew, Workable<Annotation> after) {
			this.a = a;
			this.isNew = isNew;
			this.after = after;
			this.before = a.getContents();
		}

		public String getCurrentInputString() {
			return a.getContents() == null ? "" : a.getContents();
		}

		public void setCurrentInputString(String s) {
			a.setContents(s);
			pdfView.requestRendering();
		}

		public int getMaxLength() {
			return 0;
		}

		public boolean isValidInputString(String s, int cursor) {
			return true;
		}

		public int getCursorFromLast() {
			return fromLast;
		}

		public void setCursorFromLast(int cursorFromLast) {
			fromLast = cursorFromLast;
		}

		public boolean isMultiline() {
			return true;
		}

		public void onDirectInputInitAfter() {
		}

		public void onDirectInputFinalizeBefore() {
			// input is cleared first, so isEditing is false and an after callback that starts new
			// typing does not end this session again.
			input = null;
			if(drawing == a) drawing = null;
			String text = a.getContents();
			boolean empty = text == null || text.trim().length() == 0;
			// A new box is added only when it has text, and a new box left blank is dropped. An
			// existing box left blank is removed, one with changed text is updated, and one left
			// unchanged is untouched.
			if(isNew && !empty) service().addAnnotation(a);
			else if(!isNew && empty) service().removeAnnotation(a);
			else if(!isNew && !text.equals(before)) service().updateAnnotationContents(a, text, true, true);
			pdfView.requestRendering();
			// after runs in every case, even when nothing was added.
			if(after != null) after.work(a);
		}
	}

	//------------------------------------------------------------------------------------------
	// drawing
	//------------------------------------------------------------------------------------------

	/** Draws what is being made on the shown pages. */
	boolean draw(Canvas canvas) {
		InkAnnotation ink = service().getNowCreatingFreehand();
		float zoom = pdfView.getZooming();
		boolean drawn = false;
		for(RenderedAnotherPage p : pdfView.getRenderedPDF().getShownPages(true)) {
			canvas.save();
			// Drawing happens in page pixels, so notes in progress line up with where the touches
			// were recorded.
			canvas.translate(p.getBounds().left, p.getBounds().top);
			if(ink != null && ink.getPage() == p.getPageNo()) {
				ink.draw(canvas, zoom);
				drawn = true;
			}
			Annotation a = drawing;
			if(a != null && a.getPage() == p.getPageNo()) {
				a.draw(canvas, zoom);
				drawn = true;
			}
			// The text box and scrap outline are drawn only on the gesture's page. A single scrap
			// point draws nothing, and two or more draw an open polyline until it is saved.
			if(page == p.getPageNo() && (box != null || scrap.size() > 1)) {
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(0xFF33B5E5);
				paint.setStrokeWidth(LibConfiguration.dip2pixel(2));
				if(box != null) canvas.drawRect(box, paint);
				for(int i = 1; i < scrap.size(); i++) canvas.drawLine(scrap.get(i - 1).x, scrap.get(i - 1).y, scrap.get(i).x, scrap.get(i).y, paint);
				drawn = true;
			}
			canvas.restore();
		}
		// True when anything was drawn on any shown page.
		return drawn;
	}
}
