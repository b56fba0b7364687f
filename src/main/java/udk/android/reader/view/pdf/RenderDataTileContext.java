package udk.android.reader.view.pdf;

import android.graphics.Rect;

/**
 * 타일 기반 매니저에서 RenderData를 관리하기 위해,
 * 레이어하고 경우에 따라  빠르게 처리하기 위함.
 */
public class RenderDataTileContext {
	private RenderDataSet sourceSet = null; // 원본 dataset
	private RenderDataSet tileSet = null; // tile 대상용
	private Object lock = new Object();
	
	/**
	 * Getters read without the lock, so callers may see a value that is being replaced.
	 */
	final RenderDataSet getSourceSet() {
		return sourceSet;
	}
	
	final void setSourceSet(RenderDataSet set) {
		synchronized(lock) {
			sourceSet = set;
		}
	}
	
	final RenderDataSet getTileSet() {
		return tileSet;
	}
	
	final void setTileSet(RenderDataSet set) {
		synchronized(lock) {
			tileSet = set;
		}
	}
	
	final void clearSource() {
		synchronized(lock) {
			if(sourceSet != null) {
				sourceSet = null;
			}
		}
	}
	
	final void clearTileSet() {
		synchronized(lock) {
			if(tileSet != null) {
				tileSet.clearParts();
				tileSet = null;
			}
		}
	}
	
	// 원본 세트에 맞춰 타일 세트를 갱신하고, 요청 영역 밖의 타일을 제거
	final void updateTiles() {
		synchronized(lock) {
			if(sourceSet != null) {
				// The tile set is rebuilt only when page, zoom, j or i differ. Otherwise existing
				// tiles are kept and only pruned.
				if(tileSet == null || !(tileSet.b == sourceSet.b && tileSet.c == sourceSet.c && tileSet.j.equals(sourceSet.j) && tileSet.i.equals(sourceSet.i))) { // not all same!
					// clearTileSet takes the same lock again, which is allowed because monitors
					// are reentrant.
					clearTileSet(); // tile clear
					tileSet = new RenderDataSet();
					
					tileSet.a = 2;
					tileSet.b = sourceSet.b; // page no
					tileSet.c = sourceSet.c; // zoom
					tileSet.j = sourceSet.j;
					tileSet.i = sourceSet.i;
					tileSet.d = sourceSet.d;
					tileSet.e = sourceSet.e;
				}
				
				// 요청 영역과 겹치지 않는 타일 제거
				Rect reqTilesRect = sourceSet.calcurateReqTilesRect();

				for(int i = 0; i < tileSet.getPartCount(); i++) {
					RenderData data = tileSet.getPart(i);
					// Tile bounds come from offset c,d and the bitmap size.
					Rect tileRect = new Rect(data.c, data.d, data.c + data.g.getWidth(), data.d + data.g.getHeight());

					boolean isInterTile = Rect.intersects(reqTilesRect, tileRect);
					if(!isInterTile) {
						tileSet.removePart(i); // 삭제
						// Steps back after removal so the part that moved into index i is not
						// skipped.
						i --;
					}
				}
			}
		}
	}
}
