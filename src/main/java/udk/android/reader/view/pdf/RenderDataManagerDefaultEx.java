/*
 * Keeps a small per-page cache of low-quality page bitmaps that a background daemon thread fills
 * between serviceInitStart and serviceDisposeEnd. getLowQualityBasicIfExists returns a cached set
 * on a hit; on a miss it queues the page at the head of pendingPages. The worker renders pending
 * pages first, then shown pages and their neighbours that are not yet in preparedPages. The
 * collections and openUid are shared under cacheLock, and rendering and sub-library reloads are
 * serialized under pdfLock. Cached sets belong to one open of the document (openUid) and are
 * dropped once that uid changes or the document is closed.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.util.LinkedList;
import java.util.TreeSet;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibLog;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.util.LogUtil;
import udk.android.util.Providable;
import udk.android.util.ThreadUtil;

/**
 * 새로운 구조를 위한 Swap Manager
 */
public class RenderDataManagerDefaultEx extends RenderDataManagerDefault {
	
	private PDF pdf;
	private PDFView.ViewState viewState;
	private RenderedPDF renderedPDF;
	private ZoomService zoomService;
	
	private LowQualityPrepareThread lowQualityThread;
	/**
	 * Set true in serviceInitStart and false in endLQLoop and serviceDisposeEnd; the worker checks
	 * it on each pass and before waiting.
	 */
	private boolean lqLoopRunning;
	/**
	 * Guards pendingPages, renderDataSets, lruOrder, preparedPages and openUid.
	 */
	private Object cacheLock;
	/**
	 * Keeps a thumbnail render in handlePage from overlapping the sub-library reload in
	 * forceClearAllRenderData.
	 */
	private Object pdfLock;
	/**
	 * The idle worker waits on this lock for up to 3 seconds; being private, it is notified
	 * nowhere in this class.
	 */
	private Object loopWaitLock;
	
	/**
	 * Requested but uncached pages, most recent first; the worker trims it from the tail to
	 * LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY.
	 */
	private LinkedList<Integer> pendingPages;
	private SparseArray<RenderDataSet> renderDataSets;
	/**
	 * Page numbers with the most recently used at the head; eviction takes keys from the tail.
	 */
	private LinkedList<Integer> lruOrder;
	/**
	 * Pages rendered since the last clear, even those not stored in the cache, so the neighbour
	 * scan does not render them again.
	 */
	private TreeSet<Integer> preparedPages;
	
	/**
	 * True only while handlePage is rendering; onClose polls it.
	 */
	private boolean rendering;
	
	/**
	 * Uid of the document open that the cached data belongs to; null makes the next
	 * clearStaleRenderData adopt the current uid.
	 */
	private String openUid;

	
	RenderDataManagerDefaultEx(PDFView.ViewState viewState, PDF pdf, RenderedSurface surface, RenderedPDF renderedPDF, ZoomService zoomService) {
		super(viewState, pdf, surface, renderedPDF, zoomService);
		this.pdf = pdf;
		this.renderedPDF = renderedPDF;
		this.viewState = viewState;
		this.zoomService = zoomService;
		
		lqLoopRunning = false;
		cacheLock = new Object();
		pdfLock = new Object();
		loopWaitLock = new Object();
		
		pendingPages = new LinkedList<Integer>();
		renderDataSets = new SparseArray<RenderDataSet>();
		lruOrder = new LinkedList<Integer>();
		preparedPages = new TreeSet<Integer>();
		
		openUid = null;
	}

