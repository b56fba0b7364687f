/*
 * Part of the stand-in server (see StandInServer): makes the sample content from the small text
 * sources under stubs/server/data, so no binary file is committed.
 * - make(data, out): each package folder data/books/<CODE>/<name>_<version>/ becomes
 *   out/contents/<CODE>/<name>_<version>.zip, holding the folders of that name up to that version
 *   laid over one another (a later version's file replaces an earlier one's).
 * - main(data, zip) writes the app's asset dataroom.zip: data/dataroom/ plus, for each book,
 *   contents/<CODE>/config.xml and popup.xml of its latest ebook package (the unit list reads
 *   config.xml before the book itself is downloaded). The build runs it before aapt.
 * Files are taken as they are, except:
 * - X.pdf.txt becomes X.pdf, one page per block between lines "----", the first line of a block
 *   as its heading; ASCII text only (Helvetica). Header lines: "#cover <label>" (page 1 is a cover
 *   with that label), "#start <n>" (printed number of the first numbered page, default 1; those
 *   pages are labelled " <n>", with the leading space the viewer looks labels up with),
 *   "#thumbnails" (also thumbnail/<page>.jpg beside it), "#link <page> <file>" (a launch link on
 *   that page to a file named relative to the PDF), "#goto <page> <to page>" (a link to a page),
 *   "#uri <page> <uri>" (a link to a URI), "#movie <page> <window> <file>" (a Movie annotation
 *   playing a file, a PDF popup: window 1 in full screen, 0 in a floating window).
 * - X.png.txt / X.jpg.txt become an image from "<w>x<h> <#background> <#band>".
 * - a folder X.zip.d becomes X.zip of its contents.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange;
import org.apache.pdfbox.pdmodel.common.PDPageLabels;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDSimpleFileSpecification;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionLaunch;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;

public final class ContentMaker {

    private ContentMaker() {
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        File data = new File(args[0]);
        Map<String, byte[]> files = new TreeMap<>();
        collect(new File(data, "dataroom"), "", files);
        for (File book : list(new File(data, "books"))) {
            for (File pkg : versions(book, "ebook")) {
                for (String name : new String[] {"config.xml", "popup.xml"}) {
                    File f = new File(pkg, name);
                    if (f.isFile()) {
                        files.put("contents/" + book.getName() + "/" + name, Files.readAllBytes(f.toPath()));
                    }
                }
            }
        }
        File zip = new File(args[1]);
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), zip(files));
    }

    /** Builds every package of data/books into out/contents/<CODE>/<name>_<version>.zip. */
    public static void make(File data, File out) throws IOException {
        for (File book : list(new File(data, "books"))) {
            File dir = new File(out, "contents/" + book.getName());
            dir.mkdirs();
            for (File pkg : list(book)) {
                String name = pkg.getName();
                String base = name.substring(0, name.lastIndexOf('_'));
                BigDecimal version = version(pkg);
                Map<String, byte[]> files = new TreeMap<>();
                for (File earlier : versions(book, base)) {
                    if (version(earlier).compareTo(version) <= 0) {
                        collect(earlier, "", files);
                    }
                }
                Files.write(new File(dir, name + ".zip").toPath(), zip(files));
            }
        }
    }

    /** The folders <base>_<version> of a book, oldest first. */
    static List<File> versions(File book, String base) {
        List<File> rtn = new ArrayList<>();
        for (File f : list(book)) {
            if (f.getName().substring(0, f.getName().lastIndexOf('_')).equals(base)) {
                rtn.add(f);
            }
        }
        rtn.sort((a, b) -> version(a).compareTo(version(b)));
        return rtn;
    }

    static BigDecimal version(File pkg) {
        return new BigDecimal(pkg.getName().substring(pkg.getName().lastIndexOf('_') + 1));
    }

    private static List<File> list(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    private static void collect(File dir, String prefix, Map<String, byte[]> files) throws IOException {
        for (File f : list(dir)) {
            String name = f.getName();
            if (f.isDirectory() && name.endsWith(".zip.d")) {
                Map<String, byte[]> inner = new TreeMap<>();
                collect(f, "", inner);
                files.put(prefix + name.substring(0, name.length() - 2), zip(inner));
            } else if (f.isDirectory()) {
                collect(f, prefix + name + "/", files);
            } else if (name.endsWith(".pdf.txt")) {
                pdf(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8), prefix, name.substring(0, name.length() - 4), files);
            } else if (name.endsWith(".png.txt") || name.endsWith(".jpg.txt")) {
                String[] spec = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
                String[] size = spec[0].split("x");
                files.put(prefix + name.substring(0, name.length() - 4), image(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                        Color.decode(spec[1]), Color.decode(spec[2]), 0, name.endsWith(".png.txt") ? "png" : "jpg"));
            } else {
                files.put(prefix + name, Files.readAllBytes(f.toPath()));
            }
        }
    }

    /** A plain picture: the background, a band across the middle and, for thumbnails, n bars. */
    private static byte[] image(int w, int h, Color bg, Color band, int bars, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(band);
        g.fillRect(0, h / 3, w, h / 6);
        for (int i = 0; i < bars; i++) {
            g.fillRect(w / 8, h / 2 + 8 + i * 8, w * 3 / 4, 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void pdf(List<String> src, String prefix, String name, Map<String, byte[]> files) throws IOException {
        String cover = null;
        int start = 1;
        boolean thumbnails = false;
        Map<Integer, String> links = new TreeMap<>();
        List<String[]> areas = new ArrayList<>();
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        pages.add(page);
        for (String line : src) {
            if (line.startsWith("#cover ")) {
                cover = line.substring(7).trim();
            } else if (line.startsWith("#start ")) {
                start = Integer.parseInt(line.substring(7).trim());
            } else if (line.equals("#thumbnails")) {
                thumbnails = true;
            } else if (line.startsWith("#link ")) {
                String[] a = line.substring(6).trim().split("\\s+", 2);
                links.put(Integer.valueOf(a[0]), a[1]);
            } else if (line.startsWith("#goto ") || line.startsWith("#uri ") || line.startsWith("#movie ")) {
                areas.add(line.substring(1).split("\\s+", line.startsWith("#movie ") ? 4 : 3));
            } else if (line.equals("----")) {
                page = new ArrayList<>();
                pages.add(page);
            } else {
                page.add(line);
            }
        }
        PDDocument doc = new PDDocument();
        try {
            for (int i = 0; i < pages.size(); i++) {
                PDPage p = new PDPage(PDPage.PAGE_SIZE_A4);
                doc.addPage(p);
                PDPageContentStream cs = new PDPageContentStream(doc, p);
                cs.beginText();
                cs.moveTextPositionByAmount(60, 760);
                List<String> lines = pages.get(i);
                for (int l = 0; l < lines.size(); l++) {
                    cs.setFont(l == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, l == 0 ? 22 : 14);
                    cs.drawString(lines.get(l));
                    cs.moveTextPositionByAmount(0, l == 0 ? -40 : -24);
                }
                cs.endText();
                int number = start + i - (cover == null ? 0 : 1);
                if (cover == null || i > 0) {
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 11);
                    cs.moveTextPositionByAmount(290, 40);
                    cs.drawString("- " + number + " -");
                    cs.endText();
                }
                String link = links.get(i + 1);
                if (link != null) {
                    cs.addRect(60, 400, 300, 40);
                    cs.closeAndStroke();
                    cs.beginText();
                    cs.setFont(PDType1Font.HELVETICA, 14);
                    cs.moveTextPositionByAmount(70, 415);
                    cs.drawString("Open " + link);
                    cs.endText();
                    PDActionLaunch action = new PDActionLaunch();
                    action.setFile(new PDSimpleFileSpecification(new COSString(link)));
                    PDRectangle area = new PDRectangle(300, 40);
                    area.move(60, 400);
                    PDAnnotationLink annotation = new PDAnnotationLink();
                    annotation.setRectangle(area);
                    annotation.setAction(action);
                    p.getAnnotations().add(annotation);
                }
                int k = 0;
                for (String[] area : areas) {
                    if (Integer.parseInt(area[1]) == i + 1) {
                        p.getAnnotations().add(area(cs, area, 340 - 60 * k++));
                    }
                }
                cs.close();
                if (thumbnails) {
                    files.put(prefix + "thumbnail/" + (i + 1) + ".jpg", image(90, 127, Color.WHITE, Color.LIGHT_GRAY, i + 1, "jpg"));
                }
            }
            PDPageLabels labels = new PDPageLabels(doc);
            if (cover != null) {
                PDPageLabelRange range = new PDPageLabelRange();
                range.setPrefix(cover);
                labels.setLabelItem(0, range);
            }
            PDPageLabelRange range = new PDPageLabelRange();
            range.setStyle(PDPageLabelRange.STYLE_DECIMAL);
            range.setPrefix(" ");
            range.setStart(start);
            labels.setLabelItem(cover == null ? 0 : 1, range);
            doc.getDocumentCatalog().setPageLabels(labels);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            files.put(prefix + name, out.toByteArray());
        } catch (Exception e) {
            throw new IOException(name, e);
        } finally {
            doc.close();
        }
    }

    /** A box at y with its caption, and the annotation area (kind, page, args) puts over it. */
    private static PDAnnotation area(PDPageContentStream cs, String[] area, int y) throws IOException {
        cs.addRect(60, y, 300, 40);
        cs.closeAndStroke();
        cs.beginText();
        cs.setFont(PDType1Font.HELVETICA, 14);
        cs.moveTextPositionByAmount(70, y + 15);
        cs.drawString(area[0] + " " + String.join(" ", Arrays.copyOfRange(area, 2, area.length)));
        cs.endText();
        PDRectangle r = new PDRectangle(300, 40);
        r.move(60, y);
        if (area[0].equals("movie")) {
            COSDictionary d = new COSDictionary();
            d.setItem(COSName.TYPE, COSName.ANNOT);
            d.setName(COSName.SUBTYPE, "Movie");
            d.setItem(COSName.RECT, r.getCOSArray());
            COSDictionary movie = new COSDictionary();
            movie.setString(COSName.F, area[3]);
            d.setItem(COSName.getPDFName("Movie"), movie);
            COSDictionary activation = new COSDictionary();
            if (area[2].equals("1")) {
                COSDictionary mh = new COSDictionary();
                mh.setItem(COSName.getPDFName("W"), COSInteger.get(1));
                COSDictionary sp = new COSDictionary();
                sp.setItem(COSName.getPDFName("MH"), mh);
                COSDictionary rendition = new COSDictionary();
                rendition.setItem(COSName.getPDFName("SP"), sp);
                activation.setItem(COSName.getPDFName("R"), rendition);
            } else {
                COSArray scale = new COSArray();
                scale.add(new COSFloat(1));
                scale.add(new COSFloat(1));
                activation.setItem(COSName.getPDFName("FWScale"), scale);
            }
            d.setItem(COSName.A, activation);
            return PDAnnotation.createAnnotation(d);
        }
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(r);
        if (area[0].equals("uri")) {
            PDActionURI uri = new PDActionURI();
            uri.setURI(area[2]);
            link.setAction(uri);
        } else {
            PDPageFitDestination dest = new PDPageFitDestination();
            dest.setPageNumber(Integer.parseInt(area[2]) - 1);
            link.setDestination(dest);
        }
        return link;
    }

    /** File entries only: the app's unzip makes a directory entry relative to its working folder. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
