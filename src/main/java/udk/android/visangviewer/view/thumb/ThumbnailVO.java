package udk.android.visangviewer.view.thumb;

import android.content.Context;

import udk.android.visangviewer.utils.ExternalStorage;

/**
 * A page of a document whose rendered thumbnail is kept in the app's thumbnail cache.
 */
public class ThumbnailVO {

	private String filePath;
	private int pageNo;

	public void setFilePath(String filePath) {this.filePath = filePath;}

	public void setPageNo(int pageNo) {this.pageNo = pageNo;}

	/** The cache file for the document's page (it may not exist yet). */
	public static String getThumbnailPath(Context context, ThumbnailVO vo) {
		return ExternalStorage.getThumbnailPath(context, vo.filePath, vo.pageNo);
	}
}
