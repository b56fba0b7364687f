/*
 * Keeps the files embedded in the open document's EmbeddedFiles name tree, and adds, lists,
 * removes and extracts them by their name in that tree. Each call reads the whole tree into a
 * name-sorted map through files() and collect(), which walk the leaves and kids recursively. Calls
 * that change the tree edit that map and hand it to store(), which replaces the tree with one node
 * holding every entry. Every method locks on the PDF object, the monitor of PDF's synchronized
 * methods, so these calls don't interleave with each other or with the engine's own changes.
 */
package udk.android.reader.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import udk.android.reader.pdf.fileattachment.DocumentAttachedFile;
import udk.android.util.CloseUtil;
import udk.android.util.LogUtil;

/**
 * Files embedded in the document (the EmbeddedFiles name tree of its catalog), filed by name.
 */
public class FileAttachmentService {

	/**
	 * The engine whose getDocument() is asked on every call, so a document read again by the
	 * engine is the one used by the next call.
	 */
	private final PDF pdf;

	FileAttachmentService(PDF pdf) {
		this.pdf = pdf;
	}

	/** Embeds file under title (replacing one filed so), deflated when compress. */
	public boolean attachFile(String title, String description, File file, String mimeType, boolean compress) {
		synchronized(pdf) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				// The embedded stream is built from the open stream, so the file's bytes are read
				// here; the finally block closes the stream however the method ends.
				PDEmbeddedFile embedded = new PDEmbeddedFile(pdf.getDocument(), in);
				if(compress) embedded.addCompression();
				embedded.setSubtype(mimeType);
				embedded.setSize((int) file.length());
				embedded.setCreationDate(Calendar.getInstance());
				PDComplexFileSpecification spec = new PDComplexFileSpecification();
				spec.setFile(file.getName());
				spec.setFileDescription(description);
				spec.setEmbeddedFile(embedded);
				// A map key is overwritten by put, so an entry already filed under title is
				// replaced and the result is still true.
				Map<String, PDComplexFileSpecification> files = files();
				files.put(title, spec);
				store(files);
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			} finally {
				CloseUtil.close(in);
			}
		}
	}

	public List<DocumentAttachedFile> getAttachedFileList() {
		synchronized(pdf) {
			List<DocumentAttachedFile> list = new ArrayList<DocumentAttachedFile>();
			try {
				// Entries come in name order because files() returns a TreeMap.
				for(Map.Entry<String, PDComplexFileSpecification> entry : files().entrySet()) {
					PDComplexFileSpecification spec = entry.getValue();
					PDEmbeddedFile embedded = spec.getEmbeddedFile();
					// A specification without an embedded stream is still listed, with a null type
					// and a size of 0.
					list.add(new DocumentAttachedFile(entry.getKey(), spec.getFile(), spec.getFileDescription(),
							embedded == null ? null : embedded.getSubtype(), embedded == null ? 0 : embedded.getSize()));
				}
			} catch(IOException e) {
				LogUtil.e(e);
			}
			return list;
		}
	}

	boolean delete(DocumentAttachedFile attached) {
		synchronized(pdf) {
			try {
				Map<String, PDComplexFileSpecification> files = files();
				// An unknown name gives false and the tree is not rewritten.
				if(files.remove(attached.getName()) == null) return false;
				store(files);
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			}
		}
	}

	/** Writes the embedded file's content to path. */
	boolean export(DocumentAttachedFile attached, String path) {
		synchronized(pdf) {
			InputStream in = null;
			try {
				PDComplexFileSpecification spec = files().get(attached.getName());
				// Nothing is written to path when the name is unknown or its entry holds no
				// embedded stream.
				if(spec == null || spec.getEmbeddedFile() == null) return false;
				in = spec.getEmbeddedFile().createInputStream();
				Files.copy(in, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch(IOException e) {
				LogUtil.e(e);
				return false;
			} finally {
				CloseUtil.close(in);
			}
		}
	}

	/** All embedded files of the name tree by name. */
	private Map<String, PDComplexFileSpecification> files() throws IOException {
		// Sorted by name; when two leaves carry the same name, the one visited later wins.
		Map<String, PDComplexFileSpecification> files = new TreeMap<String, PDComplexFileSpecification>();
		PDDocumentNameDictionary names = pdf.getDocument().getDocumentCatalog().getNames();
		// A catalog without a Names dictionary or without EmbeddedFiles gives an empty map.
		if(names != null && names.getEmbeddedFiles() != null) collect(names.getEmbeddedFiles(), files);
		return files;
	}

	/**
	 * Depth first: the node's own leaves are taken, then each kid in order.
	 */
	private static void collect(PDNameTreeNode node, Map<String, PDComplexFileSpecification> files) throws IOException {
		Map<String, COSObjectable> leaves = node.getNames();
		if(leaves != null) {
			for(Map.Entry<String, COSObjectable> entry : leaves.entrySet()) files.put(entry.getKey(), (PDComplexFileSpecification) entry.getValue());
		}
		List<PDNameTreeNode> kids = node.getKids();
		if(kids != null) {
			for(PDNameTreeNode kid : kids) collect(kid, files);
		}
	}

	/** Writes files as the whole name tree, in one node. */
	private void store(Map<String, PDComplexFileSpecification> files) {
		PDDocument doc = pdf.getDocument();
		PDDocumentCatalog catalog = doc.getDocumentCatalog();
		PDDocumentNameDictionary names = catalog.getNames();
		// The catalog gets a Names dictionary when it has none, so the first attachment of a
		// document has a place to go.
		if(names == null) {
			names = new PDDocumentNameDictionary(catalog);
			catalog.setNames(names);
		}
		// The old tree's kids and limits are dropped; every entry goes into the Names array of
		// this single node.
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		tree.setNames(files);
		names.setEmbeddedFiles(tree);
	}
}
