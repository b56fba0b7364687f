package udk.android.reader.view.pdf;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.MediaAnnotation;
import udk.android.reader.view.PDFMediaPlayerView;
import udk.android.reader.view.pdf.menu.bottomtoolbar.PDFMediaControlToolbar;
import udk.android.util.CloseUtil;
import udk.android.util.IOUtil;
import udk.android.util.InstanceFactory;
import udk.android.util.LogUtil;
import udk.android.widget.media.MediaPlayView;

/**
 * Plays the media of a PDFView's movie and sound annotations (MovieAnnotation: Movie F;
 * RichMediaAnnotation: its assets, which play one after another as the media list). A file is
 * found beside the PDF, or copied out of the document into the media temp folder. It is shown as
 * the annotation asks: a Rendition's MediaScreenParams window type (MediaAnnotation.SCREEN_TYPE_*),
 * else a floating window for a Movie with FWScale or a Windowed RichMedia, else over the
 * annotation. Media plays in a PDFMediaPlayerView from the app's factory, else in a MediaPlayView
 * (the app's or a plain one) with the app's PDFMediaControlToolbar. A PDF as media goes to the
 * media popup listener. One media plays at a time; the state listener hears it start, play or
 * pause, and end.
 */
class MediaPlayService implements PDFMediaPlayerView.Listener, MediaPlayView.Listener {

	private final PDFView pdfView;
	private final Handler handler = new Handler(Looper.getMainLooper());

	InstanceFactory<PDFMediaPlayerView> playerFactory;
	boolean playerInParentView;
	InstanceFactory<MediaPlayView> mediaViewFactory;
	InstanceFactory<PDFMediaControlToolbar> toolbarFactory;
	PDFView.MediaPlayStateListener stateListener;

	private PDFMediaPlayerView player;
	private MediaPlayView mediaView;
	/** The view shown for the media now, and how (a SCREEN_TYPE_*). */
	private View shown;
	private int shownType;
	private Uri media;
	private final List<Uri> list = new ArrayList<Uri>();
	private MediaAnnotation listAnnotation;
	private RectF listArea;
	private int listType;

	MediaPlayService(PDFView pdfView) {
		this.pdfView = pdfView;
	}

	boolean isMediaActivated() {
		return shown != null;
	}

	boolean isMediaListActivated() {
		return listAnnotation != null;
	}

	/** Ends the media playing; the media list goes on with its next one. */
	void mediaStop() {
		if(player != null) player.dispose(true);
		else if(mediaView != null) mediaView.uiDeactivateMedia();
	}

	/** Ends the media list and the media of it playing. */
	void mediaListStop() {
		boolean playing = isMediaListActivated();
		list.clear();
		listAnnotation = null;
		if(playing) mediaStop();
	}

	/**
	 * Plays what a (shown at area, view pixels) holds; false when it holds nothing this can
	 * play.
	 */
	boolean play(MediaAnnotation a, RectF area) {
		PDF pdf = pdfView.getPDF();
		List<Uri> files = new ArrayList<Uri>();
		int type = MediaAnnotation.SCREEN_TYPE_ANNOTATION_AREA;
		synchronized(pdf) {
			COSDictionary d = dictionary(pdf, a);
			if(d == null) return false;
			COSBase window = at(d, "A", "R", "SP", "MH", "W");
			if(window == null) window = at(d, "A", "R", "SP", "BE", "W");
			if(window instanceof COSNumber) type = ((COSNumber) window).intValue();
			else if(at(d, "A", "FWScale") != null || COSName.getPDFName("Windowed").equals(at(d, "RichMediaSettings", "Activation", "Presentation", "Style"))) type = MediaAnnotation.SCREEN_TYPE_FLOATING_WINDOW;
			file(pdf, at(d, "A", "R", "C", "D"), files);
			file(pdf, at(d, "Movie", "F"), files);
			COSBase assets = at(d, "RichMediaContent", "Assets", "Names");
			for(int i = 1; assets instanceof COSArray && i < ((COSArray) assets).size(); i += 2) file(pdf, ((COSArray) assets).getObject(i), files);
		}
		if(files.isEmpty()) return false;
		mediaListStop();
		mediaStop();
		if(files.size() > 1) {
			listAnnotation = a;
			listArea = area;
			listType = type;
			list.addAll(files.subList(1, files.size()));
		}
		play(a, files.get(0), area, type);
		return true;
	}

