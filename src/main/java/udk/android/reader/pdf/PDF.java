package udk.android.reader.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfviewer.PageDrawer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.PDEncryptionDictionary;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectForm;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.fileattachment.DocumentAttachedFile;
import udk.android.reader.pdf.form.PDFSignData;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;

/**
 * The PDF engine, over PDFBox 1.8. One document at a time; pages are numbered from 1.
 *
 * Two coordinate spaces are used. PDF space (pg) is the page's user space in points, origin
 * bottom-left. Device space at a zoom (called dpi by callers; 1 = one pixel per point) is the
 * page's bitmap, origin at the top-left of the crop box. pgPts and devPts convert between them.
 *
 * A document that needs a password which was not given stays loaded but not opened: isOpened is
 * false, while the encryption checks and permissions still answer for it.
 */
public class PDF {

	public enum RenderPurpose { BASIC, THUMBNAIL }

	/** The annotation kinds the view draws over the page images itself (Annotation.draw). */
	private static final List<String> VIEW_DRAWN = Arrays.asList("Text", "FreeText", "Line", "Square", "Circle", "Polygon", "Ink", "Highlight", "Underline",
			"StrikeOut", "Stamp", "FileAttachment");

	private Context context;
	private volatile PDDocument doc;
	private final List<PDDocument> importedDocs = new ArrayList<PDDocument>();
	private volatile String filePath;
	private String password;
	private volatile boolean opened;
	private volatile boolean closing;
	private volatile boolean saving;
	private boolean readOnly;
	private boolean ownerOK;
	private String encFilter;
	private int encV;
	private int encR;
	private int encP;
	private int encLength;
	private byte[] encO;
	private volatile String uid;
	private int page = 1;

	private final List<PDFListener> listeners = new CopyOnWriteArrayList<PDFListener>();
	private final Map<Integer, PageText> texts = new HashMap<Integer, PageText>();

	private final AnnotationService annotationService;
	private final FormService formService;
	private final FileAttachmentService fileAttachmentService;
	private final UserDataService userDataService;
	private final PageTransformService pageTransformService;
	private final PDFConfiguration configuration;
	private final MultipleConfigurationService multipleConfigurationService;

	public PDF(Context context) {
		this.context = context;
		annotationService = new AnnotationService(this);
		formService = new FormService(this);
		fileAttachmentService = new FileAttachmentService(this);
		userDataService = new UserDataService(this);
		pageTransformService = new PageTransformService(this);
		configuration = new PDFConfiguration(this);
		multipleConfigurationService = new MultipleConfigurationService();
	}

	//------------------------------------------------------------------------------------------
	// open, close, save
	//------------------------------------------------------------------------------------------

	public boolean open(Context env, String path, InputStream in, byte[] data) throws PDFException {
		return open(env, path, in, data, null, null, null);
	}

	public boolean open(Context env, String path, InputStream in, byte[] data, String ownerPassword, String openPassword) throws PDFException {
		return open(env, path, in, data, ownerPassword, openPassword, null);
	}

	/**
	 * Opens the document from data, else in, else the file at path. The owner password is tried
	 * first, then the open password, then none. Returns false, leaving the document loaded but not
	 * opened, when none of them opens it (or it is protected by other than the standard password
	 * method); throws when it is not a PDF that can be read.
	 */
	public boolean open(Context env, String path, InputStream in, byte[] data, String ownerPassword, String openPassword, ExtraOpenOptions options) throws PDFException {
		close();
		synchronized(this) {
			if(env != null) context = env;
			filePath = path;
			readOnly = options != null && options.documentReadOnly;
			try {
				if(data == null && in != null) data = readAll(in);
				if(options != null && options.openRevisionDocLen > 0) {
					byte[] all = data != null ? data : Files.readAllBytes(new File(path).toPath());
					data = Arrays.copyOf(all, (int) Math.min(all.length, options.openRevisionDocLen));
				}
				for(String pw : new String[] {ownerPassword, openPassword, ""}) {
					if(pw == null || doc != null) continue;
					try {
						doc = load(data, path, pw);
						password = pw;
					} catch(IOException e) {
						// a wrong password, or a file only the lenient parser reads
					}
				}
				if(doc == null) {
					doc = data != null ? PDDocument.load(new ByteArrayInputStream(data)) : PDDocument.load(path);
					if(doc.isEncrypted()) {
						readEncryption();
						return false;
					}
				}
				if(doc.isEncrypted()) {
					readEncryption();
					ownerOK = doc.getCurrentAccessPermission().isOwnerPermission();
				}
			} catch(IOException e) {
				CloseUtil.close(doc);
				doc = null;
				filePath = null;
				throw new PDFException(Message.ERROR_CANT_OPEN_THIS_DOCUMENT, e);
			}
			opened = true;
			uid = UUID.randomUUID().toString();
			page = 1;
		}
		for(PDFListener l : listeners) l.onOpen(new PDFEvent(this, false));
		for(PDFListener l : listeners) l.onPDFReady(new PDFEvent(this, false));
		return true;
	}

	/**
	 * Reads the document from data, else the file at path, decrypting it with password. The
	 * non-sequential parser reads objects as they are needed and takes each stream's length as it
	 * is written.
	 */
	private static PDDocument load(byte[] data, String path, String password) throws IOException {
		return data != null ? PDDocument.loadNonSeq(new ByteArrayInputStream(data), null, password) : PDDocument.loadNonSeq(new File(path), null, password);
	}

	private void readEncryption() throws IOException {
		PDEncryptionDictionary enc = doc.getEncryptionDictionary();
		encFilter = enc.getFilter();
		encV = enc.getVersion();
		encR = enc.getRevision();
		encP = enc.getPermissions();
		encLength = enc.getLength();
		encO = enc.getOwnerKey();
	}

	public void close() {
		if(doc == null) return;
		closing = true;
		if(opened) {
			for(PDFListener l : listeners) l.onClose(new PDFEvent(this, false));
		}
		synchronized(this) {
			opened = false;
			CloseUtil.close(doc);
			for(PDDocument d : importedDocs) CloseUtil.close(d);
			importedDocs.clear();
			doc = null;
			password = null;
			ownerOK = false;
			encFilter = null;
			encV = encR = encP = encLength = 0;
			encO = null;
			documentChanged();
			closing = false;
		}
	}

	public boolean isOpened() {
		return opened;
	}

	public String getFilePath() {
		return filePath;
	}

