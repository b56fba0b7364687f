/*
 * Drives the reader's navigation bar. It switches among the page, search and bookmark panels,
 * mirrors the current page, page label and zoom into text views and a zoom seek bar, keeps a
 * back/forward page history, and shows a go-to-page dialog. clearInit must run first: it resolves
 * every view from the root view, wires the click and seek listeners, and registers this object
 * with the text search and bookmark services, which clearDispose later undoes. The document view
 * reports changes through onOpened, onPageChanged, onZoomChanged and onPDFViewModeChanged, and the
 * two services call back through the listener methods. Widget updates are posted to the root view
 * so they run on the UI thread, while outline and bookmark counts and search polling run on
 * background threads that share the page-indexed outline map with QuickBarLabelThread.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.Bookmark;
import udk.android.reader.pdf.BookmarkEvent;
import udk.android.reader.pdf.BookmarkListener;
import udk.android.reader.pdf.BookmarkService;
import udk.android.reader.pdf.Outline;
import udk.android.reader.pdf.TextSearchEvent;
import udk.android.reader.pdf.TextSearchListener;
import udk.android.reader.pdf.TextSearchService;
import udk.android.reader.res.Message;
import udk.android.reader.res.bitmap.BitmapService;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.ui.PDFUIViewEnvironment;
import udk.android.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;

/**
 * Navigation control
 */
public class NavigationService implements BookmarkListener, TextSearchListener {

    public enum SubMode {
        THUMBNAIL,
        ZOOM;
    }

    /**
     * thumbnail types
     */
    public static int THUMBNAIL_TYPE_NOIMAGE = 1;
    public static int THUMBNAIL_TYPE_FROM_ASSET = 2;
    public static int THUMBNAIL_TYPE_AUTOGENERATE = 3;

    /**
     * for history control
     */
    private int historyPending;
    /**
     * Position in history of the page now shown; canHistoryBackward needs it above zero, and
     * onClosed sets it to -1.
     */
    private int historyIndex;
    /**
     * Visited page indices, oldest first, at most 100 entries; recordHistory creates it lazily and
     * onClosed drops it. historyPending holds a target set by historyBackward or historyForward
     * until the resulting page change has been seen.
     */
    private LinkedList<Integer> history;

    PDFView pdfView;
    View rootView;
    BookmarkService bookmarkService;

    /*
     * Various navigation extension view
     */
    private PageNavigationExView pageNavView;
    private SearchNavigationExView searchNavView;
    private BookmarkNavigationExView bookmarkNavView;

    /*
     * field for page view
     */
    private TextView currentPageText;
    private TextView totalPageText;
    SeekBar zoomSeekBar;
    private TextView zoomPercentText;
    private TextView pageModeText;

    /*
     * field for thum view / zoom view
     */
    private View thumbSubModeView;
    private View zoomSubModeView;
    private View zoomButtonView;

    /*
     * field for search
     */
    private TextSearchService textSearchService;
    /**
     * Search status lines, filled by updateSearchProgress through posts to the root view,
     * including calls from the polling thread.
     */
    TextView searchStateText;
    TextView searchStateDetailText;

    /*
     * field for bookmark
     */
    private ImageView bookmarkActionButton;

    /*
     * field for history
     */
    private ImageView historyBackwardButton;
    private ImageView historyForwardButton;

    /*
     * for quick bar
     */
    NavigationQuickBar quickBar;

    /**
     * outlines by page index
     */
    SparseArray<Outline> outlines;

    /**
     * One of the THUMBNAIL_TYPE values as passed to clearInit; this class only stores it and hands
     * it out through getThumbnailType.
     */
    private int thumbnailType;

    /**
     * current goto popup dialog
     */
    private AlertDialog gotoDialog;

    /**
     * current listeners
     */
    private List<NavigationListener> listeners = new ArrayList<NavigationListener>();