	private void play(MediaAnnotation a, Uri uri, RectF area, int type) {
		String name = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment().toLowerCase(Locale.ROOT);
		PDFView.OnMediaPopupListener popup = pdfView.getOnMediaPopupListener();
		if(name.endsWith(".pdf")) {
			if(popup != null) {
				if(type == MediaAnnotation.SCREEN_TYPE_FULLSCREEN_WINDOW) popup.onPDFFullScreen(uri);
				else if(type == MediaAnnotation.SCREEN_TYPE_HIDDEN_WINDOW) popup.onPDFHiddenWindow(uri);
				else popup.onPDFPopUp(uri, Math.round(area.width()), Math.round(area.height()), type, false);
			}
			if(list.isEmpty()) listAnnotation = null;
			else play(listAnnotation, list.remove(0), listArea, listType);
			return;
		}
		boolean video = !name.matches(".*\\.(mp3|m4a|aac|wav|ogg|oga|amr|mid|midi|wma|flac)$");
		if(popup == null && (type == MediaAnnotation.SCREEN_TYPE_FLOATING_WINDOW || type == MediaAnnotation.SCREEN_TYPE_FULLSCREEN_WINDOW)) type = MediaAnnotation.SCREEN_TYPE_ANNOTATION_AREA;
		PDFView parent = pdfView.getParentPDFView();
		ViewGroup host = playerInParentView && parent != null ? parent : pdfView;
		RectF at = new RectF(area);
		int[] from = new int[2];
		int[] to = new int[2];
		pdfView.getLocationInWindow(from);
		host.getLocationInWindow(to);
		at.offset(from[0] - to[0], from[1] - to[1]);
		media = uri;
		shownType = type;
		if(playerFactory != null) {
			player = playerFactory.newInstance();
			player.setUp(pdfView, host != pdfView, video, this);
			player.setControllerSetting(true, video ? 2 : 1, 0, new RectF(at));
			player.initResource(uri, video, 0, 0);
			show(host, player, player.updateViewPosition(player, at), LinearLayout.LayoutParams.MATCH_PARENT);
			player.play();
		} else {
			mediaView = mediaViewFactory != null ? mediaViewFactory.newInstance() : new MediaPlayView(pdfView.getContext());
			mediaView.addListener(this);
			LinearLayout box = new LinearLayout(pdfView.getContext());
			box.setOrientation(LinearLayout.VERTICAL);
			box.addView(mediaView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, video ? 0 : 1, video ? 1 : 0));
			PDFMediaControlToolbar toolbar = toolbarFactory != null ? toolbarFactory.newInstance() : null;
			if(toolbar != null) {
				toolbar.initFor(pdfView, mediaView, uri.getLastPathSegment(), a.getPage(), video, 0, 0, 0);
				box.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			show(host, box, at, video ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT);
			if(!mediaView.activateMedia(uri)) mediaView.uiDeactivateMedia();
		}
	}

	/** Shows view as shownType says: in host at (its height or heightMode), in a popup or full screen. */
	private void show(ViewGroup host, View view, RectF at, int heightMode) {
		shown = view;
		PDFView.OnMediaPopupListener popup = pdfView.getOnMediaPopupListener();
		if(shownType == MediaAnnotation.SCREEN_TYPE_FULLSCREEN_WINDOW) {
			popup.onFullScreenStart(view);
		} else if(shownType == MediaAnnotation.SCREEN_TYPE_FLOATING_WINDOW) {
			popup.onPopup(view, Math.round(at.width()), Math.round(at.height()), shownType, false);
		} else {
			int height = heightMode == LinearLayout.LayoutParams.MATCH_PARENT ? Math.round(at.height()) : heightMode;
			host.addView(view, new FrameLayout.LayoutParams(Math.round(at.width()), height));
			view.setX(at.left);
			view.setY(at.top);
			if(shownType == MediaAnnotation.SCREEN_TYPE_HIDDEN_WINDOW) view.setVisibility(View.INVISIBLE);
		}
	}

