/*
 * Loads annotations on a background thread for pages that have user annotations, running the
 * callback after each page loads. A start made during a pass only sets running again, and the
 * existing thread then makes one more pass. cancel stops the pass and waits for the thread to end.
 */
package udk.android.reader.view.pdf;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.util.ThreadUtil;

public class AnnotationScanService {

	private volatile boolean cancelled;

	private volatile boolean running;

	private PDF pdf;
	
	private Thread scanThread;

	public AnnotationScanService(PDF pdf) {
		this.pdf = pdf;
	}

	/**
	 * Consumes the running flag under the same lock as start, so a start either triggers another
	 * pass or sees scanThread cleared and launches a new thread.
	 */
	private synchronized boolean continueScan() {
		if(!this.running) {
			// finished
			this.scanThread = null;
			return false;
		}
		this.running = false;
		return true;
	}

	public void cancel() {
		this.cancelled = true;
		this.running = false;

		if(this.scanThread != null && this.scanThread.isAlive()) {
			ThreadUtil.joinQuietly(this.scanThread);
		}
	}
	
	public synchronized void start(final Runnable callback) {
		this.running = true;
		// An existing thread keeps the callback from the start that created it.
		if(this.scanThread != null) return;

		this.cancelled = false;
		final AnnotationScanService scanService = this;
		this.scanThread = new Thread() {
			
			@Override
			public final void run() {
				// rescan while new start requests arrive
				while(scanService.continueScan()) {
					final AnnotationService annotationService = scanService.pdf.getAnnotationService();
					int pageNumber = 0;
					// Each step asks for the next page after the last one found, and 0 ends the
					// pass; pages whose lookup fails are removed from the cache list.
					while((pageNumber = scanService.pdf.findUserAnnotationPage(pageNumber + 1)) != 0) {
						if(scanService.cancelled) break;
						if(annotationService.isAnnotationsLookupProcessed(pageNumber)) {
							continue;
						}
						if(!annotationService.lookupAnnotations(pageNumber, PageAnnotations.LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS, false)) {
							annotationService.unregistAnnotationsFromCacheList(pageNumber);
						} else {
							callback.run();
						}
						ThreadUtil.sleepQuietly(10);
					}
				}
				
			}
		};
		
		this.scanThread.start();
	}
}
