package udk.android.visangviewer.view.progress;

/**
 * One saved lecture progress of the book: its row key, page, grade and class, the row's title and
 * page text, and its check state.
 */
public class ProgressVO {

	private int seq;
	private int page;
	private int schoolGrade;
	private int schoolClass;
	private String title;
	private String pageInfo;
	private boolean checked;

	public int getSeq() {return seq;}
	public void setSeq(int seq) {this.seq = seq;}

	public int getPage() {return page;}
	public void setPage(int page) {this.page = page;}

	public int getSchoolGrade() {return schoolGrade;}
	public void setSchoolGrade(int schoolGrade) {this.schoolGrade = schoolGrade;}

	public int getSchoolClass() {return schoolClass;}
	public void setSchoolClass(int schoolClass) {this.schoolClass = schoolClass;}

	public String getTitle() {return title;}
	public void setTitle(String title) {this.title = title;}

	public String getPageInfo() {return pageInfo;}
	public void setPageInfo(String pageInfo) {this.pageInfo = pageInfo;}

	public boolean isChecked() {return checked;}
	public void setChecked(boolean checked) {this.checked = checked;}
}
