/*
 * Checks DBHelper's annotation, bookmark and lecture-progress tables under Robolectric. Each test
 * inserts rows under the key "book" and a few under "other", then selects, updates and deletes
 * through the helper, checking that only the named key's rows change. The shared instance is
 * released after every test.
 */
package udk.android.visangviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import udk.android.reader.pdf.Bookmark;
import udk.android.visangviewer.database.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/**
	 * JUnit builds a new test object for each test method, so getInstance runs again after the
	 * previous test's release().
	 */
	private final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());

	@After
	public void release() {
		DBHelper.release();
	}

	@Test
	public void annotationsAreKeptPerKeyAndType() {
		db.insertAnnotation("n1", "book", 3, "Text", "<xfdf>1</xfdf>", "MYLINK");
		db.insertAnnotation("n2", "book", 1, "Ink", "<xfdf>2</xfdf>", null);
		db.insertAnnotation("n3", "other", 1, "Ink", "<xfdf>3</xfdf>", null);
		db.insertAnnotation("n4", "book", 5, "Text", "<xfdf>4</xfdf>", "MYLINK");

		// The three "book" rows come back in page order (n2 on page 1, n1 on 3, n4 on 5), not in
		// insertion order, and n3 under "other" is left out.
		assertEquals(Arrays.asList("<xfdf>2</xfdf>", "<xfdf>1</xfdf>", "<xfdf>4</xfdf>"), db.selectAnnotation("book"));
		// Only the two Text rows with link MYLINK match, giving their pages 3 and 5; the Ink row
		// n2 is skipped.
		assertEquals(Arrays.asList(3, 5), db.selectAnnotationPageByType("book", "Text", "MYLINK"));

		assertTrue(db.updateAnnotation("n2", 2, "<xfdf>2b</xfdf>"));
		assertEquals(Arrays.asList("<xfdf>2b</xfdf>"), db.selectAnnotationByType("book", "Ink"));

		assertTrue(db.deleteAnnotation("n1"));
		// Returns true only when a row was removed, so deleting n1 a second time gives false.
		assertFalse(db.deleteAnnotation("n1"));
		db.clearAnnotation("book");
		assertTrue(db.selectAnnotation("book").isEmpty());
		// clearAnnotation("book") leaves n3, which is stored under "other".
		assertEquals(1, db.selectAnnotation("other").size());
	}

	@Test
	public void bookmarksAreKeptPerKey() {
		db.insertBookmark("book", 4, "intro", "2026-12-16");
		db.insertBookmark("book", 2, null, "2026-12-16");
		db.insertBookmark("other", 9, "x", "2026-12-16");

		db.updateBookmark("book", 4, "renamed");
		List<Bookmark> bookmarks = db.selectBookmark("book");
		assertEquals(2, bookmarks.size());
		// The order of selectBookmark is not relied on, so the page-4 bookmark is found by its
		// page.
		Bookmark renamed = bookmarks.get(bookmarks.get(0).getPage() == 4 ? 0 : 1);
		assertEquals("renamed", renamed.getDesc());

		db.deleteBookmark("book", 4);
		bookmarks = db.selectBookmark("book");
		assertEquals(1, bookmarks.size());
		assertEquals(2, bookmarks.get(0).getPage());
	}

	@Test
	public void lectureProgressIsKeptPerGradeAndClass() {
		db.insertLectureProgress("book", 2, 7, 10);
		db.insertLectureProgress("book", 1, 3, 5);
		assertTrue(db.existLectureProgress("book", 2, 7));
		assertFalse(db.existLectureProgress("book", 2, 8));

		db.updateLectureProgress("book", 2, 7, 12);
		List<Map<String, Object>> rows = db.selectLectureProgress("book");
		assertEquals(2, rows.size());
		// Grade 1 comes first although it was inserted second; row 1 is grade 2, class 7, with its
		// page raised from 10 to 12.
		assertEquals(1, rows.get(0).get("grade"));
		assertEquals(12, rows.get(1).get("page"));

		// The cast picks the overload that deletes by seq; the next call deletes the other row by
		// key, grade and class.
		db.deleteLectureProgress((Integer) rows.get(0).get("seq"));
		db.deleteLectureProgress("book", 2, 7);
		assertTrue(db.selectLectureProgress("book").isEmpty());
	}
}
