/*
 * Builds the quick bar label for the current page on a background thread and posts it to the bar.
 * The label is the page label, followed by " - " and the nearest outline title at or before the
 * page when the shared outline map has two or more entries. When both are empty, the document's
 * file name is used instead. If the map is not loaded and a document is open, a daemon thread is
 * started to load it without waiting, so titles only appear on a later run.
 */
package udk.android.reader.view.pdf.ui.navigation;

import android.util.SparseArray;

import java.io.File;
import java.util.List;

import udk.android.reader.pdf.Outline;
import udk.android.util.AssignChecker;
import udk.android.util.LogUtil;

final class QuickBarLabelThread extends Thread {
    final NavigationService navigation;
    QuickBarLabelThread(NavigationService navigation) {
        super();
        this.navigation = navigation;
    }
    
    @Override
    public final void run() {
        
        // Progress is pushed to the quick bar directly from this thread, before the label is
        // computed.
        this.navigation.quickBar.setProgress(
                this.navigation.pdfView.getPage(), 
                this.navigation.pdfView.getPageCount());
        
        String pageLabel = this.navigation.pdfView.getPageLabel(this.navigation.pdfView.getPage());
        
        // paging info
        String label = AssignChecker.isAssigned(pageLabel)?("" + pageLabel):("");
        
        // if no outline information, get once
        if(this.navigation.outlines == null && this.navigation.pdfView.isOpened()) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        // fetch outlines
                        List<Outline> values = QuickBarLabelThread.this.navigation.pdfView.getOutline();
                        if(!AssignChecker.isEmpty(values)) {
                            SparseArray<Outline> outlines = new SparseArray<Outline>();
                            for(Outline value:values) {
                                outlines.put(value.getPageIndex(), value);
                            }
                            QuickBarLabelThread.this.navigation.outlines = outlines;
                        }
                    }catch(Exception e) {
                        LogUtil.e(e);
                    }
                }
            };
            
            thread.setDaemon(true);
            thread.start();
        }
        
        // match current page match outline ?
        String title = null;
        // Fewer than two outlines add no title.
        if(!AssignChecker.isEmpty(this.navigation.outlines) && this.navigation.outlines.size() >= 2) {
            int pageIndex = this.navigation.pdfView.getPage();
            Outline outline = null;
            
            // Walks downward from the current page while the index is above zero: with outlines on
            // pages 3 and 10 and page 7 open, it checks 7, 6, 5, 4 and 3 and uses the title found
            // at 3.
            while(pageIndex > 0) {
                outline = this.navigation.outlines.get(pageIndex);
                if(outline != null) {
                    break;
                }
                pageIndex--;
            }
            if(outline != null) {
                title = outline.getTitle();
            }
        }
        
        if(AssignChecker.isAssigned(title)) {
            if(AssignChecker.isAssigned(label)) {
                // A label "v" and a title "Intro" join as "v - Intro"; either one alone is used as
                // it is.
                label += " - ";
            }
            label += title;
        }
        
        // still no valid label
        if(AssignChecker.isEmpty(label)) {
            title = this.navigation.pdfView.getPdfPath();
            if(AssignChecker.isAssigned(title)) {
                // Keeps only the part after the last separator, so "docs/a.pdf" becomes "a.pdf".
                if(title.indexOf(File.separator) >= 0) {
                    title = title.substring(title.lastIndexOf(File.separator) + 1);
                }
            }
            
            label = AssignChecker.isEmpty(title)?"":title;
        }
        
        final String label2 = label;
        
        // The label is set on the UI thread through the root view's queue.
        this.navigation.rootView.post(new Runnable() {
            @Override
            public void run() {
                QuickBarLabelThread.this.navigation.quickBar.setLabel(label2);
            }
        });
    }
}