	// 문서가 열려 있지 않거나 다시 열린 경우 보관 중인 데이터를 비움
	private void clearStaleRenderData() {
		// Clears when the document is closed or its uid differs from openUid, and adopts the new
		// uid in the second case; for example, after a reopen the first call empties the cache and
		// later calls keep it. pendingPages is left untouched.
		synchronized (cacheLock) {
			boolean shouldClear = true;
			if (pdf.isOpened()) {
				String nextUid = pdf.getUnsafeUidForOpenTime();
				if (!nextUid.equals(openUid)) {
					openUid = nextUid;
				} else {
					shouldClear = false;
				}
			}

			if (shouldClear) {
				// Taking keyAt(0) until the array is empty removes every set, and each one's parts
				// are cleared before its key also leaves lruOrder.
				while (renderDataSets.size() > 0) {
					int key = renderDataSets.keyAt(0);
					RenderDataSet set = renderDataSets.get(key);
					set.clearParts();
					renderDataSets.remove(key);
					lruOrder.remove(Integer.valueOf(key));
				}
				preparedPages.clear();
			}
		}
	}
	
	/**
	 * Low Quality PageImage 생성 쓰레드 종료.
	 */
	public void endLQLoop() {
		// The flag is cleared before joining so that the loop exits after its current pass; if the
		// worker is in its idle wait, the join can take up to 3 seconds.
		lqLoopRunning = false;
		if(lowQualityThread != null && lowQualityThread.isAlive()) {
			ThreadUtil.joinQuietly(lowQualityThread);
		}
	}
	
	@Override
	public void forceClearAllRenderData(boolean clearLowQuality) {
		super.forceClearAllRenderData(clearLowQuality);
		
		synchronized (cacheLock) {
			// With openUid null, the next clearStaleRenderData treats the open document as new and
			// records its uid.
			openUid = null;
			while (renderDataSets.size() > 0) {
				int key = renderDataSets.keyAt(0);
				RenderDataSet set = renderDataSets.get(key);
				set.clearParts();
				renderDataSets.remove(key);
				lruOrder.remove(Integer.valueOf(key));
			}
			preparedPages.clear();
		}
		
		synchronized (pdfLock) {
			// Done under pdfLock so the reload never runs during a render in handlePage.
			pdf.directReloadSubLibrariesForCorruptedState();
		}
	}
	
	@Override
	public RenderDataSet getLowQualityBasicIfExists(int pageNo) {
		synchronized (cacheLock) {
			// Re-entering cacheLock here is allowed because Java monitors are reentrant.
			clearStaleRenderData();
			RenderDataSet set = renderDataSets.get(pageNo);
			// A hit moves the page to the LRU head. A miss puts the page at the front of
			// pendingPages so the worker renders it next, and null is returned.
			if (set != null) {
				lruOrder.remove(Integer.valueOf(pageNo));
				lruOrder.addFirst(pageNo);
			} else {
				pendingPages.remove(Integer.valueOf(pageNo));
				pendingPages.addFirst(pageNo);
			}
			return set;
		}
	}
	
	@Override
	public void onClose(PDFEvent event) {
		super.onClose(event);
		
		LibLog.infoClose(pdf.getUnsafeUidForOpenTime(), "RenderDataManagerDefaultEx - onClose START");
		
		/*
		 * 내부 rendering 종료 대기. 
		 * 5초 max 대기후 그냥 진행
		 * */
		long timestamp = System.currentTimeMillis();
		// Polls every 100 ms for up to 5 seconds until handlePage has finished its render, then
		// carries on either way.
		while(rendering && System.currentTimeMillis() < timestamp + 5000) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
				
		LibLog.infoClose(pdf.getUnsafeUidForOpenTime(), "RenderDataManagerDefaultEx - onClose END");
	}
	
	@Override
	public void serviceDisposeEnd() {
		lqLoopRunning = false;
		// The thread is joined only when this configuration flag is set; otherwise it just sees
		// the cleared flag and ends on its own.
		if(LibConfiguration.RENDERDATA_MAANGE_JOIN_FINALIZE) {
			endLQLoop();
		}
		lowQualityThread = null;
		super.serviceDisposeEnd();
	}
	
	@Override
	public void serviceInitStart() {
		super.serviceInitStart();
		
		lqLoopRunning = true;
		// Each init starts a fresh worker, and daemon status keeps it from holding the process
		// alive.
		lowQualityThread = new LowQualityPrepareThread();
		lowQualityThread.setDaemon(true);
		lowQualityThread.start();
	}
	
