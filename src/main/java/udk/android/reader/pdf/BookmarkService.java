/*
 * Keeps the open document's bookmarks in a TreeSet that load caches and rereads from
 * SharedPreferences whenever the PDF's file path differs from the one last loaded. Every change
 * goes through load, edits that set and calls store, which writes the whole set back as a JSON
 * array under the path. Listeners are told after the lock is released. Bookmark equality is by
 * page, so removing or adding matches any bookmark of the same page, whatever its description.
 */
package udk.android.reader.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.util.LogUtil;

/**
 * The bookmarks of the open document, at most one per page, kept in the app's SharedPreferences
 * under the document's file path (only in memory for a document opened from a stream).
 */
public class BookmarkService {

	private static final String PREFERENCES = "udk.android.reader.pdf.bookmarks";

	private final PDF pdf;
	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without
	 * breaking the loop.
	 */
	private final List<BookmarkListener> listeners = new CopyOnWriteArrayList<BookmarkListener>();

	private String loadedPath;
	/**
	 * Cache of loadedPath's bookmarks, null until the first load; read and changed only under this
	 * object's lock.
	 */
	private TreeSet<Bookmark> bookmarks;

	public BookmarkService(PDF pdf) {
		this.pdf = pdf;
	}

	public void addListener(BookmarkListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(BookmarkListener listener) {
		listeners.remove(listener);
	}

	/** The bookmarks by page. */
	public synchronized Set<Bookmark> getBookmarks(Context context) {
		// A copy, so callers cannot change the cache without going through store.
		return new TreeSet<Bookmark>(load(context));
	}

	public synchronized Bookmark getBookmarkOfPage(Context context, int page) {
		for(Bookmark bookmark : load(context)) {
			if(bookmark.getPage() == page) return bookmark;
		}
		return null;
	}

	/** Adds bookmark, in place of the bookmark of its page. */
	public void addBookmarks(Context context, Bookmark bookmark) {
		synchronized(this) {
			TreeSet<Bookmark> all = load(context);
			// Removing first is needed: TreeSet.add keeps the old element when an equal one (same
			// page) is present, so the new description would be dropped.
			all.remove(bookmark);
			all.add(bookmark);
			store(context);
		}
		// Runs outside the lock, so a slow listener does not hold up other callers of this
		// service.
		for(BookmarkListener l : listeners) l.onBookmarkUpdated(new BookmarkEvent(bookmark));
	}

	/** Removes the bookmark of bookmark's page. */
	public void removeBookmarks(Context context, Bookmark bookmark) {
		synchronized(this) {
			// When the page had no bookmark, nothing is stored and no listener is told.
			if(!load(context).remove(bookmark)) return;
			store(context);
		}
		for(BookmarkListener l : listeners) l.onBookmarkUpdated(new BookmarkEvent(bookmark));
	}

	/**
	 * Removes the current page's bookmark, or asks for a description and bookmarks the page,
	 * telling the user with the given texts.
	 */
	public void uiThreatBookmark(final Context context, String pleaseInputDescription, final String bookmarkIsAdded, String bookmarkIsDeleted,
			String confirm, String cancel) {
		// The page is taken now; if the dialog is confirmed after the view has moved on, this page
		// is still the one bookmarked.
		final int page = pdf.getPage();
		Bookmark bookmark = getBookmarkOfPage(context, page);
		if(bookmark != null) {
			removeBookmarks(context, bookmark);
			Toast.makeText(context, bookmarkIsDeleted, Toast.LENGTH_SHORT).show();
			return;
		}
		final EditText input = new EditText(context);
		new AlertDialog.Builder(context)
			.setTitle(pleaseInputDescription)
			.setView(input)
			.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Bookmark added = new Bookmark();
					added.setPage(page);
					added.setDesc(input.getText().toString());
					addBookmarks(context, added);
					Toast.makeText(context, bookmarkIsAdded, Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(cancel, null)
			.show();
	}

	/** Shows the bookmarks (the listeners show their bookmark view). */
	public void deactivate() {
		for(BookmarkListener l : listeners) l.onBookmarkDeactivated(new BookmarkEvent(null));
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private TreeSet<Bookmark> load(Context context) {
		String path = pdf.getFilePath();
		// Cache hit when the path matches, both null included; opening another document makes the
		// next call reread.
		if(bookmarks != null && (path == null ? loadedPath == null : path.equals(loadedPath))) return bookmarks;
		bookmarks = new TreeSet<Bookmark>();
		loadedPath = path;
		// A document from a stream has no path, so its bookmarks live only in this set.
		if(path == null) return bookmarks;
		try {
			// Stored as e.g. [{"page":3,"desc":"intro"}]; on a parse error the entries read so far
			// stay in the set.
			JSONArray stored = new JSONArray(preferences(context).getString(path, "[]"));
			for(int i = 0; i < stored.length(); i++) {
				Bookmark bookmark = new Bookmark();
				bookmark.setPage(stored.getJSONObject(i).getInt("page"));
				bookmark.setDesc(stored.getJSONObject(i).optString("desc", ""));
				bookmarks.add(bookmark);
			}
		} catch(JSONException e) {
			LogUtil.e(e);
		}
		return bookmarks;
	}

	private void store(Context context) {
		// Without a path nothing is written, so the bookmarks last only as long as this cache.
		if(loadedPath == null) return;
		JSONArray stored = new JSONArray();
		try {
			for(Bookmark bookmark : bookmarks) stored.put(new JSONObject().put("page", bookmark.getPage()).put("desc", bookmark.getDesc()));
		} catch(JSONException e) {
			LogUtil.e(e);
		}
		preferences(context).edit().putString(loadedPath, stored.toString()).apply();
	}
}
