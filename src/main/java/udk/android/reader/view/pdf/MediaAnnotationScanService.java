/*
 * Scans PDF pages that hold user annotations on a background thread, looking up media annotations
 * on each page not yet processed and running a callback whenever a lookup returns true. When the
 * thread already exists, start only raises the scanning flag, so the running thread does one more
 * full pass. cancel stops the passes and waits for the thread to end.
 */
package udk.android.reader.view.pdf;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.util.ThreadUtil;

public class MediaAnnotationScanService {

	private PDF pdf;

	private boolean cancelled;
	private boolean scanning;

	private Thread scanThread;

	public void cancel() {
		cancelled = true;
		scanning = false;
		if(scanThread != null && scanThread.isAlive()) ThreadUtil.joinQuietly(scanThread);
	}

	public synchronized void start(final Runnable onMediaFound) {
		scanning = true;
		if(scanThread != null) return;

		cancelled = false;

		scanThread = new Thread() { @Override public final void run() {
			while(true) {
				synchronized(MediaAnnotationScanService.this) {
					// The flag is checked and cleared under the lock that start holds, so a start
					// arriving during a pass triggers exactly one more pass.
					if(!scanning) { scanThread = null; break; }
					scanning = false;
				}

				final AnnotationService annotationService = pdf.getAnnotationService();
				int page = 0;

				// walk through the pages holding user annotations
				while((page = pdf.findUserAnnotationPage(page + 1)) != 0 && !cancelled) {
					if(annotationService.isAnnotationsLookupProcessed(page)) continue;

					if(annotationService.lookupAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS, false)) {
						onMediaFound.run();
					}
					// Pauses 10 ms between page lookups.
					ThreadUtil.sleepQuietly(10);
				}
			}
		} };
		scanThread.start();
	}

	/**
	 * <b>[ LIFE CYCLE ]</b>
	 */
	public MediaAnnotationScanService(PDF pdf) {
		this.pdf = pdf;
	}

}
