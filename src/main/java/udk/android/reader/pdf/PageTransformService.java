package udk.android.reader.pdf;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.util.List;

import udk.android.util.LogUtil;

/**
 * Adds pages to the open document: blank pages and pages of other files.
 */
public class PageTransformService {

	private final PDF pdf;

	PageTransformService(PDF pdf) {
		this.pdf = pdf;
	}

	/** Adds a blank page of the size of page atPage after it; 0 adds it first, sized as page 1. */
	public boolean addEmptyPageAfter(int atPage) {
		synchronized(pdf) {
			try {
				PDPage like = pdf.getPDPage(Math.max(1, atPage));
				PDPage blank = new PDPage(copy(like.findMediaBox()));
				blank.setCropBox(copy(like.findCropBox()));
				insert(blank, atPage);
				return true;
			} catch(Exception e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	/**
	 * Puts page fromPage of the file at path into the document as page atPage (after the last
	 * page when atPage is past it). The file stays read until the document is closed, as the page
	 * shares its contents.
	 */
	public boolean importPDF(int atPage, String path, int fromPage) {
		synchronized(pdf) {
			try {
				PDDocument source = PDDocument.loadNonSeq(new File(path), null, "");
				pdf.keepOpen(source);
				PDPage from = (PDPage) source.getDocumentCatalog().getAllPages().get(fromPage - 1);
				PDPage page = new PDPage(new COSDictionary(from.getCOSDictionary()));
				page.getCOSDictionary().removeItem(COSName.PARENT);
				page.setResources(from.findResources());
				page.setMediaBox(from.findMediaBox());
				page.setCropBox(from.findCropBox());
				page.setRotation(from.findRotation());
				insert(page, atPage - 1);
				return true;
			} catch(Exception e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	/** Puts page at index (from 0) of the page order. */
	private void insert(PDPage page, int index) {
		PDDocument doc = pdf.getDocument();
		List<?> pages = doc.getDocumentCatalog().getAllPages();
		if(index >= pages.size()) {
			doc.addPage(page);
		} else {
			PDPage at = (PDPage) pages.get(Math.max(0, index));
			PDPageNode parent = at.getParent();
			List<Object> kids = parent.getKids();
			kids.add(kids.indexOf(at), page);
			page.setParent(parent);
			doc.getDocumentCatalog().getPages().updateCount();
		}
		pdf.documentChanged();
	}

	private static PDRectangle copy(PDRectangle box) {
		PDRectangle r = new PDRectangle();
		r.setLowerLeftX(box.getLowerLeftX());
		r.setLowerLeftY(box.getLowerLeftY());
		r.setUpperRightX(box.getUpperRightX());
		r.setUpperRightY(box.getUpperRightY());
		return r;
	}
}
