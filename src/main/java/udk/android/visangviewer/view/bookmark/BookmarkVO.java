package udk.android.visangviewer.view.bookmark;

import udk.android.reader.pdf.Bookmark;

/**
 * One bookmark of the book in the bookmark list: the bookmark, its page and name, and the row's
 * check and edit state. No date is kept, so the row's date line stays hidden.
 */
public class BookmarkVO {

	private Bookmark bookmark;
	private int page;
	private String pageInfo;
	private String description;
	private String date;
	private boolean checked;
	private boolean editMode;

	public Bookmark getBookmark() {return bookmark;}
	public void setBookmark(Bookmark bookmark) {this.bookmark = bookmark;}

	public int getPage() {return page;}
	public void setPage(int page) {this.page = page;}

	public String getPageInfo() {return pageInfo;}
	public void setPageInfo(String pageInfo) {this.pageInfo = pageInfo;}

	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description;}

	public String getDate() {return date;}

	public boolean isChecked() {return checked;}
	public void setChecked(boolean checked) {this.checked = checked;}

	public boolean isEditMode() {return editMode;}
	public void setEditMode(boolean editMode) {this.editMode = editMode;}
}
