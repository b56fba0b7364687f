package udk.android.visangviewer.view.board;

import udk.android.reader.pdf.annotation.TextAnnotation;

/**
 * One board (PANSEO) note of the book in the board list: its page, note id, board file and name,
 * and the row's check and edit state.
 */
public class BoardVO {

	private int page;
	private String uid;
	private String url;
	private String description;
	private String pageInfo;
	private TextAnnotation annotation;
	private boolean checked;
	private boolean editMode;

	public int getPage() {return page;}
	public void setPage(int page) {this.page = page;}

	public String getUid() {return uid;}
	public void setUid(String uid) {this.uid = uid;}

	public String getUrl() {return url;}
	public void setUrl(String url) {this.url = url;}

	public String getDescription() {return description;}
	public void setDescription(String description) {this.description = description;}

	public void setPageInfo(String pageInfo) {this.pageInfo = pageInfo;}

	public TextAnnotation getAnnotation() {return annotation;}
	public void setAnnotation(TextAnnotation annotation) {this.annotation = annotation;}

	public boolean isChecked() {return checked;}
	public void setChecked(boolean checked) {this.checked = checked;}

	public boolean isEditMode() {return editMode;}
	public void setEditMode(boolean editMode) {this.editMode = editMode;}
}
