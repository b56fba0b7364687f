package udk.android.reader.pdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;

/**
 * Searches the pages' text for a keyword on its own thread, page by page to the last page. The
 * hits of a page are its QuadrangleSelections, one per line of each hit; the first of a hit holds
 * its content (the hit, or with LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT the words around it),
 * the others none. White space in the keyword matches any white space of the text.
 */
public class TextSearchService {

	private final PDF pdf;
	private final List<TextSearchListener> listeners = new CopyOnWriteArrayList<TextSearchListener>();
	private final Map<Integer, List<QuadrangleSelection>> searched = new ConcurrentHashMap<Integer, List<QuadrangleSelection>>();

	private volatile Thread thread;
	private volatile boolean searching;
	private volatile int searchedTotal;
	private volatile int processingTotal;

	public TextSearchService(PDF pdf) {
		this.pdf = pdf;
	}

	public void addListener(TextSearchListener listener) {
		if(!listeners.contains(listener)) listeners.add(listener);
	}

	public void removeListener(TextSearchListener listener) {
		listeners.remove(listener);
	}

	public boolean isSearchingNow() {
		return searching;
	}

	/** The hits found so far. */
	public int getNowSearchedTotal() {
		return searchedTotal;
	}

	/** The pages taken so far, the one being searched included. */
	public int getNowProcessingTotal() {
		return processingTotal;
	}

	/** The hits of page, null when it has none. */
	public List<QuadrangleSelection> getSearchedForPage(int page) {
		return searched.get(page);
	}

	/** Searches from startPage (page 1 when below 1), dropping the results of an earlier search. */
	public void startSearch(final String keyword, final boolean caseSensitive, final boolean wholeWord, int startPage) {
		stop();
		searched.clear();
		searchedTotal = 0;
		processingTotal = 0;
		final int from = Math.max(1, startPage);
		searching = true;
		for(TextSearchListener l : listeners) l.onTextSearchStarted(new TextSearchEvent(from));
		thread = new Thread() {
			@Override
			public void run() {
				try {
					for(int page = from; searching && page <= pdf.getPageCount(); page++) {
						processingTotal++;
						List<QuadrangleSelection> hits = searchPage(page, keyword, caseSensitive, wholeWord);
						if(!searching || hits.isEmpty()) continue;
						searched.put(page, hits);
						for(QuadrangleSelection hit : hits) {
							if(hit.getContent() != null) searchedTotal++;
						}
						for(TextSearchListener l : listeners) l.onTextSearchedInPage(new TextSearchEvent(page));
					}
				} catch(Exception e) {
					// the document closed under the search
					LogUtil.e(e);
				}
				if(searching) {
					searching = false;
					for(TextSearchListener l : listeners) l.onTextSearchFinished(new TextSearchEvent(from));
				}
			}
		};
		thread.start();
	}

	/** Stops the search and drops its results. */
	public void disposeSearch() {
		stop();
		searched.clear();
		for(TextSearchListener l : listeners) l.onTextSearchDisposed(new TextSearchEvent(0));
	}

	private void stop() {
		searching = false;
		Thread running = thread;
		thread = null;
		if(running != null && running != Thread.currentThread()) ThreadUtil.joinQuietly(running);
	}

	/**
	 * The page's text is taken as its words (split at white space, as the engine splits them)
	 * joined by single spaces; a hit there runs from a character of one word to one of another.
	 */
	private List<QuadrangleSelection> searchPage(int page, String keyword, boolean caseSensitive, boolean wholeWord) {
		List<QuadrangleSelection> hits = new ArrayList<QuadrangleSelection>();
		String needle = keyword.trim().replaceAll("\\s+", " ");
		String text = pdf.getPageTextSL(page).trim();
		if(needle.length() == 0 || text.length() == 0) return hits;
		String[] words = text.split("\\s+");
		StringBuilder joined = new StringBuilder();
		List<int[]> positions = new ArrayList<int[]>();
		for(int w = 0; w < words.length; w++) {
			if(w > 0) {
				joined.append(' ');
				positions.add(null);
			}
			for(int c = 0; c < words[w].length(); c++) {
				joined.append(words[w].charAt(c));
				positions.add(new int[] {w, c});
			}
		}
		String hay = caseSensitive ? joined.toString() : joined.toString().toLowerCase();
		if(!caseSensitive) needle = needle.toLowerCase();
		for(int s = hay.indexOf(needle); s >= 0; s = hay.indexOf(needle, s + 1)) {
			int e = s + needle.length();
			if(wholeWord && ((s > 0 && Character.isLetterOrDigit(hay.charAt(s - 1))) || (e < hay.length() && Character.isLetterOrDigit(hay.charAt(e))))) continue;
			int[] first = positions.get(s);
			int[] last = positions.get(e - 1);
			List<QuadrangleSelection> lines = pdf.getHighlightInRange(page, new CaretPosition(first[0], first[1]), new CaretPosition(last[0], last[1]));
			if(lines.isEmpty()) continue;
			String content = joined.substring(s, e);
			if(LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT) {
				int around = LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT;
				StringBuilder sb = new StringBuilder();
				for(int w = Math.max(0, first[0] - around); w <= Math.min(words.length - 1, last[0] + around); w++) {
					sb.append(sb.length() > 0 ? " " : "").append(words[w]);
				}
				content = sb.toString();
			}
			lines.get(0).setContent(content);
			hits.addAll(lines);
			s = e - 1;
		}
		return hits;
	}
}