    /**
     * Activate submode
     * 
     * @param mode
     */
    public void activateSubMode(SubMode mode) {
        View[] viewEles = new View[] {
                this.thumbSubModeView,
                this.zoomSubModeView
        };

        View activationView = null;

        if (mode == SubMode.THUMBNAIL) {
            activationView = this.thumbSubModeView;
        } else if (mode == SubMode.ZOOM) {
            activationView = this.zoomSubModeView;
        }

        // Only the matching panel becomes VISIBLE and the other GONE, so the two are never shown
        // together; a null mode leaves activationView null and hides both.
        for (View viewEle : viewEles) {
            if (viewEle == activationView) {
                viewEle.setVisibility(View.VISIBLE);
            } else {
                viewEle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param listener
     */
    public void addListener(final NavigationListener listener) {
        // Duplicates, judged by equals, are skipped, so each listener is notified once per event.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * can history backward
     * 
     * @return
     */
    public boolean canHistoryBackward() {
        // Index 0 is the oldest entry, so there is nothing before it; the -1 set by onClosed also
        // fails this test.
        return (this.historyIndex > 0);
    }

    /**
     * can history forward
     * 
     * @return
     */
    public boolean canHistoryForward() {
        // False before any page is recorded, and false while the index already points at the
        // newest entry.
        return (this.history != null && this.historyIndex < (this.history.size() - 1));
    }

    /**
     * clear when View dispose
     */
    public void clearDispose() {
        // Counterpart of the registrations in clearInit; it relies on the services that clearInit
        // stored.
        this.textSearchService.removeListener(this);
        this.bookmarkService.removeListener(this);
    }

    /**
     * clear before open / after close pdf document
     */
    public void clearInit(final View rootView, final PDFView pdfView, final int thumbType) {

        // Captured for the anonymous listeners below, which read fields through it at click time
        // rather than at wiring time.
        final NavigationService navigation = this;

        // Registers this object for search and bookmark events, which drive the panel switching in
        // the listener methods below.
        this.textSearchService = pdfView.getTextSearchService();
        this.textSearchService.addListener(this);

        this.bookmarkService = pdfView.getBookmarkService();
        this.bookmarkService.addListener(this);

        this.thumbnailType = thumbType;

        this.rootView = rootView;
        this.pdfView = pdfView;

        // get various view instances
        this.pageNavView = (PageNavigationExView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_PAGE);
        this.searchNavView = (SearchNavigationExView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH);
        this.bookmarkNavView = (BookmarkNavigationExView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_BOOKMARK);

        // The quick bar is looked up only when this flag is set; otherwise quickBar stays null,
        // which updateQuickBarLabel checks.
        if (PDFUIViewEnvironment.USE_NAVIGATION_QUICKBAR) {
            this.quickBar = (NavigationQuickBar) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_QUICKBAR);

            this.quickBar.setListener(new NavigationQuickBar.NavigationQuickBarListener() {

                @Override
                public void onUserInteractionEnd(final int page) {
                    // While the user drags the quick bar, the thumbnail list in the page panel
                    // follows the page, but only while that panel is visible.
                    if (navigation.pageNavView.getVisibility() == View.VISIBLE) {
                        navigation.pageNavView.focusItem(page);
                    }
                }

                @Override
                public void onUserInteracting(final int page) {
                    if (navigation.pageNavView.getVisibility() == View.VISIBLE) {
                        navigation.pageNavView.focusItem(page);
                    }
                }
            });
        }

        // stop button of the search view
        this.searchNavView.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH_STOP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The panel is not hidden here; onTextSearchDisposed restores the page panel when
                // that event arrives.
                navigation.textSearchService.disposeSearch();
            }
        });
        this.searchStateDetailText = (TextView)this.searchNavView.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH_STATE_DETAIL);
        this.searchStateText = (TextView)this.searchNavView.findViewById(PDFUIViewEnvironment.ID_NAV_SEARCH_STATE);

