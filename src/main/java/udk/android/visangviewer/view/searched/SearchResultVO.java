package udk.android.visangviewer.view.searched;

import android.content.Context;
import android.text.Spannable;

import java.io.File;
import java.util.List;

import udk.android.visangviewer.utils.CryptUtil;
import udk.android.visangviewer.utils.ExternalStorage;

/**
 * One page of a text search's results: the page, its title, the document, the page's bundled
 * thumbnail (if the book has one) and the highlighted snippets found on it.
 */
public class SearchResultVO {

	private int page;
	private String pageTitle;
	private String filePath;
	private String imagePath;
	private List<Spannable> textList;

	public int getPage() {return page;}
	public void setPage(int page) {this.page = page;}

	public String getPageTitle() {return pageTitle;}
	public void setPageTitle(String pageTitle) {this.pageTitle = pageTitle;}

	public String getFilePath() {return filePath;}
	public void setFilePath(String filePath) {this.filePath = filePath;}

	public void setImagePath(String imagePath) {this.imagePath = imagePath;}

	public List<Spannable> getTextList() {return textList;}
	public void setTextList(List<Spannable> textList) {this.textList = textList;}

	/**
	 * The page's thumbnail: the book's own thumbnail image when it exists, otherwise a PNG in the
	 * app's thumbnail cache named for the document and page, which the viewer renders when missing.
	 */
	public static String getThumbnailPath(Context context, SearchResultVO vo) {
		if (vo.imagePath != null && new File(vo.imagePath).exists()) {
			return vo.imagePath;
		}
		String hash = CryptUtil.makeMd5Hash(vo.filePath + "," + vo.page);
		return new File(ExternalStorage.getTempThumbDir(context), hash + ".png").getAbsolutePath();
	}
}