	final class LowQualityPrepareThread extends Thread {
		public LowQualityPrepareThread() {
			super();
			setName("LowQualityRenderDataPrepareThread");
		}
		
		@Override
		public final void run() {
			while(lqLoopRunning) {
				try {
					clearStaleRenderData();
					// If any condition blocks rendering, the pass does nothing and falls through
					// to the 3-second wait.
					if (!viewState.isValidForRender()
							|| !pdf.isOpened()
							|| pdf.isClosedOrReadyForClose()
							|| zoomService.isActivated()
							|| pdf.isNowSaveProcessing()
							|| pdf.isNowHasHighPriorityWorkingThanRender()
							|| !pdf.isCanSubThreadThumbnailRender()
							|| !pdf.isNowHasAvailableFreeTempSpace()) {
						// 이 조건일 경우 일단은 아무것도 안하고 wait 호출. 
					} else {
						boolean handled = false;
						Integer pendingPageNo = null;
						synchronized (cacheLock) {
							// Drops the oldest requests from the tail; for example, with a limit
							// of 5 and 7 pending pages, 5 remain. The head is the newest request.
							if(pendingPages.size() > 0) {
								// extra remove
								while(pendingPages.size() > LibConfiguration.LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY)
									pendingPages.removeLast();
								
								// real prepare first pending
								pendingPageNo = pendingPages.getFirst();
							}
						}
						if(pendingPageNo != null) {
							final int pageNo = pendingPageNo;
							// This always answers true, so a requested page is always stored and
							// eviction makes room for it.
							final Providable providable = new Providable() { public Object provide() { return true; } };
							handlePage(pageNo, providable);
							handled = true;
						}

						if(!handled) {
							// 보여지는 범위 제일 앞 페이지와 최대한 가까우며, 진행해야할 페이지 가져옴
							int pageNo = 0;
							
							{
								// min & max
								int pageMin = Integer.MAX_VALUE;
								int pageMax = Integer.MIN_VALUE;
								
								// The first shown page that is not yet prepared is chosen. pageMin
								// and pageMax only matter when every shown page is prepared.
								for(RenderedAnotherPage shownPage : renderedPDF.getShownPages(true)) {
									int no = shownPage.getPageNo();
									if(preparedPages.contains(no) == false) {
										pageNo = no;
										break;
									}
									
									pageMin = no > pageMin ? pageMin : no; // min
									pageMax = no < pageMax ? pageMax : no; // max
								}
								
								if(pageNo <= 0) {
									// Forward scan past the last shown page, stopping beyond the
									// page count; for example, with pageMax 10 and a forward count
									// of 5 it checks pages 11 to 14.
									for(int i = pageMax + 1; i < pageMax + LibConfiguration.LQ_PAGEIMAGE_PREPARE_WORKCOUNT_FORWARD_FROM_SHOWN; i++) {
										if(i > pdf.getPageCount()) {
											break;
										}
										
										if(preparedPages.contains(i) == false) {
											pageNo = i;
											break;
										}
									}
								}
								
								if(pageNo <= 0) {
									// Backward scan before the first shown page, stopping at 0;
									// for example, with pageMin 6 and a backward count of 4 it
									// checks pages 5, 4 and 3.
									for(int i = pageMin - 1; i > pageMin - LibConfiguration.LQ_PAGEIMAGE_PREPARE_WORKCOUNT_BACKWARD_FROM_SHOWN; i--) {
										if(i <= 0) {
											break;
										}
										
										if(preparedPages.contains(i) == false) {
											pageNo = i;
											break;
										}
									}
								}
							}
							
							// 진행할 페이지가 있다면 생성 -> 쌓이는 부분은 쌓이도록 처리
							if(pdf.isValidPage(pageNo)) {
								// A neighbour is stored only while the cache is below its limit,
								// so prefetching never evicts; it is still marked prepared. The
								// check runs inside handlePage under cacheLock.
								final Providable providable = new Providable() { public Object provide() { return renderDataSets.size() < LibConfiguration.LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY; } };
								handlePage(pageNo, providable);
								handled = true;
							}
						}

						// 처리한 페이지가 있으면 대기 없이 다음 작업 진행
						if(handled) {
							// Skips the wait so the next page is handled at once.
							continue;
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				
				synchronized (loopWaitLock) {
					try {
						if (lqLoopRunning)
							loopWaitLock.wait(3000L);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}

		/**
		 * Renders one page at its low-quality zoom under pdfLock and, if the same document open is
		 * still current, wraps the bitmap in a basic set. It then updates the pending, prepared
		 * and LRU state under cacheLock.
		 */
		private void handlePage(final int pageNo, final Providable providable) {
			float zoom = renderedPDF.getLowQualityZoom(pageNo);
			// A zoom of exactly 0.01F skips rendering and only drops the page from pendingPages.
			if(zoom != 0.01F) {
				rendering = true;
				
				Bitmap bitmap = null;
				synchronized (pdfLock) {
					// render
					bitmap = pdf.getSubThreadThumbnailedBitmap(pageNo, zoom, true, false, false);
				}

				rendering = false;
				
				String nextOpenUid = pdf.getUnsafeUidForOpenTime();
				// The bitmap is discarded if the document closed or was reopened during the
				// render. If the bitmap is null, the page stays pending and unprepared, so a later
				// pass tries it again.
				if(pdf.isOpened() && nextOpenUid.equals(openUid) && bitmap != null) {
					// make renderdata & renderdataset
					
					RenderData data = new RenderData();
					data.a = pageNo;
					data.b = zoom;
					data.e = bitmap.getWidth();
					data.f = bitmap.getHeight();
					data.g = bitmap;
					
					RenderDataSet set = new RenderDataSet();
					set.a = 1; // type - basic
					set.b = pageNo;
					set.c = zoom;
					set.addPart(data);
					
					synchronized(cacheLock) {
						// pendings = recent sorted list
						pendingPages.remove(Integer.valueOf(pageNo));
						
						// prepareds = for precache
						preparedPages.add(pageNo);
						
						// complete = for LRU cache
						// addLowQualityRenderData
						if((Boolean)providable.provide()) {
							// Evicts from the tail of lruOrder, where the least recently used keys
							// are. This runs before the put, so it leaves room for the new set.
							while(renderDataSets.size() >= LibConfiguration.LQ_PAGEIMAGE_PREPARE_COUNT_IN_MEMORY) {
								// Becomes true once a set is found through lruOrder and evicted.
								boolean ok = false;
								
								for(int i = lruOrder.size() - 1; i >= 0; i--) {
									int key = lruOrder.get(i);
									RenderDataSet existSet = renderDataSets.get(key);
									if(existSet != null) {
										existSet.clearParts();
										renderDataSets.remove(key);
										lruOrder.remove(i);
										
										ok = true;
										break;
									}
								}
								
								// When no lruOrder key maps to a set, this removes the entry at
								// index 0, which is the lowest page number because SparseArray
								// keeps its keys sorted.
								if(!ok) {
									renderDataSets.valueAt(0).clearParts();
									renderDataSets.remove(renderDataSets.keyAt(0)); // lru 목록에 없으면 첫 항목 제거
								}
							}
								
							// For example, with a limit of 3, pages 4, 7 and 9 cached and lruOrder
							// [9,7,4], storing page 2 evicts 4 and leaves lruOrder as [2,9,7].
							renderDataSets.put(pageNo, set);
							lruOrder.remove(Integer.valueOf(pageNo));
							lruOrder.addFirst(pageNo);
						}
					}
				}
			} else {
				// Dropped from the pending list, which would otherwise hand it back at once.
				synchronized(cacheLock) {
					pendingPages.remove(Integer.valueOf(pageNo));
				}
			}
		}
	}
}