        this.bookmarkActionButton = (ImageView) this.bookmarkNavView.findViewById(PDFUIViewEnvironment.ID_NAV_BOOKMARK_ACTION);
        this.bookmarkActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Context context = navigation.rootView.getContext();
                navigation.bookmarkService.uiThreatBookmark(context,
                        Message.PLEASE_INPUT_DESCRIPTION,
                        Message.BOOKMARK_IS_ADDED,
                        Message.BOOKMARK_IS_DELETED,
                        Message.CONFIRM,
                        Message.CANCEL);
            }
        });
        this.bookmarkNavView.findViewById(PDFUIViewEnvironment.ID_NAV_BOOKMARK_STOP).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only deactivates the service; switching back to the page panel happens in
                // onBookmarkDeactivated.
                navigation.bookmarkService.deactivate();
            }
        });

        this.historyBackwardButton = (ImageView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD);
        // Clicks land on the separate hit view, while the image view kept in the field is the one
        // enabled and re-iconed after each page change.
        this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_BACKWARD_HIT).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        navigation.historyBackward();
                    }
                });

        this.historyForwardButton = (ImageView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_FORWARD);
        this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_HISTORY_FORWARD_HIT).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        navigation.historyForward();
                    }
                });

        this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_GOTO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                navigation.uiGoto();
            }
        });

        this.currentPageText = (TextView) this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_DISP_CURRENT_PAGE);
        this.totalPageText = (TextView) this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_DISP_TOTAL_PAGE);

        this.zoomButtonView = this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_ZOOM);
        this.zoomButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewClicked) {
                navigation.toggleSubMode();
            }
        });

        this.zoomPercentText = (TextView) this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_DISP_ZOOM);

        this.thumbSubModeView = this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_SUBMODE_THUMB);
        this.zoomSubModeView = this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_SUBMODE_ZOOM);

        this.zoomSeekBar = (SeekBar) this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_ZOOM_PROGRESS);
        this.zoomSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    // Set in onStartTrackingTouch and used for the whole drag to scale seek
                    // positions into zoom values.
                    float progressValue = 0;
                    // Kept between callbacks; it is only recomputed while ZOOM_EXP is 1.
                    boolean forceFitWidth;

                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

                        // only changes made by the user
                        if (!fromUser) {
                            // Programmatic changes, such as updateZoomProgress calling
                            // setProgress, stop here so they do not feed back into a new zoom
                            // request.
                            return;
                        }

                        // zoom = ZOOM_MIN + progress^ZOOM_EXP * (ZOOM_MAX - ZOOM_MIN) /
                        // progressValue. For example, with ZOOM_EXP 1, a seek bar max of 100 and a
                        // zoom range of 1 (progressValue 100), progress 50 gives ZOOM_MIN + 50 * 1
                        // / 100 = ZOOM_MIN + 0.5.
                        float value = (float) Math.pow((double) progress, (double) LibConfiguration.ZOOM_EXP);
                        final float recommandZoom = PDFView.ZOOM_MIN + (value * ((PDFView.ZOOM_MAX - PDFView.ZOOM_MIN) / this.progressValue));

                        if (LibConfiguration.ZOOM_EXP == 1) {

                            // On a linear scale the position just below the end (progress 99 of a
                            // max of 100) also applies fit-width after the computed zoom.
                            this.forceFitWidth = (progress + 1) == seekBar.getMax();

                            if (this.forceFitWidth) {
                                if (LibConfiguration.DEBUG_ENABLE) {
                                    LogUtil.d("#ZOOM=force fit width#");
                                }
                            }
                        }

                        if (LibConfiguration.DEBUG_ENABLE) {
                            LogUtil.d("#ZOOM=" + recommandZoom + "/" + progressValue + "#");
                        }

                        // For the forced position, fit-width is applied after this zoom call.
                        pdfView.zoom(recommandZoom, true);

                        if (forceFitWidth) {
                            pdfView.updateFitDirectly(PDFView.FIT_WIDTH);
                        }

                        // Posted so the percent label reads the zoom back from the view on a later
                        // UI-thread pass, not inside this callback.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshPageDisplay(false, true);
                            }
                        });

                        // log zoom value
                        if (LibConfiguration.DEBUG_ENABLE) {
                            LogUtil.d("## SET zoom=" + recommandZoom + ", max=" + seekBar.getMax() + ", progress=" + progress +
                                    ", calculatedBackWard=" + pdfView.getZoomProgress(seekBar.getMax()));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                        // The drag's upper zoom comes from a Float tag on the seek bar; a tag of 0
                        // falls back to ZOOM_MAX.
                        float maxZoom = (Float) seekBar.getTag(PDFUIViewEnvironment.ID_NAV_ZOOM_MAX);
                        if (maxZoom == 0) {
                            maxZoom = PDFView.ZOOM_MAX;
                        }
                        // progressValue = max / (maxZoom - ZOOM_MIN)^(1/ZOOM_EXP); with ZOOM_EXP
                        // 1, a max of 100 and a range of 4 it is 25.
                        this.progressValue = seekBar.getMax() / (float) Math.pow(maxZoom - PDFView.ZOOM_MIN, 1f / LibConfiguration.ZOOM_EXP);
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

        // page mode button, switches back to PDF view mode
        if (LibConfiguration.USE_UI_NAVIGATION_MENU_PAGELAYOUT) {
            // Resolved only when this flag is set; otherwise pageModeText stays null, which
            // onOpened and onPDFViewModeChanged check before writing DP or SP.
            this.pageModeText = (TextView) this.pageNavView.findViewById(PDFUIViewEnvironment.ID_NAV_PAGEMODE);
            this.pageModeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PDFView pdfView = navigation.pdfView;
                    // Only leaves other view modes; tapping while already in PDF mode does
                    // nothing.
                    if (pdfView.getViewMode() != PDFView.ViewMode.PDF) {
                        pdfView.changeViewMode(PDFView.ViewMode.PDF);
                    }
                }
            });
        }
    }

    /**
     * Get subMode
     *
     * @return subMode
     */
    public SubMode getSubMode() {
        // Thumbnail visibility is checked first, so THUMBNAIL wins if both were visible; null
        // means neither panel is shown.
        if ((this.thumbSubModeView.getVisibility() == View.VISIBLE)) {
            return SubMode.THUMBNAIL;
        }
        if ((this.zoomSubModeView.getVisibility() == View.VISIBLE)) {
            return SubMode.ZOOM;
        }
        return null;
    }

    /**
     * Get thumbnailType
     *
     * @return thumbnailType
     */
    public int getThumbnailType() {
        return this.thumbnailType;
    }

    /**
     * history backward
     */
    public void historyBackward() {
        if (!canHistoryBackward()) {
            return;
        }

        // Worked case: history [3, 7, 12] at index 2 moves to index 1, sets historyPending to 7
        // and goes to page 7; the onPageChanged that follows consumes historyPending in
        // recordHistory, so the list stays unchanged.
        this.historyIndex--;
        this.historyPending = this.history.get(this.historyIndex);

        LogUtil.d("## HISTORY BACK " + this.historyPending + " SIZE " + this.history.size());

        gotoPage(this.historyPending);
    }

    /**
     * history forward
     */
    public void historyForward() {
        if (!canHistoryForward()) {
            return;
        }

        this.historyIndex++;
        // Mirror of historyBackward: from index 1 of [3, 7, 12] it goes to 12, and the pending
        // marker again stops recordHistory from appending it.
        this.historyPending = this.history.get(this.historyIndex);

        gotoPage(this.historyPending);
    }

    public void invalidateThumbnails() {
        // Invalidates the thumbnail lists of all three panels, not only the visible one.
        this.pageNavView.getThumbView().invalidateData();
        this.searchNavView.getThumbView().invalidateData();
        this.bookmarkNavView.getThumbView().invalidateData();
    }

    /**
     * Is bookmark activated
     *
     * @return isBookmarkActive
     */
    public boolean isBookmarkActivated() {
        // isShown is true only while the panel and all its ancestors are visible, so this follows
        // the state set by the bookmark callbacks.
        return this.bookmarkNavView.isShown();
    }

    /**
     * Is bookmark enable
     *
     * @return isBookmarkEnable
     */
    public boolean isBookmarkEnabled() {
        // Reads back the enabled state that uiSetBookmarkEnable sets, looking the menu button up
        // again on every call.
        return ((ImageView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_BOOKMARK)).isEnabled();
    }

    /**
     * Is search activated
     *
     * @return isSearchActive
     */
    public boolean isSearchActivated() {
        return this.searchNavView.isShown();
    }

    @Override
    public void onBookmarkActivated(final BookmarkEvent bookmarkEvent) {
        // dispose search
        this.textSearchService.disposeSearch();

        // The bookmark panel becomes the only visible one before updateBookmarkButton runs,
        // because that method returns early unless this panel is visible.
        this.pageNavView.setVisibility(View.GONE);
        this.searchNavView.setVisibility(View.GONE);
        this.bookmarkNavView.setVisibility(View.VISIBLE);

        updateBookmarkButton();
    }

    @Override
    public void onBookmarkDeactivated(final BookmarkEvent bookmarkEvent) {
        // dispose bookmark
        this.pageNavView.setVisibility(View.VISIBLE);
        this.searchNavView.setVisibility(View.GONE);
        this.bookmarkNavView.setVisibility(View.GONE);

        // dispose bookmark list
        for (NavigationListener listener : this.listeners) {
            // Listeners receive null; they are only told that the bookmark view closed.
            listener.onBookmarkViewClosed(null);
        }

        // Asks for a fresh render of the page after leaving bookmark mode.
        this.pdfView.requestRendering();
    }

    @Override
    public void onBookmarkLinkRequested(final BookmarkEvent bookmarkEvent) {
        // ignore
    }

    @Override
    public void onBookmarkUpdated(final BookmarkEvent bookmarkEvent) {
        // Both the add/remove icon for the current page and the bookmark count in the menu depend
        // on the bookmark set.
        updateBookmarkButton();

        updateBookmarkInfo();
    }

    public void onClosed() {

        // Resets per-document state; historyIndex -1 with a null list makes both canHistory checks
        // false until a page is recorded.
        this.outlines = null;

        this.historyPending = 0;
        this.historyIndex = -1;
        this.history = null;
    }

    public void onOpened(final int pageIndex) {

        // Drops outlines of a previous document so that updateMenuInfo or QuickBarLabelThread
        // loads them again.
        this.outlines = null;

        try {
            final NavigationService navigation = this;

            // The posted run updates, in order, the zoom bar, the page and zoom text, the quick
            // bar label and the page mode label. It then records the opened page and sets the
            // history buttons, whose enabled state and icons depend on that entry.
            this.rootView.post(new Runnable() {
                @Override
                public void run() {
                    navigation.updateZoomProgress();
                    navigation.refreshPageDisplay(true, true);

                    navigation.updateQuickBarLabel();

                    // DP or SP follows the global DOUBLE_PAGE_VIEWING setting.
                    if (navigation.pageModeText != null) {
                        navigation.pageModeText.setText(LibConfiguration.DOUBLE_PAGE_VIEWING ? "DP" : "SP");
                    }

                    navigation.recordHistory(pageIndex);

                    navigation.historyBackwardButton.setEnabled(navigation.canHistoryBackward());
                    navigation.historyBackwardButton.setImageBitmap(BitmapService.getInstance().getIcon(
                            navigation.canHistoryBackward() ? "butt_history_backward" : "butt_history_backward_disabled"));
                    navigation.historyForwardButton.setEnabled(navigation.canHistoryForward());
                    navigation.historyForwardButton.setImageBitmap(BitmapService.getInstance().getIcon(
                            navigation.canHistoryForward() ? "butt_history_forward" : "butt_history_forward_disabled"));
                }
            });
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public void onPDFViewModeChanged() {
        updateZoomProgress();
        refreshPageDisplay(true, true);

        if (this.pageModeText != null) {
            this.pageModeText.setText(LibConfiguration.DOUBLE_PAGE_VIEWING ? "DP" : "SP");
        }
    }

    public void onPageChanged(final int pageIndex) {
        // recordHistory runs before the history buttons are refreshed, and the posted runnable
        // reads their state after that.
        updateBookmarkButton();

        recordHistory(pageIndex);

        // Only the page text is refreshed here; the zoom percent stays as it was.
        refreshPageDisplay(true, false);

        updateQuickBarLabel();

        final NavigationService navigation = this;

        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                navigation.historyBackwardButton.setEnabled(navigation.canHistoryBackward());
                navigation.historyBackwardButton.setImageBitmap(BitmapService.getInstance().getIcon(navigation.canHistoryBackward() ? "butt_history_backward"
                        : "butt_history_backward_disabled"));
                navigation.historyForwardButton.setEnabled(navigation.canHistoryForward());
                navigation.historyForwardButton.setImageBitmap(BitmapService.getInstance().getIcon(navigation.canHistoryForward() ? "butt_history_forward"
                        : "butt_history_forward_disabled"));
            }
        });

    }

    @Override
    public void onTextSearchDisposed(final TextSearchEvent textSearchEvent) {

        final NavigationService navigation = this;

        // Posted so the panel change runs on the UI thread; nothing changes when the search panel
        // is not visible, for example after bookmark mode has replaced it.
        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                // close the search view if it is shown
                if (navigation.searchNavView.getVisibility() == View.VISIBLE) {
                    navigation.pageNavView.setVisibility(View.VISIBLE);
                    navigation.searchNavView.setVisibility(View.GONE);
                    navigation.bookmarkNavView.setVisibility(View.GONE);

                    // dispose keyword list
                    for (NavigationListener listener : navigation.listeners) {
                        listener.onSearchViewClosed(null);
                    }
                }
            }
        });
    }

    @Override
    public void onTextSearchFinished(final TextSearchEvent textSearchEvent) {
        updateSearchProgress();
    }

    @Override
    public void onTextSearchStarted(final TextSearchEvent textSearchEvent) {
        // Refreshes the text once at start; the polling thread below keeps it updating every
        // second, separately from the per-page events.
        updateSearchProgress();

        final NavigationService navigation = this;

        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                navigation.pageNavView.setVisibility(View.GONE);
                navigation.bookmarkNavView.setVisibility(View.GONE);
                navigation.searchNavView.setVisibility(View.VISIBLE);
            }
        });

        // start polling
        new Thread() {
            @Override
            public void run() {
                // The loop ends on the first check after isSearchingNow turns false; an
                // interrupted sleep is only logged and polling continues.
                while (navigation.textSearchService.isSearchingNow()) {
                    updateSearchProgress();

                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        }.start();

    }

    @Override
    public void onTextSearchedInPage(final TextSearchEvent textSearchEvent) {
        updateSearchProgress();
    }

    public void onZoomChanged() {
        // Moves the seek bar to match the new zoom and refreshes only the percent text.
        updateZoomProgress();
        refreshPageDisplay(false, true);
    }

    /**
     * refresh current page display
     * 
     * @param updatePage
     * @param updateZoom
     */
    final void refreshPageDisplay(final boolean updatePage, final boolean updateZoom) {

        // Does nothing until a document is open.
        if (!this.pdfView.isOpened()) {
            return;
        }

        if (updateZoom) {

            PDFView.ViewMode viewMode = this.pdfView.getViewMode();
            float zoom;

            // Text reflow mode has its own text zoom, so the percent shown comes from it instead
            // of the image zoom.
            if (viewMode == PDFView.ViewMode.TEXTREFLOW) {
                zoom = this.pdfView.getTextZoom();
            } else {
                // should use image view (pdf / thumbnail)
                zoom = this.pdfView.getZooming();
            }

            updatePageDisplay(updatePage, updateZoom, zoom);
        } else {
            // updatePageDisplay ignores the zoom argument when updateZoom is false.
            updatePageDisplay(updatePage, updateZoom, 0f);
        }
    }

    /**
     * remove listener
     * 
     * @param listener
     */
    public void removeListener(final NavigationListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * toggle navigation submode
     */
    public void toggleSubMode() {
        final SubMode subMode = getSubMode();

        // Anything but THUMBNAIL, including a null submode with both panels hidden, switches to
        // THUMBNAIL.
        activateSubMode((subMode == SubMode.THUMBNAIL) ? SubMode.ZOOM : SubMode.THUMBNAIL);
    }

    /**
     * goto page view
     */
    public void uiGoto() {

        final NavigationService navigation = this;

        final Context context = this.rootView.getContext();

        final EditText input = new EditText(context);

        /**
         * show the go action on the soft keyboard
         */
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int action, final KeyEvent event) {

                /**
                 * event could be a null when user hit the soft keyboard
                 * goto button(depend on skin)
                 */
                if (event != null) {
                    // Key-down and repeat events are consumed without acting, so a hardware enter
                    // key navigates once, on its up event; a null event from the soft keyboard
                    // goes straight through.
                    if (event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                }

                // close dialog ASAP
                if (navigation.gotoDialog != null && navigation.gotoDialog.isShowing()) {
                    // Dismissed before navigating, so the dialog does not stay over the page
                    // change.
                    navigation.gotoDialog.dismiss();
                }

                String text = input.getText().toString();
                // The text is first looked up as a page label, and only a result of zero or less
                // falls back to parsing it as a number: a label such as "iv" resolves through the
                // label lookup, while "12" with no such label parses to 12. If parsing fails, the
                // label result is kept and still passed to gotoPage.
                int page = navigation.pdfView.getPageForLabel(text);
                if (page <= 0) {
                    try {
                        page = Integer.parseInt(text);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

                navigation.gotoPage(page);

                // A null field marks that no goto dialog is open; each of the three exits from the
                // dialog clears it.
                navigation.gotoDialog = null;

                return true;
            }
        });
        input.setSingleLine();

        // FIXME hard coded
        if (SystemUtil.needWhiteBackgroundForTheme(context)) {
            input.setBackgroundColor(Color.WHITE);
        }

        // Kept so the editor action above can dismiss it; the positive button repeats the editor
        // action's page resolution.
        this.gotoDialog = new AlertDialog.Builder(context)
                .setTitle(Message.PLEASE_INPUT_PAGE_TO_GO)
                .setView(input)
                .setPositiveButton(
                        Message.CONFIRM,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                String text = input.getText().toString();
                                int page = navigation.pdfView.getPageForLabel(text);
                                if (page <= 0) {
                                    try {
                                        page = Integer.parseInt(text);
                                    } catch (Exception e) {
                                        LogUtil.e(e);
                                    }
                                }

                                navigation.gotoPage(page);

                                navigation.gotoDialog = null;
                            }
                        })
                .setNegativeButton(Message.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Canceled.
                        navigation.gotoDialog = null;
                    }
                })
                .show();
    }

    /**
     * refresh bookmark enable status on UI
     *
     * @param enable
     */
    public void uiSetBookmarkEnable(final boolean enable) {
        // Sets the enabled state and icon together; isBookmarkEnabled later reads the enabled
        // state back.
        ImageView bookmarkView = (ImageView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_BOOKMARK);

        bookmarkView.setEnabled(enable);
        bookmarkView.setImageBitmap(BitmapService.getInstance().getIcon(enable ? "butt_bookmark" : "butt_bookmark_disabled"));

    }

    /**
     * update menu information
     */
    public void updateMenuInfo() {
        // The outline count is updated only when the menu has a TOC info view; the bookmark count
        // below is updated either way.
        final TextView tocView = (TextView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_TOC_INFO);
        if (tocView != null) {
            // update outline information
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Outlines are fetched on this background thread, and the label text is
                        // posted back to the UI thread.
                        List<Outline> outlines = NavigationService.this.pdfView.getOutline();

                        String message = "";
                        if (AssignChecker.isEmpty(outlines)) {
                            message = Message.NO_OUTLINE;
                        } else if (outlines.size() == 1) {
                            // One outline uses the singular message; otherwise the count is
                            // prefixed to the plural one, so 3 outlines give "3" followed by
                            // SIZE_OUTLINE.
                            message = "" + outlines.size() + Message.SIZE_OUTLINE_SINGLE;
                        } else {
                            message = "" + outlines.size() + Message.SIZE_OUTLINE;
                        }

                        // update message
                        final String message2 = message;
                        NavigationService.this.rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                tocView.setText(message2);
                            }
                        });

                        // for matching current page
                        if (!AssignChecker.isEmpty(outlines)) {
                            // Keyed by page index; when several outlines share a page, the later
                            // one in the list replaces the earlier, so QuickBarLabelThread sees
                            // one title per page.
                            SparseArray<Outline> pageOutlines = new SparseArray<Outline>();
                            for (Outline outline : outlines) {
                                pageOutlines.put(outline.getPageIndex(), outline);
                            }
                            NavigationService.this.outlines = pageOutlines;
                        } else {
                            NavigationService.this.outlines = null;
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }

            }.start();
        }

        updateBookmarkInfo();
    }

    /**
     * Update the bookmark information(the count of bookmark)
     */
    private void updateBookmarkInfo() {
        // Returns at once when the menu has no bookmark info view.
        TextView bookmarkInfoView = (TextView) this.rootView.findViewById(PDFUIViewEnvironment.ID_NAV_MENU_BOOKMARK_INFO);
        if (bookmarkInfoView == null) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                final TextView textView = bookmarkInfoView;

                try {
                    // The bookmark set is read on this background thread and the count text is
                    // posted back, with the same singular/plural rule as the outline count.
                    Set<Bookmark> bookmarks = NavigationService.this.bookmarkService.getBookmarks(NavigationService.this.rootView.getContext());

                    String message = "";
                    if (AssignChecker.isEmpty(bookmarks)) {
                        message = Message.NO_BOOKMARK;
                    } else if (bookmarks.size() == 1) {
                        message = "" + bookmarks.size() + Message.SIZE_BOOKMARK_SINGLE;
                    } else {
                        message = "" + bookmarks.size() + Message.SIZE_BOOKMARK;
                    }

                    // update message
                    String message2 = message;
                    NavigationService.this.rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(message2);
                        }
                    });

                } catch (Exception e) {
                    LogUtil.e(e);
                }

            }
        }.start();
    }

    /**
     * update search progress
     */
    private void updateSearchProgress() {
        // The counters are read on the calling thread, which may be the polling thread, and only
        // the text update is posted.
        final int searchedTotal = this.textSearchService.getNowSearchedTotal();
        final int processingTotal = this.textSearchService.getNowProcessingTotal();
        final boolean finished = !this.textSearchService.isSearchingNow();

        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                // While searching, DO_SEARCHING is followed by processingTotal minus one, so 5
                // shows 4. Once finished, or when processingTotal is below 1, the searched total
                // is shown instead and the detail line is blanked.
                if (!finished && processingTotal >= 1) {
                    searchStateText.setText(Message.DO_SEARCHING + (processingTotal - 1));
                    if (LibConfiguration.TEXTSEARCH_DEBUG) {
                        // The searched-versus-processing counts appear only with TEXTSEARCH_DEBUG
                        // set.
                        searchStateDetailText.setText(searchedTotal + " / " + processingTotal);
                    }
                } else {
                    searchStateText.setText(Message.DO_SEARCHING_FINISHED + " / " + searchedTotal);
                    searchStateDetailText.setText(" ");
                }
            }
        });
    }

    /**
     * Sets the bar from the view's zoom, scaled to the bar's max; onProgressChanged ignores this
     * because fromUser is false.
     */
    public void updateZoomProgress() {
        // update zoom progress
        this.zoomSeekBar.setProgress(this.pdfView.getZoomProgress(this.zoomSeekBar.getMax()));
    }

    /**
     * @param show
     * @param updateZoom
     * @param zoom
     */
    private void updatePageDisplay(final boolean show, final boolean updateZoom, final float zoom) {
        if (!this.pdfView.isOpened()) {
            return;
        }

        final NavigationService navigation = this;

        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    // get pagelabel(null for not use)
                    String pageLabel = null;
                    // A page label in parentheses is added only when the quick bar is off, since
                    // QuickBarLabelThread puts the page label on the quick bar otherwise.
                    if (!PDFUIViewEnvironment.USE_NAVIGATION_QUICKBAR) {
                        pageLabel = NavigationService.this.pdfView.getPageLabel();
                    }

                    // make label
                    pageLabel = AssignChecker.isAssigned(pageLabel) ? ("(" + pageLabel + ")") : "";

                    // For example, page 5 with label "v" in a 120-page document shows "5(v)" and
                    // "/120"; without a label it shows just "5".
                    navigation.currentPageText.setText(NavigationService.this.pdfView.getPage() + pageLabel);
                    navigation.totalPageText.setText("/" + NavigationService.this.pdfView.getPageCount());
                }

                if (updateZoom) {
                    // Zoom is shown as a truncated percentage, so 1.257 becomes "125%".
                    navigation.zoomPercentText.setText(((int) (zoom * 100f)) + "%");
                }
            }
        });
    }

    /**
     * go to the page, leaving thumbnail mode first
     * 
     * @param pageIndex
     */
    final void gotoPage(final int pageIndex) {
        // Leaves thumbnail mode before paging; other view modes, such as text reflow, are kept.
        if (this.pdfView.getViewMode() == PDFView.ViewMode.THUMBNAIL) {
            this.pdfView.changeViewMode(PDFView.ViewMode.PDF);
        }

        this.pdfView.page(pageIndex);
    }

    /**
     * apply the fit mode, leaving thumbnail mode first
     * 
     * @param fit
     */
    final void updateFitDirectly(final int fit) {
        // Leaves thumbnail mode the same way gotoPage does before applying the fit.
        if (this.pdfView.getViewMode() == PDFView.ViewMode.THUMBNAIL) {
            this.pdfView.changeViewMode(PDFView.ViewMode.PDF);
        }

        this.pdfView.updateFitDirectly(fit);
    }

    /**
     * skips recording once while historyPending is set (history going back / forward)
     * 
     * @param pageIndex
     */
    private void recordHistory(final int pageIndex) {
        // History starts lazily on the first recorded page, including after onClosed has nulled
        // it.
        if (this.history == null) {
            this.history = new LinkedList<Integer>();
        }

        // A pending target means this page change came from historyBackward or historyForward; the
        // marker is cleared and nothing is recorded, so the list and index stay as those methods
        // left them.
        if (this.historyPending > 0) {
            this.historyPending = 0;
            return;
        }

        // Forward entries past the current index are dropped before appending: at index 1 of [3,
        // 7, 12], visiting 20 gives [3, 7, 20].
        while (this.history.size() - 1 > this.historyIndex) {
            this.history.removeLast();
        }

        this.history.add(Integer.valueOf(pageIndex));

        // limit history
        if (this.history.size() > 100) {
            // Drops the oldest entry to keep at most 100; the index is recomputed afterwards, so
            // it stays on the newest entry (99).
            this.history.removeFirst();
        }

        this.historyPending = 0;
        this.historyIndex = this.history.size() - 1;
    }

    /**
     * Does nothing unless the bookmark panel is visible, so callers such as onBookmarkActivated
     * must show the panel first.
     */
    private void updateBookmarkButton() {
        // only renderring when the view visible
        if (this.bookmarkNavView.getVisibility() != View.VISIBLE) {
            return;
        }

        final NavigationService navigation = this;

        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                // The page and bookmark lookups happen inside the posted runnable, so they reflect
                // the page at run time. The remove icon shows when the page already has a
                // bookmark, and the add icon otherwise.
                int pageIndex = navigation.pdfView.getPage();
                Bookmark bookmark = navigation.bookmarkService.getBookmarkOfPage(navigation.rootView.getContext(), pageIndex);

                navigation.bookmarkActionButton.setImageBitmap(BitmapService.getInstance().getIcon(
                        (bookmark != null) ? "btn_nav_remove_bookmark" : "btn_nav_add_bookmark"));
            }
        });
    }

    /**
     * Update quickbar title
     */
    private void updateQuickBarLabel() {

        // Returns when the quick bar is disabled or clearInit has not resolved it.
        if (!PDFUIViewEnvironment.USE_NAVIGATION_QUICKBAR || this.quickBar == null) {
            return;
        }

        Thread thread = new QuickBarLabelThread(this);
        // A daemon thread, so it does not keep the JVM running on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * render current view
     */
    final void renderCurrent() {
        this.pdfView.requestRendering();
    }
}