	/** Takes the media's view away and goes on with the media list. */
	private void ended() {
		final View view = shown;
		final Uri ended = media;
		final int type = shownType;
		shown = null;
		player = null;
		mediaView = null;
		if(view == null) return;
		handler.post(new Runnable() {
			public void run() {
				PDFView.OnMediaPopupListener popup = pdfView.getOnMediaPopupListener();
				if(type == MediaAnnotation.SCREEN_TYPE_FULLSCREEN_WINDOW && popup != null) popup.onFullScreenEnd(view);
				else if(type == MediaAnnotation.SCREEN_TYPE_FLOATING_WINDOW && popup != null) popup.onPopdown(view);
				else if(view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
				if(view instanceof PDFMediaPlayerView) ((PDFMediaPlayerView) view).dispose(false);
				if(stateListener != null) stateListener.onMediaDeactivated(ended);
				if(list.isEmpty()) {
					listAnnotation = null;
				} else if(shown == null) {
					play(listAnnotation, list.remove(0), listArea, listType);
				}
			}
		});
	}

	private void activated(final Uri uri) {
		handler.post(new Runnable() {
			public void run() {
				if(stateListener != null) stateListener.onMediaActivated(uri);
			}
		});
	}

	private void playStateChanged(final Uri uri, final boolean playing) {
		handler.post(new Runnable() {
			public void run() {
				if(stateListener != null) stateListener.onMediaPlayStateChanged(uri, playing);
			}
		});
	}

	@Override
	public void onActivated(PDFMediaPlayerView player) {
		activated(player.getCurrentMedia());
	}

	@Override
	public void onPlayStatusChanged(PDFMediaPlayerView player) {
		playStateChanged(player.getCurrentMedia(), player.isPlaying());
	}

	@Override
	public void onDeactivated(PDFMediaPlayerView player) {
		if(player == this.player) ended();
	}

	@Override
	public void onActivated(MediaPlayView mediaPlayView) {
		activated(mediaPlayView.getCurrentMedia());
	}

	@Override
	public void onPlayStateChanged(MediaPlayView mediaPlayView, boolean playing) {
		playStateChanged(mediaPlayView.getCurrentMedia(), playing);
	}

	@Override
	public void onDeactivated(MediaPlayView mediaPlayView) {
		if(mediaPlayView == mediaView) ended();
	}

	//------------------------------------------------------------------------------------------
	// the document
	//------------------------------------------------------------------------------------------

	/** The dictionary of a: the annotation of its page of its kind with its box. */
	private static COSDictionary dictionary(PDF pdf, MediaAnnotation a) {
		double[] box = a.getPgPts();
		try {
			for(Object o : pdf.getPDPage(a.getPage()).getAnnotations()) {
				PDAnnotation pd = (PDAnnotation) o;
				PDRectangle r = pd.getRectangle();
				if(box == null || r == null || !a.getTypeName().equals(pd.getSubtype())) continue;
				if(Math.abs(Math.min(r.getLowerLeftX(), r.getUpperRightX()) - box[0]) < 0.01 && Math.abs(Math.min(r.getLowerLeftY(), r.getUpperRightY()) - box[1]) < 0.01
						&& Math.abs(Math.max(r.getLowerLeftX(), r.getUpperRightX()) - box[2]) < 0.01 && Math.abs(Math.max(r.getLowerLeftY(), r.getUpperRightY()) - box[3]) < 0.01) {
					return pd.getDictionary();
				}
			}
		} catch(Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/** The object at path through dictionaries from d, or null. */
	private static COSBase at(COSDictionary d, String... path) {
		COSBase at = d;
		for(String key : path) at = at instanceof COSDictionary ? ((COSDictionary) at).getDictionaryObject(key) : null;
		return at;
	}

	/** Adds the media file the file specification spec names: embedded (copied to the media temp folder), a URL, or a path beside the PDF. */
	private void file(PDF pdf, COSBase spec, List<Uri> files) {
		if(spec == null) return;
		InputStream in = null;
		try {
			PDFileSpecification fs = PDFileSpecification.createFS(spec);
			String name = fs instanceof PDComplexFileSpecification && ((PDComplexFileSpecification) fs).getFileUnicode() != null ? ((PDComplexFileSpecification) fs).getFileUnicode() : fs.getFile();
			if(name == null) return;
			if(fs instanceof PDComplexFileSpecification && ((PDComplexFileSpecification) fs).getEmbeddedFile() != null) {
				File out = new File(LibConfiguration.getMediaTempDir(pdfView.getContext()), new File(name).getName());
				in = ((PDComplexFileSpecification) fs).getEmbeddedFile().createInputStream();
				IOUtil.writeStreamToFile(out, in);
				files.add(Uri.fromFile(out));
			} else if(name.contains("://")) {
				files.add(Uri.parse(name));
			} else {
				File file = new File(name);
				files.add(Uri.fromFile(file.isAbsolute() ? file : new File(new File(pdf.getFilePath()).getParentFile(), name)));
			}
		} catch(Exception e) {
			LogUtil.e(e);
		} finally {
			CloseUtil.close(in);
		}
	}
}