	/** Writes the document back to its file; false for a read-only or stream-opened one. */
	public boolean save() {
		if(!opened || filePath == null || readOnly) return false;
		return saveTo(new File(filePath));
	}

	/** Writes a copy of the document to path; the open document stays where it is. */
	public boolean saveAs(String path) {
		if(!opened) return false;
		return saveTo(new File(path));
	}

	public boolean saveWrite(OutputStream out) {
		if(!opened) return false;
		try {
			write(out);
			return true;
		} catch(Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	private boolean saveTo(File file) {
		File tmp = new File(file.getPath() + ".saving");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			write(out);
			out.close();
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch(Exception e) {
			LogUtil.e(e);
			CloseUtil.close(out);
			tmp.delete();
			return false;
		}
	}

	/**
	 * Writes the document. A password protected document is written protected again with its
	 * passwords and permissions, which needs it opened with the owner password; PDFBox encrypts the
	 * objects in place while writing, so the document is then read back from what was written.
	 */
	private synchronized void write(OutputStream out) throws Exception {
		saving = true;
		try {
			if(encFilter == null) {
				doc.save(out);
				return;
			}
			if(!ownerOK) throw new PDFException(Message.ERROR_CANT_SAVE_THIS_DOCUMENT);
			StandardProtectionPolicy policy = new StandardProtectionPolicy(password, userPassword(), new AccessPermission(encP));
			policy.setEncryptionKeyLength(encLength);
			doc.protect(policy);
			ByteArrayOutputStream written = new ByteArrayOutputStream();
			doc.save(written);
			PDDocument reread = load(written.toByteArray(), null, password);
			CloseUtil.close(doc);
			doc = reread;
			documentChanged();
			out.write(written.toByteArray());
		} finally {
			saving = false;
		}
	}

	/** The user password of a document opened with its owner password, from its O entry. */
	private String userPassword() throws Exception {
		byte[] padded = new StandardSecurityHandler().getUserPassword(password.getBytes(StandardCharsets.ISO_8859_1), encO, encR, encLength / 8);
		byte[] pad = StandardSecurityHandler.ENCRYPT_PADDING;
		int length = 0;
		while(length < padded.length && !Arrays.equals(Arrays.copyOfRange(padded, length, padded.length), Arrays.copyOf(pad, padded.length - length))) length++;
		return new String(padded, 0, length, StandardCharsets.ISO_8859_1);
	}

	/** Reads the document again from its file, e.g. after the file was changed beside it. */
	private synchronized void reload() throws IOException {
		PDDocument reread = load(null, filePath, password == null ? "" : password);
		CloseUtil.close(doc);
		doc = reread;
		documentChanged();
	}

	/** Keeps a document whose pages were put into this one open until this one closes. */
	synchronized void keepOpen(PDDocument other) {
		importedDocs.add(other);
	}

	/** Drops what was read from the pages, after pages or annotations changed. */
	synchronized void documentChanged() {
		texts.clear();
		annotationService.invalidateAll();
	}

	/** An id of the current open, new at every open; unsafe as it is not cleared at close. */
	public String getUnsafeUidForOpenTime() {
		return uid;
	}

	public boolean isClosedOrReadyForClose() {
		return !opened || closing;
	}

	public boolean isNowSaveProcessing() {
		return saving;
	}

	/** Saving goes before rendering. */
	public boolean isNowHasHighPriorityWorkingThanRender() {
		return saving;
	}

	public boolean isCanSubThreadThumbnailRender() {
		return opened && !closing;
	}

	/** Rendering here keeps its data in memory and needs no temporary files. */
	public boolean isNowHasAvailableFreeTempSpace() {
		return true;
	}

	/** Drops the page data read so far, so that it is read again from the document. */
	public void directReloadSubLibrariesForCorruptedState() {
		documentChanged();
	}

	//------------------------------------------------------------------------------------------
	// security and revisions
	//------------------------------------------------------------------------------------------

	public boolean isEncryptedSL() {
		return encFilter != null;
	}

	/**
	 * The encryption algorithm (the V entry) of a protected document, 0 for none. 62, the code of
	 * the maker's own protection, is never reported: this engine does not read that protection.
	 */
	public int getDRMMethod() {
		return encFilter == null ? 0 : encV;
	}

	public boolean isEncryptedAsStandardDRM() {
		return StandardSecurityHandler.FILTER.equals(encFilter);
	}

	/** The maker's own protection is not recognised by this engine. */
	public boolean isEncryptedAsUnidocsDRM() {
		return false;
	}

	/** Whether the document is open with owner rights: not protected, or opened with its owner password. */
	public boolean isOwnerPasswordOK() {
		return opened && (encFilter == null || ownerOK);
	}

	private AccessPermission permission() {
		return encFilter == null || ownerOK ? AccessPermission.getOwnerAccessPermission() : new AccessPermission(encP);
	}

	public boolean okToPrint() {
		return permission().canPrint();
	}

	public boolean okToCopy() {
		return permission().canExtractContent();
	}

	public boolean okToChange() {
		return permission().canModify();
	}

	public boolean okToAddNotes() {
		return permission().canModifyAnnotations();
	}

	/**
	 * Reads src (with srcPassword when it is protected) and writes it to dst protected by the given
	 * passwords and permissions, or without protection when both passwords are null.
	 */
	public boolean encryptByPasswordEx(String src, String srcPassword, String dst, String userPassword, String ownerPassword,
			boolean print, boolean copy, boolean change, boolean addNotes) {
		PDDocument d = null;
		try {
			d = load(null, src, srcPassword == null ? "" : srcPassword);
			if(userPassword == null && ownerPassword == null) {
				d.setAllSecurityToBeRemoved(true);
			} else {
				AccessPermission ap = new AccessPermission();
				ap.setCanPrint(print);
				ap.setCanExtractContent(copy);
				ap.setCanModify(change);
				ap.setCanModifyAnnotations(addNotes);
				StandardProtectionPolicy policy = new StandardProtectionPolicy(ownerPassword == null ? "" : ownerPassword, userPassword == null ? "" : userPassword, ap);
				policy.setEncryptionKeyLength(128);
				d.protect(policy);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.save(out);
			Files.write(new File(dst).toPath(), out.toByteArray());
			return true;
		} catch(Exception e) {
			LogUtil.e(e);
			return false;
		} finally {
			CloseUtil.close(d);
		}
	}

	/** The maker's own device-key protection can't be made here. */
	public void encryptByDeviceKeys(String path, String keys1, String keys2, String keys3, String keys4, String keys5, String keys6) {
		throw new UnsupportedOperationException(Message.ERROR_PROCESS_FAILURE);
	}

	/**
	 * The revisions of the file: one per %%EOF, each with the startxref value of its section and the
	 * length of the file up to it. Empty for a document not read from a file.
	 */
	public List<PDFRevision> getRevisions() {
		List<PDFRevision> revisions = new ArrayList<PDFRevision>();
		if(filePath == null) return revisions;
		String s;
		try {
			s = new String(Files.readAllBytes(new File(filePath).toPath()), StandardCharsets.ISO_8859_1);
		} catch(IOException e) {
			LogUtil.e(e);
			return revisions;
		}
		int from = 0;
		int eof;
		while((eof = s.indexOf("%%EOF", from)) >= 0) {
			int end = eof + 5;
			if(end < s.length() && s.charAt(end) == '\r') end++;
			if(end < s.length() && s.charAt(end) == '\n') end++;
			long startXRef = -1;
			int sx = s.lastIndexOf("startxref", eof);
			if(sx >= from) {
				String number = s.substring(sx + 9, eof).trim();
				try {
					startXRef = Long.parseLong(number);
				} catch(NumberFormatException e) {
					LogUtil.e(e);
				}
			}
			revisions.add(new PDFRevision(revisions.size() + 1, startXRef, end));
			from = end;
		}
		return revisions;
	}

	//------------------------------------------------------------------------------------------
	// pages
	//------------------------------------------------------------------------------------------

	/** The PDFBox document, for the services of the engine. */
	public PDDocument getDocument() {
		return doc;
	}

	/** The PDFBox page of page number page. */
	public PDPage getPDPage(int page) {
		return (PDPage) doc.getDocumentCatalog().getAllPages().get(page - 1);
	}

	public int getPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	public boolean isValidPage(int page) {
		return opened && page >= 1 && page <= getPageCount();
	}

	private PDRectangle crop(int page) {
		return getPDPage(page).findCropBox();
	}

	/** The pages shown with page: page itself, or its double page spread. */
	private int[] shownPages(int page, boolean single) {
		if(single || !multipleConfigurationService.get_DOUBLE_PAGE_VIEWING()) return new int[] {page};
		int left = leftPage(page);
		boolean alone = LibConfiguration.DOUBLE_PAGE_COVER_EXISTS && left == 1;
		return alone || left + 1 > getPageCount() ? new int[] {left} : new int[] {left, left + 1};
	}

	private int leftPage(int page) {
		if(LibConfiguration.DOUBLE_PAGE_COVER_EXISTS) return page == 1 ? 1 : page - (page % 2);
		return page - (page + 1) % 2;
	}

	private float widthPt(int page, boolean single) {
		float w = 0;
		for(int p : shownPages(page, single)) w += crop(p).getWidth();
		return w;
	}

	private float heightPt(int page, boolean single) {
		float h = 0;
		for(int p : shownPages(page, single)) h = Math.max(h, crop(p).getHeight());
		return h;
	}

	/** Width of the page as shown (with its spread in double page viewing) at dpi. */
	public int getPageWidth(int page, float dpi) {
		return Math.round(widthPt(page, false) * dpi);
	}

	public int getPageHeight(int page, float dpi) {
		return Math.round(heightPt(page, false) * dpi);
	}

	public int getSinglePageWidth(int page, float dpi) {
		return Math.round(widthPt(page, true) * dpi);
	}

	public int getSinglePageHeight(int page, float dpi) {
		return Math.round(heightPt(page, true) * dpi);
	}

	/** The zoom at which the page as shown is width pixels wide. */
	public float calcurateZoomForWidthFit(int page, int width) {
		return width / widthPt(page, false);
	}

	/** The media box of the page, in PDF space. */
	public RectangleSelection getPageMediaBoxSL(int page) {
		PDRectangle box = getPDPage(page).findMediaBox();
		return new RectangleSelection(this, page, new double[] {box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY()});
	}

	/** Sets the media box to x, y, w, h at dpi, measured in PDF space from the media box origin. */
	public synchronized void setPageMediaBoxSL(int page, float dpi, int x, int y, int w, int h) {
		PDPage pd = getPDPage(page);
		pd.setMediaBox(box(pd.findMediaBox(), dpi, x, y, w, h));
		documentChanged();
	}

	/** Sets the crop box to x, y, w, h at dpi, measured in PDF space from the media box origin. */
	public synchronized void setPageCropBoxSL(int page, float dpi, int x, int y, int w, int h) {
		PDPage pd = getPDPage(page);
		pd.setCropBox(box(pd.findMediaBox(), dpi, x, y, w, h));
		documentChanged();
	}

	private static PDRectangle box(PDRectangle origin, float dpi, int x, int y, int w, int h) {
		PDRectangle box = new PDRectangle();
		box.setLowerLeftX(origin.getLowerLeftX() + x / dpi);
		box.setLowerLeftY(origin.getLowerLeftY() + y / dpi);
		box.setUpperRightX(origin.getLowerLeftX() + (x + w) / dpi);
		box.setUpperRightY(origin.getLowerLeftY() + (y + h) / dpi);
		return box;
	}

	public PageTransformService getPageTransformService() {
		return pageTransformService;
	}

	public boolean addEmptyPageAfter(int page) {
		return pageTransformService.addEmptyPageAfter(page);
	}

	/** The current page of the view, from 1. */
	public int getPage() {
		return page;
	}

	/** Moves the current page, telling the listeners. */
	public void setPage(int page) {
		if(page == this.page) return;
		for(PDFListener l : listeners) l.onStatusChanging(new PDFEvent(this, true));
		this.page = page;
		for(PDFListener l : listeners) l.onStatusChanged(new PDFEvent(this, true));
	}

	/** Whether the current page is the left one of its spread in double page viewing. */
	public boolean isLeftInDoublePageView() {
		return leftPage(page) == page;
	}

	public void addListener(PDFListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(PDFListener listener) {
		listeners.remove(listener);
	}

	public String getPageLabel(int page) {
		try {
			PDPageLabels labels = doc.getDocumentCatalog().getPageLabels();
			if(labels == null) return null;
			String[] all = labels.getLabelsByPageIndices();
			return page - 1 < all.length ? all[page - 1] : null;
		} catch(IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	//------------------------------------------------------------------------------------------
	// images in pages
	//------------------------------------------------------------------------------------------

	/**
	 * Draws the image file into page at x, y, w, h (device space at dpi). format JPEG stores it as
	 * a JPEG, otherwise it is stored losslessly.
	 */
	public void appendImage(String imagePath, int page, float dpi, int x, int y, int w, int h, boolean keepRatio, Bitmap.CompressFormat format) throws PDFException {
		BufferedImage image;
		try {
			image = ImageIO.read(new File(imagePath));
		} catch(IOException e) {
			throw new PDFException(e);
		}
		if(image == null) throw new PDFException(Message.ERROR_INCORRECT_FILEPATH);
		drawImage(image, page, dpi, x, y, w, h, keepRatio, false, format);
	}

	/** Draws image over the whole of page; centered when it keeps its ratio and center is set. */
	public void appendImage(Bitmap image, int page, boolean keepRatio, boolean center, Bitmap.CompressFormat format) throws PDFException {
		PDRectangle crop = crop(page);
		drawImage(toImage(image), page, 1, 0, 0, Math.round(crop.getWidth()), Math.round(crop.getHeight()), keepRatio, center, format);
	}

	public void appendImage(Bitmap image, int page, float dpi, int x, int y, int w, int h, boolean keepRatio, boolean center, Bitmap.CompressFormat format) throws PDFException {
		drawImage(toImage(image), page, dpi, x, y, w, h, keepRatio, center, format);
	}

	private synchronized void drawImage(BufferedImage image, int page, float dpi, int x, int y, int w, int h, boolean keepRatio, boolean center,
			Bitmap.CompressFormat format) throws PDFException {
		try {
			PDPage pd = getPDPage(page);
			PDRectangle crop = pd.findCropBox();
			float width = w / dpi;
			float height = h / dpi;
			float dw = width;
			float dh = height;
			if(keepRatio) {
				float scale = Math.min(width / image.getWidth(), height / image.getHeight());
				dw = image.getWidth() * scale;
				dh = image.getHeight() * scale;
			}
			float left = crop.getLowerLeftX() + x / dpi + (center ? (width - dw) / 2 : 0);
			float top = crop.getUpperRightY() - y / dpi - (center ? (height - dh) / 2 : 0);
			PDXObjectImage xobject = format == Bitmap.CompressFormat.JPEG ? new PDJpeg(doc, image) : new PDPixelMap(doc, image);
			PDPageContentStream cs = new PDPageContentStream(doc, pd, true, true, true);
			cs.drawXObject(xobject, left, top - dh, dw, dh);
			cs.close();
			documentChanged();
		} catch(IOException e) {
			throw new PDFException(e);
		}
	}

	private static BufferedImage toImage(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		return image;
	}

	//------------------------------------------------------------------------------------------
	// rendering
	//------------------------------------------------------------------------------------------

	/** The page as shown (with its spread in double page viewing) at dpi. */
	public Bitmap getRenderedBitmap(int page, float dpi, RenderPurpose purpose) {
		return render(page, dpi, 0, 0, getPageWidth(page, dpi), getPageHeight(page, dpi), false, true, purpose);
	}

	/** The part x, y, w, h (device space at dpi) of the page as shown. */
	public Bitmap getRenderedBitmap(int page, float dpi, int x, int y, int w, int h, RenderPurpose purpose) {
		return render(page, dpi, x, y, w, h, false, true, purpose);
	}

	/** The part x, y, w, h of the page as shown; without annotations those the view draws itself are left out. */
	public Bitmap getRenderedBitmap(int page, float dpi, int x, int y, int w, int h, RenderPurpose purpose, boolean withAnnotations) {
		return render(page, dpi, x, y, w, h, false, withAnnotations, purpose);
	}

	public Bitmap getRenderedSinglePageBitmap(int page, float dpi, RenderPurpose purpose) {
		return render(page, dpi, 0, 0, getSinglePageWidth(page, dpi), getSinglePageHeight(page, dpi), true, true, purpose);
	}

	/** The page (or its spread) fitted into maxDimension pixels on its longer side. */
	public Bitmap getLegacyThumbnailedBitmap(int page, int maxDimension, boolean singlePage) {
		float zoom = maxDimension / Math.max(widthPt(page, singlePage), heightPt(page, singlePage));
		return render(page, zoom, 0, 0, Math.round(widthPt(page, singlePage) * zoom), Math.round(heightPt(page, singlePage) * zoom),
				singlePage, true, RenderPurpose.THUMBNAIL);
	}

	/**
	 * The page at zoom for a rendering thread; without annotations those the view draws itself
	 * (VIEW_DRAWN) are left out, without highQuality it is drawn for speed.
	 */
	public Bitmap getSubThreadThumbnailedBitmap(int page, float zoom, boolean singlePage, boolean withAnnotations, boolean highQuality) {
		return render(page, zoom, 0, 0, Math.round(widthPt(page, singlePage) * zoom), Math.round(heightPt(page, singlePage) * zoom),
				singlePage, withAnnotations, highQuality ? RenderPurpose.BASIC : RenderPurpose.THUMBNAIL);
	}

	/** The annotations of annots the page images keep: those the view does not draw itself. */
	private static COSArray notViewDrawn(COSBase annots) {
		COSArray kept = new COSArray();
		for(int i = 0; annots instanceof COSArray && i < ((COSArray) annots).size(); i++) {
			COSBase a = ((COSArray) annots).getObject(i);
			if(!(a instanceof COSDictionary) || !VIEW_DRAWN.contains(((COSDictionary) a).getNameAsString(COSName.SUBTYPE))) kept.add(((COSArray) annots).get(i));
		}
		return kept;
	}

	private Bitmap render(int page, float zoom, int x, int y, int w, int h, boolean single, boolean annotations, RenderPurpose purpose) {
		if(!opened || w <= 0 || h <= 0) return null;
		try {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(java.awt.Color.WHITE);
			g.fillRect(0, 0, w, h);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					purpose == RenderPurpose.THUMBNAIL ? RenderingHints.VALUE_RENDER_SPEED : RenderingHints.VALUE_RENDER_QUALITY);
			g.translate(-x, -y);
			float offset = 0;
			synchronized(this) {
				for(int p : shownPages(page, single)) {
					PDPage pd = getPDPage(p);
					PDRectangle crop = pd.findCropBox();
					COSBase annots = pd.getCOSDictionary().getItem(COSName.ANNOTS);
					if(!annotations) pd.getCOSDictionary().setItem(COSName.ANNOTS, notViewDrawn(pd.getCOSDictionary().getDictionaryObject(COSName.ANNOTS)));
					Graphics2D pg = (Graphics2D) g.create();
					try {
						pg.translate(offset, 0);
						pg.scale(zoom, zoom);
						PageDrawer drawer = new PageDrawer();
						// a page without contents leaves PDFBox without a state to draw its annotations in
						drawer.setGraphicsState(new PDGraphicsState(crop));
						drawer.drawPage(pg, pd, new Dimension(Math.round(crop.getWidth()), Math.round(crop.getHeight())));
					} finally {
						pg.dispose();
						if(!annotations) pd.getCOSDictionary().setItem(COSName.ANNOTS, annots);
					}
					offset += crop.getWidth() * zoom;
				}
			}
			g.dispose();
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
			return bitmap;
		} catch(Exception e) {
			LogUtil.e(e);
			return null;
		}
	}

	//------------------------------------------------------------------------------------------
	// text
	//------------------------------------------------------------------------------------------

	/** A character box, device space at zoom 1. */
	private static class Chr {
		final String text;
		final RectF box;

		Chr(String text, RectF box) {
			this.text = text;
			this.box = box;
		}
	}

	private static class Word {
		final int line;
		final List<Chr> chars = new ArrayList<Chr>();

		Word(int line) {
			this.line = line;
		}

		RectF bounds() {
			RectF r = new RectF(chars.get(0).box);
			for(Chr c : chars) r.union(c.box);
			return r;
		}

		String text() {
			StringBuilder sb = new StringBuilder();
			for(Chr c : chars) sb.append(c.text);
			return sb.toString();
		}
	}

	/** A page's text in reading order, as words split at white space, with their lines. */
	private static class PageText {
		String text = "";
		final List<Word> words = new ArrayList<Word>();
	}

	private synchronized PageText pageText(int page) {
		PageText cached = texts.get(page);
		if(cached != null) return cached;
		final PageText result = new PageText();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				Word word;
				int line;

				@Override
				protected void writeString(String text, List<TextPosition> positions) throws IOException {
					super.writeString(text, positions);
					for(TextPosition tp : positions) {
						String c = tp.getCharacter();
						if(c.trim().length() == 0) {
							word = null;
							continue;
						}
						if(word == null) {
							word = new Word(line);
							result.words.add(word);
						}
						float top = tp.getYDirAdj() - tp.getHeightDir();
						word.chars.add(new Chr(c, new RectF(tp.getXDirAdj(), top, tp.getXDirAdj() + tp.getWidthDirAdj(), tp.getYDirAdj())));
					}
				}

				@Override
				protected void writeWordSeparator() throws IOException {
					super.writeWordSeparator();
					word = null;
				}

				@Override
				protected void writeLineSeparator() throws IOException {
					super.writeLineSeparator();
					word = null;
					line++;
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page);
			stripper.setEndPage(page);
			result.text = stripper.getText(doc);
		} catch(IOException e) {
			LogUtil.e(e);
		}
		texts.put(page, result);
		return result;
	}

	public String getPageTextSL(int page) {
		return pageText(page).text;
	}

	/**
	 * The character at x, y (device space at dpi), or the nearest one on the line there; null
	 * when no text line is there.
	 */
	public CaretPosition findCaretPos(int page, float dpi, float x, float y) {
		List<Word> words = pageText(page).words;
		float px = x / dpi;
		float py = y / dpi;
		CaretPosition nearest = null;
		float best = Float.MAX_VALUE;
		for(int i = 0; i < words.size(); i++) {
			List<Chr> chars = words.get(i).chars;
			for(int j = 0; j < chars.size(); j++) {
				RectF box = chars.get(j).box;
				if(py < box.top || py > box.bottom) continue;
				if(px >= box.left && px <= box.right) return new CaretPosition(i, j);
				float d = Math.min(Math.abs(px - box.left), Math.abs(px - box.right));
				if(d < best) {
					best = d;
					nearest = new CaretPosition(i, j);
				}
			}
		}
		return nearest;
	}

	/** The text from start to end, both characters included; words joined by a space, lines by a line break. */
	public String getTextInRange(int page, CaretPosition start, CaretPosition end) {
		StringBuilder sb = new StringBuilder();
		rangeLines(pageText(page), start, end, sb);
		return sb.toString();
	}

	/** One quadrangle per line of the text from start to end. */
	public List<QuadrangleSelection> getHighlightInRange(int page, CaretPosition start, CaretPosition end) {
		List<QuadrangleSelection> quads = new ArrayList<QuadrangleSelection>();
		for(RectF r : rangeLines(pageText(page), start, end, null)) quads.add(quad(page, r));
		return quads;
	}

	/** The box of each line the range crosses (zoom 1); the range's text is added to sb. */
	private static List<RectF> rangeLines(PageText t, CaretPosition start, CaretPosition end, StringBuilder sb) {
		List<RectF> lines = new ArrayList<RectF>();
		if(start.wordIndex > end.wordIndex || (start.wordIndex == end.wordIndex && start.charIndex > end.charIndex)) {
			CaretPosition swap = start;
			start = end;
			end = swap;
		}
		RectF current = null;
		int currentLine = -1;
		for(int i = Math.max(0, start.wordIndex); i <= end.wordIndex && i < t.words.size(); i++) {
			Word w = t.words.get(i);
			int from = i == start.wordIndex ? start.charIndex : 0;
			int to = i == end.wordIndex ? Math.min(end.charIndex, w.chars.size() - 1) : w.chars.size() - 1;
			for(int j = Math.max(0, from); j <= to; j++) {
				Chr c = w.chars.get(j);
				if(current == null || w.line != currentLine) {
					if(sb != null && current != null) sb.append('\n');
					current = new RectF(c.box);
					lines.add(current);
					currentLine = w.line;
				} else {
					if(sb != null && j == Math.max(0, from)) sb.append(' ');
					current.union(c.box);
				}
				if(sb != null) sb.append(c.text);
			}
		}
		return lines;
	}

	private QuadrangleSelection quad(int page, RectF r) {
		PDRectangle crop = crop(page);
		double l = crop.getLowerLeftX() + r.left;
		double rt = crop.getLowerLeftX() + r.right;
		double t = crop.getUpperRightY() - r.top;
		double b = crop.getUpperRightY() - r.bottom;
		return new QuadrangleSelection(this, page, new double[] {l, t, rt, t, l, b, rt, b});
	}

	/**
	 * The bounds of the text hit by area (device space at dpi), the whole words when wholeWord;
	 * null when no text is hit.
	 */
	public RectangleSelection getHittedTextBlockBounds(int page, float dpi, RectF area, boolean wholeWord) {
		RectF a = new RectF(area.left / dpi, area.top / dpi, area.right / dpi, area.bottom / dpi);
		RectF hit = null;
		for(Word w : pageText(page).words) {
			for(Chr c : w.chars) {
				if(!RectF.intersects(a, c.box)) continue;
				RectF r = wholeWord ? w.bounds() : c.box;
				if(hit == null) hit = new RectF(r); else hit.union(r);
			}
		}
		if(hit == null) return null;
		PDRectangle crop = crop(page);
		return new RectangleSelection(this, page, new double[] {crop.getLowerLeftX() + hit.left, crop.getUpperRightY() - hit.bottom,
				crop.getLowerLeftX() + hit.right, crop.getUpperRightY() - hit.top});
	}

	/** The words hit by area (device space at dpi), in reading order. */
	public List<String> getTextInArea(int page, float dpi, RectF area) {
		RectF a = new RectF(area.left / dpi, area.top / dpi, area.right / dpi, area.bottom / dpi);
		List<String> hit = new ArrayList<String>();
		for(Word w : pageText(page).words) {
			if(RectF.intersects(a, w.bounds())) hit.add(w.text());
		}
		return hit;
	}

	/**
	 * The page's paragraphs: lines in reading order, a new paragraph where the gap to the line
	 * above is more than a line's height.
	 */
	public List<TextParagraph> getTextParagraphList(int page) {
		List<TextParagraph> paragraphs = new ArrayList<TextParagraph>();
		List<RectF> boxes = new ArrayList<RectF>();
		List<StringBuilder> lines = new ArrayList<StringBuilder>();
		int line = -1;
		for(Word w : pageText(page).words) {
			if(w.line != line) {
				line = w.line;
				boxes.add(w.bounds());
				lines.add(new StringBuilder(w.text()));
			} else {
				boxes.get(boxes.size() - 1).union(w.bounds());
				lines.get(lines.size() - 1).append(' ').append(w.text());
			}
		}
		TextParagraph paragraph = null;
		for(int i = 0; i < boxes.size(); i++) {
			RectF box = boxes.get(i);
			if(paragraph == null || box.top - boxes.get(i - 1).bottom > boxes.get(i - 1).height()) {
				paragraph = new TextParagraph();
				paragraph.setText(lines.get(i).toString());
				paragraphs.add(paragraph);
			} else {
				paragraph.setText(paragraph.getText() + " " + lines.get(i));
			}
			paragraph.ranges.add(quad(page, box));
		}
		return paragraphs;
	}

	//------------------------------------------------------------------------------------------
	// structure
	//------------------------------------------------------------------------------------------

	/**
	 * The outline as XML: {@code <outline><item open="1" title=".." page="3">..</item></outline>},
	 * open 1 for an item shown expanded, page 0 for an item that leads to no page.
	 */
	public String getOutlineXMLSL() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><outline>");
		PDDocumentOutline root = doc.getDocumentCatalog().getDocumentOutline();
		if(root != null) outlineXML(root.getFirstChild(), sb);
		return sb.append("</outline>").toString();
	}

	private void outlineXML(PDOutlineItem item, StringBuilder sb) {
		for(; item != null; item = item.getNextSibling()) {
			sb.append("<item open=\"").append(item.isNodeOpen() ? 1 : 0).append("\" title=\"").append(xml(item.getTitle()))
					.append("\" page=\"").append(outlinePage(item)).append('"');
			if(item.getFirstChild() == null) {
				sb.append("/>");
			} else {
				sb.append('>');
				outlineXML(item.getFirstChild(), sb);
				sb.append("</item>");
			}
		}
	}

	/** The outline items in document order. */
	public List<Outline> getOutline() {
		List<Outline> list = new ArrayList<Outline>();
		PDDocumentOutline root = doc.getDocumentCatalog().getDocumentOutline();
		if(root != null) outlineList(root.getFirstChild(), list);
		return list;
	}

	private void outlineList(PDOutlineItem item, List<Outline> list) {
		for(; item != null; item = item.getNextSibling()) {
			list.add(new Outline(item.getTitle(), outlinePage(item)));
			outlineList(item.getFirstChild(), list);
		}
	}

	private int outlinePage(PDOutlineItem item) {
		try {
			PDPage target = item.findDestinationPage(doc);
			return target == null ? 0 : doc.getDocumentCatalog().getAllPages().indexOf(target) + 1;
		} catch(IOException e) {
			LogUtil.e(e);
			return 0;
		}
	}

	/** A value of the document information dictionary, e.g. Title or Author. */
	public String lookupDocInfoSL(String key) {
		return doc.getDocumentInformation().getCustomMetadataValue(key);
	}

	public String lookupOriginalDocumentIDInTrailer() {
		return trailerID(0);
	}

	public String lookupModifiedDocumentIDInTrailer() {
		return trailerID(1);
	}

	private String trailerID(int index) {
		COSArray ids = doc.getDocument().getDocumentID();
		if(ids == null || ids.size() <= index) return null;
		COSBase id = ids.getObject(index);
		return id instanceof COSString ? ((COSString) id).getHexString() : null;
	}

	/** A document made by the edupdf authoring tool, as its Creator or Producer says. */
	public boolean isEdupdf() {
		for(String key : new String[] {"Creator", "Producer"}) {
			String value = doc.getDocumentInformation().getCustomMetadataValue(key);
			if(value != null && value.toLowerCase().contains("edupdf")) return true;
		}
		return false;
	}

	static String xml(String s) {
		if(s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//------------------------------------------------------------------------------------------
	// annotations and coordinates
	//------------------------------------------------------------------------------------------

	public AnnotationService getAnnotationService() {
		return annotationService;
	}

	/** The annotations of page, read from the document the first time they are asked for. */
	public List<Annotation> getAnnotations(int page) {
		annotationService.lookupAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS | PageAnnotations.LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS, false);
		return annotationService.getAnnotationsFromCached(page);
	}

	/** A string or name of the annotation's dictionary by key (a name, or a dotted path through dictionaries), or null. */
	public String getAnnotationStringValue(Annotation annotation, String key) {
		return annotationService.getAnnotationStringValue(annotation, key);
	}

	/**
	 * The first page from fromPage on that has user annotations (any but links, form widgets and
	 * popups), or 0.
	 */
	public synchronized int findUserAnnotationPage(int fromPage) {
		for(int p = Math.max(1, fromPage); p <= getPageCount(); p++) {
			try {
				for(PDAnnotation a : (List<PDAnnotation>) getPDPage(p).getAnnotations()) {
					String type = a.getSubtype();
					if(!"Link".equals(type) && !"Widget".equals(type) && !"Popup".equals(type)) return p;
				}
			} catch(IOException e) {
				LogUtil.e(e);
			}
		}
		return 0;
	}

	/** Device points (x, y pairs at zoom) to PDF space. */
	public double[] pgPts(int page, float zoom, int[] devPts) {
		PDRectangle crop = crop(page);
		double[] pts = new double[devPts.length];
		for(int i = 0; i + 1 < devPts.length; i += 2) {
			pts[i] = crop.getLowerLeftX() + devPts[i] / (double) zoom;
			pts[i + 1] = crop.getUpperRightY() - devPts[i + 1] / (double) zoom;
		}
		return pts;
	}

	/** PDF space points (x, y pairs) to device points at zoom. */
	public int[] devPts(int page, float zoom, double[] pgPts) {
		PDRectangle crop = crop(page);
		int[] pts = new int[pgPts.length];
		for(int i = 0; i + 1 < pgPts.length; i += 2) {
			pts[i] = (int) Math.round((pgPts[i] - crop.getLowerLeftX()) * zoom);
			pts[i + 1] = (int) Math.round((crop.getUpperRightY() - pgPts[i + 1]) * zoom);
		}
		return pts;
	}

	/** The bounds in device space at zoom of PDF space points (x, y pairs). */
	public RectF devRect(int page, float zoom, double[] pgPts) {
		PDRectangle crop = crop(page);
		RectF r = null;
		for(int i = 0; i + 1 < pgPts.length; i += 2) {
			float x = (float) ((pgPts[i] - crop.getLowerLeftX()) * zoom);
			float y = (float) ((crop.getUpperRightY() - pgPts[i + 1]) * zoom);
			if(r == null) r = new RectF(x, y, x, y); else r.union(x, y);
		}
		return r;
	}

	//------------------------------------------------------------------------------------------
	// services
	//------------------------------------------------------------------------------------------

	public FormService getFormService() {
		return formService;
	}

	public FileAttachmentService getFileAttachmentService() {
		return fileAttachmentService;
	}

	public boolean deleteAttachedFile(DocumentAttachedFile attached) {
		return fileAttachmentService.delete(attached);
	}

	public boolean exportAttachedFileData(DocumentAttachedFile attached, String path) {
		return fileAttachmentService.export(attached, path);
	}

	public UserDataService getUserDataService() {
		return userDataService;
	}

	public boolean getUserData(String typeNM, String dataNM, OutputStream out) {
		return userDataService.get(typeNM, dataNM, out);
	}

	public boolean putUserData(String typeNM, String dataNM, InputStream in, boolean deflate, boolean replace) {
		return userDataService.put(typeNM, dataNM, in, deflate, replace);
	}

	public void flattenAllFormField(boolean hiddenToo) {
		formService.flatten(hiddenToo);
	}

	public PDFConfiguration getConfiguration() {
		return configuration;
	}

	public MultipleConfigurationService getMultiplConfigurationService() {
		return multipleConfigurationService;
	}

	Context getContext() {
		return context;
	}

	//------------------------------------------------------------------------------------------
	// detached signing
	//------------------------------------------------------------------------------------------

	/** Prepares an invisible signature; null when the document can't be signed. */
	public PDFSignData signDetachedPrepare(String reasonText, int algorithm) {
		try {
			return signPrepare(reasonText, algorithm, 0, 0, null, null, null, null, null, 0, 0, 0, null);
		} catch(PDFException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * Prepares a signature shown in displayRect (device space at dpi) on page: the image (its part
	 * imageClipping, in its pixels) filling the rectangle and the reason and date over it in the
	 * standard font namedFont (Helvetica by default), fontSize and fontColor, inset by the edges
	 * of positionAdjustment; rotation turns the appearance by that many degrees.
	 */
	public PDFSignData signDetachedPrepareAsVisible(String reasonText, int algorithm, int page, float dpi, RectF displayRect, Bitmap image,
			RectF imageClipping, String namedFont, RectF positionAdjustment, float fontSize, int fontColor, int rotation, Date signDate) throws PDFException {
		return signPrepare(reasonText, algorithm, page, dpi, displayRect, image, imageClipping, namedFont, positionAdjustment, fontSize, fontColor, rotation, signDate);
	}

	/**
	 * Writes the document with the signature added as an incremental update to a copy beside the
	 * file, keeping the bytes PDFBox hands to the signer; the document in memory is then read
	 * again from the unchanged file.
	 */
	private synchronized PDFSignData signPrepare(String reason, int algorithm, int page, float dpi, RectF displayRect, Bitmap image, RectF imageClipping,
			String namedFont, RectF positionAdjustment, float fontSize, int fontColor, int rotation, Date signDate) throws PDFException {
		if(!opened || filePath == null) throw new PDFException(Message.ERROR_PDF_IS_NOT_OPENED);
		File prepared = new File(filePath + ".sign");
		try {
			PDSignature signature = new PDSignature();
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
			signature.setReason(reason);
			Calendar date = Calendar.getInstance();
			if(signDate != null) date.setTime(signDate);
			signature.setSignDate(date);
			final ByteArrayOutputStream content = new ByteArrayOutputStream();
			doc.addSignature(signature, new SignatureInterface() {
				@Override
				public byte[] sign(InputStream in) throws IOException {
					byte[] buffer = new byte[8192];
					int n;
					while((n = in.read(buffer)) > 0) content.write(buffer, 0, n);
					return new byte[0];
				}
			});
			if(displayRect != null) {
				showSignature(signature, reason, page, dpi, displayRect, image, imageClipping, namedFont, positionAdjustment, fontSize, fontColor, rotation, date);
			}
			// as PDFBox's signing needs it: the copy written through the output, then read along
			FileOutputStream out = new FileOutputStream(prepared);
			FileInputStream in = null;
			try {
				out.write(Files.readAllBytes(new File(filePath).toPath()));
				in = new FileInputStream(prepared);
				doc.saveIncremental(in, out);
			} finally {
				CloseUtil.close(in, out);
			}
			String written = new String(Files.readAllBytes(prepared.toPath()), StandardCharsets.ISO_8859_1);
			int at = written.lastIndexOf("/ByteRange");
			String[] range = written.substring(written.indexOf('[', at) + 1, written.indexOf(']', at)).trim().split("\\s+");
			long contentsStart = Long.parseLong(range[1]);
			long contentsEnd = Long.parseLong(range[2]);
			return new PDFSignData(content.toByteArray(), algorithm, prepared.getPath(), contentsStart + 1, (int) (contentsEnd - contentsStart - 2));
		} catch(Exception e) {
			prepared.delete();
			throw new PDFException(Message.ERROR_PROCESS_FAILURE, e);
		} finally {
			try {
				reload();
			} catch(IOException e) {
				LogUtil.e(e);
			}
		}
	}

	/** Gives the signature field PDFBox added a rectangle on page and an appearance. */
	private void showSignature(PDSignature signature, String reason, int page, float dpi, RectF rect, Bitmap image, RectF imageClipping, String namedFont,
			RectF positionAdjustment, float fontSize, int fontColor, int rotation, Calendar date) throws IOException {
		COSArray fields = (COSArray) doc.getDocumentCatalog().getAcroForm().getDictionary().getDictionaryObject(COSName.FIELDS);
		PDAnnotationWidget widget = null;
		for(int i = 0; i < fields.size(); i++) {
			COSDictionary field = (COSDictionary) fields.getObject(i);
			if(field.getDictionaryObject(COSName.V) == signature.getDictionary()) widget = new PDAnnotationWidget(field);
		}
		PDPage target = getPDPage(page);
		COSArray firstAnnots = (COSArray) getPDPage(1).getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
		for(int i = firstAnnots.size() - 1; i >= 0; i--) {
			if(firstAnnots.getObject(i) == widget.getDictionary()) firstAnnots.remove(i);
		}
		COSArray annots = (COSArray) target.getCOSDictionary().getDictionaryObject(COSName.ANNOTS);
		if(annots == null) target.getCOSDictionary().setItem(COSName.ANNOTS, annots = new COSArray());
		annots.add(widget);
		for(COSBase changed : new COSBase[] {firstAnnots, annots, getPDPage(1).getCOSDictionary(), target.getCOSDictionary()}) changed.setNeedToBeUpdate(true);
		widget.setPage(target);
		double[] pts = pgPts(page, dpi, new int[] {Math.round(rect.left), Math.round(rect.bottom), Math.round(rect.right), Math.round(rect.top)});
		PDRectangle box = new PDRectangle();
		box.setLowerLeftX((float) pts[0]);
		box.setLowerLeftY((float) pts[1]);
		box.setUpperRightX((float) pts[2]);
		box.setUpperRightY((float) pts[3]);
		widget.setRectangle(box);

		boolean turned = rotation % 180 != 0;
		float w = turned ? box.getHeight() : box.getWidth();
		float h = turned ? box.getWidth() : box.getHeight();
		PDResources resources = new PDResources();
		StringBuilder cs = new StringBuilder();
		if(image != null) {
			Bitmap clipped = imageClipping == null ? image : Bitmap.createBitmap(image, Math.round(imageClipping.left), Math.round(imageClipping.top),
					Math.round(imageClipping.width()), Math.round(imageClipping.height()));
			String name = resources.addXObject(new PDPixelMap(doc, toImage(clipped)), "Im");
			cs.append("q ").append(w).append(" 0 0 ").append(h).append(" 0 0 cm /").append(name).append(" Do Q\n");
		}
		PDType1Font font = namedFont == null ? null : PDType1Font.getStandardFont(namedFont);
		String fontName = resources.addFont(font == null ? PDType1Font.HELVETICA : font);
		float size = fontSize > 0 ? fontSize : 10;
		RectF inset = positionAdjustment == null ? new RectF() : positionAdjustment;
		cs.append("BT /").append(fontName).append(' ').append(size).append(" Tf ")
				.append(((fontColor >> 16) & 0xFF) / 255f).append(' ').append(((fontColor >> 8) & 0xFF) / 255f).append(' ').append((fontColor & 0xFF) / 255f)
				.append(" rg ").append(inset.left).append(' ').append(h - inset.top - size).append(" Td ").append(size * 1.2f).append(" TL ");
		for(String line : new String[] {reason, new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(date.getTime())}) {
			if(line != null) cs.append(hex(line.getBytes(StandardCharsets.ISO_8859_1))).append(" Tj T* ");
		}
		cs.append("ET\n");

		PDStream stream = new PDStream(doc);
		OutputStream out = stream.createOutputStream();
		out.write(cs.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		PDXObjectForm form = new PDXObjectForm(stream);
		form.setBBox(new PDRectangle(w, h));
		form.setResources(resources);
		if(rotation != 0) form.setMatrix(AffineTransform.getRotateInstance(Math.toRadians(rotation)));
		PDAppearanceDictionary appearance = new PDAppearanceDictionary();
		appearance.setNormalAppearance(new PDAppearanceStream(form.getCOSStream()));
		widget.setAppearance(appearance);
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder("<");
		for(byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
		return sb.append('>').toString();
	}

	/** Writes the signature into the prepared copy, which then takes the place of the file. */
	public synchronized void signDetachedCommit(PDFSignData signData) throws PDFException {
		String hex = hex(signData.getSigned());
		byte[] digits = hex.substring(1, hex.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
		if(digits.length > signData.getContentsLength()) throw new PDFException(Message.ERROR_INCORRECT_SIGNED_DATA);
		try {
			RandomAccessFile raf = new RandomAccessFile(signData.getPreparedPath(), "rw");
			try {
				raf.seek(signData.getContentsOffset());
				raf.write(digits);
			} finally {
				CloseUtil.close(raf);
			}
			Files.move(new File(signData.getPreparedPath()).toPath(), new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			reload();
		} catch(IOException e) {
			throw new PDFException(Message.ERROR_PROCESS_FAILURE, e);
		}
	}

	/** Drops the prepared copy; the file stays unsigned. */
	public void signDetachedRollback(PDFSignData signData) {
		new File(signData.getPreparedPath()).delete();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
